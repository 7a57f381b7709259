/*
 * Listens on UDP port 3000 for device announcements while a timer sends a fixed discovery text
 * once per second to port 30802 on every subnet broadcast address, using the socket the listening
 * thread opened. Each received text is parsed first as a D81 bean, then as a D82 bean. One entry
 * point reports every parsed announcement; the other stops at the first one whose MAC equals a
 * given MAC and records its server IP and port. A timeout runnable posted on a Handler ends the
 * search. stopUdpServer shares the stop flag, socket and timer with the receiving thread and
 * closes the socket to end its blocking receive.
 */
package com.yk.blufi.udp;

import android.os.Handler;
import android.util.Log;

import com.yk.bean.D81UdpBean;
import com.yk.bean.D82UdpBean;
import com.yk.utils.IPInfoBean;
import com.yk.utils.IPUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class UdpServer {

    private final String TAG = "BLUFI_UDP_SERVER";
    private final static int PORT = 3000; // UDP端口
    private DatagramSocket socket = null;
    private boolean isRun = false; // 是否在运行
    private boolean stop = false;
    private Runnable mRunnable;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, so
     * timeout runnables and their callbacks run on that thread.
     */
    private Handler handler = new Handler();
    /**
     * 512-byte receive buffer: longer datagrams are cut to this size by receive.
     */
    private final int BATES_SIZE = 1024 / 2;

    /**
     * Timeout in milliseconds (30 s) used by the two-argument match overload.
     */
    public static final long DEFAULT_OVER_TIME = 30000;


    private Timer mSendD82BroadcastTimer;
    /**
     * mIP and mPort are both set under the object lock on a match; the match timeout treats both
     * being null as no match.
     */
    private String mIP;
    private String mPort;
    private boolean mLogEnable;
    /**
     * Lets onAcceptUDP fire only for the first datagram of a match run.
     */
    private boolean mIsAcceptData;

    /**
     * 所有子网的UDP广播包
     *
     * @return
     */
    private List<DatagramPacket> getDatagramPackets() {
        // One packet per entry from IPUtil; an empty list means startSendD82Broadcast schedules no
        // timer.
        List<DatagramPacket> list = new ArrayList<>();
        List<IPInfoBean> ipinfoList = IPUtil.getIpInfoList();

        for (IPInfoBean b : ipinfoList) {
            logD("###ip、mask、广播地址###" + b.toString());
            list.add(getDatagramPacket(b.getBroadcastAddress()));
        }
        return list;
    }


    private DatagramPacket getDatagramPacket(String address) {
        logD("广播地址 =" + address);
        int port = 30802;
        // The packets go out from the socket bound to PORT, so their source port is 3000 while the
        // destination port is 30802.
        byte[] bates = "AstraP Device Discover!#ALL#".getBytes(StandardCharsets.UTF_8);
        DatagramPacket packet = null;
        try {
            // If the address can't be resolved, the exception is printed and null is returned.
            packet = new DatagramPacket(bates, bates.length, InetAddress.getByName(address), port);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return packet;
    }

    /**
     * Returns the first non-loopback IPv4 address found while walking the interfaces in order, or
     * "" when none exists or the lookup throws.
     */
    private String getIPAddress() {
        try {
            Iterator<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces()).iterator();
            while (interfaces.hasNext()) {
                NetworkInterface ni = interfaces.next();
                List<InetAddress> ads = Collections.list(ni.getInetAddresses());

                for (InetAddress address : ads) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception ex) {
            logD("getIPAddress = " + ex.toString());
        }
        return "";
    }

    /**
     * Logging is off unless setLogEnable(true) is called; the field defaults to false.
     */
    private void logD(String msg) {
        if (mLogEnable) {
            Log.d(TAG, msg);
        }
    }

    private void logE(String msg) {
        if (mLogEnable) {
            Log.e(TAG, msg);
        }
    }

    /**
     * 查找D81、D82广播接口
     */
    public interface IFindListener {
        void onFind(D81UdpBean d81UdpBean);

        void onFind(D82UdpBean d82UdpBean);

        void onFindOver();
    }

    /**
     * 判断设备是否可连接
     */
    public interface IMatchListener {

        /**
         * 首次收到UDP数据
         */
        void onAcceptUDP();

        void onMatch(D81UdpBean d81UdpBean);

        void onMatch(D82UdpBean d82UdpBean);

        /**
         * 超时未匹配到设备
         */
        void onNotMatch();
    }

    public void setLogEnable(boolean b) {
        mLogEnable = b;
    }


    /**
     * Nulling the field lets a later startSendD82Broadcast create a new timer, since it returns
     * early while one exists.
     */
    private void stopSendD82Broadcast() {
        if (mSendD82BroadcastTimer != null) {
            mSendD82BroadcastTimer.cancel();
            mSendD82BroadcastTimer = null;
        }
    }

    /**
     * The timeout runnables pass false because they are the callback already running; other
     * callers pass true so a pending timeout can't fire after the stop. Closing the socket makes a
     * blocked receive throw, and the receiving thread leaves its loop through the catch.
     */
    private void stopUdpServer(boolean isRemoveMRunnable) {
        try {
            if (isRemoveMRunnable) {
                if (mRunnable != null) {
                    handler.removeCallbacks(mRunnable);
                    mRunnable = null;
                }
            }
            stop = true;
            isRun = false;
            stopSendD82Broadcast();
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports every D81 or D82 announcement until overTime milliseconds pass, then calls
     * onFindOver; returns at once while a previous run is marked running.
     */
    public void starUdpServer(final FindListener listener, long overTime) {
        if (isRun)
            return;
        logD("启动UDP服务");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    socket = new DatagramSocket(PORT);
                    byte[] data = new byte[BATES_SIZE];
                    DatagramPacket packet = new DatagramPacket(data, data.length);

                    while (!socket.isClosed() || !stop) {
                        isRun = true;
                        socket.receive(packet);
                        // Only getLength bytes are decoded, with the platform default charset, so
                        // leftovers from a longer earlier datagram in the shared buffer are
                        // ignored.
                        String result = new String(packet.getData(), 0, packet.getLength());
                        logD("收到UDP广播数据：" + result);

                        // D81 is tried first and continue skips the D82 parse, so text that parses
                        // as D81 is never also reported as D82.
                        D81UdpBean d81 = new D81UdpBean(result);
                        if (!d81.isError()) {
                            logD("找到D81广播");
                            if (listener != null)
                                listener.onFind(d81);
                            continue;
                        }
                        D82UdpBean d82 = new D82UdpBean(result);
                        if (!d82.isError()) {
                            logD("找到D82广播");
                            if (listener != null) {
                                // onFind callbacks run on this background thread, not on the
                                // Handler's thread.
                                listener.onFind(d82);
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    logE("udp socket 异常!" + e.getMessage());
                } finally {
                    // When stopUdpServer ended the run it has already cleared socket and isRun, so
                    // this block matters when the loop ends by itself through an exception.
                    if (socket != null) {
                        isRun = false;
                        socket.close();
                        socket = null;
                    }
                }
            }
        }).start();
        startSendD82Broadcast();
        // Runs on the Handler's thread after overTime and holds the object lock while it stops the
        // run and reports onFindOver.
        mRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (UdpServer.this) {
                    stopUdpServer(false);
                    logD("寻找结束");
                    if (listener != null)
                        listener.onFindOver();
                }
            }
        };
        handler.postDelayed(mRunnable, overTime);
    }

    /**
     * 监听UDP广播，匹配到指定设备则回调匹配结果，使用默认超时时间
     */
    public void starUdpServer(final String btMac, final MatchListener listener) {
        starUdpServer(btMac, listener, DEFAULT_OVER_TIME);
    }

    /**
     * 监听UDP广播，匹配到指定设备则回调匹配结果，超时未匹配则回调onNotMatch
     */
    public void starUdpServer(final String mac, final MatchListener listener, long overTime) {
        if (isRun)
            return;

        logD("启动UDP服务");

        // Per-run state is reset here because the timeout runnable decides on mIP and mPort alone,
        // and onAcceptUDP depends on mIsAcceptData.
        mIP = null;
        mPort = null;
        stop = false;
        mIsAcceptData = false;
        // For example "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF" and is compared with the
        // upper-cased D81 MAC, and with the D82 MAC in the same form.
        final String address = mac.replace(":", "").toUpperCase();
        logD("MAC=" + address);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    socket = new DatagramSocket(PORT);
                    byte[] data = new byte[BATES_SIZE];
                    DatagramPacket packet = new DatagramPacket(data, data.length);

                    while (!stop && !socket.isClosed()) {
                        isRun = true;
                        socket.receive(packet);
                        if (listener != null) {
                            // Fires on the first datagram of any content, before parsing, so a
                            // caller learns that UDP traffic is arriving at all.
                            if (!mIsAcceptData) {
                                mIsAcceptData = true;
                                listener.onAcceptUDP();
                            }
                        }

                        String result = new String(packet.getData(), 0, packet.getLength());
                        logD("收到UDP广播数据：" + result);
                        D81UdpBean d81 = new D81UdpBean(result);
                        if (!d81.isError()) {
                            if (address.equals(d81.getMac().toUpperCase())) { // 找到D81广播
                                logD("匹配D81成功");
                                synchronized (UdpServer.this) {
                                    // Setting both under the lock means the timeout runnable sees
                                    // either neither value or both.
                                    mIP = d81.getServerIp();
                                    mPort = d81.getServerPort() + "";
                                }
                                // Removes this run's timeout, so it can't end a later run.
                                stopUdpServer(true);
                                if (listener != null)
                                    listener.onMatch(d81);
                            }
                        }
                        // D82 is still parsed after a D81 match in the same pass; the loop ends
                        // afterwards because stopUdpServer set stop.
                        D82UdpBean d82 = new D82UdpBean(result);
                        // A D82 announcement counts only when it parses and reports itself as
                        // connectable.
                        if (!d82.isError() && d82.isConnectable()) {
                            // The D82 Bluetooth MAC is normalised the same way as the requested
                            // MAC, e.g. "aa:bb:cc:dd:ee:ff" to "AABBCCDDEEFF".
                            if (address.equals(d82.getBtMac().replace(":", "").toUpperCase())) {
                                logD("匹配D82成功");
                                synchronized (UdpServer.this) {
                                    mIP = d82.getIp();
                                    mPort = d82.getPort() + "";
                                }
                                stopUdpServer(true);
                                if (listener != null)
                                    listener.onMatch(d82);
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    logE("udp socket 异常!" + e.getMessage());
                } finally {
                    if (socket != null) {
                        isRun = false;
                        socket.close();
                        socket = null;
                    }
                }
            }
        }).start();
        startSendD82Broadcast();
        mRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (UdpServer.this) {
                    // A match normally removes this runnable through stopUdpServer(true); the null
                    // check covers a match recorded just before the runnable ran, so onNotMatch is
                    // never reported after a match.
                    if (mIP == null && mPort == null) {
                        logD("匹配失败");
                        stopUdpServer(false);
                        if (listener != null)
                            listener.onNotMatch();
                    }
                }
            }
        };
        handler.postDelayed(mRunnable, overTime);
    }

    /**
     * Builds the packet list once, then sends all of them on the timer's own thread right away and
     * every 1000 ms until stopSendD82Broadcast cancels the timer.
     */
    public void startSendD82Broadcast() {
        if (mSendD82BroadcastTimer != null) {
            return;
        }
        final List<DatagramPacket> datagramPackets = getDatagramPackets();
        if (datagramPackets.size() > 0) {
            mSendD82BroadcastTimer = new Timer();
            mSendD82BroadcastTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        for (DatagramPacket bean : datagramPackets) {
                            logD("发送..." );
                            // Reads the shared socket field on each tick, so a send made before
                            // the receiving thread has created the socket, or after it was closed,
                            // throws and is only logged.
                            socket.send(bean);
                        }
                    } catch (Exception e) {
                        logD("发送失败=" + e);
                        e.printStackTrace();
                    }
                }
            }, 0, 1000);
        }
    }

    /**
     * Also removes the pending timeout, so neither onFindOver nor onNotMatch is delivered after a
     * manual stop.
     */
    public void stopUdpServer() {
        stopUdpServer(true);
    }

}
