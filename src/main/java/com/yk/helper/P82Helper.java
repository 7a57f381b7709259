/*
 * Drives a P82 print job as a handshake with the printer. print() queues the bytes, moves to
 * WAIT_SEND_BITMAP and has the caller send a non-blocking task request; handleData() then parses
 * each reply through YkDataPacket. A successful task event releases the queued bytes, a failed one
 * schedules another request 3 seconds later until the attempt limit is reached, and TASK_FINISH
 * returns the helper to READY. The same parsing forwards printer status, firmware version, serial
 * number, auto-off time and firmware upgrade state and progress to their listeners. All outgoing
 * bytes go through the caller's listeners, never directly to a device.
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
 * P82打印机辅助类，负责打印任务申请、数据发送以及固件升级。
 */
public class P82Helper {

	private String TAG = "P82Helper";

	protected ICallbackCommandListener mCallbackCommandListener;//回调数据接口
	private IPrinterStatusNotifyListener mPrinterStatusNotifyListener;//打印机状态监听
	private IGetFirmwareVersionListener mGetFirmwareVersionListener;//打印机固件版本信息监听
	private IPrintCompletedListener mPrintCompletedListener;//打印完成监听
	private IGetSnListener mGetSnListener;
	private IGetAutoOffTimeListener mGetAutoOffTimeListener;
	/**
	 * True from the moment queued bytes are handed off until a status change to not printing;
	 * isPrinting() returns this flag.
	 */
	private boolean mStartPrint;
	/**
	 * The last printing state the printer reported, kept so completion fires only on a change, not
	 * on every status.
	 */
	private boolean mIsPrinting;
	private IFirmwareUpgradeListener callbackFirmwareUpgradeListener;
	/**
	 * 日志输出
 	 */
	private static boolean mLog;
	/**
	 * Jobs waiting for a successful task request; sendBitmapData() takes the oldest one.
	 */
	private List<byte[]> mSendData = new ArrayList<>();
	/**
	 * READY accepts a new print(); WAIT_SEND_BITMAP lasts from print() until TASK_FINISH or until
	 * the attempts run out. Sending the data does not change the step.
	 */
	private int mStep = STEP.READY;	/*当前状态*/
	/**
	 * 请求任务的次数
	 */
	private int currentRequestTaskCount;
	/**
	 * 请求任务最大次数
	 */
	private final int MAX_REQUEST_TASK_COUNT = 3;

	public YKPrinterInfoV2 getYkPrinterInfoV2(){
		return YkDataPacket.getPrinterInfoV2();
	}

	private void setStartPrint(boolean startPrint){
		mStartPrint = startPrint;
	}

	private interface STEP{
		int READY = 0;
		/**
		 * 等待发送数据状态
		 */
		int WAIT_SEND_BITMAP = 1;
	}

	/**
	 * 打印中断的原因返回值
	 */
	public interface PrintInterruptP82Constant{
		/**
		 * 打印请求的次数超过了3次
		 */
		int P82_REASON_REQUEST_TASK_COUNT_OVER_MAX = 0;
		/**
		 * 上次打印任务没有完成
		 */
		int P82_REASON_LAST_TASK_NOT_FINISH = 1;
	}

	/**
	 * Reaches the listener of the last accepted print(); it does nothing if none has been stored.
	 */
	private void printInterrupt(int reason){
		if (mCallbackCommandListener!=null){
			mCallbackCommandListener.onPrintInterrupt(reason);
		}
	}

	private interface TASK_REQ_EVENT{
		/**
		 * 任务请求成功
		 */
		int REQUEST_TASK_SUCCESS = 0;
		/**
		 * 任务请求失败,已经超过了最大流水号值
		 */
		int REQUEST_TASK_FAIL_OVER_MAX = 1;
		/**
		 * 任务请求失败,打印机还有其他任务
		 */
		int REQUEST_TASK_FAIL_OTHER_TASK = 2;
		/**
		 * 任务请求失败,打印机请求任务的缓存个数满了
		 */
		int REQUEST_TASK_FAIL_CACHE_FULL = 3;
		/**
		 * 其他失败
		 */
		int OTHER_FAIL = 0xff;
		/**
		 * 打印机端已结束打印任务
		 */
		int TASK_FINISH = 0xfe;
	}

	private void callbackPrintRequestNoBlockP82Command(){
		callbackByte(YkDataPacket.getPrintRequestNoBlockP82Command());
		logD("发送getPrintRequestNoBlockP82Command");
	}

	/**
	 * Null command bytes and a missing listener are both dropped without an error.
	 */
	private void callbackByte(byte[] data){
		if (data==null){
			return;
		}
		if (mCallbackCommandListener!=null){
			mCallbackCommandListener.onCallbackCommand(data);
		}
	}

	/**
	 * 处理打印机 返回的数据，主要是打印机状态数据
	 * @param data      原始数据
	 * @param dataLen   长度
	 */
	public void handleData(byte[] data, int dataLen){
		if (data==null || data.length<=0 || dataLen<0){
			return;
		}
		YKMsgTypeInfoV2 ykMsgTypeInfo = new YKMsgTypeInfoV2();
		YkDataPacket.unPkgMsgD82(data, dataLen, ykMsgTypeInfo);
		YKPrinterInfoV2 printerInfo = YkDataPacket.getPrinterInfoV2();

		if (ykMsgTypeInfo.isIfPrinterStatus()){

			if (mPrinterStatusNotifyListener!=null) {
				mPrinterStatusNotifyListener.onPrinterStatusNotify(printerInfo);
			}
			boolean isPrinting = printerInfo.isPrinting();
			// Edge detection: with the printer going printing→idle while mStartPrint is set,
			// completion fires once, and repeated idle statuses do not repeat it.
			if (mIsPrinting!=isPrinting){
				mIsPrinting = isPrinting;
				/* 打印完成*/
				if (!isPrinting && mStartPrint){
					setStartPrint(false);
					if (mPrintCompletedListener!=null){
						mPrintCompletedListener.onPrintCompleted();
					}
				}
			}
		}
		/* 固件版本通知 */
		if (ykMsgTypeInfo.isIfVersion()){
			String firmwareVersion = printerInfo.getFirmwareVersion();
			if (firmwareVersion!=null){
				if (mGetFirmwareVersionListener!=null){
					mGetFirmwareVersionListener.onGetFirmwareVersion(firmwareVersion);
				}
			}
		}

		if (ykMsgTypeInfo.isIfSerialNumber()){
			if (mGetSnListener!=null){
				mGetSnListener.onGetSn(printerInfo.getDeviceID());
			}
		}

		if (ykMsgTypeInfo.isIfTaskReqEvent()){
			int ifTaskReqEvent = printerInfo.getTaskReqEvent();
			logD("taskReqEvent="+ifTaskReqEvent);
			// Only this event releases the queued print bytes.
			if (ifTaskReqEvent==TASK_REQ_EVENT.REQUEST_TASK_SUCCESS){
				logD("发送打印任务");
				sendBitmapData();
			}else if (ifTaskReqEvent==TASK_REQ_EVENT.TASK_FINISH){
				// Returning to READY lets the next print() through; the queue is not cleared here.
				mStep = STEP.READY;
				logD("任务结束");
			}else{
				/*如果申请任务失败，延迟后重新申请任务*/
				/*设计为超过尝试3次后，直接中断本次任务*/
				if (currentRequestTaskCount<MAX_REQUEST_TASK_COUNT){
					currentRequestTaskCount++;
					logD("小于最大尝试次数，延迟3秒后发送，当前count为"+currentRequestTaskCount);
					/*延迟发送请求任务*/
					Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							timer.cancel();
							callbackPrintRequestNoBlockP82Command();
						}
					}, 3*1000);
				}else{
					// Attempts are used up: the step is reset, pending data is dropped and the
					// caller gets the over-max reason.
					logD("超过最大申请任务次数");
					/*清空步骤*/
					mStep = STEP.READY;
					/*中断任务流程*/
					clearBitmapData();
					/*任务中断回调，最大申请任务次数*/
					printInterrupt(PrintInterruptP82Constant.P82_REASON_REQUEST_TASK_COUNT_OVER_MAX);
				}
			}
		}

		if (ykMsgTypeInfo.isIfAutoOffTime()){
			if (mGetAutoOffTimeListener!=null){
				mGetAutoOffTimeListener.onGetAutoOffTime(printerInfo.getAutoOffTime());
			}
		}


		// The state is passed through unchanged, and only to the listener stored by
		// startFirmwareUpgrade().
		if (ykMsgTypeInfo.isIfFirmwareUpgradeState()){
			int updateStatus = printerInfo.getUpdateStatus();
			logD("升级状态="+updateStatus);
			if (callbackFirmwareUpgradeListener!=null){
				callbackFirmwareUpgradeListener.onAcceptUpgradeState(updateStatus);
			}
		}

		if (ykMsgTypeInfo.isIfOtaProgress()){
			int progress = printerInfo.getUpdatePercentage();
			logD("升级进度="+progress);
			if (callbackFirmwareUpgradeListener!=null){
				callbackFirmwareUpgradeListener.onUpgradeProgress(progress);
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
		/*检查软件层面步骤*/
		if (mStep==STEP.READY){
			// The listener is stored only when a job is accepted, and later task retries, sends
			// and interrupts all use it.
			setCallbackCommandListener(cbListener);
			mStep = STEP.WAIT_SEND_BITMAP;
			mSendData.add(data);
			// print() resets the attempt count for each new job.
			currentRequestTaskCount = 1;
			callbackPrintRequestNoBlockP82Command();
		}else{
			/*中断，上次打印任务没有完成*/
			cbListener.onPrintInterrupt(P82Helper.PrintInterruptP82Constant.P82_REASON_LAST_TASK_NOT_FINISH);
		}
	}

	/**
	 * 清空未打印的数据
	 */
	private void clearBitmapData(){
		mSendData.clear();
	}

	public void setGetSnListener(IGetSnListener getSnListener){
		mGetSnListener = getSnListener;
	}

	private void sendBitmapData(){
		if (mSendData==null)
			return;
		if (mSendData.size()>0){
			// The oldest queued job is sent first, in FIFO order.
			byte[] data = mSendData.remove(0);
			// Set before sending so completion detection in handleData() is armed for this job.
			setStartPrint(true);
			if(data!=null){
				callbackByte(data);
			}
		}
	}

	/**
	 * 释放内部数据
	 */
	public void release(){
		// Delegates to YkDataPacket, whose printer info both getYkPrinterInfoV2() and handleData()
		// read.
		YkDataPacket.release();
	}

	/**
	 * The flag is static, so logging is switched on or off for every instance at once.
	 */
	public static void setLog(boolean log){
		mLog = log;
	}

	public interface IGetSnListener{
		void onGetSn(String sn);
	}


	/**
	 * P82打印机监听主动返回打印机状态信息
	 */
	public interface IPrinterStatusNotifyListener{
		/**
		 * 监听打印机状态。
		 * @param printerInfo 打印机状态对象
		 */
		void onPrinterStatusNotify(YKPrinterInfoV2 printerInfo);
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


	public void setGetAutoOffTimeListener(IGetAutoOffTimeListener autoOffTimeListener){
		mGetAutoOffTimeListener = autoOffTimeListener;
	}

	public interface IGetAutoOffTimeListener{
		void onGetAutoOffTime(int autoOffTime);
	}

	private void logD(String msg){
		if (mLog){
			Log.d(TAG,msg);
		}
	}


	public interface UPDATE_STATE{
		/**
		 * 准备接收固件中
		 */
		int START_ACCEPT = 0;
		/**
		 * 接收完成固件，验证中
		 */
		int ACCEPT_FLASH = 1;
		/**
		 * 验证通过，准备启动升级
		 */
		int VERIFY_SUCCESS_START_UPGRADE = 2;
		/**
		 * 准备通过Url下载固件文件
		 */
		int START_DOWNLOAD_FIRMWARE_FILE_BY_URL = 3;
		/**
		 * 升级过程中发生了错误
		 */
		int ERROR = 0xff;
	}

	/**
	 * 开始打印机固件静默升级
	 * @param filePath 固件文件地址
	 * @param callbackFirmwareUpgradeListener 升级回调
	 */
	public void startFirmwareUpgrade(String filePath, IFirmwareUpgradeListener callbackFirmwareUpgradeListener) {
		// Unlike print(), null arguments throw here instead of being ignored.
		if (filePath==null){
			throw new IllegalArgumentException("filePath can't be null");
		}
		if (callbackFirmwareUpgradeListener==null){
			throw new IllegalArgumentException("IFirmwareUpgradeListener can't be null");
		}
		byte[] fileBuffer = null;
		try {
			// A read failure is only logged, and the null check below then reports ERROR to the
			// caller.
			fileBuffer = YkUtil.readFileByBytes(filePath);
		} catch (IOException e) {
			logD("P82升级，读取固件文件失败:"+e.getMessage());
			e.printStackTrace();
		}
		if (fileBuffer==null){
			callbackFirmwareUpgradeListener.onAcceptUpgradeState(UPDATE_STATE.ERROR);
			return;
		}
		// The listener is stored only after the file is read, so the upgrade state and progress
		// parsed later in handleData() reach it.
		this.callbackFirmwareUpgradeListener = callbackFirmwareUpgradeListener;
		// The whole file is packed into one buffer, and the caller sends it through
		// onCallbackUpgradeData.
		byte[] pkgData= YkDataPacket.getFirmwareDataUpdateWithoutACK(fileBuffer, fileBuffer.length);
		this.callbackFirmwareUpgradeListener.onCallbackUpgradeData(pkgData);
	}

	public interface IFirmwareUpgradeListener{
		/**
		 * 回调升级的文件数据
		 * @param data 固件文件的指令数据
		 */
		void onCallbackUpgradeData(byte[] data);

		/**
		 * 接受升级的状态
		 * @param upgradeState 升级的状态
		 */
		void onAcceptUpgradeState(int upgradeState);

		/**
		 * 返回升级进度
		 * @param progress 进度百分比
		 */
		void onUpgradeProgress(int progress);
	}
}
