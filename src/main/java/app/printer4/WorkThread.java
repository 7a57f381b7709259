/*
 * Runs a dedicated looper thread that receives printer commands as Messages, executes them one at
 * a time against the printer layer, and reports each outcome to a UI Handler. Callers construct it
 * with the UI Handler and call start, which also starts the shared PrinterManager. The posting
 * methods only queue work once run has created the looper and WorkHandler; before that they just
 * log. Most command cases check PrinterCheck.isReady, call PrintCommands or PrinterSdk, and reply
 * with a code whose arg1 is 1 for success and 0 otherwise. The handler, looper, locks and several
 * flags are static and shared by every instance, while the volatile flags hold per-instance status
 * read from other threads.
 */
package app.printer4;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.util.List;

import callback.DataCallback;
import callback.ErrorCallback;
import callback.PrintDataListener;

import command.PrintCommands;
import command.PrintCommands.PrintCallback;
import command.PrinterCheck;
import command.PrinterSdk;

import event.PrinterEventListener;

import job.PrintJob;

import manager.PrinterManager;

import model.BluetoothState;
import model.PaperSize;
import model.PrintMode;
import model.PrintState;

import printer.protocol.BluetoothUtils;

/**
 * Thread whose run method hosts a Looper; its public methods either post Messages to that looper
 * or read and write status flags from other threads.
 */
public class WorkThread extends Thread {
    /**
     * Assigned only inside run, so it stays null until the thread has started and prepared its
     * looper; every posting method checks it first.
     */
    public static WorkHandler workHandler;
    /**
     * Set by the constructor and receives every result reply; being static, constructing a second
     * instance redirects replies for all instances.
     */
    public static Handler uiHandler;
    /**
     * Raised at the start of the connect case and lowered after PrinterManager.connect returns;
     * setConnecting can also change it from outside.
     */
    private static boolean connecting;
    /**
     * Captured in run from Looper.myLooper, and checked together with workHandler before anything
     * is posted.
     */
    private static Looper mLooper;
    public static PrinterManager printerManager;
    /**
     * Static, so setReady affects every instance; isReady also requires PrinterManager to report a
     * connection.
     */
    private static boolean ready;
    /**
     * Monitors notified by the wake methods; case 100030 also notifies connectLock, from the work
     * thread.
     */
    public static final Object connectLock = new Object();
    public static final Object updateLock = new Object();
    public static final Object stateLock = new Object();
    public String printerName = "";
    public String printerAddress = "";
    /**
     * These flags are volatile so that a write from one thread is visible to the others that poll
     * the getters.
     */
    private volatile boolean busy = false;
    private volatile boolean working = false;
    private volatile boolean connected = false;
    private volatile boolean finished = false;
    private volatile boolean checking = false;
    private volatile boolean paused = false;
    private volatile boolean dataReady = false;
    private volatile boolean feeding = false;
    private volatile boolean feedAllowed = false;
    /**
     * Cleared by sendCommandAndReset each time a new command is posted that way.
     */
    private volatile boolean abortRequested = false;
    /**
     * Set false in the constructor and true in run only after workHandler exists.
     */
    private static boolean looperReady;


    public static void setReady(boolean state){
        ready = state;
    }

    public void setPrinterAddress(String address) {
        this.printerAddress = address;
    }

    public void setConnected(boolean connected){
        this.connected = connected;
    }

    /**
     * Stores nothing here; the listener goes to PrinterManager's static setter.
     */
    public void setPrintCallback(PrintCallback listener){
        PrinterManager.setPrintCallback(listener);
    }

    public void setChecking(boolean status){
        checking = status;
    }

    public void setAbortRequested(boolean s){

        abortRequested = s;
    }

    public void setWorking(boolean status){
        working = status;
    }

    public void setDataCallback(DataCallback dataCallback){
        PrinterManager.setDataCallback(dataCallback);
    }

    public void setDataListener(PrintDataListener dataListener){
        PrinterManager.setDataListener(dataListener);
    }

    public void setErrorListener(ErrorCallback errorCallback){
        PrinterManager.setErrorListener(errorCallback);
    }

    /**
     * Sets both flags in one call.
     */
    public void setBusy(boolean flag, boolean working){
        this.busy = flag;
        this.working = working;
    }

    public void onPrintStateChanged(PrintState state){
        PrinterManager.onPrintStateChanged(state);
    }

    /**
     * Goes to PrinterManager, not to WorkHandler's own resultListener, which the job cases use;
     * only the posting methods set that one.
     */
    public void setResultListener(PrintCommands.ResultListener resultListener){
        PrinterManager.setResultListener(resultListener);
    }

    public void setFeeding(boolean val){
        feeding = val;
    }

    public void setDataReady(boolean val){
        dataReady = val;
    }

    public void setFinished(boolean val){
        finished = val;
    }

    // Posts a connect request for the given Bluetooth address to the work thread
    public void connectPrinter(String address) {
        // Before run has created the looper and handler, the request is dropped with only a log
        // line; nothing is kept to send later.
        if(workHandler == null || mLooper == null){
            if(workHandler == null)
                Log.v("WorkThread", "workHandler is null pointer");
            if(mLooper == null)
                Log.v("WorkThread", "mLooper is null pointer");
        }else{
            // PrinterManager is prepared on the calling thread before the connect message is
            // queued.
            PrinterManager.prepare();
            // The address travels in obj and is read by case 100004 on the work thread.
            Message message = workHandler.obtainMessage(100004);
            message.obj = address;
            workHandler.sendMessage(message);
        }
    }

    /**
     * Any exception from releasing the manager is printed and swallowed, so callers never see a
     * failure.
     */
    public void closeConnection() {
        try {
            PrinterManager.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getPrinterName() {
        return printerName;
    }

    public String getPrinterAddress() {
        return printerAddress;
    }

    /**
     * Posts the command without touching the handler's listener, so the listener most recently set
     * by another method stays in effect.
     */
    public void sendCommand(int what, Bundle bundle) {
        if(workHandler == null || mLooper == null){
            if(workHandler == null)
                Log.v("WorkThread", "workHandler is null pointer");
            if(mLooper == null)
                Log.v("WorkThread", "mLooper is null pointer");
        }else{
            // Wakes the connect lock through BluetoothPrinterManager.connectThread before the
            // message is queued.
            BluetoothPrinterManager.connectThread.wakeConnectLock();
            Message message = workHandler.obtainMessage(what);
            message.setData(bundle);
            workHandler.sendMessage(message);
        }
    }

    /**
     * Posts the command after storing the listener on the shared handler.
     */
    public void sendCommandWithCallback(int what, Bundle bundle, PrintCommands.ResultListener resultListener) {
        if(workHandler == null || mLooper == null){
            if(workHandler == null)
                Log.v("WorkThread", "workHandler is null pointer");
            if(mLooper == null)
                Log.v("WorkThread", "mLooper is null pointer");
        }else{
            // The listener is a single field on the handler, not part of the message, so the one
            // in effect when a job runs is whichever was set last.
            workHandler.setResultListener(resultListener);
            Message message = workHandler.obtainMessage(what);
            message.setData(bundle);
            workHandler.sendMessage(message);
        }
    }

    // Marks the thread busy, clears any pending abort and posts the command
    public void sendCommandAndReset(int what, Bundle bundle, PrintCommands.ResultListener resultListener) {
        if(workHandler == null || mLooper == null){
            if(workHandler == null)
                Log.v("WorkThread", "workHandler is null pointer");
            if(mLooper == null)
                Log.v("WorkThread", "mLooper is null pointer");
        }else{
            // The flags are raised before posting, so isBusy and isWorking return true as soon as
            // this call returns, even before the handler runs the command.
            busy = true;
            working = true;
            abortRequested = false;
            workHandler.setResultListener(resultListener);
            Message message = workHandler.obtainMessage(what);
            message.setData(bundle);
            workHandler.sendMessage(message);
        }
    }


    /**
     * Created in run with the no-argument Handler constructor, so it binds to the work thread's
     * looper, and every case below runs on that thread, one message at a time.
     */
    private static class WorkHandler extends Handler {
        private PrintCommands.ResultListener resultListener;

        public void setResultListener(PrintCommands.ResultListener resultListener) {
            this.resultListener = resultListener;
        }

        /**
         * Handed to the Bluetooth settings by case 100131.
         */
        private PrinterEventListener bluetoothListener;

        @Override
        public void handleMessage(Message msg) {
            // Unknown codes fall through to default and are ignored.
            switch (msg.what) {
                case 100004: {
                    // connect to the printer at the given Bluetooth address
                    connecting = true;
                    PrinterSdk.setMode(2);
                    final String address = (String) msg.obj;
                    Message connMsg;
                    boolean connectOK = false;
                    // A null address reports BT_ConnectFailed and returns without sending the
                    // 100005 reply to the UI handler.
                    if(address == null){
                        BluetoothPrinterManager.connectThread.setConnecting(false);
                        BluetoothState.BT_ConnectFailed.setMessage("btAddress is null");
                        BluetoothPrinterManager.getInstance().notifyState(BluetoothState.BT_ConnectFailed, null, null);
                        return;
                    }
                    // For a valid address, the connect timeout starts before
                    // PrinterManager.connect blocks this thread, so every command queued meanwhile
                    // waits until the connect attempt finishes.
                    if(BluetoothUtils.isValidAddress(address)){
                        BluetoothPrinterManager.connectThread.setPrinterAddress(address);
                        BluetoothPrinterManager.startConnectTimeout();
                        connectOK = PrinterManager.connect(address);


                        // The reply carries the address in obj and the connect outcome in arg1: 1
                        // if PrinterManager.connect returned true, otherwise 0.
                        connMsg = uiHandler.obtainMessage(100005);
                        connMsg.obj = address;
                        if(connectOK){
                            connMsg.arg1 = 1;
                        }else{
                            connMsg.arg1 = 0;
                        }
                        uiHandler.sendMessage(connMsg);

                        connecting = false;
                    }else{
                        BluetoothPrinterManager.connectThread.setConnecting(false);
                        BluetoothState.BT_ConnectFailed.setMessage("btAddress is inValid");
                        BluetoothPrinterManager.getInstance().notifyState(BluetoothState.BT_ConnectFailed, null, null);
                    }
                    break;
                }

                // The byte payload is read and discarded; this case only notifies connectLock from
                // the work thread.
                case 100030: {
                    msg.getData().getByteArray("bytespara1");
                    synchronized (connectLock) {
                        connectLock.notify();
                    }
                    break;
                }

                case 100031:
                    printerManager.disconnect(1000);
                    break;

                // Writes len0 bytes of b starting at off0. arg1 reflects only the readiness check,
                // not whether the write itself succeeded.
                case 100100: {
                    Bundle pm = msg.getData();
                    byte[] b = pm.getByteArray("bytespara1");
                    int off0 = pm.getInt("intpara1");
                    int len0 = pm.getInt("intpara2");
                    boolean okw = PrinterCheck.isReady();
                    Message writeMsg = uiHandler.obtainMessage(100101);
                    if (okw) {
                        PrinterSdk.write(b, off0, len0);
                        writeMsg.arg1 = 1;
                    } else {
                        writeMsg.arg1 = 0;
                    }
                    uiHandler.sendMessage(writeMsg);
                    break;
                }

                // Sends the raw bytes only when the printer is ready and replies 100105 with the
                // readiness outcome.
                case 100104: {
                    Bundle pmf = msg.getData();
                    byte[] bf = pmf.getByteArray("bytespara1");
                    boolean okf = PrinterCheck.isReady();
                    Message msgf = uiHandler.obtainMessage(100105);
                    if (okf) {
                        PrintCommands.sendBytes(bf);
                        msgf.arg1 = 1;
                        uiHandler.sendMessage(msgf);
                    } else {
                        msgf.arg1 = 0;
                        uiHandler.sendMessage(msgf);
                    }
                    break;
                }

                // Because of the && short-circuit, selfTest is not called when the printer is not
                // ready, and a false selfTest result also yields arg1 0.
                case 100106: {
                    Bundle testBundle = msg.getData();
                    byte[] first = testBundle.getByteArray("bytespara1");
                    byte[] second = testBundle.getByteArray("bytespara2");
                    boolean okt = PrinterCheck.isReady();
                    Message msgt = uiHandler.obtainMessage(100107);
                    if (okt && PrintCommands.selfTest(first, second)) {
                        msgt.arg1 = 1;
                        uiHandler.sendMessage(msgt);
                    } else {
                        msgt.arg1 = 0;
                        uiHandler.sendMessage(msgt);
                    }
                    break;
                }

                // Readiness is checked both before and after printBitmap. Only a printer that is
                // still ready afterwards gets arg1 1, and that branch returns so that the shared
                // failure reply below is not sent as well.
                case 100108: {
                    Bundle pbundle = msg.getData();
                    Bitmap bp = (Bitmap)pbundle.get("object1");
                    pbundle.getInt("intpara1");
                    int feedLine = pbundle.getInt("intpara2");

                    boolean okp = PrinterCheck.isReady();
                    Message msgp = uiHandler.obtainMessage(100109);

                    if(okp){
                        PrintCommands.printBitmap(bp, feedLine);
                        if (PrinterCheck.isReady()) {
                            msgp.arg1 = 1;
                            uiHandler.sendMessage(msgp);
                            return;
                        }
                    }
                    msgp.arg1 = 0;
                    uiHandler.sendMessage(msgp);
                    break;
                }

                // The five int parameters are passed to printText in the order intpara1 to
                // intpara5, so senders must fill them in that order.
                case 100110: {
                    Bundle data = msg.getData();
                    String text = data.getString("strpara1");
                    String suffix = data.getString("strpara2");
                    int param1 = data.getInt("intpara1");
                    int param2 = data.getInt("intpara2");
                    int param3 = data.getInt("intpara3");
                    int param4 = data.getInt("intpara4");
                    int param5 = data.getInt("intpara5");
                    boolean ok = PrinterCheck.isReady();
                    Message msgy = uiHandler.obtainMessage(100111);
                    if (ok) {
                        PrintCommands.printText(text, suffix, param1, param2, param3, param4, param5);
                        msgy.arg1 = 1;
                        uiHandler.sendMessage(msgy);
                    } else {
                        msgy.arg1 = 0;
                        uiHandler.sendMessage(msgy);
                    }
                    break;
                }

                // Feeds paper by the distance given in intpara1, then replies 100113.
                case 100112: {
                    int distance = msg.getData().getInt("intpara1");
                    boolean flagData = PrinterCheck.isReady();
                    Message msgData = uiHandler.obtainMessage(100113);
                    if (flagData) {
                        PrintCommands.feedPaperByDistance(distance);
                        msgData.arg1 = 1;
                        uiHandler.sendMessage(msgData);
                    } else {
                        msgData.arg1 = 0;
                        uiHandler.sendMessage(msgData);
                    }
                    break;
                }

                // Cuts with the mode given in intpara1, then replies 100115.
                case 100114: {
                    int cutmode = msg.getData().getInt("intpara1");
                    boolean cutBoo = PrinterCheck.isReady();
                    Message msgCut = uiHandler.obtainMessage(100115);
                    if (cutBoo) {
                        PrintCommands.cutPaper(cutmode);
                        msgCut.arg1 = 1;
                        uiHandler.sendMessage(msgCut);
                    } else {
                        msgCut.arg1 = 0;
                        uiHandler.sendMessage(msgCut);
                    }
                    break;
                }

                // Passes intpara1 to openFeedPaper, then replies 100117.
                case 100116: {
                    int arg0cs = msg.getData().getInt("intpara1");
                    boolean okcs = PrinterCheck.isReady();
                    Message msgcs = uiHandler.obtainMessage(100117);
                    if(okcs){
                        PrintCommands.openFeedPaper(arg0cs);
                        msgcs.arg1 = 1;
                        uiHandler.sendMessage(msgcs);
                    }else{
                        msgcs.arg1 = 0;
                        uiHandler.sendMessage(msgcs);
                    }
                    break;
                }

                // intpara1 and intpara2 go to feedPaperDelayOpen as opt and delaytime.
                case 100118: {
                    Bundle feedPaperBundle = msg.getData();
                    int opt = feedPaperBundle.getInt("intpara1");
                    int delaytime = feedPaperBundle.getInt("intpara2");
                    boolean okfd = PrinterCheck.isReady();
                    Message msgfd = uiHandler.obtainMessage(100119);
                    if(okfd){
                        PrintCommands.feedPaperDelayOpen(opt, delaytime);
                        msgfd.arg1 = 1;
                        uiHandler.sendMessage(msgfd);
                    }else{
                        msgfd.arg1 = 0;
                        uiHandler.sendMessage(msgfd);
                    }
                    break;
                }

                // Six int parameters are forwarded positionally, intpara1 to intpara6, with
                // strpara1 as the text.
                case 100120: {
                    Bundle data3 = msg.getData();
                    String line = data3.getString("strpara1");
                    int value1 = data3.getInt("intpara1");
                    int value2 = data3.getInt("intpara2");
                    int value3 = data3.getInt("intpara3");
                    int value4 = data3.getInt("intpara4");
                    int value5 = data3.getInt("intpara5");
                    int value6 = data3.getInt("intpara6");
                    boolean lineData = PrinterCheck.isReady();
                    Message msgLine = uiHandler.obtainMessage(100121);
                    if (lineData) {
                        PrintCommands.printFormattedText(line, value1, value2, value3, value4, value5, value6);
                        msgLine.arg1 = 1;
                        uiHandler.sendMessage(msgLine);
                    } else {
                        msgLine.arg1 = 0;
                        uiHandler.sendMessage(msgLine);
                    }
                    break;
                }

                // The reply code 100123 matches the next request code, but it goes to uiHandler,
                // not back to this handler, so it does not start a code print.
                case 100122: {
                    Bundle data4 = msg.getData();
                    String value = data4.getString("strpara1");
                    int first = data4.getInt("intpara1");
                    int second = data4.getInt("intpara2");
                    boolean okLine = PrinterCheck.isReady();
                    Message msgPrint = uiHandler.obtainMessage(100123);
                    if (okLine) {
                        PrintCommands.printLine(value, first, second);
                        msgPrint.arg1 = 1;
                    } else {
                        msgPrint.arg1 = 0;
                    }
                    uiHandler.sendMessage(msgPrint);
                    break;
                }

                // Prints a code from strpara1 with two int options, then replies 100124.
                case 100123: {
                    Bundle data5 = msg.getData();
                    String value2 = data5.getString("strpara1");
                    int cutmode2 = data5.getInt("intpara1");
                    int turn2 = data5.getInt("intpara2");
                    boolean codeOk = PrinterCheck.isReady();
                    Message msgCode = uiHandler.obtainMessage(100124);
                    if (codeOk) {
                        PrintCommands.printCode(value2, cutmode2, turn2);
                        msgCode.arg1 = 1;
                    } else {
                        msgCode.arg1 = 0;
                    }
                    uiHandler.sendMessage(msgCode);
                    break;
                }

                case 100125: {
                    PrinterSdk.reset();
                    // A job posted without a listener (through sendCommand, or before any was set)
                    // is printed too; only the 100109 reply reports it.
                    if (resultListener != null) resultListener.onStateChanged(PrintState.State_Initializing);
                    Bundle nbundle = msg.getData();
                    PrintJob job = (PrintJob)nbundle.get("object1");
                    nbundle.getInt("intpara1");
                    int moden = nbundle.getInt("intpara2");

                    // All layout and gap settings come from the PrintJob in object1, while the
                    // mode passed to printJob comes from intpara2 of the bundle.
                    PrintMode printMode = job.getPrintMode();
                    PaperSize paperSize = job.getPaperSize();
                    int gapMode = job.getGapMode();
                    int gapDistance = job.getGapDistance();
                    int gapLen = job.getGapLength();
                    int printDensity = job.getDensity();

                    boolean okn = PrinterCheck.isReady();
                    Message msgn = uiHandler.obtainMessage(100109);
                    if(okn){
                        // Prints from page index 0 through the page count, so the whole job is
                        // sent, and the handler's listener is passed in to receive progress.
                        PrintCommands.printJob(job.getPages(), job.getLabelWidth(), job.getLabelHeight(), printDensity, moden, 0, job.getPages().size(), printMode, paperSize, gapMode, gapDistance, gapLen, resultListener);
                        if (PrinterCheck.isReady()) {
                            msgn.arg1 = 1;
                            uiHandler.sendMessage(msgn);
                            return;
                        }
                    }
                    msgn.arg1 = 0;
                    uiHandler.sendMessage(msgn);
                    break;
                }

                // Prints from a file: the job's file path and flag list are checked before
                // anything is sent.
                case 100126: {
                    PrinterSdk.reset();
                    if (resultListener != null) resultListener.onStateChanged(PrintState.State_Initializing);

                    Bundle zbundle = msg.getData();
                    PrintJob nJob = (PrintJob)zbundle.get("object1");
                    zbundle.getInt("intpara1");
                    int mode = zbundle.getInt("intpara2");
                    List<Boolean> mData = nJob.getFlags();
                    String urlStr = nJob.getFilePath();

                    PrintMode printMode2 = nJob.getPrintMode();
                    PaperSize paperSize2 = nJob.getPaperSize();
                    int gapMode2 = nJob.getGapMode();
                    int gapDistance2 = nJob.getGapDistance();
                    int gapLen2 = nJob.getGapLength();
                    int printDensity2 = nJob.getDensity();

                    boolean okfile = PrinterCheck.isReady();
                    boolean filestutes = false;
                    // filestutes is true only when the path is non-null, the file exists, the flag
                    // list is non-empty, and the printer is ready. For example, an existing file
                    // with an empty flag list gives arg1 0 without printing.
                    if(urlStr == null || !new File(urlStr).exists()){
                        filestutes = false;
                    }else if(mData == null || mData.size() == 0){
                        filestutes = false;
                    }else{
                        filestutes = okfile;
                    }

                    Message msgn2 = uiHandler.obtainMessage(100109);
                    if(filestutes){
                        // As in the page-job case, this prints from index 0 through the count of
                        // the job's pages, and replies on the same 100109 code.
                        PrintCommands.printFile(mData, urlStr, nJob.getLabelWidth(), nJob.getLabelHeight(), printDensity2, mode, 0, nJob.getPages().size(), printMode2, paperSize2, gapMode2, gapDistance2, gapLen2, resultListener);
                        if (PrinterCheck.isReady()) {
                            msgn2.arg1 = 1;
                            uiHandler.sendMessage(msgn2);
                            return;
                        }
                    }
                    msgn2.arg1 = 0;
                    uiHandler.sendMessage(msgn2);
                    break;
                }

                // Prints a string from strpara1, with the feed-paper choice read as a boolean from
                // object1.
                case 100127: {
                    PrinterSdk.reset();
                    Bundle lbundle = msg.getData();
                    String cmd = lbundle.getString("strpara1");
                    boolean needFeedPaper = lbundle.getBoolean("object1");
                    boolean ok2 = PrinterCheck.isReady();
                    // The reply reuses the request code 100127; it goes to uiHandler, so it is not
                    // handled again here.
                    Message msgi = uiHandler.obtainMessage(100127);
                    if(ok2){
                        PrintCommands.printString(cmd, null, needFeedPaper);
                        if (PrinterCheck.isReady()) {
                            msgi.arg1 = 1;
                            uiHandler.sendMessage(msgi);
                            return;
                        }
                    }
                    msgi.arg1 = 0;
                    uiHandler.sendMessage(msgi);
                    break;
                }

                // Clears the connect thread's data-ready flag before reporting the cancel state to
                // the listener.
                case 100128:
                    BluetoothPrinterManager.connectThread.setDataReady(false);
                    resultListener.onStateChanged(PrintState.State_Cancel_Print);
                    break;

                // The data-ready flag is cleared only when a listener is present; without one,
                // this case does nothing.
                case 100129:
                    if(resultListener != null){
                        BluetoothPrinterManager.connectThread.setDataReady(false);
                        resultListener.onStateChanged(PrintState.State_Printing_Process_BT_Disconnected);
                    }
                    break;

                // The state to report arrives as a Serializable under the key printError and is
                // passed through unchanged.
                case 100130: {
                    BluetoothPrinterManager.connectThread.setDataReady(false);

                    Bundle stateBundle = msg.getData();
                    PrintState state = (PrintState) stateBundle.getSerializable("printError");
                    resultListener.onStateChanged(state);
                    break;
                }

                // Installs this handler's bluetoothListener on the Bluetooth settings.
                case 100131:
                    BluetoothPrinterManager.getInstance().getSettings().setEventListener(bluetoothListener);
                    break;

                // There is no readiness check here. Success means the write result text equals
                // model in decimal; for example, model 3 needs a result of "3".
                case 100304: {
                    Bundle qrbundle = msg.getData();
                    byte qrcode[] = qrbundle.getByteArray("bytespara1");
                    int pos = qrbundle.getInt("intpara1");
                    int model = qrbundle.getInt("intpara2");
                    Message qrmsg = uiHandler.obtainMessage(100305);
                    if(("" + model).equals(PrinterSdk.write(qrcode, pos, model).getResult())){
                        qrmsg.arg1 = 1;
                        uiHandler.sendMessage(qrmsg);
                    }else{
                        qrmsg.arg1 = 0;
                        uiHandler.sendMessage(qrmsg);
                    }
                    break;
                }

                // Replies with 100305, the same code as the QR case and case 101004, so the
                // receiver cannot tell these three apart by the code alone.
                case 101000: {
                    int point = msg.getData().getInt("intpara1");
                    boolean okPoint = PrinterCheck.isReady();
                    Message msgPoint = uiHandler.obtainMessage(100305);
                    if (okPoint) {
                        PrintCommands.feedPaperByPoint(point);
                        msgPoint.arg1 = 1;
                        uiHandler.sendMessage(msgPoint);
                    } else {
                        msgPoint.arg1 = 0;
                        uiHandler.sendMessage(msgPoint);
                    }
                    break;
                }

                // Passes intpara1 to closeFeedPaper, then replies 100305.
                case 101004: {
                    int arg0cp = msg.getData().getInt("intpara1");
                    boolean okcp = PrinterCheck.isReady();
                    Message msgcp = uiHandler.obtainMessage(100305);
                    if(okcp){
                        PrintCommands.closeFeedPaper(arg0cp);
                        msgcp.arg1 = 1;
                    }else{
                        msgcp.arg1 = 0;
                    }
                    uiHandler.sendMessage(msgcp);
                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     * run executes asynchronously, so workHandler may still be null right after start returns, and
     * commands posted then are dropped with a log line.
     */
    @Override
    public void start() {
        super.start();
        // printerManager is assigned in the constructor, so it is already set here.
        printerManager.start();
    }

    /**
     * notify wakes at most one thread waiting on connectLock, and only after the looper and
     * handler exist.
     */
    public void wakeConnectLock() {
        if(workHandler == null || mLooper == null){
            if(workHandler == null)
                Log.v("WorkThread", "workHandler is null pointer");
            if(mLooper == null)
                Log.v("WorkThread", "mLooper is null pointer");
        }else{
            synchronized (connectLock) {
                connectLock.notify();
            }
        }
    }

    public void wakeUpdateLock() {
        if(workHandler == null || mLooper == null){
            if(workHandler == null)
                Log.v("WorkThread", "workHandler is null pointer");
            if(mLooper == null)
                Log.v("WorkThread", "mLooper is null pointer");
        }else{
            synchronized (updateLock) {
                updateLock.notify();
            }
        }
    }

    public void wakeStateLock() {
        if(workHandler == null || mLooper == null){
            if(workHandler == null)
                Log.v("WorkThread", "workHandler is null pointer");
            if(mLooper == null)
                Log.v("WorkThread", "mLooper is null pointer");
        }else{
            synchronized (stateLock) {
                stateLock.notify();
            }
        }
    }

    /**
     * Writes the static uiHandler and printerManager, which every instance shares.
     */
    public WorkThread(Handler handler) {
        looperReady = false;
        uiHandler = handler;
        printerManager =  PrinterManager.getInstance();
    }

    public boolean isReady() {
        return ready && PrinterManager.isConnected();
    }

    public boolean isConnecting() {
        return connecting;
    }

    /**
     * A null name keeps the previous value instead of clearing it.
     */
    public void setPrinterName(String thename) {
        printerName = ((thename == null) ? printerName : thename);
    }

    public void setFeedAllowed(boolean flag) {
        feedAllowed = flag;
    }

    public boolean isFeedAllowed() {
        return feedAllowed;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isChecking() {
        return checking;
    }

    public boolean isAbortRequested() {
        return abortRequested;
    }

    public boolean isWorking() {
        return working;
    }

    public boolean isBusy() {
        return busy;
    }

    public boolean isFeeding() {
        return feeding;
    }

    public boolean isDataReady() {
        return dataReady;
    }

    @Override
    public void run() {
        // prepare must come before the Handler is created so that the handler binds to this
        // thread's looper.
        Looper.prepare();
        mLooper = Looper.myLooper();
        Log.v("WorkThread", mLooper == null? "mLooper is null pointer" : "mLooper is valid");
        workHandler = new WorkHandler();
        looperReady = true;
        // loop keeps running until the looper quits, and every handleMessage call runs here in
        // posting order.
        Looper.loop();
    }

    public void setConnecting(boolean status){
        connecting = status;
    }

    public boolean isFinished() {
        return finished;
    }

}
