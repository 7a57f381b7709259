package app.ble.gatt;

import app.model.Result;
import app.callback.ResultCallback;

/**
 * <p>失败回调分发任务。</p>
 */
public final class CallbackRunnable implements Runnable {

    /** 所属 OTA 任务 */
    public final OtaTask owner;

    /** 待回调的结果 */
    public final Result result;

    /**
     * <p>构造回调任务。</p>
     * @param owner OTA 任务
     * @param result 待回调结果
     */
    public CallbackRunnable(OtaTask owner, Result result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public final void run() {
        // The callback is read when this runs, not when it was posted. If it is null, the failure
        // is dropped.
        ResultCallback callback = owner.owner.callback;
        if (callback != null) {
            callback.onFailure(result);
        }
    }
}
