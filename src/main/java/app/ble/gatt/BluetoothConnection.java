/*
 * Transport for a Bluetooth RFCOMM socket, built on StreamTransport. connect opens a socket to the
 * service UUID, takes both streams, starts the connection and posts MSG_TIMEOUT for 2 seconds
 * later. On failure it either posts MSG_WAIT after 2.5 seconds to retry or reports the error.
 * isConnected needs the handler, the output stream, an enabled adapter in STATE_ON and a connected
 * socket. disconnect unregisters the state receiver and closes the streams and then the socket
 * before the superclass teardown. writeTask sends commands with the OTA prefix to a new OtaTask.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.IntentFilter;

import app.printer.HexDesCipher;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.UUID;

import app.command.CommandRequest;
import app.context.AppContextHolder;

/**
 * <p>蓝牙 RFCOMM Socket 连接。</p>
 */
public final class BluetoothConnection extends StreamTransport {

    /** Socket */
    public BluetoothSocket socket;

    /** 服务 UUID */
    public String serviceUuid;

    /** 蓝牙监听 */
    public BluetoothStateReceiver receiver;

    /**
     * <p>注册蓝牙状态广播接收器。</p>
     */
    @Override
    public final void registerStateReceiver() {
        // The early return keeps the receiver from being registered twice; disconnect clears the
        // field, so the next call registers a fresh one.
        if (receiver != null) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
        try {
            Context context = AppContextHolder.getContext();
            if (receiver == null) {
                receiver = new BluetoothStateReceiver(this);
            }
            context.registerReceiver(receiver, filter);
        } catch (Exception ignored) {
        }
    }

    /**
     * <p>OTA 升级指令交由 OtaTask 处理，其余按默认方式下发。</p>
     */
    @Override
    public final boolean writeTask(CommandRequest request) {
        // Only names beginning with this exact prefix take the OTA path; a name such as
        // "PRINT_IMG" goes through the superclass.
        if (!request.command.startsWith("UPDATE_OTA_YXWL_")) {
            return super.writeTask(request);
        }
        return new OtaTask().execute(this, request);
    }

    /**
     * <p>通过反射查询设备的连接状态。</p>
     */
    public final boolean isSocketConnected() {
        try {
            // BluetoothDevice.isConnected is reached by reflection. Any failure, including a null
            // device making invoke throw, yields false.
            Method isConnected = android.bluetooth.BluetoothDevice.class.getDeclaredMethod("isConnected");
            isConnected.setAccessible(true);
            return (Boolean) isConnected.invoke(connectInfo.device);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * <p>断开连接并取消监听蓝牙状态广播。</p>
     *
     * @param reason 错误/备注
     */
    @Override
    public final void disconnect(String reason) {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that case is ignored here so the streams and socket below still get closed.
        try {
            if (receiver != null) {
                AppContextHolder.getContext().unregisterReceiver(receiver);
                receiver = null;
            }
        } catch (RuntimeException ignored) {
        }
        // Each stream is closed and then nulled even if close fails, so isConnected, which tests
        // out, reports false afterwards.
        if (out != null) {
            try {
                out.close();
            } catch (IOException ignored) {
            }
            out = null;
        }
        if (input != null) {
            try {
                input.close();
            } catch (IOException ignored) {
            }
            input = null;
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
        super.disconnect(reason);
    }

    /**
     * <p>检测 Socket 连接状态。</p>
     */
    @Override
    public final boolean isConnected() {
        if (handler == null || out == null) {
            return false;
        } else {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                return false;
            } else if (!adapter.isEnabled()) {
                return false;
            } else if (adapter.getState() != BluetoothAdapter.STATE_ON) {
                return false;
            } else if (socket != null && socket.isConnected()) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * <p>Socket 连接入口。</p>
     *
     * @param retryOnFailure 失败自动重试
     */
    @Override
    public final void connect(boolean retryOnFailure) {
        if (serviceUuid == null || serviceUuid.trim().length() == 0) {
            // Used only when serviceUuid is blank. The result must parse as a UUID string, or the
            // exception is caught below.
            serviceUuid = HexDesCipher.decryptToString("d04efe31aaedd5da9a1ad029860ff30a6723a63209b44e30def2ba7cca7f214765b57946982fc3f9");
        }
        String errMsg = null;
        try {
            socket = connectInfo.device.createRfcommSocketToServiceRecord(UUID.fromString(serviceUuid));
            // socket.connect blocks until the link is made or an IOException is thrown, so this
            // method must run off the main thread.
            socket.connect();
            out = socket.getOutputStream();
            input = socket.getInputStream();
            if (input != null && out != null) {
                startConnection();
                // Pending messages are cleared after startConnection, so MSG_TIMEOUT, due 2000 ms
                // later, is left as the one scheduled message.
                handler.removeCallbacksAndMessages(null);
                handler.sendEmptyMessageDelayed(MSG_TIMEOUT, 2000L);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            errMsg = e.getMessage();
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException exc) {
                    throw new RuntimeException(exc);
                }
            }
        }
        // Reached after an exception or when a stream came back null. With retry, every pending
        // message is dropped, MSG_WAIT fires after 2500 ms, and no error is reported.
        if (retryOnFailure) {
            handler.removeCallbacksAndMessages(null);
            handler.sendEmptyMessageDelayed(MSG_WAIT, 2500L);
            return;
        }
        // getMessage can be null, and a null stream never sets errMsg; both cases report the
        // generic text.
        if (errMsg == null) {
            errMsg = "Socket connection failed";
        }
        reportError(errMsg);
    }
}
