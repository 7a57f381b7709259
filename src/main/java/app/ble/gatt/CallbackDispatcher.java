/*
 * Delivers one result to a per-request callback and, when notifyOwner is set, to the owning
 * device's listener, in that order. Event 1 calls onFailure, event 2 calls onSuccess, and any
 * other value calls nothing.
 */
package app.ble.gatt;

import app.model.Result;
import app.callback.ResultCallback;

/**
 * <p>成功/失败回调分发任务。</p>
 */
public final class CallbackDispatcher implements Runnable {

    /** 所属连接 */
    public final BleCommandDevice printer;

    /** 单条回调 */
    public final ResultCallback callback;

    /** 是否分发到所属连接 */
    public final boolean notifyOwner;

    /** 1 失败 2 成功 */
    public final int event;

    /** 回调结果 */
    public final Result result;

    /**
     * <p>构造分发任务。</p>
     * @param printer 所属连接
     * @param callback 单条回调
     * @param notifyOwner 是否同时分发到所属连接的总回调
     * @param event   1 失败 2 成功
     * @param result  回调结果
     */
    public CallbackDispatcher(BleCommandDevice printer, ResultCallback callback, boolean notifyOwner, int event, Result result) {
        this.printer = printer;
        this.callback = callback;
        this.notifyOwner = notifyOwner;
        this.event = event;
        this.result = result;
    }

    @Override
    public final void run() {
        if (callback != null) {
            switch (event) {
                case 1:
                    callback.onFailure(result);
                    break;
                case 2:
                    callback.onSuccess(result);
                    break;
            }
        }
        // printer must be non-null whenever notifyOwner is true, because its listener field is
        // read here.
        if (notifyOwner && printer.listener != null) {
            switch (event) {
                case 1:
                    printer.listener.onFailure(result);
                    break;
                case 2:
                    printer.listener.onSuccess(result);
                    break;
            }
        }
    }
}
