/*
 * Runs a request-then-send print flow for the PB-821 printer and passes parsed reply frames to
 * optional listeners. print queues one bitmap, sets the step to waiting and emits a task request
 * through the command listener. handleData unpacks each reply frame and reads the result back
 * through YkDataPacket.getPrinterInfoV2: a success event sends the queued bitmap, a finish event
 * returns the step to ready, and other events retry after three seconds up to a limit. Status
 * frames track the printing flag to detect completion. startFirmwareUpgrade reads and packs a
 * firmware file, and the later upgrade state and progress arrive through handleData.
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

public class PB821Helper {
    /**
     * Used only by logD.
     */
    private String TAG = "PB821Helper";

    /**
     * Bitmaps waiting for a successful task request; print adds one, sendBitmapData takes from the
     * front, and running out of retries clears it.
     */
    private List<byte[]> mSendData = new ArrayList<>();

    /**
     * Static, so setLog switches logging for every instance at once.
     */
    private static boolean mLog;//日志开关
    /**
     * Printing flag from the previous status frame; completion is judged on a change of this flag,
     * not on each frame.
     */
    private boolean mIsPrinting;
    private IPrinterStatusNotifyListener mPrinterStatusNotifyListener;
    private IPrintCompletedListener mPrintCompletedListener;

    /**
     * Set when a bitmap is handed out and cleared on completion, so a falling printing flag
     * reports completion only after this helper sent a bitmap.
     */
    private boolean mStartPrint;
    private IGetAutoOffTimeListener mGetAutoOffTimeListener;
    private IGetFirmwareVersionListener mGetFirmwareVersionListener;
    private IGetSnListener mGetSnListener;

    //当前尝试请求申请的次数
    private int currentRequestTaskCount;
    //最大尝试申请的次数，如果超过了这个次数就中断尝试申请打印
    private final int MAX_REQUEST_TASK_COUNT = 3;

    //执行打印步骤
    private int mStep = STEP.READY;

    public PB821Helper() {

    }

    //以下为PB-821回调接口
    public interface ICallbackCommandListener {
        /**
         * Receives each frame the helper wants written to the printer: task requests and bitmap
         * data.
         */
        void onCallbackCommand(byte[] cmd);

        /**
         * reason is one of the PrintInterruptPB821Constant values.
         */
        void onPrintInterrupt(int reason);
    }

    /**
     * Stored by startFirmwareUpgrade only after the file read succeeds; until then, upgrade state
     * and progress frames reach no listener.
     */
    private IFirmwareUpgradeListener callbackFirmwareUpgradeListener;

    //固件升级按阶段回调的状态码
    public interface UPDATE_STATE {
        int START_ACCEPT = 0;//回调固件整体数据给外部
        int ACCEPT_FLASH = 1;//打印机接受固件数据
        int VERIFY_SUCCESS_START_UPGRADE = 2;//校验固件数据成功，开始升级
        int START_DOWNLOAD_FIRMWARE_FILE_BY_URL = 3;//通过url下载固件文件
        /**
         * Also sent straight to the listener by startFirmwareUpgrade when the firmware file cannot
         * be read.
         */
        int ERROR = 255;//出错
    }

    public interface IFirmwareUpgradeListener {
        /**
         * Called once per startFirmwareUpgrade with the whole packed firmware; sending it to the
         * printer is left to the listener.
         */
        void onCallbackUpgradeData(byte[] cmd);

        void onAcceptUpgradeState(int upgradeState);

        void onUpgradeProgress(int progress);

    }

    /**
     * Replaced only by an accepted print call, so a print rejected as busy leaves the running
     * job's listener in place.
     */
    protected ICallbackCommandListener mCallbackCommandListener;

    /**
     * 设置回调指令监听
     *
     * @param callbackCommandListener
     */
    protected void setCallbackCommandListener(ICallbackCommandListener callbackCommandListener) {
        mCallbackCommandListener = callbackCommandListener;
    }

    /**
     * A null frame from the packer is dropped rather than passed on.
     */
    private void callbackByte(byte[] data) {
        if (data == null)
            return;
        if (mCallbackCommandListener != null)
            mCallbackCommandListener.onCallbackCommand(data);
    }

    /**
     * 处理获取到的打印机信息 RX
     *
     * @param data 要处理的数据
     * @param len  长度
     */
    public void handleData(byte[] data, int len) {
        // Null, empty or negative-length input is ignored without any callback.
        if (data != null && data.length > 0 && len >= 0) {
            // A new type-info object per frame, so its flags describe only this frame; the
            // sections below are independent ifs, and one frame can trigger several of them.
            YKMsgTypeInfoV2 ykMsgTypeInfoV2 = new YKMsgTypeInfoV2();
            YkDataPacket.unPkgMsgD82(data, len, ykMsgTypeInfoV2);
            // Read after the unpack so it holds the fields this frame carried.
            YKPrinterInfoV2 ykPrinterInfoV2 = YkDataPacket.getPrinterInfoV2();

            /******** 打印机状态通知 ********/
            if (ykMsgTypeInfoV2.isIfPrinterStatus()) {
                //回调打印机状态给调用者
                if (mPrinterStatusNotifyListener != null)
                    mPrinterStatusNotifyListener.onPrinterStatusNotify(ykPrinterInfoV2);
                // Completion needs both a change from printing to not printing and a bitmap sent
                // by this helper.
                boolean newIsPrinting = ykPrinterInfoV2.isPrinting();
                if (mIsPrinting != newIsPrinting) {
                    mIsPrinting = newIsPrinting;
                    //判断打印完成
                    if (!newIsPrinting && mStartPrint) {
                        setStartPrint(false);
                        if (mPrintCompletedListener != null)
                            mPrintCompletedListener.onPrintCompleted();
                    }
                }
            }

            /********  版本号 *********/
            if (ykMsgTypeInfoV2.isIfVersion()) {
                //版本号
                String firmwareVersion = ykPrinterInfoV2.getFirmwareVersion();
                if (firmwareVersion != null) {
                    if (mGetFirmwareVersionListener != null) {
                        mGetFirmwareVersionListener.onGetFirmwareVersion(firmwareVersion);
                    }
                }
            }

            /********* 序列号 *********/
            if (ykMsgTypeInfoV2.isIfSerialNumber()) {
                if (mGetSnListener != null) {
                    mGetSnListener.onGetSn(ykPrinterInfoV2.getDeviceID());
                }
            }

            /******** 申请任务事件状态通知 ********/
            if (ykMsgTypeInfoV2.isIfTaskReqEvent()) {
                //申请任务事件状态
                int taskReqEvent = ykPrinterInfoV2.getTaskReqEvent();
                logD("taskReqEvent=" + taskReqEvent);

                // Any event other than success or finish, including codes 1, 2, 3, 0xFF or unknown
                // values, goes to the retry branch.
                if (taskReqEvent == TASK_REQ_EVENT.REQUEST_TASK_SUCCESS) {
                    //申请打印成功，发送打印数据
                    logD("\u53d1\u9001\u6253\u5370\u4efb\u52a1");
                    sendBitmapData();
                } else if (taskReqEvent == TASK_REQ_EVENT.TASK_FINISH) {
                    //任务打印完成
                    mStep = STEP.READY;
                    logD("\u4efb\u52a1\u7ed3\u675f");
                } else {
                    //申请打印失败，等待3秒
                    if (currentRequestTaskCount < MAX_REQUEST_TASK_COUNT) {
                        //小于最大尝试次数，再尝试发送
                        currentRequestTaskCount++;
                        logD("\u5c0f\u4e8e\u6700\u5927\u5c1d\u8bd5\u6b21\u6570\uff0c\u5ef6\u8fdf3\u79d2\u540e\u53d1\u9001\uff0c\u5f53\u524dcount\u4e3a" + currentRequestTaskCount);
                        // print starts the count at 1, so failures raise it to 2 and then 3, each
                        // with a retry; the third failure finds 3 < 3 false and interrupts, for
                        // three requests in all. The retry runs on the Timer thread, so the
                        // command listener is called from that thread.
                        Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // 停留了3000毫秒，执行本局部内部类中的run()方法内的代码
                                timer.cancel();
                                callbackPrintRequestNoBlockPB821Command();
                            }
                        }, 3000);
                    } else {
                        //超过了最大申请次数
                        logD("\u8d85\u8fc7\u6700\u5927\u7533\u8bf7\u4efb\u52a1\u6b21\u6570");
                        // Step and queue are reset before the listener is told, so a new print
                        // started from onPrintInterrupt is accepted.
                        mStep = STEP.READY;
                        clearBitmapData();
                        printInterrupt(PrintInterruptPB821Constant.PB821_REASON_REQUEST_TASK_COUNT_OVER_MAX);
                    }

                }
            }

            /******** 设备自动关机时间 ********/
            if (ykMsgTypeInfoV2.isIfAutoOffTime()) {
                // The value is read only when a listener is set.
                if (mGetAutoOffTimeListener != null) {
                    int autoOffTime = ykPrinterInfoV2.getAutoOffTime();
                    mGetAutoOffTimeListener.onGetAutoOffTime(autoOffTime);
                }
            }

            /********固件升级状态 ********/
            if (ykMsgTypeInfoV2.isIfFirmwareUpgradeState()) {
                int upgradeState = ykPrinterInfoV2.getUpdateStatus();
                logD("\u5347\u7ea7\u72b6\u6001=" + upgradeState);

                // Without a listener from startFirmwareUpgrade the state is only logged.
                if (callbackFirmwareUpgradeListener != null) {
                    callbackFirmwareUpgradeListener.onAcceptUpgradeState(upgradeState);
                }
            }

            /********固件升级进度通知 *********/
            if (ykMsgTypeInfoV2.isIfOtaProgress()) {
                int updatePercentage = ykPrinterInfoV2.getUpdatePercentage();
                logD("\u5347\u7ea7\u8fdb\u5ea6=" + updatePercentage);

                if (callbackFirmwareUpgradeListener != null) {
                    callbackFirmwareUpgradeListener.onUpgradeProgress(updatePercentage);
                }
            }
        }

    }

    /**
     * 尝试打印图片数据,申请任务
     *
     * @param bitmapData
     * @param listener
     */
    public void print(byte[] bitmapData, ICallbackCommandListener listener) {
        // A busy helper rejects the job without queuing the bitmap, and tells this caller; the
        // running job keeps its listener.
        if (mStep != STEP.READY) {
            //正在发送打印数据
            listener.onPrintInterrupt(PrintInterruptPB821Constant.PB821_REASON_LAST_TASK_NOT_FINISH);
            // Returns before the listener is stored and before the bitmap is queued.
            return;
        }
        // Every later frame and interrupt for this job goes to this listener.
        setCallbackCommandListener(listener);
        //准备状态,开始申请打印
        mStep = STEP.WAIT_SEND_BITMAP;
        //加入发送列表
        mSendData.add(bitmapData);

        // Starting at 1 makes this first request count toward MAX_REQUEST_TASK_COUNT.
        currentRequestTaskCount = 1;//开始第01次请求打印任务
        callbackPrintRequestNoBlockPB821Command();
    }

    /**
     * 重置参数
     */
    public void release() {
        // Delegates to YkDataPacket.release; this helper's step, queue and listeners are left
        // unchanged.
        YkDataPacket.release();
    }

    /**
     * 清空当前发送图片数据列表
     */
    private void clearBitmapData() {
        mSendData.clear();
    }

    //发送申请任务
    private void callbackPrintRequestNoBlockPB821Command() {
        // Goes out through callbackByte, so nothing is sent while no command listener is set.
        callbackByte(YkDataPacket.getPrintRequestNoBlockP82Command());
        logD("\u53d1\u9001getPrintRequestNoBlockPB821Command");
    }

    /**
     * 打印中断
     *
     * @param reason
     * @see PrintInterruptPB821Constant
     */
    private void printInterrupt(int reason) {
        // Does not touch the step or queue; callers reset those first.
        if (mCallbackCommandListener != null)
            mCallbackCommandListener.onPrintInterrupt(reason);
    }

    /****** 打印步骤 ********/
    private interface STEP {
        //打印机就绪，等待申请任务
        int READY = 0;
        //已申请任务，收到回调后可以开始发送位图数据
        int WAIT_SEND_BITMAP = 1;
    }

    //发送打印数据给打印机
    private void sendBitmapData() {
        // Sends only the oldest bitmap per success event; an empty queue sends nothing and leaves
        // the start flag unchanged.
        if (mSendData != null && mSendData.size() > 0) {
            byte[] data = mSendData.remove(0);
            //判断是否起打印 标志
            setStartPrint(true);
            if (data != null) {
                callbackByte(data);
            }
        }
    }

    private void setStartPrint(boolean mStartPrint) {
        this.mStartPrint = mStartPrint;
    }


    /**
     * 设置日志打印
     *
     * @param log true打印日志
     */
    public static void setLog(boolean log) {
        // Static setter, shared by all helpers of this class.
        mLog = log;
    }

    /**
     * 输出日志
     *
     * @param log
     */
    private void logD(String log) {
        if (mLog)
            Log.d(TAG, log);
    }

    //以下为接口定义
    public interface IPrinterStatusNotifyListener {
        void onPrinterStatusNotify(YKPrinterInfoV2 info);
    }

    public interface IGetFirmwareVersionListener {
        void onGetFirmwareVersion(String version);
    }

    public interface IGetAutoOffTimeListener {
        void onGetAutoOffTime(int autoOffTimeSecond);
    }

    public interface IPrintCompletedListener {
        void onPrintCompleted();
    }

    public interface IGetSnListener {
        void onGetSn(String sn);
    }

    public void setPrintCompletedListener(IPrintCompletedListener listener) {
        mPrintCompletedListener = listener;
    }

    public void setGetFirmwareVersionListener(IGetFirmwareVersionListener listener) {
        mGetFirmwareVersionListener = listener;
    }

    public void setGetAutoOffTimeListener(IGetAutoOffTimeListener listener) {
        mGetAutoOffTimeListener = listener;
    }

    public void setPrinterStatusNotifyListener(IPrinterStatusNotifyListener listener) {
        mPrinterStatusNotifyListener = listener;
    }

    public void setGetSnListener(IGetSnListener listener) {
        mGetSnListener = listener;
    }

    //以下是判断列表

    /****** 申请打印任务事件状态 ********/
    private interface TASK_REQ_EVENT {
        //申请打印成功 0x00
        int REQUEST_TASK_SUCCESS = 0;
        //由于超过了最大尝试申请次数，申请打印失败 0x01
        int REQUEST_TASK_FAIL_OVER_MAX = 1;
        //由于缓冲区有其他打印任务，申请打印失败 0x02
        int REQUEST_TASK_FAIL_OTHER_TASK = 2;
        //使用申请打印任务报文申请打印任务，打印缓冲区满导致失败 0x03
        int REQUEST_TASK_FAIL_CACHE_FULL = 3;
        //使用申请任务报文，任务打印结束 0xFE
        int TASK_FINISH = 0xFE;
        //其他不能打印的原因 0xFF
        int OTHER_FAIL = 0xFF;
    }

    /******** PB821无法打印原因 ********/
    public interface PrintInterruptPB821Constant {
        //超过了最大申请次数
        int PB821_REASON_REQUEST_TASK_COUNT_OVER_MAX = 0;
        //还有上一单没有打完
        int PB821_REASON_LAST_TASK_NOT_FINISH = 1;
    }

    /**
     * Returns the printer info that YkDataPacket.getPrinterInfoV2 gives after the latest unpack,
     * not a copy owned by this helper.
     */
    public YKPrinterInfoV2 getYkPrinterInfoV2() {
        return YkDataPacket.getPrinterInfoV2();
    }

    /**
     * 开始固件升级
     *
     * @param firmwareFilePath
     * @param listener
     */
    public void startFirmwareUpgrade(String firmwareFilePath, IFirmwareUpgradeListener listener) {
        // Both arguments are checked before any file read, so a bad call throws and no listener is
        // called.
        if (firmwareFilePath == null)
            throw new IllegalArgumentException("filePath can't be null");

        if (listener == null)
            throw new IllegalArgumentException("IFirmwareUpgradeListener can't be null");

        // If the read fails, the error is logged and reported to the listener as ERROR, and the
        // method returns without storing it.
        byte[] firmwareData = null;
        try {
            firmwareData = YkUtil.readFileByBytes(firmwareFilePath);
        } catch (IOException e) {
            logD("PB821\u5347\u7ea7\uff0c\u8bfb\u53d6\u56fa\u4ef6\u6587\u4ef6\u5931\u8d25:" + e.getMessage());
            e.printStackTrace();
        }
        if (firmwareData == null) {
            listener.onAcceptUpgradeState(UPDATE_STATE.ERROR);
            return;
        }

        // Replaces any listener from an earlier upgrade, so later state and progress frames go
        // only to this one.
        callbackFirmwareUpgradeListener = listener;

        // The whole file is packed in one call with its full length; the result goes to the
        // upgrade listener, not the command listener.
        byte[] firmwareDataUpdate = YkDataPacket.getFirmwareDataUpdateWithoutACK(firmwareData, firmwareData.length);
        //回调打包后的固件数据
        callbackFirmwareUpgradeListener.onCallbackUpgradeData(firmwareDataUpdate);
    }
}
