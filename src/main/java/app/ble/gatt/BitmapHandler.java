/*
 * Runs on the image-processing thread's looper and hands every message, with its image list in obj
 * and its mode value in arg1, to PrintManager.processBitmaps.
 */
package app.ble.gatt;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * <p>图像处理线程的 Handler，将消息交给管理器处理。</p>
 */
public final class BitmapHandler extends Handler {

    /** 打印管理器 */
    public final PrintManager manager;

    /**
     * <p>构造图像处理 Handler。</p>
     * @param manager 打印管理器
     * @param looper 图像处理线程消息循环
     */
    public BitmapHandler(PrintManager manager, Looper looper) {
        super(looper);
        this.manager = manager;
    }

    @Override
    public final void handleMessage(Message msg) {
        PrintManager.processBitmaps(manager, msg);
    }
}
