/*
 * Turns raw bytes received from a printer into listener callbacks and drives a packet-by-packet
 * firmware upgrade. Each incoming buffer goes through handleData, which parses it with
 * YkDataPacket, then checks each message-type flag in turn and forwards printer status, firmware
 * version, paper type, serial number or upgrade state to whichever listeners are set. Commands for
 * the printer are not sent here; they are handed to the caller through listener callbacks.
 * startFirmwareUpgrade emits the start command, and later upgrade replies make handleUpgrade emit
 * data packets and then a verify command. A print flag set by print or startPrint is cleared by
 * the first idle 81-type status, which fires the completion listener once.
 */
package com.yk.helper;

import com.yk.YkConstant;
import com.yk.YkMsgTypeInfo;
import com.yk.YkPaperType;
import com.yk.YkPrinterInfo;
import com.yk.YkUtil;
import com.yk.common.YkDataPacket;

import java.io.IOException;
import java.util.ArrayList;

public class CusHelper {
    /**
     * Firmware file split into packets by YkDataPacket, filled on the READY status and indexed by
     * the package count the printer reports.
     */
    private ArrayList<byte[]> mFirmwareData = new ArrayList<>();
    private String mFirmwarePath;
    /**
     * Index of the last packet handed out; reset to 0 on READY and only moved forward on WRITING.
     */
    private int mPackPosition = 0;

    private IFirmwareUpgradeListener mFirmwareUpgradeListener;
    private IGetFirmwareVersionListener mGetFirmwareVersionListener;
    private IGetPaperTypeListener mGetPaperTypeListener;
    private IGetSnListener mGetSnListener;
    private IPrintCompletedListener mPrintCompletedListener;
    private IPrinterStatusNotifyListener mPrinterStatusNotifyListener;
    private ICallbackCommandListener mCallbackCommandListener;

    /**
     * True from print or startPrint until an 81-type status reports that the printer is not
     * printing.
     */
    private boolean mStartPrint;

    private void callbackFirmwareUpgradeListener(int code, byte[] data) {
        if (mFirmwareUpgradeListener != null) {
            mFirmwareUpgradeListener.onFirmwareUpgrade(code, data);
        }
    }

    private void callbackFirmwareUpgradeProgressListener(int progress) {
        if (mFirmwareUpgradeListener != null) {
            mFirmwareUpgradeListener.onUpgradeProgress(progress);
        }
    }

    /**
     * Percentage of packets sent, counting the current one: with 10 packets and mPackPosition 4,
     * (4+1)/10 = 0.5 gives 50, and right after READY it gives 10.
     */
    private int getUpgradeProgress() {
        float ratio = (mPackPosition + 1) * 1f / mFirmwareData.size() * 1f;
        return (int) (ratio * 100);
    }

    /**
     * Each upgrade status from the printer moves the upgrade one step. Steps that hand out a
     * packet also report progress, while VERIFY, SUCCESS, errors and unknown statuses return
     * before the progress call.
     */
    private void handleUpgrade(YkPrinterInfo ykPrinterInfo) {
        int status = ykPrinterInfo.getUpdateStatus();
        switch (status) {
            case YkConstant.UpdateStatus.FIRMWARE_STATUS_READY: // 准备
                // If reading or splitting the file throws, the list stays empty. The size check
                // below then reports ERROR_FILE instead of sending. A new list, not clear(): an
                // earlier split may have left null here.
                mFirmwareData = new ArrayList<>();
                try {
                    byte[] allData = YkUtil.readFileByBytes(mFirmwarePath);
                    mFirmwareData = YkDataPacket.getFirmwareData(allData, allData.length);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (mFirmwareData == null || mFirmwareData.size() <= 0) {
                    callbackFirmwareUpgradeListener(CusUpgradeCode.ERROR_FILE, new byte[0]);
                    return;
                }

                mPackPosition = 0;
                callbackFirmwareUpgradeListener(CusUpgradeCode.SEND, mFirmwareData.get(0));
                break;
            case YkConstant.UpdateStatus.FIRMWARE_STATUS_WRITING: // 升级中
                // The reported count is used directly as the index of the next packet. With 3
                // packets, counts 1 and 2 send packets 1 and 2, and count 3 asks for verification.
                int pkgPosition = ykPrinterInfo.getUpdatePkgCount();
                // A repeated or older count is ignored, so a status that arrives twice does not
                // resend the same packet.
                if (pkgPosition <= mPackPosition) {
                    return;
                }
                mPackPosition = pkgPosition;

                if (pkgPosition >= mFirmwareData.size()) { // 已经发送完毕，发送校验命令
                    callbackFirmwareUpgradeListener(CusUpgradeCode.VERIFY, YkDataPacket.getVerifyAndUpgradeCommand());
                    return;
                } else {
                    callbackFirmwareUpgradeListener(CusUpgradeCode.SEND, mFirmwareData.get(mPackPosition));
                }

                break;

            case YkConstant.UpdateStatus.FIRMWARE_STATUS_VERIFY: // 升级完成
                callbackFirmwareUpgradeListener(CusUpgradeCode.SUCCESS, new byte[0]);
                return;

            case YkConstant.UpdateStatus.FIRMWARE_STATUS_ERROR: //升级错误
                callbackFirmwareUpgradeListener(CusUpgradeCode.ERROR_VERIFY, new byte[0]);
                return;

            default:
                return;
        }

        callbackFirmwareUpgradeProgressListener(getUpgradeProgress());
    }

    private void setCallbackCommandListener(ICallbackCommandListener callbackCommandListener) {
        mCallbackCommandListener = callbackCommandListener;
    }

    private void setStartPrint(boolean startPrint) {
        this.mStartPrint = startPrint;
    }

    public YkPrinterInfo getYkPrinterInfo() {
        return YkDataPacket.getPrinterInfo();
    }

    /**
     * Null or empty buffers and a negative length are dropped; a length of 0 with a non-empty
     * buffer still reaches the parser.
     */
    public void handleData(byte[] data, int dataLength) {
        if (data == null || data.length <= 0) {
            return;
        }

        if (dataLength < 0) {
            return;
        }

        YkMsgTypeInfo ykMsgTypeInfo = new YkMsgTypeInfo();
        // The flags checked below are the ones this call sets in ykMsgTypeInfo, and the printer
        // info is read only after it.
        YkDataPacket.unPkgMsg2(data, dataLength, ykMsgTypeInfo);
        YkPrinterInfo ykPrinterInfo = YkDataPacket.getPrinterInfo();
        boolean ifPrinterStatus = ykMsgTypeInfo.isIfPrinterStatus();
        boolean ifPrinterStatus81 = ykMsgTypeInfo.isifPrinterStatus81();
        // One message can set several flags, and each block below runs independently in this
        // order.
        if (ifPrinterStatus || ifPrinterStatus81) {
            if (mPrinterStatusNotifyListener != null) {
                mPrinterStatusNotifyListener.onPrinterStatusNotify(ykPrinterInfo, ifPrinterStatus81);
            }

            boolean isPrinting = ykPrinterInfo.isPrinting();
            // A print ends only on an 81-type status with the printer idle, and only if a print
            // was started, so completion fires once per print.
            if (ifPrinterStatus81 && !isPrinting) {
                if (mStartPrint) {
                    setStartPrint(false);
                    if (mPrintCompletedListener != null) {
                        mPrintCompletedListener.onPrintCompleted();
                    }
                }
            }
        }

        if (ykMsgTypeInfo.isIfFirmwareVersion()) { // 获取固件版本
            String firmwareVersion = ykPrinterInfo.getFirmwareVersion();
            if (firmwareVersion != null) {
                if (mGetFirmwareVersionListener != null) {
                    mGetFirmwareVersionListener.onGetFirmwareVersion(firmwareVersion);
                }
            }
        }

        if (ykMsgTypeInfo.isIfPaperType()) { // 获取纸张
            if (mGetPaperTypeListener != null) {
                YkPaperType ykPaperType = YkDataPacket.getPaperType();
                mGetPaperTypeListener.onGetPaperType(ykPaperType);
            }
        }

        if (ykMsgTypeInfo.isIfFirmwareUpgradeState()) { // 固件升级
            handleUpgrade(ykPrinterInfo);
        }

        if (ykMsgTypeInfo.isIfSerialNumber()) { // 获取打印机序列号
            if (mGetSnListener != null) {
                mGetSnListener.onGetSn(ykPrinterInfo.getDeviceID());
            }
        }
    }

    /**
     * Reports the local print flag, not a fresh status from the printer.
     */
    public boolean isPrinting() {
        return mStartPrint;
    }

    /**
     * Ignores the call when either argument is null. Otherwise it marks printing and passes the
     * data back through the listener for the caller to send.
     */
    public void print(byte[] printData, ICallbackCommandListener callbackCommandListener) {
        if (printData == null || callbackCommandListener == null) {
            return;
        }

        setStartPrint(true);
        setCallbackCommandListener(callbackCommandListener);
        callbackCommandListener.onCallbackCommand(printData);
    }

    public void setGetFirmwareVersionListener(IGetFirmwareVersionListener getFirmwareVersionListener) {
        mGetFirmwareVersionListener = getFirmwareVersionListener;
    }

    public void setGetPaperTypeListener(IGetPaperTypeListener getPaperTypeListener) {
        mGetPaperTypeListener = getPaperTypeListener;
    }

    public void setGetSnListener(IGetSnListener getSnListener) {
        mGetSnListener = getSnListener;
    }

    public void setPrintCompletedListener(IPrintCompletedListener printCompletedListener) {
        mPrintCompletedListener = printCompletedListener;
    }

    public void setPrinterStatusNotifyListener(IPrinterStatusNotifyListener printerStatusNotifyListener) {
        mPrinterStatusNotifyListener = printerStatusNotifyListener;
    }

    /**
     * Both arguments are required. The path is read only later, when the printer answers with the
     * READY status.
     */
    public void startFirmwareUpgrade(String filePath, IFirmwareUpgradeListener firmwareUpgradeListener) {
        if (filePath == null) {
            throw new IllegalArgumentException("filePath can't be null");
        }

        if (firmwareUpgradeListener == null) {
            throw new IllegalArgumentException("IFirmwareUpgradeListener can't be null");
        }

        mFirmwarePath = filePath;
        mFirmwareUpgradeListener = firmwareUpgradeListener;
        callbackFirmwareUpgradeListener(CusUpgradeCode.START, YkDataPacket.getStartUpgradeFirmwareCommand());
    }

    /**
     * Marks a print as started for data sent by other means, so the next idle 81-type status fires
     * the completion listener.
     */
    public void startPrint() {
        setStartPrint(true);
    }

    public interface ICallbackCommandListener {
        void onCallbackCommand(byte[] command);
    }

    public interface IFirmwareUpgradeListener {
        void onFirmwareUpgrade(int code, byte[] command);

        void onUpgradeProgress(int progress);
    }

    public interface IGetFirmwareVersionListener {
        void onGetFirmwareVersion(String firmwareVersion);
    }

    public interface IGetPaperTypeListener {
        void onGetPaperType(YkPaperType ykPaperType);
    }

    public interface IGetSnListener {
        void onGetSn(String serialNumber);
    }

    public interface IPrintCompletedListener {
        void onPrintCompleted();
    }

    public interface IPrinterStatusNotifyListener {
        void onPrinterStatusNotify(YkPrinterInfo ykPrinterInfo, boolean ifPrinterStatus81);
    }

    /**
     * Codes passed to onFirmwareUpgrade. START, SEND and VERIFY come with a command or packet to
     * send, and SUCCESS comes with an empty array. The negative values are failures and also come
     * with an empty array.
     */
    public interface CusUpgradeCode {
        int START = 0; // 开始
        int SEND = 0x01; // 发送数据
        int VERIFY = 0x02; // 验证
        int SUCCESS = 3; // 升级成功

        int ERROR_FILE = -2; // 文件错误
        int ERROR_VERIFY = -3; // 验证失败
    }
}
