/*
 * Puts a device onto a Wi-Fi network over Bluetooth LE using BluFi and can then wait for data the
 * device sends back over UDP. startBlufi connects a fresh BlufiClient; once the MTU change
 * succeeds, doBlufi arms a timeout timer and sends the SSID and password. A zero device status
 * cancels the timer and reports success. When isFullProcess is true, it also starts a UdpServer
 * with the device's Bluetooth address and a timeout. Progress and errors go to IListener as
 * BlufiCode values posted to the main looper, and they are skipped once the Activity is gone.
 * release tears down the client, timer and UDP server.
 */
package com.yk.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.yk.bean.D81UdpBean;
import com.yk.blufi.BlufiClient;
import com.yk.blufi.callback.BlufiBluetoothGattCallBack;
import com.yk.blufi.callback.BlufiCallbackMain;
import com.yk.blufi.params.BlufiConfigureParams;
import com.yk.blufi.response.BlufiStatusResponse;
import com.yk.blufi.udp.MatchListener;
import com.yk.blufi.udp.UdpServer;

import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

public class D81BlufiHelper {
    /**
     * Serializes arming and cancelling of the configuration timeout timer, which may happen on
     * different threads.
     */
    private final Object REGISTER_CONFIGURE_LOCK = new Object();
    private Activity mActivity;
    private BluetoothDevice mBluetoothDevice;
    private BlufiClient mBlufiClient;
    /**
     * Default configuration timeout in milliseconds, the unit Timer.schedule takes for its delay.
     */
    private long DEFAULT_CONFIGURE_OVER_TIME = 30000L;
    private long mConfigureOverTime = DEFAULT_CONFIGURE_OVER_TIME;
    private Handler mHandler;
    private String mSsid;
    private String mSsidPsw;
    private IListener mListener;
    private boolean mLogEnable;
    private boolean mIsFullProcess;
    private UdpServer udpServer;
    private Timer mRegisterConfigureTimer;
    /**
     * Timeout handed to the UDP server; it is read when startUDP runs, so the setter must be
     * called before that.
     */
    private long mUdpServerOverTime = 30000L;

    /**
     * @param isFullProcess 是否到获取数据这一步，不是的话，走到配网成功后就回调
     */
    public D81BlufiHelper(Activity activity, String ssid, String ssidPassword, BluetoothDevice bluetoothDevice, boolean isFullProcess, IListener listener) {
        mActivity = activity;
        mSsid = ssid;
        mSsidPsw = ssidPassword;
        mBluetoothDevice = bluetoothDevice;
        mIsFullProcess = isFullProcess;
        mListener = listener;

        // Bound to the main looper so listener callbacks run on the UI thread, whatever thread the
        // BLE, timer or UDP events arrive on.
        mHandler = new Handler(Looper.getMainLooper());
    }

    private void callbackCode(final int code) {
        mHandler.post(() -> {
            if (mListener != null) {
                mListener.onCallback(code);
            }
        });
    }

    /**
     * Does nothing when no client exists, so connectBle and release can both call it
     * unconditionally.
     */
    private void closeBle() {
        if (mBlufiClient != null) {
            mBlufiClient.close();
            mBlufiClient = null;
        }
    }

    private void configure(String ssid, String password) {
        registerConfigureTimeout(); // 开启超时

        doConfigure(ssid, password);
    }

    private void connectBle() {
        // Repeated startBlufi calls therefore keep at most one client.
        closeBle(); // 先关闭

        mBlufiClient = new BlufiClient(mActivity, mBluetoothDevice);
        mBlufiClient.setGattCallback(new BlufiBluetoothGattCallBack() {
            @Override
            @SuppressLint("MissingPermission")
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);

                // Only a successful status with a still-connected state is ignored. Any failure
                // status or a disconnect reports ERROR_BLE_DISCONNECT and closes the GATT.
                if (status == BluetoothGatt.GATT_SUCCESS && newState != BluetoothProfile.STATE_DISCONNECTED) {
                    return;
                }

                handlerBlueToothDisconnected();

                gatt.close();
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                super.onMtuChanged(gatt, mtu, status);

                // Configuration starts only after a successful MTU change, and it is posted to the
                // main thread.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    mHandler.post(() -> doBlufi());
                }
            }
        });
        mBlufiClient.setBlufiCallback(new BlufiCallbackMain() {
            @Override
            public void onDeviceStatusResponse(BlufiClient client, int status, BlufiStatusResponse response) {
                super.onDeviceStatusResponse(client, status, response);

                // A non-zero status is ignored here, which leaves the timeout timer to report
                // failure.
                if (status == 0) { // 配网成功
                    unRegisterConfigureTimeout(); // 取消超时

                    if (isActivityNullOrDestroy()) {
                        return;
                    }

                    callbackCode(BlufiCode.BLUFI_SUCCESS);

                    // Without the full process, the flow ends at BLUFI_SUCCESS.
                    if (mIsFullProcess) { // 是否要到获取数据
                        registerUDP(); // 注册UDP监听数据
                    }
                }
            }
        });
        mBlufiClient.connect();
    }

    private void doBlufi() {
        if (isActivityNullOrDestroy()) {
            return;
        }

        callbackCode(BlufiCode.START_BLUFI);
        configure(mSsid, mSsidPsw);
    }

    /**
     * 开始配网
     */
    private void doConfigure(String ssid, String password) {
        BlufiConfigureParams params = new BlufiConfigureParams();
        // Uses channel 0 and a null BSSID, and sends the SSID as UTF-8 bytes so non-ASCII names
        // are kept. It requires the mBlufiClient created by connectBle.
        params.setOpMode(1); // STA 模式
        params.setSoftAPChannel(0);
        params.setStaBSSID(null);
        params.setStaSSIDBytes(ssid.getBytes(StandardCharsets.UTF_8));
        params.setStaPassword(password);
        mBlufiClient.configure(params);
    }

    private void handlerBlueToothDisconnected() {
        if (isActivityNullOrDestroy()) { // 页面已经销毁
            return;
        }

        callbackCode(BlufiCode.ERROR_BLE_DISCONNECT);
    }

    private boolean isActivityNullOrDestroy() {
        return mActivity == null || mActivity.isDestroyed();
    }

    /**
     * Replaces any pending timer, so only the latest configure can time out. The task runs once,
     * after mConfigureOverTime milliseconds, on the Timer's own thread.
     */
    private void registerConfigureTimeout() {
        synchronized (REGISTER_CONFIGURE_LOCK) {
            if (mRegisterConfigureTimer != null) {
                mRegisterConfigureTimer.cancel();
                mRegisterConfigureTimer = null;
            }

            mRegisterConfigureTimer = new Timer();
            mRegisterConfigureTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (isActivityNullOrDestroy()) { // 页面已经销毁，
                        return;
                    }

                    callbackCode(BlufiCode.ERROR_BLUFI_OVER_TIME);
                }
            }, mConfigureOverTime);
        }
    }

    private void registerUDP() {
        startUDP();
    }

    private void startUDP() {
        String mac = mBluetoothDevice.getAddress();

        // Stops any server left from an earlier success before starting another.
        stopUdp();

        udpServer = new UdpServer();
        udpServer.setLogEnable(mLogEnable);
        udpServer.starUdpServer(mac, new MatchListener() {
            @Override
            public void onAcceptUDP() {
                if (isActivityNullOrDestroy()) {
                    return;
                }

                callbackCode(BlufiCode.GET_PRINTER_DATA);
            }

            @Override
            public void onMatch(D81UdpBean bean) {
                if (isActivityNullOrDestroy()) {
                    return;
                }

                callbackCode(BlufiCode.ANALYSIS_PRINTER_DATA);
                // The data is posted after the ANALYSIS_PRINTER_DATA code on the same Handler, so
                // the listener receives the code first.
                mHandler.post(() -> {
                    if (mListener != null) {
                        mListener.onGetData(bean);
                    }
                });
            }

            @Override
            public void onNotMatch() {
                if (isActivityNullOrDestroy()) {
                    return;
                }

                callbackCode(BlufiCode.ERROR_BLUFI_NO_MATCH);
            }
        }, mUdpServerOverTime);
    }

    private void stopUdp() {
        if (udpServer != null) {
            udpServer.stopUdpServer();
            udpServer = null;
        }
    }

    private void unRegisterConfigureTimeout() {
        synchronized (REGISTER_CONFIGURE_LOCK) {
            if (mRegisterConfigureTimer != null) {
                mRegisterConfigureTimer.cancel();
                mRegisterConfigureTimer = null;
            }
        }
    }

    /**
     * 释放所有
     */
    public void release() {
        // Each step does nothing if its object is already gone, so release can be called more than
        // once.
        closeBle(); // 关闭蓝牙
        unRegisterConfigureTimeout(); // 释放超时监听
        stopUdp(); // 停止UDP
    }

    /**
     * Takes effect for the next timer armed by configure, so it must be set before the MTU change
     * starts configuration.
     */
    public void setConfigureOverTime(long configureOverTime) {
        mConfigureOverTime = configureOverTime;
    }

    public void setLogEnable(boolean logEnable) {
        mLogEnable = logEnable;
    }

    public void setUdpServerOverTime(long udpServerOverTime) {
        mUdpServerOverTime = udpServerOverTime;
    }

    public void startBlufi() {
        if (isActivityNullOrDestroy()) {
            return;
        }

        callbackCode(BlufiCode.START_BLE);
        connectBle();
    }

    public interface IListener {
        void onCallback(int code);

        void onGetData(D81UdpBean d81UdpBean);
    }

    /**
     * Non-negative codes are the steps in the order the flow reaches them; negative codes are
     * failures.
     */
    public interface BlufiCode {
        int START_BLE = 0;
        int START_BLUFI = 1;
        int BLUFI_SUCCESS = 2;
        int GET_PRINTER_DATA = 3;
        int ANALYSIS_PRINTER_DATA = 4;

        int ERROR_BLE_DISCONNECT = -1;
        int ERROR_BLUFI_OVER_TIME = -2;
        int ERROR_BLUFI_NO_MATCH = -3;
    }
}
