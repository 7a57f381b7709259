/*
 * Keeps the host side of a P81 print job: print() marks a job as started and hands the bytes to
 * the caller's command listener, which does the sending, and handleData() parses each reply from
 * the printer through YkDataPacket. Every status reply goes to the status listener, and a
 * P81-format status that reports the printer idle while a job is marked started ends that job with
 * a single completion callback. Firmware version replies are forwarded with their CRLF pairs
 * removed. The started flag is the only state that print() and handleData() share.
 */
package com.yk.helper;

import com.yk.YkMsgTypeInfo;
import com.yk.YkPrinterInfo;
import com.yk.common.YkDataPacket;

/**
 * P81打印机辅助类，处理打印机返回的数据并回调打印命令.
 */
public class P81Helper {

	protected ICallbackCommandListener mCallbackCommandListener;//回调数据接口
	private IPrinterStatusNotifyListener mPrinterStatusNotifyListener;//打印机状态监听
	private IGetFirmwareVersionListener mGetFirmwareVersionListener;//打印机固件版本信息监听
	private IPrintCompletedListener mPrintCompletedListener;//打印完成监听
	/**
	 * Set by print() and cleared by the first P81 status that shows the printer idle; isPrinting()
	 * returns this local flag, not the printer's own printing state.
	 */
	private boolean mStartPrint;

	public YkPrinterInfo getYkPrinterInfo(){
		// The info object comes from YkDataPacket, which handleData() unpacks replies into, so it
		// holds whatever the last parsed message carried.
		return YkDataPacket.getPrinterInfo();
	}

	private void setStartPrint(boolean startPrint){
		mStartPrint = startPrint;
	}

	/**
	 * 处理打印机 返回的数据，主要是打印机状态数据
	 * @param data      原始数据
	 * @param dataLen   长度
	 */
	public void handleData(byte[] data, int dataLen){
		// Only a negative length is rejected, so a dataLen of zero still goes on to unpacking.
		if (data==null || data.length<=0 || dataLen<0){
			return;
		}
		YkMsgTypeInfo ykMsgTypeInfo = new YkMsgTypeInfo();
		// Unpacking must come first, because every branch below tests flags on ykMsgTypeInfo and
		// these are filled in here.
		YkDataPacket.unPkgMsg2(data, dataLen, ykMsgTypeInfo);
		YkPrinterInfo printerInfo = YkDataPacket.getPrinterInfo();
		boolean ifPrinterStatus = ykMsgTypeInfo.isIfPrinterStatus();
		boolean isifPrinterStatus81 = ykMsgTypeInfo.isifPrinterStatus81();

		// Generic and P81 status messages both reach the listener, and the second argument tells
		// them apart.
		if (ifPrinterStatus || isifPrinterStatus81){
			if (mPrinterStatusNotifyListener!=null) {
				mPrinterStatusNotifyListener.onPrinterStatusNotify(printerInfo, isifPrinterStatus81);
			}
			boolean isPrinting = printerInfo.isPrinting();
			/* 打印完成*/
			if (isifPrinterStatus81 && !isPrinting && mStartPrint){
				setStartPrint(false);
				if (mPrintCompletedListener!=null){
					mPrintCompletedListener.onPrintCompleted();
				}
			}
		}
		if (ykMsgTypeInfo.isIfFirmwareVersion()){
			String firmwareVersion = printerInfo.getFirmwareVersion();
			if (firmwareVersion!=null){
				// Every CRLF pair in the string is removed, not only a trailing one.
				firmwareVersion = firmwareVersion.replace("\r\n","");
				if (mGetFirmwareVersionListener!=null){
					mGetFirmwareVersionListener.onGetFirmwareVersion(firmwareVersion);
				}
			}
		}
	}

	public boolean isPrinting(){
		return mStartPrint;
	}

	/**
	 * 打印数据
	 * @param data 打印数据
	 * @param cbListener 打印状态回调接口
	 */
	public void print(byte[] data, ICallbackCommandListener cbListener){
		// Null data or a null listener is ignored, and the started flag is left unchanged.
		if (data==null || cbListener==null){
			return;
		}
        // The flag is set before the bytes go out, so a status parsed during or after sending can
        // already close the job.
        setStartPrint(true);
        setCallbackCommandListener(cbListener);
        cbListener.onCallbackCommand(data);
	}



	/**
	 * P81打印机监听主动返回打印机状态信息
	 */
	public interface IPrinterStatusNotifyListener{
		/**
		 * 监听打印机状态。
		 * @param printerInfo 打印机状态对象
		 * @param ifPrinterStatus81 是否为P81状态消息
		 */
		void onPrinterStatusNotify(YkPrinterInfo printerInfo, boolean ifPrinterStatus81);
	}

	protected void setCallbackCommandListener(ICallbackCommandListener cbListener){
		mCallbackCommandListener = cbListener;
	}

	public void setPrinterStatusNotifyListener(IPrinterStatusNotifyListener printerStatusNotifyListener){
		mPrinterStatusNotifyListener = printerStatusNotifyListener;
	}


	/**
	 * 打印回调接口
	 */
	public interface ICallbackCommandListener {
		/**
		 * 原始命令回调。
		 * @param data 按需发送命令到打印机，如打印数据。
		 */
		void onCallbackCommand(byte[] data);

		void onPrintInterrupt(int reason);
	}

	/**
	 * 获取固件版本信息接口
	 */
	public interface IGetFirmwareVersionListener{
		void onGetFirmwareVersion(String firmwareVersion);
	}

	public void setGetFirmwareVersionListener(IGetFirmwareVersionListener getFirmwareVersionListener){
		mGetFirmwareVersionListener = getFirmwareVersionListener;
	}

	/**
	 * 打印完成监听
	 */
	public interface IPrintCompletedListener{
		void onPrintCompleted();
	}


	public void setPrintCompletedListener(IPrintCompletedListener printCompletedListener){
		mPrintCompletedListener = printCompletedListener;
	}
}
