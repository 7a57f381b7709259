/*
 * Runs one print job at a time and turns decoded device packets into listener callbacks. print
 * stores the bitmap and sends a task request. handleData then decodes each incoming packet through
 * YkDataPacket and reads the decoded fields from YkDataPacket.getPrinterInfoV2. A success reply
 * hands the stored bitmap out, a failure reply retries up to a limit, and a finish reply returns
 * the helper to READY. Outgoing byte arrays are never written to a device here: requests and
 * bitmaps go to the ICallbackCommandListener given to print, and firmware data goes to the
 * IFirmwareUpgradeListener. Job state lives in plain fields with no locking, and retries run on a
 * Timer thread.
 */
package com.yk.helper;

import android.util.Log;

import com.yk.YKMsgTypeInfoV2;
import com.yk.YKPrinterInfoV2;
import com.yk.YkUtil;
import com.yk.common.YkDataPacket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * P83打印核心功能处理
 */
public class P83Helper {
    private String TAG = "P83Helper";
    /**
     * Static, so setLog switches debug logging for every P83Helper instance at once; logD reads it
     * on each call.
     */
    private static boolean mLog;

    public static void setLog(boolean log) {
        mLog = log;
    }

    //数据
    private List<byte[]> mSendData = new ArrayList<>();

    //状态
    private int mStep = STEP.READY;
    /**
     * Counts the task requests sent for the current job, the first one included: print sets it to
     * 1, and each failed reply raises it before the next retry.
     */
    private int currentRequestTaskCount;
    /**
     * With a limit of 3, at most three requests go out per job. Request 1 fails, so the count
     * becomes 2 and a retry goes out; that fails, so the count becomes 3 and another retry goes
     * out; that fails too, and since 3 is not below 3 the job is interrupted.
     */
    private final int MAX_REQUEST_TASK_COUNT = 3;//最多申请打印次数

    //标记是否有在打印任务
    private boolean mStartPrint;

    //监听
    protected ICallbackCommandListener mCallbackCommandListener;
    /**
     * Each optional listener here is set by its setter and may stay null; handleData checks for
     * null before calling it, and a later setter call replaces the earlier listener.
     */
    private IGetSnListener mGetSnListener;
    private IGetFirmwareVersionListener mGetFirmwareVersionListener;
    private IGetAutoOffTimeListener mGetAutoOffTimeListener;
    private IPrinterStatusNotifyListener mPrinterStatusNotifyListener;
    private IPrintCompletedListener mPrintCompletedListener;
    private IFirmwareUpgradeListener callbackFirmwareUpgradeListener;

    /**
     * Last printing flag seen in a status report, kept only to detect changes. It starts false, so
     * completion needs a report with printing true followed by one with printing false.
     */
    private boolean mIsPrinting;

    /**
     * READY accepts a new print call; WAIT_SEND_BITMAP lasts from the first request until a
     * TASK_FINISH reply or retry exhaustion sets READY again.
     */
    private interface STEP {
        public int READY = 0;
        public int WAIT_SEND_BITMAP = 1;
    }

    /**
     * Fetched from YkDataPacket through a static call on each use; this helper keeps no device
     * state of its own.
     */
    public YKPrinterInfoV2 getYkPrinterInfoV2() {
        return YkDataPacket.getPrinterInfoV2();
    }

    /**
     * The message flags are checked one by one, so a single packet can trigger several callbacks,
     * in the order of the blocks below. A null or empty array, or a negative len, is ignored.
     */
    public void handleData(byte[] data, int len) {
        if (data == null || data.length <= 0 || len < 0) return;

        YKMsgTypeInfoV2 msgType = new YKMsgTypeInfoV2();
        // Runs first because the flags it sets in msgType decide which of the blocks below run.
        YkDataPacket.unPkgMsgD82(data, len, msgType);

        //获得详细数据
        YKPrinterInfoV2 v2 = YkDataPacket.getPrinterInfoV2();

        if (msgType.isIfPrinterStatus()) {
            if (mPrinterStatusNotifyListener != null) {
                mPrinterStatusNotifyListener.onPrinterStatusNotify(v2);
            }
            boolean isPrinting = v2.isPrinting();
            // Completion fires on a change only: the device flag must turn from printing to not
            // printing while sendBitmapData has handed a bitmap out. A repeated not-printing
            // report changes nothing.
            if (!(mIsPrinting == isPrinting)) {
                mIsPrinting = isPrinting;
                if (!isPrinting) {
                    if (mStartPrint) {
                        // Clears only mStartPrint; mStep stays WAIT_SEND_BITMAP until a
                        // TASK_FINISH reply, so print keeps rejecting new jobs until then.
                        setStartPrint(false);
                        if (mPrintCompletedListener != null) {
                            mPrintCompletedListener.onPrintCompleted();
                        }
                    }
                }
            }
        }
        if (msgType.isIfVersion()) {
            String firmwareVersion = v2.getFirmwareVersion();
            // A version report without a version string is not passed on.
            if (firmwareVersion != null){
                if (mGetFirmwareVersionListener!= null){
                    mGetFirmwareVersionListener.onGetFirmwareVersion(firmwareVersion);
                }
            }
        }
        if (msgType.isIfSerialNumber()) {
            if (mGetSnListener!=null){
                mGetSnListener.onGetSn(v2.getDeviceID());
            }
        }
        // Any value other than REQUEST_TASK_SUCCESS or TASK_FINISH, including values not listed in
        // TASK_REQ_EVENT, is treated as a failed request.
        if (msgType.isIfTaskReqEvent()) {
            int taskReqEvent = v2.getTaskReqEvent();
            logD("taskReqEvent=" + taskReqEvent);
            if (taskReqEvent == TASK_REQ_EVENT.REQUEST_TASK_SUCCESS) {
                logD("发送打印任务");
                sendBitmapData();
            } else if (taskReqEvent == TASK_REQ_EVENT.TASK_FINISH) {
                mStep = STEP.READY;
                logD("任务结束");
            } else {
                if (currentRequestTaskCount < MAX_REQUEST_TASK_COUNT) {
                    currentRequestTaskCount++;
                    logD("小于最大尝试次数，延迟3秒后发送，当前count为" + currentRequestTaskCount);
                    // The retry is sent from the Timer's own thread 3 seconds later, not from the
                    // thread that called handleData; the timer ends with it.
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            callbackPrintRequestNoBlockP83Command();
                        }
                    }, 3000L);
                } else {
                    logD("超过最大申请任务次数");
                    // READY is set and the queue cleared before the listener is told, so the
                    // listener can start a new print from inside onPrintInterrupt.
                    mStep = STEP.READY;
                    clearBitmapData();
                    printInterrupt(PrintInterruptP83Constant.P83_REASON_REQUEST_TASK_COUNT_OVER_MAX);
                }
            }
        }
        if (msgType.isIfAutoOffTime()){
            if (mGetAutoOffTimeListener!=null){
                mGetAutoOffTimeListener.onGetAutoOffTime(v2.getAutoOffTime());
            }
        }

        //固件升级
        if (msgType.isIfFirmwareUpgradeState()) {
            // State and progress go to the listener registered by the last successful
            // startFirmwareUpgrade; until one exists they are only logged.
            int updateStatus = v2.getUpdateStatus();
            logD("升级状态=" + updateStatus);
            if (callbackFirmwareUpgradeListener != null) {
                callbackFirmwareUpgradeListener.onAcceptUpgradeState(updateStatus);
            }
        }
        if (msgType.isIfOtaProgress()) {
            int updatePercentage = v2.getUpdatePercentage();
            logD("升级进度=" + updatePercentage);
            if (callbackFirmwareUpgradeListener != null) {
                callbackFirmwareUpgradeListener.onUpgradeProgress(updatePercentage);
            }
        }
    }

    /**
     * True from the moment a bitmap is handed out until the printer is seen to stop. This is this
     * helper's own flag, not the device's; getYkPrinterInfoV2().isPrinting() gives the device's.
     */
    public boolean isPrinting() {
        return mStartPrint;
    }

    private void setStartPrint(boolean isPrinting) {
        mStartPrint = isPrinting;
    }

    public void print(byte[] bitmapData, ICallbackCommandListener callbackCommandListener) {
        // One job at a time. A call while a job is under way is reported as
        // P83_REASON_LAST_TASK_NOT_FINISH to its own listener, and its data is not queued; the
        // running job keeps its listener.
        if (mStep == STEP.READY) {
            // The listener must be stored before the request goes out, because callbackByte sends
            // through it; in the reverse order the first request would be dropped.
            setCallbackCommandListener(callbackCommandListener);
            mStep = STEP.WAIT_SEND_BITMAP;
            // The bitmap waits here for a REQUEST_TASK_SUCCESS reply. A null bitmap is accepted
            // and later skipped by sendBitmapData.
            mSendData.add(bitmapData);
            currentRequestTaskCount = 1;
            callbackPrintRequestNoBlockP83Command();
        } else {
            callbackCommandListener.onPrintInterrupt(PrintInterruptP83Constant.P83_REASON_LAST_TASK_NOT_FINISH);
        }
    }

    /**
     * Takes the oldest stored bitmap and passes it to the job listener. With an empty queue, for
     * example on a second success reply, nothing happens. mStartPrint is set even when the taken
     * entry is null.
     */
    private void sendBitmapData() {
        if (mSendData != null && mSendData.size() > 0) {
            byte[] data = mSendData.remove(0);
            setStartPrint(true);
            if (data != null) {
                callbackByte(data);
            }
        }
    }

    /**
     * Builds the task request packet through YkDataPacket and sends it through the job listener,
     * both for the first request and for each timed retry.
     */
    private void callbackPrintRequestNoBlockP83Command() {
        callbackByte(YkDataPacket.getPrintRequestNoBlockP82Command());
        logD("发送getPrintRequestNoBlockP83Command");
    }


    private void logD(String msg) {
        if (mLog) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Single outlet for outgoing bytes. Null data, or no listener because print was never called,
     * means the bytes are silently dropped.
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
     * 释放内存
     */
    public void release() {
        // Releases only YkDataPacket's data; this helper's queue, step, counter and listeners keep
        // their values.
        YkDataPacket.release();
    }


    public interface IPrinterStatusNotifyListener {
        void onPrinterStatusNotify(YKPrinterInfoV2 printerInfo);
    }

    /**
     * Protected so a subclass can redirect outgoing bytes; print overwrites it on each accepted
     * job.
     */
    protected void setCallbackCommandListener(ICallbackCommandListener callbackPrinterByte) {
        this.mCallbackCommandListener = callbackPrinterByte;
    }

    /**
     * onCallbackCommand receives bytes the caller must deliver to the printer; onPrintInterrupt
     * receives a PrintInterruptP83Constant value.
     */
    public interface ICallbackCommandListener {
        void onCallbackCommand(byte[] data);

        void onPrintInterrupt(int reason);//打印中断
    }

    public interface IGetSnListener {

        void onGetSn(String sn);
    }

    public void setGetSnListener(IGetSnListener getSnListener) {
        mGetSnListener = getSnListener;
    }
    public interface IGetFirmwareVersionListener {

        void onGetFirmwareVersion(String version);
    }

    public void setGetFirmwareVersionListener(IGetFirmwareVersionListener getFirmwareVersionListener) {
        mGetFirmwareVersionListener = getFirmwareVersionListener;
    }
    public interface IGetAutoOffTimeListener {

        void onGetAutoOffTime(int autoOffTime);
    }
    public void setGetAutoOffTimeListener(IGetAutoOffTimeListener getAutoOffTimeListener) {
        mGetAutoOffTimeListener = getAutoOffTimeListener;
    }
    public void setPrinterStatusNotifyListener(IPrinterStatusNotifyListener mCallback) {
        mPrinterStatusNotifyListener = mCallback;
    }

    public interface IPrintCompletedListener {

        void onPrintCompleted();
    }

    public void setPrintCompletedListener(IPrintCompletedListener printCompletedListener) {
        mPrintCompletedListener = printCompletedListener;
    }

    /**
     * 固件升级
     *
     * @param filePath 固件升级文件
     */
    public void startFirmwareUpgrade(String filePath, IFirmwareUpgradeListener callbackFirmwareUpgradeListener) {

        // Both arguments are checked before any file access and fail fast with
        // IllegalArgumentException.
        if (filePath == null) {
            throw new IllegalArgumentException("filePath can't be null");
        }
        if (callbackFirmwareUpgradeListener == null) {
            throw new IllegalArgumentException("IFirmwareUpgradeListener can't be null");
        }
        byte[] fileBytes = null;
        try {
            // The whole file is read into memory; an IOException is caught and logged and leaves
            // fileBytes null.
            fileBytes = YkUtil.readFileByBytes(filePath);
        } catch (IOException e) {
            logD("P83升级，读取固件文件失败:" + e.getMessage());
            e.printStackTrace();
        }
        // A read failure is reported to the listener passed in as ERROR, and it is not registered.
        if (fileBytes == null) {
            callbackFirmwareUpgradeListener.onAcceptUpgradeState(UPDATE_STATE.ERROR);
            return;
        }
        // Registered only after a successful read, replacing any earlier listener; handleData
        // sends later state and progress reports to it.
        this.callbackFirmwareUpgradeListener = callbackFirmwareUpgradeListener;

        // The whole image is packaged in one call with its full length. The packet goes back to
        // the listener for the caller to send, and the device's replies arrive later through
        // handleData.
        byte[] result = YkDataPacket.getFirmwareDataUpdateWithoutACK(fileBytes, fileBytes.length);

        this.callbackFirmwareUpgradeListener.onCallbackUpgradeData(result);
    }

    /**
     * onCallbackUpgradeData gets the packet to send; the other two methods are fed from
     * handleData, with states taken from UPDATE_STATE.
     */
    public interface IFirmwareUpgradeListener {
        /**
         * 升级的数据回调更新
         *
         * @param updataByte 固件数据
         */
        void onCallbackUpgradeData(byte[] updataByte);

        /**
         * 接受固件升级的状态
         *
         * @param updateStatus
         * @UPDATE_STATE
         */
        void onAcceptUpgradeState(int updateStatus);

        /**
         * 固件升级进度
         *
         * @param updatePercentage
         */
        void onUpgradeProgress(int updatePercentage);

    }

    /**
     * ERROR is also sent by startFirmwareUpgrade itself when the file cannot be read.
     */
    public interface UPDATE_STATE {
        public int START_ACCEPT = 0x00;//开始接受升级固件命令
        public int ACCEPT_FLASH = 0x01;//开始接受升级数据
        public int VERIFY_SUCCESS_START_UPGRADE = 0x02; // 验证升级文件成功,开始升级
        public int START_DOWNLOAD_FIRMWARE_FILE_BY_URL = 0x03;//开始通过URL下载升级固件文件

        public int ERROR = 0xFF; // 表示 升级过程中出错，如升级文件出错，升级过程中断电
    }


    /**
     * Compared against v2.getTaskReqEvent() in handleData, where only REQUEST_TASK_SUCCESS and
     * TASK_FINISH have a branch of their own.
     */
    private interface TASK_REQ_EVENT {
        public int REQUEST_TASK_SUCCESS = 0x0;//成功 允许发送任务数据
        public int REQUEST_TASK_FAIL_OVER_MAX = 0x1;//失败 超过最大请求时长
        public int REQUEST_TASK_FAIL_OTHER_TASK = 0x2;//失败 已经申请了上一次打印任务只是没有数据而已
        public int REQUEST_TASK_FAIL_CACHE_FULL = 0x3;//失败 任务缓冲已经满了

        public int TASK_FINISH = 0xFE;//打印完成

        public int OTHER_FAIL = 0xff;
    }

    /**
     * Reasons passed to onPrintInterrupt. REQUEST_TASK_COUNT_OVER_MAX goes to the stored job
     * listener; LAST_TASK_NOT_FINISH goes to the listener of the rejected call.
     */
    public interface PrintInterruptP83Constant {
        int P83_REASON_REQUEST_TASK_COUNT_OVER_MAX = 0;// 超过申请次数
        int P83_REASON_LAST_TASK_NOT_FINISH = 1;// 上一个打印任务未结束,不能反复连接打印
    }

    /**
     * Drops any bitmap still waiting, so an interrupted job's data is not sent on a later success
     * reply.
     */
    private void clearBitmapData() {
        mSendData.clear();
    }

    /**
     * Goes to the listener of the current job; if print was never called, nothing is reported.
     */
    private void printInterrupt(int reason) {
        if (mCallbackCommandListener != null) {
            mCallbackCommandListener.onPrintInterrupt(reason);
        }
    }
}
