package app.ble.gatt;

import java.util.ArrayList;
import java.util.List;

import app.callback.ResponseCallback;

/**
 * <p>封装单次打印所需的指令序列与图像标记，供管理器拼装发送。</p>
 */
public abstract class PrintJob {

    /** 图片索引 */
    private String imgKey;

    /** 成功/失败回调 */
    private ResponseCallback callback;

    /** 所属管理器 */
    final PrintManager manager;

    /** 指令序列 */
    private final List<Command> commands;

    /** 图片标记 */
    private int imgIndex;

    /**
     * <p>构造打印任务并初始化内部容器。</p>
     *
     * @param manager 管理器实例
     */
    public PrintJob(PrintManager manager) {
        this.manager = manager;
        commands = new ArrayList<>();
        // -1 means the job has no image.
        imgIndex = -1;
    }

    /**
     * <p>获取图片数据在指令序列中的索引。</p>
     *
     * @param job 当前打印任务
     * @return 图片索引，-1 表示未设置
     */
    public static int getImageIndex(PrintJob job) {
        return job.imgIndex;
    }

    /**
     * <p>获取图片数据的缓存键。</p>
     *
     * @param job 当前打印任务
     * @return 缓存键，未设置时为 null
     */
    public static String getImageKey(PrintJob job) {
        return job.imgKey;
    }

    /**
     * <p>获取成功/失败回调。</p>
     *
     * @param job 当前打印任务
     * @return 成功/失败回调，可能为 null
     */
    public static ResponseCallback getCallback(PrintJob job) {
        return job.callback;
    }

    /**
     * <p>获取指令序列。</p>
     *
     * @param job 当前打印任务
     * @return 封装好的指令序列列表
     */
    public static List getCommands(PrintJob job) {
        // Returns the live list. PrintHandler casts each entry to Command.
        return job.commands;
    }

    /**
     * <p>设置纸张规格指令。</p>
     *
     * @param width  纸张宽度
     * @param height 纸张高度
     * @return 当前对象，便于链式调用
     */
    public PrintJob setPaperSize(int width, int height) {
        // data is an int[] of {width, height}.
        commands.add(new Command("SET_PAPER_SIZE", new int[]{width, height}));
        return this;
    }

    /**
     * <p>设置打印密度指令。</p>
     *
     * @param density 打印密度
     * @return 当前对象，便于链式调用
     */
    public PrintJob setDensity(int density) {
        // The int is boxed to Integer.
        commands.add(new Command("SET_DENSITY", density));
        return this;
    }

    /**
     * <p>添加 DISENABLE 指令。</p>
     *
     * @return 当前对象，便于链式调用
     */
    public PrintJob disable() {
        commands.add(new Command("DISENABLE", null));
        return this;
    }

    /**
     * <p>添加 ENABLE 指令。</p>
     *
     * @return 当前对象，便于链式调用
     */
    public PrintJob enable() {
        commands.add(new Command("ENABLE", null));
        return this;
    }

    /**
     * <p>设置固定点。</p>
     *
     * @return 当前对象，便于链式调用
     */
    public PrintJob fixedPoint() {
        commands.add(new Command("FIXED POINT", null));
        return this;
    }

    /**
     * <p>设置纸张类型指令。</p>
     *
     * @param type 纸张类型
     * @return 当前对象，便于链式调用
     */
    public PrintJob setPaperType(int type) {
        commands.add(new Command("SET_PAPER_TYPE", type));
        return this;
    }

    /**
     * <p>添加图片数据指令，并设置页码参数。</p>
     *
     * @param key  图片索引
     * @param page 页码
     * @return 当前对象，便于链式调用
     */
    public PrintJob addImage(String key, int page) {
        // A null or empty key is ignored without error. A second call overwrites key and index but
        // leaves the first placeholder in the list.
        if (key != null && !key.isEmpty()) {
            // Must match the key CachePutTask writes.
            imgKey = "PRINT_IMG" + key;
            // imgIndex points at the "img data" placeholder, which is replaced by image chunks
            // when sent. PAGE_NUM always follows it.
            imgIndex = commands.size();
            commands.add(new Command("img data", null));
            commands.add(new Command("PAGE_NUM", page));
        }
        return this;
    }

    /**
     * <p>设置行点数指令。</p>
     *
     * @param dots 行点数
     * @return 当前对象，便于链式调用
     */
    public PrintJob setLineDots(int dots) {
        commands.add(new Command("LINE_DOTS", dots));
        return this;
    }
}
