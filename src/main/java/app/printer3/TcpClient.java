/*
 * Keeps one process-wide TCP connection in static fields, so every caller sees the same socket and
 * streams. setHost and setPort must be called before connect. connect creates a socket only when
 * none exists; otherwise it reports on the existing one. close resets the fields so the next
 * connect opens a new link. getInputStream and getOutputStream hand out the streams and return
 * null while no connection exists.
 */
package app.printer3;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * Tcp连接
 */

public class TcpClient {

    private static volatile Socket socket;
    /**
     * Read timeout in ms: a read that blocks longer than 10000 ms throws SocketTimeoutException.
     */
    private static int soTimeout = 10000;
    private static DataOutputStream output;
    private static DataInputStream input;
    private static String host;
    private static Integer port;
    /**
     * Limit in ms for establishing the connection inside connect.
     */
    private static int connectTimeout = 10000;

    private static boolean debugEnabled = false;

    public TcpClient() {
    }

    public static void close() {
        if (socket != null) {
            try {
                socket.close();
                output.close();
            } catch (Exception e) {
                logError("关闭tcp错误:" + e);
            }
            // The fields are cleared even when closing throws, so afterwards the state always
            // reads as disconnected.
            socket = null;
            input = null;
            output = null;
        }
    }

    public static InputStream getInputStream() {
        return input;
    }

    public static OutputStream getOutputStream() {
        return output;
    }

    public static boolean connect() {

        if (socket == null) {
            try {
                logDebug("ip=" + host + " port=" + port);
                socket = new Socket();
                socket.setSoTimeout(soTimeout);
                SocketAddress address =
                        new InetSocketAddress(host, port.intValue());
                socket.connect(address, connectTimeout);
                output = new DataOutputStream(socket.getOutputStream());
                input = new DataInputStream(socket.getInputStream());
            } catch (IOException e) {
                Log.e("TcpClient", e.getMessage());
                // The unconnected socket goes, so the next connect tries again.
                close();
            }
        }

        if (socket == null) {
            logError("socket is null");
            return false;
        }

        // isConnected stays true once the socket has connected, even after the peer closes, so
        // this reports the connect outcome rather than a live link.
        return socket.isConnected();
    }

    private static void logDebug(String msg) {
        if (debugEnabled) {
            Log.d("TcpClient", msg);
        }
    }

    private static void logError(String msg) {
        if (debugEnabled) {
            Log.e("TcpClient", msg);
        }
    }

    public static void setHost(String host) {
        TcpClient.host = host;
    }

    public static void setPort(Integer port) {
        TcpClient.port = port;
    }

}
