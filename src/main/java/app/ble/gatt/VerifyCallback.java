/*
 * Handles the reply to a device-name check. A success with status 1 decodes the reply bytes as
 * GB2312 and starts the owner's connection when NativeUtil.test3 accepts the name. A success with
 * another status, or any exception, calls checkDevName again with the same code and request. A
 * failure with a status other than 1 reports an error and disconnects, and the reply timeout is
 * 500 ms.
 */
package app.ble.gatt;

import com.galnotra.base.utils.NativeUtil;

import java.io.UnsupportedEncodingException;

import app.model.Result;
import app.callback.ResponseCallback;

/**
 * <p>设备名校验回调。</p>
 */
public final class VerifyCallback extends ResponseCallback {

    /** 连接 */
    public final BleCommandDevice printer;

    /** 名称校验回调 */
    public final NameHolder job;

    /** 校验码 */
    public final byte[] data;

    /**
     * <p>构造校验回调。</p>
     * @param printer 连接
     * @param data 下发校验码
     * @param job 校验请求
     */
    public VerifyCallback(BleCommandDevice printer, byte[] data, NameHolder job) {
        this.printer = printer;
        this.job = job;
        this.data = data;
    }

    @Override
    public final void onSuccess(Result result) {
        if (result.status == 1) {
            try {
                // The name stays empty when data is null or GB2312 is unsupported, and the empty
                // string is still checked.
                String nameStr = "";
                if (result.data != null) {
                    try {
                        nameStr = new String(result.data, "gb2312");
                    } catch (UnsupportedEncodingException ignored) {
                    }
                }
                PrinterSingleton.getInstance();
                if (NativeUtil.test3(1, nameStr)) {
                    ((DevNameHolder) job).owner.startConnection();
                }
            } catch (Exception ignored) {
                // Any exception, including a ClassCastException when job is not a DevNameHolder,
                // leads to another check rather than a failure.
                BleCommandDevice.checkDevName(printer, data, job);
            }
        } else {
            BleCommandDevice.checkDevName(printer, data, job);
        }
    }

    @Override
    public final void onFailure(Result result) {
        // A failure result whose status is 1 is ignored here.
        if (result.status != 1) {
            String msg = "connect failed! Unable to interact with the printer.";
            DevNameHolder holder = (DevNameHolder) job;
            holder.owner.reportError(msg);
            holder.owner.disconnect("校验设备名称失败，SDK主动断开连接. msg :"
                    .concat(msg));
        }
    }

    @Override
    public final int getTimeout() {
        return 500;
    }
}
