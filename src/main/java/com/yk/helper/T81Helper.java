/*
 * Runs a query-then-print flow for the T81 printer: the remaining paper length is checked before
 * each bitmap is sent. print queues the bitmap and, when the step is ready, emits a paper-type
 * query and starts a timeout timer. handleData unpacks reply frames; a paper-type frame refreshes
 * the remaining points and calls tryPrintBitmap, which cancels the timer, resets the step and
 * either sends the oldest bitmap or reports an interrupt. The timeout task and tryPrintBitmap both
 * hold the T81Helper.class lock and check the step, so a query is ended by one of them. Status
 * frames update the paper-loaded and printing flags and fire listeners when these change.
 */
package com.yk.helper;

import com.yk.YkMsgTypeInfo;
import com.yk.YkPrinterInfo;
import com.yk.common.YkDataPacket;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class T81Helper {
    /**
     * Printing flag from the previous status frame; completion is judged on its change.
     */
    private boolean mIsPrinting;
    /**
     * Set when a bitmap is sent and cleared on completion; isPrinting returns it.
     */
    private boolean mStartPrint;
    private IPrinterStatusNotifyListener mPrinterStatusNotifyListener;
    private IPrintCompletedListener mPrintCompletedListener;
    private IGetFirmwareVersionListener mGetFirmwareVersionListener;
    private IGetPaperInfoListener mGetPaperInfoListener;

    /**
     * Previous paper-loaded flag, compared with each status frame.
     */
    private boolean mIsPaperLoaded;
    private IPaperLoadedListener mPaperLoadedListener;


    //存放发送的打印数据
    private List<byte[]> mSendData = new ArrayList<>();
    //执行打印步骤
    private int mStep = STEP.READY;
    //纸盒状态倒计时，避免一直没有回应,超时自动重置状态
    private Timer mQueryPaperTypeTimer;
    //queryPaperTypeTimer 锁
    private final Object QUERY_PAPER_TYPE_LOCK = new Object();
    //未获取到纸的信息最大等待时间，单位ms
    private long mQueryPaperOverTime = 3000;
    //剩余点数
    private int remainingPoints;

    //以下为中断原因码
    public interface PrintInterruptT81Constant {
        //碳带用尽 0x00
        int T81_REASON_INSUFFICIENT_CARBON_BELT = 0;
        //上一次查询纸信息尚未结束 2710H
        int T81_REASON_QUERY_PAPER_NOT_FINISH = 0x2710;
        //查询纸信息超时 2711H
        int T81_REASON_QUERY_PAPER_OVERTIME = 0x2711;
    }

    //执行步骤
    private interface STEP {
        //初始状态
        int READY = 0;
        //发送了查询纸信息命令，等待纸信息返回
        int GET_PAPER_INFO_END = 1;
    }

    protected ICallbackCommandListener mCallbackCommandListener;

    public interface ICallbackCommandListener {//向打印机发送命令
        /**
         * Receives each frame the helper wants sent: paper queries and bitmap data.
         */
        void onCallbackCommand(byte[] cmd);

        /**
         * reason is one of the PrintInterruptT81Constant values.
         */
        void onPrintInterrupt(int reason);
    }

    public interface IPrinterStatusNotifyListener {
        /**
         * The flag tells the listener whether this frame was the 81 status kind.
         */
        void onPrinterStatusNotify(YkPrinterInfo info, boolean isifPrinterStatus81);
    }

    public interface IPrintCompletedListener {
        void onPrintCompleted();
    }

    public interface IGetPaperInfoListener {
        void onGetPaperInfo();
    }

    public interface IGetFirmwareVersionListener {
        void onGetFirmwareVersion(String version);
    }

    public interface IPaperLoadedListener {
        void onPaperLoaded();
    }

    /**
     * 设置回调指令监听
     *
     * @param callbackCommandListener
     */
    protected void setCallbackCommandListener(ICallbackCommandListener callbackCommandListener) {
        mCallbackCommandListener = callbackCommandListener;
    }

    //设置监听
    public void setPrinterStatusNotifyListener(IPrinterStatusNotifyListener listener) {
        mPrinterStatusNotifyListener = listener;
    }

    public void setPrintCompletedListener(IPrintCompletedListener listener) {
        mPrintCompletedListener = listener;
    }

    public void setGetPaperInfoListener(IGetPaperInfoListener listener) {
        mGetPaperInfoListener = listener;
    }

    public void setGetFirmwareVersionListener(IGetFirmwareVersionListener listener) {
        mGetFirmwareVersionListener = listener;
    }

    public void setPaperLoadedListener(IPaperLoadedListener listener) {
        mPaperLoadedListener = listener;
    }

    //回调打印命令给打印机
    private void callbackByte(byte[] data) {
        // A null frame is dropped, and nothing is sent while no command listener is set.
        if (data == null)
            return;
        if (mCallbackCommandListener != null)
            mCallbackCommandListener.onCallbackCommand(data);
    }

    //设置查询纸盒状态最大超时时间,单位ms
    public void setQueryPaperOverTime(long ms) {
        mQueryPaperOverTime = ms;
    }

    /**
     * 处理获取到的打印机信息,接收数据
     *
     * @param data 要处理的数据
     * @param len  长度
     */
    public void handleData(byte[] data, int len) {
        // Null, empty or negative-length input is ignored.
        if (data != null && data.length > 0 && len >= 0) {
            YkMsgTypeInfo ykMsgTypeInfo = new YkMsgTypeInfo();
            //分解命令
            YkDataPacket.unPkgMsg2(data, len, ykMsgTypeInfo);
            //获取打印机信息
            YkPrinterInfo ykPrinterInfo = YkDataPacket.getPrinterInfo();
            //回调打印机状态给调用者
            /*********** 打印机状态信息 *******/
            boolean isifPrinterStatus = ykMsgTypeInfo.isIfPrinterStatus();
            boolean isifPrinterStatus81 = ykMsgTypeInfo.isifPrinterStatus81();
            // Either status kind reaches the status listener, but the paper-loaded and completion
            // callbacks also require the 81 kind.
            if (isifPrinterStatus || isifPrinterStatus81) {
                if (mPrinterStatusNotifyListener != null)
                    mPrinterStatusNotifyListener.onPrinterStatusNotify(ykPrinterInfo, isifPrinterStatus81);

                boolean newIsPaperLoaded = ykPrinterInfo.isPaperLoaded();
                // The stored flag updates on either kind, so a load first seen in a non-81 frame
                // fires no callback in a later 81 frame, which shows no change.
                if (mIsPaperLoaded != newIsPaperLoaded) {//加载纸状态变化
                    mIsPaperLoaded = newIsPaperLoaded;
                    if (newIsPaperLoaded && isifPrinterStatus81) {
                        if (mPaperLoadedListener != null)
                            mPaperLoadedListener.onPaperLoaded();
                    }
                }

                //判断正在打印中数据变化
                boolean newIsPrinting = ykPrinterInfo.isPrinting();
                // Same rule for printing: a drop seen only in a non-81 frame updates the flag and
                // fires no completion.
                if (mIsPrinting != newIsPrinting) {
                    mIsPrinting = newIsPrinting;
                    //判断打印完成
                    if (!newIsPrinting && mStartPrint && ykMsgTypeInfo.isifPrinterStatus81()) {
                        setStartPrint(false);
                        if (mPrintCompletedListener != null)
                            mPrintCompletedListener.onPrintCompleted();
                    }
                }
            }
            /*********** 获取打印机固件版本 *******/
            if (ykMsgTypeInfo.isIfFirmwareVersion()) {
                //get the printer firmware version
                String firmwareVersion = ykPrinterInfo.getFirmwareVersion();
                if (firmwareVersion != null) {
                    // Removes every CR LF pair, not only a trailing one.
                    firmwareVersion = firmwareVersion.replace("\r\n", "");
                    if (mGetFirmwareVersionListener != null) {
                        mGetFirmwareVersionListener.onGetFirmwareVersion(firmwareVersion);
                    }
                }
            }

            /*********** 打印机纸盒信息 *******/
            if (ykMsgTypeInfo.isIfPaperType()) {//打印剩余量
                //更新剩余点数
                remainingPoints = YkDataPacket.getPaperTypeA4().getValidLength();
                // remainingPoints is already refreshed, so the listener can read
                // getSuppliesRemainLength or getCanPrintPage.
                if (mGetPaperInfoListener != null)
                    mGetPaperInfoListener.onGetPaperInfo();
                //尝试打印
                tryPrintBitmap();
            }

        }
    }

    /**
     * A paper frame that arrives with no query pending updates the points but sends nothing.
     */
    private void tryPrintBitmap() {
        synchronized (T81Helper.class) {//平行锁
            // Holding the same lock as the timeout task means only one of the two ends the pending
            // query.
            if (mStep == STEP.GET_PAPER_INFO_END) {//执行状态为1
                //取消
                stopQueryPaperTypeTimerTask();
                //重置状态
                mStep = STEP.READY;
                // The step is ready again before the interrupt, so a new print called from
                // onPrintInterrupt starts a fresh query.
                if (isCanPrintPageLessThanOne()) {
                    printInterrupt(PrintInterruptT81Constant.T81_REASON_INSUFFICIENT_CARBON_BELT);
                } else {
                    //发送打印数据
                    sendBitmapData();
                }
            }
        }
    }

    /**
     * easy打印
     *
     * @param bitmapData 打印数据
     * @param listener   回调命令接口
     */
    public void print(byte[] bitmapData, ICallbackCommandListener listener) {
        // The listener is replaced on every call, even one that getFirstCmd then rejects.
        setCallbackCommandListener(listener);
        //加入发送列表
        mSendData.add(bitmapData);
        //获取查询纸盒命令
        byte[] firstCmd = getFirstCmd();
        // Null means a query was already pending; getFirstCmd has already sent the interrupt.
        if (firstCmd != null) {
            callbackByte(firstCmd);
        }
    }

    /**
     * 开始执行打印任务
     *
     * @return
     */
    private byte[] getFirstCmd() {
        // The step changes and the timer starts before the query is returned, so a fast reply
        // finds the step set.
        if (mStep == STEP.READY) {//发送查询纸信息的命令
            mStep = STEP.GET_PAPER_INFO_END;
            //查询纸信息的计时器
            startQueryPaperTypeTimerTask();
            //查询纸信息的命令
            return getPaperTypeCommand();
        }
        // The interrupt clears the queue, including the bitmap print just added.
        printInterrupt(PrintInterruptT81Constant.T81_REASON_QUERY_PAPER_NOT_FINISH);
        return null;
    }

    /**
     * 打印失败
     *
     * @param reason 失败原因
     *               @see PrintInterruptT81Constant 打印失败原因
     */
    private void printInterrupt(int reason) {
        // The queue is emptied before the listener is told.
        clearBitmapData();
        if (mCallbackCommandListener != null)
            mCallbackCommandListener.onPrintInterrupt(reason);
    }

    /**
     * 清空需要打印图像数据
     */
    private void clearBitmapData() {
        mSendData.clear();
    }

    /**
     * 发送打印位图数据
     */
    private void sendBitmapData() {
        // Sends one bitmap per paper answer; any others stay queued until the next query.
        if (mSendData.size() > 0) {//判断当前的命令
            byte[] data = mSendData.remove(0);
            //设置为正在打印中
            setStartPrint(true);
            if (data != null)
                callbackByte(data);//发送当前的打印命令给打印机
        }
    }

    /**
     * 判断纸张是否用完
     *
     * @return
     */
    public boolean isSuppliesExhaust() {//判断当前的是否为0
        // True also before any paper frame, since remainingPoints starts at zero.
        return remainingPoints <= 0;
    }

    /**
     * 纸张剩余长度，单位cm，保留两位小数
     *
     * @return
     */
    public float getSuppliesRemainLength() {//单位厘米
        // Example: 3540 points / 11.8 = 300, / 10 = 30.0 cm.
        float cm = remainingPoints / 11.8f / 10;//纸的可打印长度
        // Rounded half-up to two decimals, e.g. 12.345 becomes 12.35.
        cm = new BigDecimal(cm).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        return cm;
    }

    /**
     * 纸张可打印页数
     *
     * @return
     */
    public int getCanPrintPage() {
        final float PRINT_LENGTH_ONE_PAGE = 29.7F;
        // The cast truncates: 30.0 / 29.7 ≈ 1.01 gives 1 page, 29.6 cm gives 0.
        return (int) (getSuppliesRemainLength() / PRINT_LENGTH_ONE_PAGE);
    }


    /**
     * 是否还能打印一张图片
     *
     * @return
     */
    public boolean isCanPrintPageLessThanOne() {
        //没有纸
        return getCanPrintPage() < 1;
    }

    /**
     * 查询纸信息的命令
     *
     * @return
     */
    public byte[] getPaperTypeCommand() {//查询纸信息
        return YkDataPacket.getPaperTypeCommand();
    }

    /**
     * 正在打印中
     *
     * @return true 打印中，否则不再打印中
     */
    public boolean isPrinting() {
        // Reflects the start flag, not the printing flag in the status frames.
        return mStartPrint;
    }

    /**
     * 设置起打印标志
     *
     * @param start true 标志打印,否则不再打印
     */
    private void setStartPrint(boolean start) {
        mStartPrint = start;
    }

    //以下为状态返回数值
    public YkPrinterInfo getYkPrinterInfo() {
        // Info from YkDataPacket after the latest unpack, not state held by this helper.
        return YkDataPacket.getPrinterInfo();
    }

    //以下为打印机计时器的函数


    private void startQueryPaperTypeTimerTask() {//计时功能
        synchronized (QUERY_PAPER_TYPE_LOCK) {
            // The callback runs mQueryPaperOverTime ms later unless the timer is cancelled first.
            mQueryPaperTypeTimer = new Timer();//创建一个新的计时器完成对打印机信息的获取
            // The timeout runs on the Timer thread. It resets the step and clears the queue there,
            // so onPrintInterrupt arrives on that thread. It takes tryPrintBitmap's lock, and does
            // nothing once a paper answer has ended the query and cancelled the timer; else it
            // cancels the timer itself.
            mQueryPaperTypeTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (T81Helper.class) {
                        // Returns if a paper answer already reset the step.
                        if (mStep != STEP.GET_PAPER_INFO_END) {
                            return;
                        }
                        stopQueryPaperTypeTimerTask();
                        //超时后重置状态
                        mStep = STEP.READY;
                        // Called inside the class lock, so onPrintInterrupt runs on the Timer
                        // thread holding that lock.
                        printInterrupt(PrintInterruptT81Constant.T81_REASON_QUERY_PAPER_OVERTIME);
                    }
                }
            }, mQueryPaperOverTime);
        }
    }

    /**
     * 取消查询定时任务
     */
    private void stopQueryPaperTypeTimerTask() {
        synchronized (QUERY_PAPER_TYPE_LOCK) {
            // Setting the field to null makes a second call a no-op.
            if (mQueryPaperTypeTimer != null) {
                mQueryPaperTypeTimer.cancel();
                mQueryPaperTypeTimer = null;
            }
        }
    }
}
