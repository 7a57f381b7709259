/*
 * Connects the app to a printer link in both directions. Outgoing command bytes are handed to an
 * ICallbackCommandListener for the caller to transmit. Incoming bytes go through handleData, which
 * has YkDataPacket parse them into a shared printer-info cache and then notifies each set listener
 * for every message kind flagged in that packet. Printing runs as a small state machine: print
 * queues one image, sends a task request and moves to WAIT_SEND_BITMAP. A success reply then
 * releases the image, a finish reply returns to READY, and any other reply is retried on a
 * 3-second timer until the request limit is reached and the print is abandoned. Firmware upgrade
 * reads a file, packs it and returns the bytes through the upgrade listener, whose state and
 * progress callbacks later arrive via handleData.
 */
package com.yk.helper;

import android.util.Log;

import com.yk.YKMsgTypeInfoV2;
import com.yk.YKPrinterInfoV2;
import com.yk.YkUtil;
import com.yk.YkWifiInfo;
import com.yk.common.YkDataPacket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class D82Helper {
    private String TAG = "D82Helper";

    /**
     * ERROR is the only value this class sets itself, from startFirmwareUpgrade when the firmware
     * file cannot be read; every other state reaching onAcceptUpgradeState is passed through
     * unchanged from the parsed device status.
     */
    public interface UPDATE_STATE {
        int START_ACCEPT = 0;
        int ACCEPT_FLASH = 1;
        int VERIFY_SUCCESS_START_UPGRADE = 2;
        int START_DOWNLOAD_FIRMWARE_FILE_BY_URL = 3;
        int ERROR = 0xFF;
    }

    public interface OTA_EVENT {
        int CREATE_UPGRADE_TASK_SUCCESS = 0;
        int ANALYSIS_FIRMWARE_HEADER_SUCCESS = 1;
        int VERIFY_SUCCESS_REBOOT = 2;

        int ERROR_VERIFY_FAILURE = 0xf1;
        int ERROR_WRITE_FILE_FAILURE = 0xf2;
        int ERROR_NO_NETWORK = 0xf0;
        int ERROR_OTHER = 0xff;
    }

    public interface WIFI_EVENT {
        int WIFI_STA_START = 0;
        int WIFI_STA_STOP = 1;
        int WIFI_STA_CONNECT_SUCC = 2;
        int WIFI_STA_DISCONNECT = 3;
        int WIFI_DHCP_SUCC = 4;
        int WIFI_ASSOCIAT_TIMEOUT = 5;
        int WIFI_TIMEOUT_NOT_FOUND_SSID = 6;
    }

    /**
     * handleData treats 0 as the go-ahead to send the queued image and 254 as the end of the task;
     * every other code, including 1 to 3 and 255, counts as a refused request and triggers a retry
     * or, once the limit is reached, an interrupt.
     */
    private interface TASK_REQ_EVENT {
        int REQUEST_TASK_SUCCESS = 0;
        int REQUEST_TASK_FAIL_OVER_MAX = 1;
        int REQUEST_TASK_FAIL_OTHER_TASK = 2;
        int REQUEST_TASK_FAIL_CACHE_FULL = 3;
        int TASK_FINISH = 254;
        int OTHER_FAIL = 255;
    }

    /**
     * READY means print may accept a new job; WAIT_SEND_BITMAP makes print reject new jobs until a
     * TASK_FINISH event arrives or the retries run out.
     */
    private interface STEP {
        int READY = 0;
        int WAIT_SEND_BITMAP = 1;
    }

    /**
     * Reason codes handed to ICallbackCommandListener.onPrintInterrupt.
     */
    public interface PrintInterruptD82Constant {
        int D82_REASON_REQUEST_TASK_COUNT_OVER_MAX = 0;//当前打印任务超出最大尝试请求次数
        int D82_REASON_LAST_TASK_NOT_FINISH = 1;//上次打印任务尚未完成
    }

    /**
     * Static, so setLog switches logging for every instance at once.
     */
    private static boolean mLog = false;
    /**
     * Images waiting for the device's go-ahead; sendBitmapData takes from the head and
     * clearBitmapData empties it when the request limit is reached.
     */
    private List<byte[]> mSendData = new ArrayList<>();
    private int mStep = STEP.READY;
    /**
     * print sets this to 1 for the first request, and each refusal increments it while it is below
     * 3. Trace: 1 -> refused -> 2, resend; refused -> 3, resend; refused again -> 3 < 3 fails ->
     * interrupt. The request therefore goes out three times at most.
     */
    private int currentRequestTaskCount;
    private final int MAX_REQUEST_TASK_COUNT = 3;
    protected ICallbackCommandListener mCallbackCommandListener;
    private IPrinterStatusNotifyListener mPrinterStatusNotifyListener;
    private IPrintCompletedListener mPrintCompletedListener;
    private IGetSnListener mGetSnListener;
    private IGetFirmwareVersionListener mGetFirmwareVersionListener;
    private IWifiEventListener mWifiEventListener;
    private IServerConfigListener mServerConfigListener;
    private IScanWifiListener mScanWifiListener;
    private IFirmwareUpgradeListener callbackFirmwareUpgradeListener;

    /**
     * Builds the task-request packet and emits it through the command listener; retries call it
     * from a Timer thread rather than the caller's thread.
     */
    private void callbackTcpLanPrintRequestD82NoBlockCommand() {
        callbackByte(YkDataPacket.getTcpLanPrintRequestD82NoBlockCommand());
        logD("发送TcpLanPrintRequestD82NoBlockCommand");
    }

    /**
     * Set once image bytes are handed out and cleared when a status report shows printing has
     * stopped; this gates onPrintCompleted.
     */
    private boolean mStartPrint;
    /**
     * Printing flag from the last status report, kept so that handleData reacts only to changes.
     */
    private boolean mIsPrinting;

    /**
     * 命令回调监听器
     */
    public interface ICallbackCommandListener {
        void onCallbackCommand(byte[] bytes);

        void onPrintInterrupt(int reason);
    }

    public interface ICallbackCloseD82CommandListener {
        void onCallbackCloseD82Command(byte[] bytes);
    }

    public interface IGetFirmwareVersionListener {
        void onGetFirmwareVersion(String version);
    }

    public interface IGetSnListener {
        void onGetSn(String sn);
    }

    public interface IPrinterStatusNotifyListener {
        void onPrinterStatusNotify(YKPrinterInfoV2 ykPrinterInfoV2);
    }

    public interface IPrintCompletedListener {
        void onPrintCompleted();
    }

    public interface IWifiEventListener {
        void onWifiEventChange(int wifiState);
    }

    public interface IServerConfigListener {
        void onServerConfig(String serverIP, int port);
    }

    public interface IScanWifiListener {
        void onScanWifi(ArrayList<YkWifiInfo> ykWifiInfoList);
    }

    public interface IFirmwareUpgradeListener {
        void onCallbackUpgradeData(byte[] data);

        void onAcceptUpgradeState(int state);

        void onUpgradeProgress(int percentage);
    }

    public static void setLog(boolean log) {
        D82Helper.mLog = log;
    }

    private void logD(String msg) {
        if (!mLog) {
            return;
        }
        Log.d(TAG, msg);
    }

    /**
     * The head entry is removed even when it is null, so a null image is consumed without being
     * sent; the print is marked started before the bytes go out.
     */
    private void sendBitmapData() {
        if (mSendData == null || mSendData.size() <= 0) {
            return;
        }
        byte[] data = this.mSendData.remove(0);
        setStartPrint(true);
        if (data != null) {
            callbackByte(data);
        }
    }

    /**
     * 清空待发送的位图数据
     */
    private void clearBitmapData() {
        mSendData.clear();
    }

    private void setStartPrint(boolean isStartPrint) {
        mStartPrint = isStartPrint;
    }

    /**
     * @return 获取打印机信息
     */
    public YKPrinterInfoV2 getYkPrinterInfoV2() {
        return YkDataPacket.getPrinterInfoV2();
    }

    /**
     * @param data 传输过来的数组
     * @param size 长度
     */
    public void handleData(byte[] data, int size) {
        if (data == null || data.length <= 0) {
            return;
        }
        if (size < 0) {
            return;
        }
        // A fresh flags object is used on every call, so only the message kinds present in this
        // packet fire callbacks, while the printer info itself is a shared cache that may still
        // hold values from earlier packets.
        YKMsgTypeInfoV2 msgTypeInfoV2 = new YKMsgTypeInfoV2();
        //解析完的数据先保存在定义的缓存，如果需要实时数据，请通过getYkPrinterInfoV2获取
        YkDataPacket.unPkgMsgD82(data, size, msgTypeInfoV2);
        //解析数据
        YKPrinterInfoV2 ykPrinterInfoV2 = YkDataPacket.getPrinterInfoV2();
        if (msgTypeInfoV2.isIfPrinterStatus()) {
            if (this.mPrinterStatusNotifyListener != null) {
                mPrinterStatusNotifyListener.onPrinterStatusNotify(ykPrinterInfoV2);
            }
            boolean isPrinting = ykPrinterInfoV2.isPrinting();
            //打印状态切换的时候，这里会回调
            //注意这里并非只回调一次
            if (mIsPrinting != isPrinting) {
                mIsPrinting = isPrinting;
                if (!isPrinting) {
                    if (mStartPrint) {
                        setStartPrint(false);
                        if (mPrintCompletedListener != null) {
                            mPrintCompletedListener.onPrintCompleted();
                        }
                    }
                }
            }
        }

        if (msgTypeInfoV2.isIfVersion()) {
            String firmwareVersion = ykPrinterInfoV2.getFirmwareVersion();
            if (firmwareVersion != null) {
                if (this.mGetFirmwareVersionListener != null) {
                    mGetFirmwareVersionListener.onGetFirmwareVersion(firmwareVersion);
                }
            }
        }

        if (msgTypeInfoV2.isIfWifiEvent()) {
            int wifiEvent = ykPrinterInfoV2.getWifiEvent();
            logD("wifiEvent=" + wifiEvent);
            if (this.mWifiEventListener != null) {
                mWifiEventListener.onWifiEventChange(wifiEvent);
            }
        }

        if (msgTypeInfoV2.isIfServerConfig()) {
            if (this.mServerConfigListener != null) {
                mServerConfigListener.onServerConfig(ykPrinterInfoV2.getServerAddr(), ykPrinterInfoV2.getServerPort());
            }
        }

        if (msgTypeInfoV2.isIfSerialNumber()) {
            if (this.mGetSnListener != null) {
                mGetSnListener.onGetSn(ykPrinterInfoV2.getDeviceID());
            }
        }

        if (msgTypeInfoV2.isIfTaskReqEvent()) {
            int taskReqEvent = ykPrinterInfoV2.getTaskReqEvent();
            logD("taskReqEvent=" + taskReqEvent);
            if (taskReqEvent == TASK_REQ_EVENT.REQUEST_TASK_SUCCESS) {
                logD("发送打印任务");
                sendBitmapData();
            } else if (taskReqEvent == TASK_REQ_EVENT.TASK_FINISH) {
                // This is the only place a normally finished task returns to READY; mStartPrint is
                // left to the status-report branch.
                mStep = STEP.READY;
                logD("任务结束");
            } else {
                if (currentRequestTaskCount < MAX_REQUEST_TASK_COUNT) {
                    currentRequestTaskCount++;
                    logD("小于最大尝试次数，延迟3秒后发送，当前count为" + currentRequestTaskCount);
                    //空不出来就延迟3秒
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            callbackTcpLanPrintRequestD82NoBlockCommand();
                        }
                    }, 3000);
                } else {
                    // Gives up: the state returns to READY, the queued image is dropped and the
                    // pending print's listener receives reason 0.
                    logD("超过最大申请任务次数");
                    mStep = STEP.READY;
                    clearBitmapData();
                    printInterrupt(PrintInterruptD82Constant.D82_REASON_REQUEST_TASK_COUNT_OVER_MAX);
                }
            }
        }

        if (msgTypeInfoV2.isIfFirmwareUpgradeState()) {
            int state = ykPrinterInfoV2.getUpdateStatus();
            logD("升级状态=" + state);
            if (callbackFirmwareUpgradeListener != null) {
                callbackFirmwareUpgradeListener.onAcceptUpgradeState(state);
            }
        }

        if (msgTypeInfoV2.isIfOtaProgress()) {
            int pro = ykPrinterInfoV2.getUpdatePercentage();
            logD("升级进度=" + pro);
            if (callbackFirmwareUpgradeListener != null) {
                callbackFirmwareUpgradeListener.onUpgradeProgress(pro);
            }
        }

        if (msgTypeInfoV2.isIfWifiList()) {
            logD("搜网事件");
            ArrayList<YkWifiInfo> wifiInfoList = YkDataPacket.getWifiList();
            if (this.mScanWifiListener != null) {
                mScanWifiListener.onScanWifi(wifiInfoList);
            }
        }
    }

    /**
     * 判断是否正在打印
     */
    public boolean isPrinting() {
        // Reports whether image bytes were sent and no completion has been seen yet, not the
        // device's own printing flag held in mIsPrinting.
        return mStartPrint;
    }

    /**
     * @param content:母图片
     *                                调用此方法将申请打印任务，并尝试打印，注意回调状态
     */
    public void print(byte[] content, ICallbackCommandListener callbackCommandListener) {
        // A rejected call is told through its own listener; the pending print keeps its listener.
        if (mStep == STEP.READY) {
            // The listener is stored before the request is sent so that the request bytes reach
            // it; because only READY accepts a job, at most one image is queued at a time.
            setCallbackCommandListener(callbackCommandListener);
            mStep = STEP.WAIT_SEND_BITMAP;
            mSendData.add(content);
            //只有ready才能发送
            currentRequestTaskCount = 1;
            callbackTcpLanPrintRequestD82NoBlockCommand();
        } else {
            callbackCommandListener.onPrintInterrupt(PrintInterruptD82Constant.D82_REASON_LAST_TASK_NOT_FINISH);
        }
    }

    private void printInterrupt(int reason) {
        if (mCallbackCommandListener != null) {
            mCallbackCommandListener.onPrintInterrupt(reason);
        }
    }

    protected void setCallbackCommandListener(ICallbackCommandListener callbackCommandListener) {
        this.mCallbackCommandListener = callbackCommandListener;
    }

    /**
     * Null data is dropped, and with no command listener set the bytes are discarded.
     */
    private void callbackByte(byte[] data) {
        if (data == null) {
            return;
        }
        if (mCallbackCommandListener != null) {
            mCallbackCommandListener.onCallbackCommand(data);
        }
    }

    /**
     * 内存清理
     */
    public void release() {
        // Only the YkDataPacket state is cleared; listeners and the print state kept in this
        // object stay as they are.
        YkDataPacket.release();
    }

    public void setPrinterStatusNotifyListener(IPrinterStatusNotifyListener printerStatusNotifyListener) {
        this.mPrinterStatusNotifyListener = printerStatusNotifyListener;
    }

    public void setPrintCompletedListener(IPrintCompletedListener printCompletedListener) {
        this.mPrintCompletedListener = printCompletedListener;
    }

    public void setGetSnListener(IGetSnListener getSnListener) {
        this.mGetSnListener = getSnListener;
    }

    public void setGetFirmwareVersionListener(IGetFirmwareVersionListener getFirmwareVersionListener) {
        this.mGetFirmwareVersionListener = getFirmwareVersionListener;
    }

    public void setWifiEventListener(IWifiEventListener wifiEventListener) {
        this.mWifiEventListener = wifiEventListener;
    }

    public void setServerConfigListener(IServerConfigListener serverConfigListener) {
        this.mServerConfigListener = serverConfigListener;
    }

    public void setScanWifiListener(IScanWifiListener scanWifiListener) {
        this.mScanWifiListener = scanWifiListener;
    }


    /**
     * 写入数据后将监听设备响应的状态
     * 通过监听器回调状态
     *
     * @param firmWarePath
     * @param callbackFirmwareUpgradeListener
     */
    public void startFirmwareUpgrade(String firmWarePath, IFirmwareUpgradeListener callbackFirmwareUpgradeListener) {
        // A null path or listener throws. A failed file read is reported to the listener as ERROR.
        if (firmWarePath == null) {
            throw new IllegalArgumentException("filePath can't be null");
        }
        if (callbackFirmwareUpgradeListener == null) {
            throw new IllegalArgumentException("IFirmwareUpgradeListener can't be null");
        }
        //开启升级任务时，获取升级数据包，并发送
        byte[] firmwareData = null;
        try {
            // An IOException is only logged, leaving firmwareData null so that the check below
            // reports ERROR.
            firmwareData = YkUtil.readFileByBytes(firmWarePath);
        } catch (IOException e) {
            logD("D82局域网升级，读取固件文件失败:" + e.getMessage());
            e.printStackTrace();
        }
        if (firmwareData == null) {
            callbackFirmwareUpgradeListener.onAcceptUpgradeState(UPDATE_STATE.ERROR);
            return;
        }
        // The listener is stored only after a successful read, so later state and progress events
        // from handleData go to it; after a failed read, any earlier listener stays in place.
        this.callbackFirmwareUpgradeListener = callbackFirmwareUpgradeListener;
        // The whole file is packed into one byte array, which the caller must transmit to the
        // device.
        byte[] data = YkDataPacket.getFirmwareDataUpdateWithoutACK(firmwareData, firmwareData.length);
        if (this.callbackFirmwareUpgradeListener != null) {
            this.callbackFirmwareUpgradeListener.onCallbackUpgradeData(data);
        }
    }
}
