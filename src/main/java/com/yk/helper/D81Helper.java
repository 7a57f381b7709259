/*
 * Runs one start, data and end exchange with the printer for each queued packet, using a four-step
 * state machine. print stores the caller's listener, clears the queue, enqueues the data and emits
 * the start command through onCallbackCommand. The caller then feeds printer replies into
 * handleData, which stores the decoded idle and receive statuses and calls doNext. doNext moves
 * BEGIN to PRINT_BITMAP to END to READY, sending the queued bytes, then the end command, then a
 * new start command if packets remain. An unexpected status clears the queue and reports a reason
 * through onPrintInterrupt.
 */
package com.yk.helper;

import android.util.Log;

import com.yk.YkConstant;
import com.yk.YkTcpMsgTypeInfo;
import com.yk.YkTcpPrinterInfo;
import com.yk.common.YkDataPacket;

import java.util.ArrayList;
import java.util.List;

/**
 * 这是d81打印机管家封装，无需管打印机具体的指令算法
 * 只需负责喂收到的数据包即可
 * （1）用简单得 handleData 方法 喂进来的打印机返回的回应数据包
 * （2）设置监听回调，处理打印内容
 */
public class D81Helper {
    private String TAG = D81Helper.class.getSimpleName();
    private boolean mLogEnable;
    //打印机当前空闲状态 0：空闲
    private int mPrintCurrentState;
    //打印机接收数据状态 0:接收成功
    private int mReceiverState;
    /**
     * Replaced on every print call; it receives every outgoing command and every interrupt reason,
     * so commands for a later round go to the most recent caller.
     */
    private ICallbackCommandListener mCallbackCommandListener;
    /**
     * Holds one STEP value; only READY lets getFirstCmd start a round, which keeps a second start
     * command from going out mid-round.
     */
    private int mStep = STEP.READY;
    //要发送的数据集合
    private List<List<byte[]>> sendData = new ArrayList<>();

    /**
     * Set true only when BEGIN sends the data and false only in END's idle branch; isPrinting
     * reports it.
     */
    private boolean mStartPrint;
    private IPrinterStatusNotifyListener mPrinterStatusNotifyListener;
    private IPrintCompletedListener mPrintCompletedListener;
    private IQueryPrintInfoListener mQueryPrintInfoListener;

    public D81Helper() {
    }

    private void setStartPrint(boolean b) {
        mStartPrint = b;
    }

    /**
     * 打印数据，并设置打印指令回调监听器
     */
    public void print(byte[] data, ICallbackCommandListener listener) {
        // The lock is the class object, so print, addCutData and doNext serialize across every
        // D81Helper instance, not just this one.
        synchronized (D81Helper.class) {
            mCallbackCommandListener = listener;
            // Drops anything still queued, including cut commands added earlier, and forces READY
            // even if a round was in progress.
            reset();

            // Each queue entry is a list of arrays that sendBitmapData later joins into one send.
            List<byte[]> list = new ArrayList<>();
            list.add(data);
            sendData.add(list);
            // getFirstCmd only returns the start command when the step is READY, which reset has
            // just set.
            callbackByte(getFirstCmd());
        }
    }

    /**
     * 设置打印完成监听器
     */
    public void setPrintCompletedListener(IPrintCompletedListener listener) {
        mPrintCompletedListener = listener;
    }

    /**
     * 设置打印机状态数据主动上抛监听器
     */
    public void setPrinterStatusNotifyListener(IPrinterStatusNotifyListener listener) {
        mPrinterStatusNotifyListener = listener;
    }

    /**
     * 设置打印机信息查询监听器
     */
    public void setQueryPrintInfoListener(IQueryPrintInfoListener listener) {
        mQueryPrintInfoListener = listener;
    }

    //收发规则大致如下
    //（1）发送start指令
    //（2）打印机空闲->发送数据
    //（3）打印机接收状态为成功->发送end指令
    //（4）打印机空闲->打印完成，可以继续发送下一包数据

    /**
     * 发送待打印的数据
     */
    private void sendBitmapData() {
        // Takes the head entry, so each BEGIN consumes exactly one entry; rounds start only from
        // print right after an add, or from sendNextPrintDataIfNeed after a size check.
        List<byte[]> list = sendData.remove(0);
        int sum = 0;
        for (byte[] t : list) {
            sum += t.length;
        }

        //拷贝到一起 然后再发回调
        byte[] result = new byte[sum];
        int pos = 0;
        for (byte[] t : list) {
            System.arraycopy(t, 0, result, pos, t.length);
            pos += t.length;
        }
        callbackByte(result);
    }

    /**
     * 添加一段切纸的指令
     */
    public void addCutData() {
        synchronized (D81Helper.class) {
            // The cut command becomes its own entry and gets its own start, data and end round. It
            // is only sent when a finishing round reaches END's idle branch and finds it queued,
            // and it does not start a round by itself.
            List<byte[]> list = new ArrayList<>();
            list.add(getCutCmd());
            sendData.add(list);
        }
    }

    /**
     * 如果需要则发送下一个打印的数据
     */
    private void sendNextPrintDataIfNeed() {
        // Called only after END has set the step to READY, so getFirstCmd returns the start
        // command instead of null.
        if (sendData.size() > 0) {
            byte[] data = getFirstCmd();
            callbackByte(data);
        }
    }

    /**
     * 发送打印结束的指令
     */
    private void sendQueryEndCmd() {
        // After this the step is END, which waits for the printer to report idle again.
        byte[] data = YkDataPacket.getTcpEndOfDataCommand();
        logD("获取end指令");
        callbackByte(data);
    }

    private void reset() {
        // Listeners, mStartPrint and the last stored statuses are left as they are.
        mStep = STEP.READY;
        sendData.clear();
    }

    /**
     * 根据打印机的回应推进打印流程
     */
    private void doNext(boolean receiveStatus) {
        synchronized (D81Helper.class) {
            // Each step waits for one reply: BEGIN waits for idle, PRINT_BITMAP waits for receive
            // success, and END waits for idle again. Any nonzero status ends the round. A reply of
            // the other kind is not the one the step waits for and is ignored.
            if (receiveStatus != (mStep == STEP.PRINT_BITMAP)) {
                return;
            }
            switch (mStep) {
                case STEP.READY:
                    //do nothing
                    break;
                case STEP.BEGIN:
                    if (mPrintCurrentState == YkConstant.D81PrintState.FREE) {
                        logD("begin 状态为空闲");
                        // The step advances before the data is sent, so a reply delivered
                        // synchronously from inside onCallbackCommand (the lock is reentrant) is
                        // already matched against PRINT_BITMAP.
                        mStep = STEP.PRINT_BITMAP;
                        setStartPrint(true);
                        sendBitmapData();
                    } else {
                        logD("begin 状态异常：" + mPrintCurrentState);
                        // Clearing comes before the interrupt callback, so a print started from
                        // inside onPrintInterrupt is not undone afterwards.
                        reset();
                        printInterrupt(PrintInterruptD81Constant.D81_REASON_DISABLE_BEGIN);
                    }
                    break;
                case STEP.PRINT_BITMAP:
                    if (mReceiverState == YkConstant.D81ReceiverState.RECEIVER_SUCCESS) {
                        logD("接受数据包成功");
                        mStep = STEP.END;
                        sendQueryEndCmd();
                    } else {
                        logD("接收状态异常：" + mReceiverState);
                        reset();
                        printInterrupt(PrintInterruptD81Constant.D81_REASON_RECEIVER_ERROR);
                    }
                    break;
                case STEP.END:
                    if (mPrintCurrentState == YkConstant.D81PrintState.FREE) {
                        logD("end 状态为空闲");
                        // READY must be set before sendNextPrintDataIfNeed, or getFirstCmd would
                        // return null and the next queued packet would stall; the completion
                        // listener therefore fires after the next start command has already been
                        // emitted.
                        mStep = STEP.READY;
                        sendNextPrintDataIfNeed();
                        setStartPrint(false);
                        if (mPrintCompletedListener != null) {
                            //当前数据包打印完
                            mPrintCompletedListener.onPrintCompleted();
                        }
                    } else {
                        logD("end 状态异常：" + mPrintCurrentState);
                        reset();
                        printInterrupt(PrintInterruptD81Constant.D81_REASON_DISABLE_END);
                    }
                    break;
            }
        }
    }

    private void printInterrupt(int reason) {
        if (mCallbackCommandListener != null) {
            mCallbackCommandListener.onPrintInterrupt(reason);
        }
    }

    private byte[] getCutCmd() {
        return YkDataPacket.getCutCommand();
    }

    /**
     * 获得开始打印的指令
     */
    private byte[] getBeginCmd() {
        byte[] temp = YkDataPacket.getTcpStartOfDataCommand();
        logD("获取start指令");
        return temp;
    }

    /**
     * Outside READY it returns null, and callbackByte drops null, so a repeated call mid-round
     * sends nothing.
     */
    private byte[] getFirstCmd() {
        if (mStep == STEP.READY) {
            mStep = STEP.BEGIN;
            return getBeginCmd();
        }
        return null;
    }

    private void callbackByte(byte[] data) {
        if (data == null) {
            return;
        }
        if (mCallbackCommandListener != null) {
            mCallbackCommandListener.onCallbackCommand(data);
        }
    }

    /**
     * Values follow the send order; doNext only acts on a reply that matches the current step.
     */
    private interface STEP {
        //准备就绪
        int READY = 0;
        //开始 发送开始打印的数据包
        int BEGIN = 1;
        //发送打印的数据包
        int PRINT_BITMAP = 2;
        //结束打印 发送发送结束的数据包
        int END = 3;
    }

    /**
     * D81打印机中断打印的原因
     */
    public interface PrintInterruptD81Constant {
        //开始打印时，打印机状态异常
        int D81_REASON_DISABLE_BEGIN = 0;
        //打印过程中，打印机接收数据状态异常
        int D81_REASON_RECEIVER_ERROR = 1;
        //结束打印时，打印机状态异常
        int D81_REASON_DISABLE_END = 2;
    }

    public void setLogEnable(boolean mLogEnable) {
        this.mLogEnable = mLogEnable;
    }

    /**
     * Reads mStartPrint without the class lock.
     */
    public boolean isPrinting() {
        return mStartPrint;
    }

    /**
     * 接受外部数据 然后处理
     */
    public void handleData(byte[] bytes, int length) {
        // Rejects null, empty arrays and negative lengths; a length of zero still goes on to
        // unpacking.
        if (bytes == null || bytes.length <= 0 || length < 0) {
            return;
        }
        // A fresh flags object per call keeps flags from an earlier message from carrying over.
        YkTcpMsgTypeInfo ykTcpMsgTypeInfo = new YkTcpMsgTypeInfo();
        YkDataPacket.unPkgTcpMsg(bytes, length, ykTcpMsgTypeInfo);

        YkTcpPrinterInfo printerInfo = YkDataPacket.getTcpPrinterInfo();

        // One message may carry both flags, and then doNext runs twice in a row, once for each.
        if (ykTcpMsgTypeInfo.isIfPrintStatus()) {
            // The status is stored before doNext so the BEGIN and END branches read the value from
            // this message.
            mPrintCurrentState = printerInfo.getPrintStatus();
            logD("打印机空闲状态=" + mPrintCurrentState);
            doNext(false);
        }

        if (ykTcpMsgTypeInfo.isIfDataSendStatus()) {
            mReceiverState = printerInfo.getReceiveStatus();
            logD("打印机接收数据状态=" + mReceiverState);
            doNext(true);
        }

        //设备基本信息主动上抛
        if (ykTcpMsgTypeInfo.isIfHeartbeat()) {
            if (mPrinterStatusNotifyListener != null) {
                mPrinterStatusNotifyListener.onPrinterStatusNotify(printerInfo);
            }
        }

        //设备信息查询
        if (ykTcpMsgTypeInfo.isIfPrinterInfo()) {
            if (mQueryPrintInfoListener != null) {
                mQueryPrintInfoListener.onQueryPrintInfo(printerInfo);
            }
        }
    }

    /**
     * Returns the same YkDataPacket printer info object that handleData hands to its listeners.
     */
    public YkTcpPrinterInfo getYkTcpPrinterInfo() {
        return YkDataPacket.getTcpPrinterInfo();
    }

    public interface ICallbackCommandListener {
        /**
         * 回调需要发送到打印机的指令
         */
        void onCallbackCommand(byte[] data);

        /**
         * 打印被中断时回调
         *
         * @param printInterruptReason 原因见PrintInterruptD81Constant
         */
        void onPrintInterrupt(int printInterruptReason);
    }

    /**
     * 打印机基本信息主动上抛监听器
     */
    public interface IPrinterStatusNotifyListener {
        void onPrinterStatusNotify(YkTcpPrinterInfo info);
    }

    /**
     * 打印完成监听器
     */
    public interface IPrintCompletedListener {
        void onPrintCompleted();
    }

    /**
     * 查询打印机基本信息监听器
     */
    public interface IQueryPrintInfoListener {
        void onQueryPrintInfo(YkTcpPrinterInfo info);
    }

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
}
