/*
 * Receives each finished image from the connection's query. Non-empty results are posted as a
 * CachePutTask to MainThread's handler, so the cache is written on that thread rather than on the
 * image thread.
 */
package app.ble.gatt;

import app.printer.MainThread;

import java.util.List;

import app.callback.ResultCallback;

/**
 * <p>图像处理结果回调，校验结果后投递到 MainThread 写入缓存。</p>
 */
public final class ImageCallback implements ResultCallback {

    /** 打印管理器 */
    public final PrintManager manager;

    /**
     * <p>构造回调。</p>
     * @param manager 管理器实例
     */
    public ImageCallback(PrintManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onImageReady(String key, int size, List data) {
        // A null or empty list is dropped, so a job waiting on this key keeps retrying in
        // PrintHandler until it times out.
        if (data != null && !data.isEmpty()) {
            MainThread mainThread = MainThread.getInstance();
            CachePutTask task = new CachePutTask(this, data, size, key);
            mainThread.handler.post(task);
        }
    }
}
