/*
 * Coordinates two HandlerThreads. enqueueBitmaps sends image lists to the "bitmap" thread, where
 * processBitmaps rasterizes them and calls connection.query. ImageCallback then stores the results
 * in the cache under "PRINT_IMG" plus the image key. addJob queues jobs, and the "print" thread
 * started by startPrintThread runs them one at a time through PrintHandler, matching each job's
 * key against the cache. reset clears the cache, the queue and the connection's queue and
 * interrupts both threads. The next start then replaces those threads.
 */
package app.ble.gatt;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.model.PrintImage;
import app.model.Result;
import app.callback.ResponseCallback;
import app.callback.ResultCallback;

/**
 * <p>打印管理器：提交图像数据处理，缓存处理结果并调度打印任务，支持超时重试。</p>
 */
public abstract class PrintManager {

    /** 连接对象 */
    private final PrinterBase connection;

    /** 调度线程 Handler */
    protected Handler printHandler = null;

    /** 图像处理线程 Handler */
    protected Handler bitmapHandler = null;

    /** 调度消息：取下一个任务 */
    static final int WHAT_RUN = 3;

    /** 调度消息：执行任务 */
    static final int WHAT_PRINT = 2;

    /** 调度线程 */
    private HandlerThread printThread;

    /** 图像处理线程 */
    private HandlerThread bitmapThread;

    /** 待调度打印任务（调度队列） */
    List<PrintJob> pendingJobs = new ArrayList<>();

    /** 缓存：图片索引 -> 切割后的数据 */
    private final Map<String, List<byte[]>> cache = new HashMap<>();

    /** 图像处理结果回调 */
    ResultCallback callback = new ImageCallback(this);

    /**
     * <p>构造打印管理器。</p>
     *
     * @param connection 连接对象
     */
    public PrintManager(PrinterBase connection) {
        this.connection = connection;
    }

    /**
     * <p>暴露缓存映射。</p>
     */
    public static Map getCache(PrintManager manager) {
        // Returns the live map, not a copy; CachePutTask writes to it on the main thread and
        // PrintHandler reads it on the print thread.
        return manager.cache;
    }

    /**
     * <p>构造失败回调并分发。</p>
     */
    public static void notifyError(PrintManager manager, ResponseCallback cb, String key, String msg) {
        // A null callback means the failure is not reported anywhere. Otherwise the result carries
        // code -1, command PRINT_IMG and the given key.
        if (cb != null) {
            Result result = new Result();
            result.setCode(-1);
            result.setMessage(msg);
            result.setKey(key);
            result.setCommand("PRINT_IMG");
            cb.onFailure(result);
        }
    }

    /**
     * <p>返回连接对象。</p>
     */
    public static PrinterBase getConnection(PrintManager manager) {
        return manager.connection;
    }

    /**
     * <p>图像处理执行（图像处理线程）。</p>
     */
    @SuppressWarnings("unchecked")
    public static void processBitmaps(PrintManager manager, Message msg) {
        if (msg.obj != null) {
            List<PrintImage> images = (List<PrintImage>) msg.obj;
            // Only the remainder goes to rasterize; for example, 2003 becomes 3. A negative value
            // stays negative, since Java's % keeps the sign.
            int imageMode = msg.arg1 % 1000;
            for (PrintImage image : images) {
                // Checked before each image, so an interrupt from reset stops the rest of the list
                // from being processed.
                if (manager.bitmapThread == null || manager.bitmapThread.isInterrupted()) {
                    break;
                }
                byte[] rasterData;
                int lineWidth;
                int lineCount;
                if (image == null) {
                    continue;
                }
                rasterData = image.getData();
                lineWidth = image.getWidth();
                lineCount = image.getHeight();
                // Precomputed data is used with the image's own width and height. Otherwise the
                // bitmap is rasterized, and its pixel size replaces them. An image with neither
                // data nor a bitmap is skipped.
                if (rasterData == null) {
                    Bitmap bitmap = image.getBitmap();
                    if (bitmap == null) {
                        continue;
                    }
                    lineWidth = bitmap.getWidth();
                    lineCount = bitmap.getHeight();
                    rasterData = manager.connection.rasterize(bitmap, image.getType(), imageMode);
                }
                // manager.callback is the ImageCallback, so each result comes back through
                // onImageReady.
                manager.connection.query(image.getKey(), image.getType(), rasterData, lineWidth, lineCount, manager.callback);
            }
        }
    }

    /**
     * <p>启动打印任务调度线程并开始取任务。</p>
     */
    public void startPrintThread() {
        // An interrupted thread is quit and replaced, and the handler follows it. start() on a
        // thread that is already running throws and is ignored.
        if (printThread == null || printThread.isInterrupted()) {
            if (printThread != null) {
                printThread.quit();
            }
            printThread = new HandlerThread("print");
        }
        try {
            printThread.start();
        } catch (Exception ignored) {
        }
        // The handler is rebuilt whenever the thread was replaced, so it never posts to the looper
        // of a thread that has quit.
        if (printHandler == null || printHandler.getLooper() != printThread.getLooper()) {
            printHandler = new PrintHandler(this, printThread.getLooper());
        }
        // Clearing first means repeated calls leave a single polling chain instead of several
        // parallel WHAT_RUN loops.
        printHandler.removeCallbacksAndMessages(null);
        printHandler.sendEmptyMessage(WHAT_RUN);
    }

    /**
     * <p>停止当前打印并清空缓存。</p>
     */
    public void stopPrinting() {
        // reset posts a WHAT_RUN; removing it here leaves the scheduler idle until
        // startPrintThread is called.
        reset();
        if (printHandler != null) {
            printHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * <p>追加打印任务到调度队列，无指令时直接回调失败。</p>
     *
     * @param job 待添加的打印任务
     */
    public void addJob(PrintJob job) {
        // A job with no commands never enters the queue; its failure is reported at once on the
        // calling thread, with key "null".
        if (PrintJob.getCommands(job).isEmpty()) {
            ResponseCallback cb = PrintJob.getCallback(job);
            if (cb != null) {
                Result result = new Result();
                result.setCode(-1);
                result.setMessage("No printing task added!");
                result.setKey("null");
                result.setCommand("PRINT_IMG");
                cb.onFailure(result);
            }
        } else {
            pendingJobs.add(job);
        }
    }

    /**
     * <p>批量提交图像处理，切割处理在图像处理线程。</p>
     *
     * @param data      编码参数，取 1000 的余数传给图像处理
     * @param imageList 待处理图像列表
     */
    public void enqueueBitmaps(int data, List<PrintImage> imageList) {
        if (imageList != null && !imageList.isEmpty()) {
            if (bitmapThread == null || bitmapThread.isInterrupted()) {
                if (bitmapThread != null) {
                    bitmapThread.quit();
                }
                bitmapThread = new HandlerThread("bitmap");
            }
            try {
                bitmapThread.start();
            } catch (Exception ignored) {
            }
            if (bitmapHandler == null || bitmapHandler.getLooper() != bitmapThread.getLooper()) {
                bitmapHandler = new BitmapHandler(this, bitmapThread.getLooper());
            }
            Message msg = bitmapHandler.obtainMessage();
            msg.obj = imageList;
            msg.arg1 = data;
            // data travels unchanged in arg1; the reduction modulo 1000 happens in processBitmaps.
            bitmapHandler.sendMessage(msg);
        }
    }

    /**
     * <p>停止线程，清空缓存与队列。</p>
     */
    public void reset() {
        if (printHandler != null) {
            printHandler.removeCallbacksAndMessages(null);
            // Clearing drops in-flight WHAT_PRINT messages and retries, and the fresh WHAT_RUN
            // keeps the polling loop alive afterwards.
            printHandler.sendEmptyMessage(WHAT_RUN);
        }
        if (bitmapHandler != null) {
            bitmapHandler.removeCallbacksAndMessages(null);
        }
        if (bitmapThread != null) {
            try {
                bitmapThread.interrupt();
            } catch (Exception ignored) {
            }
        }
        if (printThread != null) {
            try {
                printThread.interrupt();
            } catch (Exception ignored) {
            }
        }
        // Jobs waiting on image data are lost here, because their retry messages were already
        // removed above.
        cache.clear();
        pendingJobs.clear();
        connection.clearQueue();
        // MSG_READ is reposted only when the connection has a handler and is active.
        if (connection.handler != null && connection.active) {
            connection.sendDelayed(connection.MSG_READ);
        }
    }
}
