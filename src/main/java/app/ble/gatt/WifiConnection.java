/*
 * TCP transport to port 9100 at connectInfo.address. connect opens the socket with 5-second
 * connect and read timeouts and enlarges the send buffer. It then either sends the header, init
 * and footer payload at once or, for models containing P44S, waits 3 seconds and lets handleRetry
 * send init. isConnected needs Wi-Fi enabled, which requires ACCESS_WIFI_STATE, both streams, and
 * a socket that is open and connected. disconnect closes the streams and then the socket before
 * the superclass teardown.
 */
package app.ble.gatt;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Message;

import app.printer.StringUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import app.context.AppContextHolder;

/**
 * <p>Wifi：连接、收发与连接恢复。</p>
 */
public final class WifiConnection extends StreamTransport {

    /** Socket */
    public Socket socket;

    /** 初始化重试 */
    public final int retryWhat;

    /**
     * 103 is the same what-code that connect() posts on reconnect, so both paths go
     * through handleRetry.
     */
    public WifiConnection() {
        retryWhat = MSG_WAIT;
    }

    /**
     * <p>定时重试连接初始化。</p>
     */
    @Override
    public final void handleRetry(Message msg) {
        if (msg.what == retryWhat) {
            // Init goes out only once readAvailable returns null; any other value checks again
            // 1000 ms later. This path sends the bare init bytes, without the header and footer
            // that buildInitData adds.
            if (readAvailable() == null) {
                sendDelayed(MSG_READ);
                sendData(protocol.getInit());
            } else {
                handler.sendEmptyMessageDelayed(retryWhat, 1000L);
            }
        }
    }

    /**
     * <p>组装 WIFI 连接初始化负载。</p>
     */
    public final byte[] buildInitData() {
        // Each part is encoded on its own and then joined in order: header, init, footer.
        byte[] header = encodeData("", protocol.getHeader());
        byte[] init = encodeData("", protocol.getInit());
        byte[] footer = encodeData("", protocol.getFooter());
        return StringUtil.concat(StringUtil.concat(header, init), footer);
    }

    /**
     * <p>断开 Wifi 连接并关闭流。</p>
     *
     * @param reason 备注
     */
    @Override
    public final void disconnect(String reason) {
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
            // close is skipped for a socket that is already closed, and the field is nulled either
            // way.
            if (!socket.isClosed()) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
            socket = null;
        }
        super.disconnect(reason);
    }

    /**
     * <p>验证 WIFI 连接是否可用。</p>
     */
    @Override
    public final boolean isConnected() {
        boolean wifiEnabled = false;
        // Without ACCESS_WIFI_STATE, or if WifiManager throws, wifiEnabled stays false, and
        // isConnected returns false even with an open socket.
        int status = AppContextHolder.getContext().checkCallingOrSelfPermission("android.permission.ACCESS_WIFI_STATE");
        if (status == PackageManager.PERMISSION_GRANTED) {
            try {
                WifiManager wifiManager = (WifiManager) AppContextHolder.getContext()
                        .getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                wifiEnabled = wifiManager.isWifiEnabled();
            } catch (Exception ignored) {
            }
        }
        if (!wifiEnabled) {
            return false;
        } else if (out == null || input == null) {
            return false;
        } else {
            // isClosed is checked because Socket.isConnected stays true after the socket is
            // closed.
            return socket != null && !socket.isClosed() && socket.isConnected();
        }
    }

    /**
     * <p>WIFI 连接入口。</p>
     *
     * @param reconnect 是否重连
     */
    @Override
    public final void connect(boolean reconnect) {
        String errMsg = null;
        if (connectInfo != null && !StringUtil.isEmpty(connectInfo.address)) {
            try {
                socket = new Socket();
                SocketAddress target = new InetSocketAddress(connectInfo.address, 9100);
                // The connect attempt times out after 5000 ms. setSoTimeout then makes a read
                // throw SocketTimeoutException after 5000 ms of silence.
                socket.connect(target, 5000);
                socket.setSoTimeout(5000);
                out = socket.getOutputStream();
                input = socket.getInputStream();
                if (out != null && input != null) {
                    // This requests 52,428,800 bytes; the operating system may grant less.
                    socket.setSendBufferSize(50 * 1024 * 1024);
                    if (connectInfo.model != null && connectInfo.model.contains("P44S")) {
                        handler.sendEmptyMessageDelayed(retryWhat, 3000L);
                    } else {
                        sendDelayed(MSG_READ);
                        sendData(buildInitData());
                    }
                    return;
                }
            } catch (Exception e) {
                // With reconnect, nothing is torn down or reported; retryWhat fires 1500 ms later
                // and is handled by handleRetry. Without it, the partly opened socket is closed
                // through disconnect before the error is reported.
                if (reconnect) {
                    handler.sendEmptyMessageDelayed(retryWhat, 1500L);
                    return;
                }
                disconnect("PrinterWifi connect()连接失败，SDK主动调用disconnect_SDK()");
                errMsg = e.getMessage();
            }
        } else {
            errMsg = "device info error!";
        }
        // errMsg is still null when a stream came back null or the exception had no message.
        if (errMsg == null) {
            errMsg = "Socket connection failed";
        }
        reportError(errMsg);
    }
}
