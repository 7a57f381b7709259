package app.ble.gatt;

import java.util.List;

/**
 * <p>缓存写入任务，追加结尾标记数组后将切割后的数据写入缓存。</p>
 */
public final class CachePutTask implements Runnable {

    /** 结果回调 */
    public final ImageCallback callback;

    /** 指令列表 */
    public final List list;

    /** 结尾标记数组的长度 */
    public final int markerLength;

    /** 图片索引 */
    public final String key;

    /**
     * <p>构造写入任务。</p>
     * @param callback 结果回调
     * @param list 指令列表
     * @param markerLength 结尾标记数组的长度
     * @param key 图片索引
     */
    public CachePutTask(ImageCallback callback, List list, int markerLength, String key) {
        this.callback = callback;
        this.list = list;
        this.markerLength = markerLength;
        this.key = key;
    }

    @Override
    public final void run() {
        // The marker is appended to the caller's list itself. Its length becomes markerLength in
        // PrintHandler, and 2 selects ENABLE/DISENABLE mode. A negative markerLength throws.
        list.add(new byte[markerLength]);
        // The prefix must match the one PrintJob.addImage puts on the key.
        PrintManager.getCache(callback.manager).put("PRINT_IMG" + key, list);
    }
}
