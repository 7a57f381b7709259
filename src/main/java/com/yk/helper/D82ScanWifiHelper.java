/*
 * Runs a one-shot Wi-Fi scan on a printer over BLE. connectBle creates a D82Helper and a
 * YKBleManager, asks for a 512-byte MTU once the link is prepared, and registers the scan listener
 * and reports connected only after the MTU change. startScanWifi writes the scan command and arms
 * a timeout timer; incoming BLE data goes to D82Helper.handleData, whose Wi-Fi list callback ends
 * the task as a success, while a BLE error or the timer ends it as a failure. Either outcome stops
 * the timer, clears the busy flag and posts the result to the main thread unless the activity is
 * gone.
 */
package com.yk.helper;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.yk.YkConstant;
import com.yk.YkWifiInfo;
import com.yk.common.YkDataPacket;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class D82ScanWifiHelper {
    public interface IScanWifiListener {
        void onScanWifiSuccess(ArrayList<YkWifiInfo> ykWifiInfoList);

        void onScanWifiFailure(int code);
    }

    public interface ScanWifiCode {
        int ERROR_OVERTIME = -3;
    }

    /**
     * Lifetime gate: once the activity is null or destroyed, connection and result callbacks are
     * skipped.
     */
    private Activity mActivity;

    private boolean mLogEnable;
    private String TAG = "D82ScanWifiHelper";
    /**
     * Guards mScanWifiTimer, because the timer's own thread and the caller's threads both start
     * and stop it.
     */
    private final Object SCAN_WIFI_LOCK = new Object();
    private Timer mScanWifiTimer;
    /**
     * Timeout in milliseconds, 60,000 by default; a new value from setScanWifiOverTime applies
     * from the next startScanWifi.
     */
    private long mScanWifiOverTime = 60 * 1000;
    private IScanWifiListener mScanWifiListener;
    private YKBleManager mYkBleManager;
    /**
     * Busy flag; while it is false, startScanWifi refuses to start another scan.
     */
    private boolean mIsTaskFinish = true;//搜网任务是否完成
    private Handler mHandler;
    private D82Helper d82Helper;

    public D82ScanWifiHelper() {
        // Results arrive on BLE and Timer threads, so the listener calls are posted to the main
        // looper.
        mHandler = new Handler(Looper.getMainLooper());
    }

    private void bleSendGetScanWifiCommand() {
        byte[] data = YkDataPacket.getScanWifiCommand();
        YKBleManager ykBleManager = this.mYkBleManager;
        if (ykBleManager != null) {
            ykBleManager.writeData(data, 0);
        }
    }

    private boolean isActivityNullOrDestroy() {
        return mActivity == null || mActivity.isDestroyed();
    }

    private void callbackScanWifiCode(final int code) {
        mHandler.post(() -> {
            if (mScanWifiListener != null) {
                mScanWifiListener.onScanWifiFailure(code);
            }
        });
    }

    public void setScanWifiOverTime(long overTime) {
        mScanWifiOverTime = overTime;
    }

    /**
     * @param bluetoothDevice ble设备
     * @param connectBleListener
     */
    public void connectBle(Activity activity, BluetoothDevice bluetoothDevice, final IConnectBleListener connectBleListener) {
        this.mActivity = activity;
        // The D82Helper is created once and reused across reconnects, while the BLE manager is
        // rebuilt each time after the old one is closed.
        tryCreateD82Helper();
        closeBle();
        //初始化ble
        mYkBleManager = new YKBleManager(YKBleManager.UUID_CUS);
        mYkBleManager.setLog(mLogEnable);
        mYkBleManager.setCallbackListener(new YKBleManager.ICallbackListener() {
            @Override
            public void onConnected() {
                logD("ble connected");
            }

            @Override
            public void onDisConnected() {
                logD("ble disConnected");
                if (connectBleListener != null) {
                    connectBleListener.onDisConnected();
                }
            }

            @Override
            public void onError(int bleErrorCode) {
                logD("onError bleErrorCode = " + bleErrorCode);
                if (isActivityNullOrDestroy()) return;
                executeScanWifiFailure(bleErrorCode);
            }

            @Override
            public void onPrepare() {
                // The scan result is not reported as connected until this MTU request completes in
                // onMtuChange.
                mYkBleManager.setMtu(512);
            }

            @Override
            public void onMtuChange(int mtuLen) {
                if (isActivityNullOrDestroy()) return;
                // The scan listener is attached only once the MTU is negotiated, so Wi-Fi lists
                // parsed earlier are not delivered.
                d82Helper.setScanWifiListener(new D82Helper.IScanWifiListener() {
                    @Override
                    public void onScanWifi(ArrayList<YkWifiInfo> ykWifiInfoList) {
                        executeScanWifiSuccess(ykWifiInfoList);
                    }
                });
                if (connectBleListener != null) {
                    connectBleListener.onConnected();
                }
            }

            @Override
            public void onAcceptData(byte[] bytes) {
                if (d82Helper != null) {
                    d82Helper.handleData(bytes, bytes.length);
                }
            }
        });
        // If the activity is already gone, the manager is built but never connected.
        if (isActivityNullOrDestroy()) return;
        mYkBleManager.connect(activity, bluetoothDevice);
    }

    /**
     * 尝试关闭ble
     */
    private void closeBle() {
        if (mYkBleManager != null) {
            logD("关闭ble");
            mYkBleManager.close();
            mYkBleManager = null;
        }
    }

    /**
     * @param code     错误码
     *                 执行搜索Wi-Fi任务失败
     */
    private void executeScanWifiFailure(int code) {
        // The flag and timer are reset before the activity check so that a later scan can start
        // even when no callback is delivered.
        mIsTaskFinish = true;
        stopScanWifiTimer();
        if (isActivityNullOrDestroy()) return;
        callbackScanWifiCode(code);
    }

    /**
     * @param ykWifiInfoList wi-fi列表
     *                       执行搜索Wi-Fi任务成功
     */
    private void executeScanWifiSuccess(ArrayList<YkWifiInfo> ykWifiInfoList) {
        mIsTaskFinish = true;
        stopScanWifiTimer();
        if (isActivityNullOrDestroy()) return;
        mHandler.post(() -> {
            if (mScanWifiListener != null) {
                mScanWifiListener.onScanWifiSuccess(ykWifiInfoList);
            }
        });
    }

    private void logD(String msg) {
        if (mLogEnable) {
            Log.d(TAG, msg);
        }
    }

    public interface IConnectBleListener {
        void onConnected();

        void onDisConnected();
    }

    /**
     * @param scanWifiListener 设置监听事件
     * @return 上一次搜网任务未完成时返回false
     */
    public boolean startScanWifi(IScanWifiListener scanWifiListener) {
        // Returns false without sending anything while an earlier scan is still waiting for its
        // result or timeout.
        if (!mIsTaskFinish) {
            return false;
        }
        mIsTaskFinish = false;
        this.mScanWifiListener = scanWifiListener;
        startScanWifiTimer();
        logD("发送搜网指令");
        bleSendGetScanWifiCommand();
        return true;
    }

    /**
     * 启动搜索Wi-Fi任务定时器
     */
    private void startScanWifiTimer() {
        synchronized (SCAN_WIFI_LOCK) {
            // Any earlier timer is cancelled so that only one timeout can be pending.
            if (mScanWifiTimer != null) {
                mScanWifiTimer.cancel();
                mScanWifiTimer = null;
            }
            mScanWifiTimer = new Timer();
            mScanWifiTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread; executeScanWifiFailure cancels this same timer and
                    // posts ERROR_OVERTIME to the main thread.
                    executeScanWifiFailure(ScanWifiCode.ERROR_OVERTIME);
                }
            }, mScanWifiOverTime);
        }
    }

    /**
     * 停止搜索Wi-Fi任务定时器
     */
    private void stopScanWifiTimer() {
        synchronized (SCAN_WIFI_LOCK) {
            if (mScanWifiTimer != null) {
                mScanWifiTimer.cancel();
                mScanWifiTimer = null;
            }
        }
    }

    public void setLogEnable(boolean mLogEnable) {
        this.mLogEnable = mLogEnable;
    }

    private void tryCreateD82Helper() {
        if (this.d82Helper == null) {
            // YkDataPacket is set up for this device type before the first helper exists, because
            // the helper's parsing goes through its shared static state.
            YkDataPacket.init(YkConstant.DeviceType.CUS_V2);
            d82Helper = new D82Helper();
        }
    }

    /**
     * 内存清理
     */
    private void releaseD82Helper() {
        logD("释放D82Helper资源");
        if (this.d82Helper != null) {
            // This also clears the shared YkDataPacket state, and tryCreateD82Helper sets it up
            // again on the next connectBle.
            d82Helper.release();
            d82Helper = null;
        }
    }

    public void release() {
        // The timer is stopped first so no timeout fires during teardown; a pending scan ends with
        // it, so a later startScanWifi can start one.
        mIsTaskFinish = true;
        stopScanWifiTimer();
        closeBle();
        releaseD82Helper();
    }
}
