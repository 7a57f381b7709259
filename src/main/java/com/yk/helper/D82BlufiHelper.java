/*
 * Provisions a device onto Wi-Fi over BLE. startBlufi creates a D82Helper (initialising
 * YkDataPacket for CUS_V2), opens a YKBleManager and connects. Once the MTU change is reported, it
 * arms a timeout, requests the SN, and after receiving a non-empty SN sends the SSID and password.
 * Incoming BLE data is fed to D82Helper, whose Wi-Fi events end the run. Success, failure events,
 * an empty SN, a disconnect and the timeout all pass through executeConfigWifiResult, which
 * cancels the timer and closes BLE before posting the code to the listener on the main thread.
 */
package com.yk.helper;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.yk.YKPrinterInfoV2;
import com.yk.YkConstant;
import com.yk.common.YkDataPacket;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 启动配网
 */
public class D82BlufiHelper {
    private String TAG = D82BlufiHelper.class.getSimpleName();
    /**
     * Bound to the main looper, so listener callbacks run on the main thread whether they came
     * from a BLE callback or the Timer thread.
     */
    private Handler mHandler;
    private IListener mConfigWifiListener;
    private boolean mLogEnable;
    private YKBleManager mYkBleManager;
    /**
     * Guards only the timer's create and cancel steps; closeBle and the send methods use the
     * instance monitor instead.
     */
    private final Object CONFIG_WIFI_LOCK = new Object();
    private Timer mConfigWifiTimer;
    /**
     * The default of 120000 ms is two minutes, counted from the MTU change, not from the start of
     * the connection.
     */
    private long mConfigWifiOverTime = 120000;
    private BluetoothDevice mBluetoothDevice;
    private String mSsid;
    private String mSsidPsw;
    private D82Helper d82Helper;
    private Activity mActivity;

    /**
     * @param listener 配网过程及结果的回调
     */
    public D82BlufiHelper(Activity activity, String ssid, String ssidPsw, BluetoothDevice device, IListener listener) {
        mActivity = activity;
        mSsid = ssid;
        mSsidPsw = ssidPsw;
        mBluetoothDevice = device;
        mConfigWifiListener = listener;
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 设置配网超时时间 用于当蓝牙连上设备，长时间无响应时，触发
     *
     * @param configWifiOverTime Default 120000 ms
     */
    public void setConfigWifiOverTime(long configWifiOverTime) {
        // Only read when startConfigWifiTimer schedules a task, so a change affects the next armed
        // timeout, not one already running.
        mConfigWifiOverTime = configWifiOverTime;
    }

    private void tryCreateD82Helper() {
        // YkDataPacket.init runs only when the helper is created; later startBlufi calls reuse the
        // existing helper until release clears it.
        if (d82Helper == null) {
            YkDataPacket.init(YkConstant.DeviceType.CUS_V2);
            d82Helper = new D82Helper();
        }
    }

    public void setLogEnable(boolean enable) {
        mLogEnable = enable;
    }

    /**
     * 释放相关软资源
     */
    public void release() {
        stopConfigWifiTimer();
        closeBle();
        releaseD82Helper();
    }

    /**
     * 首先调用该方法 连接device
     */
    public void startBlufi() {
        tryCreateD82Helper();
        // Closes any earlier manager so that repeated startBlufi calls do not leave two BLE
        // connections open.
        closeBle();
        logD("启动配置wifi：startConfigWifi");
        mYkBleManager = new YKBleManager(YKBleManager.UUID_CUS);
        mYkBleManager.setLog(mLogEnable);
        mYkBleManager.setCallbackListener(new YKBleManager.ICallbackListener() {

            @Override
            public void onAcceptData(byte[] data) {
                // release can clear d82Helper while BLE data is still arriving, so the null check
                // drops that data.
                if (d82Helper != null) {
                    d82Helper.handleData(data, data.length);
                }
            }

            @Override
            public void onMtuChange(int mtu) {
                if (isActivityNullOrDestroy()) {
                    return;
                }
                // BLE_CONNECTED is reported here, after the MTU change, not in onConnected.
                callbackConfigWifiCode(ConfigWifiCode.BLE_CONNECTED);
                //设置超时定时器
                startConfigWifiTimer();

                // The event and SN listeners are installed again on each MTU change, replacing the
                // earlier ones, before the SN request goes out so that its reply cannot be missed.
                d82Helper.setWifiEventListener(new D82Helper.IWifiEventListener() {
                    @Override
                    public void onWifiEventChange(int wifiEventChange) {
                        logD("收到wifiEvent:" + wifiEventChange);
                        switch (wifiEventChange) {
                            case D82Helper.WIFI_EVENT.WIFI_DHCP_SUCC: {
                                //配网成功
                                executeConfigWifiResult(ConfigWifiCode.CONFIG_WIFI_SUCCESS);
                            }
                            break;
                            case D82Helper.WIFI_EVENT.WIFI_ASSOCIAT_TIMEOUT: {
                                //失败默认原因
                                executeConfigWifiResult(ConfigWifiCode.CONFIG_WIFI_FAILURE_DEFAULT);
                            }
                            break;
                            case D82Helper.WIFI_EVENT.WIFI_TIMEOUT_NOT_FOUND_SSID: {
                                //网络没指定的wifi
                                executeConfigWifiResult(ConfigWifiCode.CONFIG_WIFI_FAILURE_NOT_FIND_AP);
                            }
                            break;
                        }
                    }
                });

                d82Helper.setGetSnListener(new D82Helper.IGetSnListener() {
                    @Override
                    public void onGetSn(String sn) {
                        logD("收到sn:" + sn);
                        // A null or empty SN ends the run through executeConfigWifiResult, so the
                        // Wi-Fi command is never sent.
                        if (sn == null || sn.length() == 0) {
                            //获取设备sn失败，结束
                            executeConfigWifiResult(ConfigWifiCode.ERROR_GET_SN_EMPTY);
                            return;
                        }
                        callbackConfigWifiCode(ConfigWifiCode.GET_SN_SUCCESS);

                        //发送 配置wifi 指令
                        logD("发送配网指令");
                        bleSendWifiConfigCommand(mSsid, mSsidPsw);

                    }
                });
                //发送 获取sn 指令
                logD("发送获取sn指令");
                bleSendGetSnCommand();
            }

            @Override
            public void onConnected() {
                logD("ble connected");
            }

            @Override
            public void onPrepare() {
                // Requests a 512-byte MTU; the provisioning steps continue only when onMtuChange
                // fires, so no timeout is armed before then.
                mYkBleManager.setMtu(512);
            }

            @Override
            public void onError(int errorCode) {
                if (isActivityNullOrDestroy()) {
                    return;
                }
                // The manager's error code is passed through as a listener code, sharing one
                // number space with ConfigWifiCode; this path neither stops the timer nor closes
                // BLE.
                callbackConfigWifiCode(errorCode);
            }

            @Override
            public void onDisConnected() {
                logD("ble disConnected");
                executeConfigWifiResult(ConfigWifiCode.BLE_DISCONNECTED);
            }
        });
        // Checked after the manager is configured, so a destroyed activity leaves the manager
        // created but never connected.
        if (isActivityNullOrDestroy()) {
            return;
        }
        callbackConfigWifiCode(ConfigWifiCode.START_BLE);
        //连接ble
        mYkBleManager.connect(mActivity, mBluetoothDevice);
    }

    private boolean isActivityNullOrDestroy() {
        return mActivity == null || mActivity.isDestroyed();
    }

    /**
     * 执行配网结果 需要释放资源
     */
    private void executeConfigWifiResult(int code) {
        //取消定时器 释放ble资源，请求回调
        stopConfigWifiTimer();
        // BLE is closed before the activity check, so resources are freed even when no code can be
        // reported.
        closeBle();
        if (isActivityNullOrDestroy()) {
            return;
        }
        callbackConfigWifiCode(code);
    }

    /**
     * @return 获取SN
     */
    public String getSn() {
        // Reads the device ID from YkDataPacket's static printer info, so it reflects whatever
        // that class last decoded.
        return getYKPrinterInfoV2().getDeviceID();
    }

    /**
     * @return 获取打印机信息
     */
    public YKPrinterInfoV2 getYKPrinterInfoV2() {
        return YkDataPacket.getPrinterInfoV2();
    }

    private void callbackConfigWifiCode(int code) {
        // Posting delays delivery to the main thread but keeps codes in the order they were
        // posted.
        mHandler.post(() -> {
            if (mConfigWifiListener != null) {
                mConfigWifiListener.onCallback(code);
            }
        });
    }

    /**
     * ble发送 获取sn 指令
     */
    private synchronized void bleSendGetSnCommand() {
        byte[] data = YkDataPacket.getSnCommand();
        // Sends nothing once closeBle has cleared the manager.
        if (mYkBleManager != null) {
            mYkBleManager.writeData(data, 0);
        }
    }

    /**
     * ble发送 配置wifi指令
     */
    private synchronized void bleSendWifiConfigCommand(String ssid, String password) {
        byte[] data = YkDataPacket.getSetWifiConfigD82Command(ssid, password);
        if (mYkBleManager != null) {
            mYkBleManager.writeData(data, 0);
        }
    }

    /**
     * 关闭蓝牙
     */
    private synchronized void closeBle() {
        logD("关闭ble");
        if (mYkBleManager != null) {
            mYkBleManager.close();
            // Clearing the field makes later writes and closes skip the old manager.
            mYkBleManager = null;
        }
    }

    private void logD(String msg) {
        if (mLogEnable) {
            Log.d(TAG, msg);
        }
    }

    /**
     * 开启设置wifi定时器，判断当超时的时候则需要释放资源并且通告失败
     */
    private void startConfigWifiTimer() {
        synchronized (CONFIG_WIFI_LOCK) {
            // Cancelling first keeps at most one timeout pending; a repeated MTU change restarts
            // the countdown.
            if (mConfigWifiTimer != null) {
                mConfigWifiTimer.cancel();
                mConfigWifiTimer = null;
            }
            mConfigWifiTimer = new Timer();
            mConfigWifiTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread; executeConfigWifiResult cancels this same
                    // timer and then posts the code to the main thread.
                    executeConfigWifiResult(ConfigWifiCode.CONFIG_WIFI_FAILURE_OVERTIME);
                }
            }, mConfigWifiOverTime);
        }
    }

    /**
     * 取消设置wifi定时器
     */
    private void stopConfigWifiTimer() {
        synchronized (CONFIG_WIFI_LOCK) {
            if (mConfigWifiTimer != null) {
                mConfigWifiTimer.cancel();
                mConfigWifiTimer = null;
            }
        }
    }

    private void releaseD82Helper() {
        logD("释放D82Helper资源");
        if (d82Helper != null) {
            // Cleared so that the next startBlufi creates a new helper and calls YkDataPacket.init
            // again.
            d82Helper.release();
            d82Helper = null;
        }
    }

    public interface IListener {
        /**
         * 会有多次回调，回调代码见 ConfigWifiCode
         */
        void onCallback(int code);
    }

    /**
     * onCallback receives these values and also any raw error code from the manager's onError.
     */
    public interface ConfigWifiCode {
        int START_BLE = 0;
        int BLE_DISCONNECTED = 1;
        int BLE_CONNECTED = 2;
        int CONFIG_WIFI_SUCCESS = 3;
        int CONFIG_WIFI_FAILURE_OVERTIME = 4;
        int CONFIG_WIFI_FAILURE_DEFAULT = 5;
        int CONFIG_WIFI_FAILURE_NOT_FIND_AP = 6;
        int GET_SN_SUCCESS = 7;
        int ERROR_GET_SN_EMPTY = 8;

        int ERROR_DISABLE_SET_MTU = -1;
    }
}
