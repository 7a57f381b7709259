/*
 * Drives a Bluetooth printer through one shared instance. init creates a ConnectHandler and starts
 * a WorkThread that receives it, then registers one receiver for adapter, bond, discovery and ACL
 * broadcasts. Until init has run, the public setters and actions do nothing and return this for
 * chaining; after that they forward to the static settings and connectThread. startConnectTimeout
 * schedules a task that reports a failed connection unless notifyState or cancelConnectTimeout
 * stops it first. Broadcasts are handled off the main thread by BluetoothEventTask, and messages
 * posted to the handler are turned into state changes for the listener.
 */
package app.printer4;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import callback.DataCallback;
import callback.ErrorCallback;
import callback.PrintDataListener;
import command.PrintCommands;
import config.PrinterSettings;
import manager.PrinterManager;
import listener.ConnectionCallback;
import model.BluetoothState;
import model.CommandSet;
import model.PrintState;
import printer.protocol.BluetoothUtils;

public class BluetoothPrinterManager {
    /**
     * Created lazily by getInstance; handler, connectThread and settings are static too, so the
     * static timeout code sees what init stored.
     */
    private static BluetoothPrinterManager instance;
    private String tag = getClass().getSimpleName();
    /**
     * Holds devices seen during discovery whose name passes isSupportedDevice, with no duplicates;
     * it is cleared before discovery is restarted.
     */
    ArrayList<BluetoothDevice> foundDevices = new ArrayList<>();

    private Context context;
    private BluetoothAdapter adapter;
    /**
     * Gates nearly every public method and is set only as the last step of init, so calls made
     * before init change nothing.
     */
    private boolean initialized = false;

    private ConnectionCallback listener;
    public static WorkThread connectThread;
    public static PrinterSettings settings;
    /**
     * Only the DISCOVERY_FINISHED handling reads this flag: when it is true, discovery is
     * restarted once and the flag is reset to false.
     */
    boolean discovering = false;
    /**
     * Records when the restarted discovery was issued.
     */
    long discoveryStartTime = 0;

    private BluetoothPrinterManager() {
    }

    /**
     * Checks isReceiverEnabled on every broadcast; when it is enabled, it hands the intent to a
     * new BluetoothEventTask so the handling, including the sleep before rediscovery, runs off the
     * main thread.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {

            if (!getSettings().isReceiverEnabled()) return;

            new BluetoothEventTask(context).execute(intent);
        }
    };

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized BluetoothPrinterManager getInstance() {
        if (instance == null) instance = new BluetoothPrinterManager();
        return instance;
    }

    /**
     * One filter covers all nine actions; it is registered on the application context stored by
     * init, so this must run after that field is set.
     */
    private void registerReceivers() {
        IntentFilter filterBondChanged = new IntentFilter();
        filterBondChanged.addAction(BluetoothDevice.ACTION_FOUND);
        filterBondChanged.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filterBondChanged.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        filterBondChanged.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filterBondChanged.addAction(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);
        filterBondChanged.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filterBondChanged.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filterBondChanged.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filterBondChanged.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        if (receiver != null) context.registerReceiver(receiver, filterBondChanged);
    }

    /**
     * start timeout count
     */

    public static void startConnectTimeout() {
        // Clears the cancel flag before scheduling so the delayed task judges this attempt only;
        // the delay is getConnectTimeout in milliseconds, and the static handler must already
        // exist from init.
        getInstance().getSettings().setConnectTimeoutCancelled(false);
        handler.postDelayed(connectTimeoutTask, getInstance().getSettings().getConnectTimeout());
    }

    /**
     * Runs on the handler's thread after the delay. It reports failure only if the timeout was not
     * cancelled and the worker is still not ready; a link that became ready without a cancel
     * produces no report.
     */
    private static Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {

            if (!getInstance().getSettings().isConnectTimeoutCancelled()) {
                if (getInstance().getSettings().isDebugLog()) {
                    Log.d("SDK-DEBUG-LOG", "===连接结果-outer=连接超时=threadName=" + Thread.currentThread().getName());
                }
                if (!connectThread.isReady()) {
                    if (getInstance().getSettings().isDebugLog()) {
                        Log.d("SDK-DEBUG-LOG", "===连接结果-inner=连接超时=threadName=" + Thread.currentThread().getName());
                    }
                    PrinterManager.onConnectTimeout();
                    connectThread.setConnecting(false);
                    // The message is stored on the shared enum constant, so later readers of
                    // BT_ConnectFailed see "connect timeout" as well.
                    BluetoothState.BT_ConnectFailed.setMessage("connect timeout");
                    // notifyState treats BT_ConnectFailed as a final state and so calls
                    // cancelConnectTimeout, which clears the connecting flag and marks the timeout
                    // cancelled.
                    getInstance().notifyState(BluetoothState.BT_ConnectFailed, connectThread.getPrinterName(), connectThread.getPrinterAddress());
                }
            }
            if (getInstance().getSettings().isDebugLog()) {
                Log.d("SDK-DEBUG-LOG", "==outer=连接结果=连接超时=threadName=" + Thread.currentThread().getName() + "=timeout=" + getInstance().getSettings().isConnectTimeoutCancelled() +
                        "=isConnecting=" + connectThread.isConnecting());
            }
        }
    };

    /**
     * cancel timeout count
     */

    public static void cancelConnectTimeout() {
        // Does nothing before init has created the handler. Otherwise it sets the cancelled flag,
        // so a task already running ignores the timeout, clears the connecting flag and removes
        // any pending run.
        if (handler != null) {
            getInstance().getSettings().setConnectTimeoutCancelled(true);
            connectThread.setConnecting(false);
            handler.removeCallbacks(connectTimeoutTask);
        }
    }

    /**
     * Does nothing without a listener, and in that case the timeout is not cancelled either.
     * BT_ConnectFailed, BT_Connected, BT_Paired and BT_PairFailed end the timeout, while states
     * such as BT_Connecting or BT_Disconnected leave it pending.
     */
    public void notifyState(BluetoothState state, String printerName, String printerAddress) {
        if (listener != null) {
            listener.onStateChanged(state, printerName, printerAddress);
            if (state != null && (state == BluetoothState.BT_ConnectFailed || state == BluetoothState.BT_Connected || state ==
                    BluetoothState.BT_Paired || state == BluetoothState.BT_PairFailed)) {
                if (getInstance().getSettings().isDebugLog()) {
                    Log.d("SDK-DEBUG-LOG", "=清除超时时间handler====" + state.toString());
                }
                getInstance().cancelConnectTimeout();
            }
        }
    }

    /**
     * bluetooth connection listener
     */

    public void setListener(ConnectionCallback listener) {
        this.listener = listener;
    }

    /**
     * This setter and the ones below store their value only after init; earlier calls are dropped
     * without notice, not queued.
     */
    public BluetoothPrinterManager setConnectTimeout(long milSeconds) {
        if (initialized) {
            this.settings.setConnectTimeout(milSeconds);
        }
        return this;
    }

    /**
     * The callbacks are attached to the worker thread, which exists only after init.
     */
    public BluetoothPrinterManager setDataCallback(DataCallback listener) {
        if (initialized) {
            this.connectThread.setDataCallback(listener);
        }
        return this;
    }

    public BluetoothPrinterManager setStatusCallback(PrintDataListener listener) {
        if (initialized) {
            this.connectThread.setDataListener(listener);
        }
        return this;
    }

    public BluetoothPrinterManager setErrorCallback(ErrorCallback listener) {
        if (initialized) {
            this.connectThread.setErrorListener(listener);
        }
        return this;
    }

    public BluetoothPrinterManager setSilent(boolean silent) {
        if (initialized) this.settings.setSilent(silent);
        return this;
    }

    public BluetoothPrinterManager setAutoConnect(boolean autoConnect) {
        if (initialized) this.settings.setAutoConnect(autoConnect);
        return this;
    }

    public BluetoothPrinterManager setAutoFeed(boolean autoFeed) {
        if (initialized) this.settings.setAutoFeed(autoFeed);
        return this;
    }

    public BluetoothPrinterManager setCutter(boolean cutter) {
        if (initialized) settings.setCutter(cutter);
        return this;
    }

    /**
     * When the link is not ready or the worker is checking, code 100130 is sent with State_Error
     * under the key "printError", so the callback learns of the failure through the worker.
     * Otherwise the job is sent, the callback is kept as the result listener and the stored print
     * result is reset to -1.
     */
    public BluetoothPrinterManager print(int commands,
                                         Bundle data,
                                         PrintCommands.PrintCallback callback) {
        if (initialized) {
            if (!connectThread.isReady() || connectThread.isChecking()) {
                PrintState.State_Error.setMessage("error: check the bluetooth connection");
                Bundle bundleError = new Bundle();
                bundleError.putSerializable("printError", PrintState.State_Error);
                connectThread.sendCommandWithCallback(100130, bundleError, callback);
            } else {
                connectThread.sendCommandAndReset(commands, data, callback);
                connectThread.setResultListener(callback);
                getInstance().getSettings().setPrintResult(-1);
            }

        }
        return this;
    }

    public BluetoothPrinterManager setParam(String paramName, int paramValue) {
        if (initialized) {
            this.settings.setParam(paramName, paramValue);
        }
        return this;
    }


    /**
     * Returns without any callback when the name is null or empty. An invalid MAC triggers
     * onInvalidAddress. BT_Connecting is reported only when no attempt is already in progress, so
     * repeated calls during an attempt do not repeat it. This method does not schedule the timeout
     * itself.
     */
    public BluetoothPrinterManager connect(String mac, String name) {
        if (initialized) {
            if (adapter == null) adapter = BluetoothAdapter.getDefaultAdapter();
            if (name == null || name.equals("")) return this;
            if (!BluetoothUtils.isValidAddress(mac)) {
                if (listener != null) listener.onInvalidAddress();
                return this;
            }
            if (listener != null && !connectThread.isConnecting()) {
                listener.onStateChanged(BluetoothState.BT_Connecting, name, mac);
            }
            connectThread.setConnecting(true);
            connectThread.setPrinterName(name);
            connectThread.connectPrinter(mac);

        }
        return this;
    }

    /**
     * Closes the connection only when the worker reports it is ready.
     */
    public BluetoothPrinterManager disconnect() {
        if (initialized) {
            if (connectThread.isReady()) connectThread.closeConnection();
        }
        return this;
    }

    /**
     * The order matters: the application context is kept so no shorter-lived context is held; the
     * handler is created before the WorkThread that receives it; and registerReceivers needs the
     * context. A second call is a no-op, so a different context passed later is ignored.
     */
    public void init(Context context) {
        if (!initialized) {
            this.context = context.getApplicationContext();
            this.handler = new ConnectHandler(this.context);
            this.connectThread = new WorkThread(handler);
            connectThread.start();
            getSettings();
            registerReceivers();
            initialized = true;
        }
    }

    public boolean isConnected() {
        if (!initialized) return false;
        return connectThread.isReady();
    }

    /**
     * isBusy reports the worker's checking flag, while isPrinterReady below reports its busy flag.
     */
    public boolean isBusy() {
        if (!initialized) return false;
        return connectThread.isChecking();
    }

    public boolean isPrinterReady() {
        if (!initialized) return false;
        return connectThread.isBusy();
    }

    /**
     * Creates settings lazily and works even before init, which is why the receiver and the
     * timeout task reach settings through this method.
     */
    public PrinterSettings getSettings() {
        if (settings == null) {
            settings = new PrinterSettings();
        }
        return settings;
    }

    /**
     * These query builders delegate to PrintCommands and do not need init.
     */
    public CommandSet queryBatteryLevel() {
        return PrintCommands.queryBatteryLevel();
    }

    public CommandSet queryPrinterInfo() {
        return PrintCommands.queryPrinterInfo();
    }

    public CommandSet queryPrinterStatus() {
        return PrintCommands.queryPrinterStatus();
    }

    /**
     * Before init the getters return 0 or an empty string, not the stored values.
     */
    public int getMode() {
        if (!initialized) return 0;
        return settings.getMode();
    }

    public String getDeviceName() {
        if (!initialized) return "";
        return connectThread.printerName;
    }

    public String getDeviceAddress() {
        if (!initialized) return "";
        return connectThread.printerAddress;
    }

    public int getPaperWidth() {
        if (!initialized) return 0;
        return this.settings.getPaperWidth();
    }

    public int getPaperHeight() {
        if (!initialized) return 0;
        return this.settings.getPaperHeight();
    }

    /**
     * Set by init and read by the static timeout methods; while it is null, cancelConnectTimeout
     * does nothing.
     */
    public static Handler handler;
    private static List<Handler> handlers = new ArrayList<Handler>(5);


    /**
     * Handles only what == 100005. With arg1 0 the link is treated as lost, but only while the
     * worker is busy: readiness is cleared, 100129 is sent, BT_Disconnected is reported and the
     * busy flag is cleared. With arg1 1, obj is the address and BT_Connected is reported, which
     * also cancels the timeout.
     */
    static class ConnectHandler extends Handler {
        WeakReference<Context> contextRef;

        ConnectHandler(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100005) {
                if (msg.arg1 == 0) {
                    if (!connectThread.isBusy()) return;
                    WorkThread.setReady(false);
                    connectThread.sendCommand(100129, new Bundle());
                    getInstance().notifyState(BluetoothState.BT_Disconnected, connectThread.getPrinterName(),
                            connectThread.getPrinterAddress());
                    connectThread.setBusy(false, false);
                } else if (msg.arg1 == 1) {
                    String address = (String) msg.obj;
                    getInstance().notifyState(BluetoothState.BT_Connected, connectThread.getPrinterName
                            (), address);
                }
            }
        }
    }

    /**
     * One task is created per broadcast; handleIntent runs in doInBackground, so listener calls
     * made here happen off the main thread.
     */
    private class BluetoothEventTask extends AsyncTask<Intent, Void, Void> {

        private WeakReference<Context> contextRef;

        public BluetoothEventTask(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @SuppressLint("MissingPermission")
        private void handleIntent(Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            // The device is null for adapter-level actions, so each device-based case checks it
            // first.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            switch (action) {
                case BluetoothDevice.ACTION_FOUND:
                    if (device == null) break;
                    if (!getInstance().getSettings().isSupportedDevice(device.getName())) {
                        return;
                    }
                    if (!foundDevices.contains(device)) {
                        Bundle b = intent.getExtras();
                        if (b != null) {
                            b.getShort(BluetoothDevice.EXTRA_RSSI);
                        }
                        foundDevices.add(device);
                    }
                    break;
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    if (device == null) break;
                    // A missing extra gives -1, and any other state is ignored. BONDING, BONDED
                    // and NONE map to BT_Pairing, BT_Paired and BT_PairFailed; these go to the
                    // listener directly rather than through notifyState, so they do not cancel the
                    // timeout.
                    int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                    if (!(state == BluetoothDevice.BOND_BONDED || state == BluetoothDevice.BOND_BONDING ||
                            state == BluetoothDevice.BOND_NONE)) break;
                    if (state == BluetoothDevice.BOND_BONDING) {
                        if (listener != null)
                            listener.onStateChanged(BluetoothState.BT_Pairing, device.getName(),
                                    device.getAddress());
                    }
                    if (state == BluetoothDevice.BOND_BONDED) {
                        if (listener != null)
                            listener.onStateChanged(BluetoothState.BT_Paired, device.getName(),
                                    device.getAddress());
                    }
                    if (state == BluetoothDevice.BOND_NONE) {
                        if (listener != null)
                            listener.onStateChanged(BluetoothState.BT_PairFailed, device.getName(),
                                    device.getAddress());
                    }
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    if (getInstance().getSettings().isDebugLog()) {
                        Log.d("SDK-DEBUG-LOG", "===ACTION_DISCOVERY_FINISHED-0===" + "tag=" + discovering);
                    }
                    if (discovering) {
                        if (getInstance().getSettings().isDebugLog()) {
                            Log.d("SDK-DEBUG-LOG", "===ACTION_DISCOVERY_FINISHED-1=");
                        }
                        // Sleeps for getDiscoveryInterval on the background thread, then clears
                        // the list and restarts discovery. Resetting discovering ensures the next
                        // finish event does not restart it again. An interruption is rethrown
                        // unchecked.
                        try {
                            discoveryStartTime = System.currentTimeMillis();
                            Thread.sleep(getInstance().getSettings().getDiscoveryInterval());
                            foundDevices.clear();
                            adapter.startDiscovery();
                            discovering = false;
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    break;
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:

                    Log.d("BTPrinterManager", "disconnect");

                    // Matches the disconnected device to the current printer by name when both
                    // names are known, and otherwise by address.
                    if (device != null) {
                        if (device.getName() != null && connectThread.getPrinterName() != null) {
                            // A busy worker means a print was in progress: it is stopped,
                            // PrinterManager gets the in-process disconnect state and
                            // BT_Disconnected is reported before returning.
                            if (connectThread.isReady() && connectThread.getPrinterName() != null) {
                                connectThread.setConnecting(false);
                                if (connectThread.isBusy()) {
                                    connectThread.setBusy(false, false);
                                    WorkThread.setReady(false);
                                    connectThread.setDataReady(false);
                                    PrinterManager.onPrintStateChanged(PrintState.State_Printing_Process_BT_Disconnected);
                                    getInstance().notifyState(BluetoothState.BT_Disconnected,
                                            connectThread.getPrinterName(), connectThread.getPrinterAddress());
                                    return;
                                } else if (device.getName() == null) {
                                    WorkThread.setReady(false);
                                    connectThread.setAbortRequested(true);
                                    connectThread.sendCommand(100129, new Bundle());
                                    getInstance().notifyState(BluetoothState.BT_Disconnected,
                                            connectThread.getPrinterName(), connectThread.getPrinterAddress());
                                    return;
                                }
                                // A disconnect of the named printer clears readiness and flags an
                                // abort; the listener, if set, is also told directly.
                                if (device.getName().equals(connectThread.getPrinterName())) {
                                    WorkThread.setReady(false);
                                    if (connectThread.isBusy()) {
                                        connectThread.sendCommand(100129, new Bundle());
                                        getInstance().notifyState(BluetoothState.BT_Disconnected,
                                                connectThread.getPrinterName(), connectThread.getPrinterAddress());
                                        connectThread.setBusy(false, false);
                                    }
                                    connectThread.setAbortRequested(true);
                                    if (listener != null)
                                        listener.onStateChanged(BluetoothState.BT_Disconnected, device.getName
                                                (), device.getAddress());
                                }
                            }
                            // Returns after the name branch whether or not the names matched, so
                            // the address branch is not tried when both names exist.
                            return;
                        } else if (device.getAddress() != null && connectThread.getPrinterAddress() != null) {
                            if (device.getAddress().equals(connectThread.getPrinterAddress())) {
                                // Ignores the event unless the link was ready. If data was ready
                                // an abort is flagged; otherwise a busy worker gets the in-process
                                // disconnect state. After that, 100129 is sent and BT_Disconnected
                                // is reported.
                                if (!connectThread.isReady()) return;
                                WorkThread.setReady(false);
                                if (connectThread.isDataReady()) {
                                    connectThread.setAbortRequested(true);
                                } else if (connectThread.isBusy()) {
                                    connectThread.onPrintStateChanged(PrintState.State_Printing_Process_BT_Disconnected);
                                }
                                connectThread.sendCommand(100129, new Bundle());
                                getInstance().notifyState(BluetoothState.BT_Disconnected, connectThread.getPrinterName(),
                                        connectThread.getPrinterAddress());
                            }
                        }
                    }
                    break;
            }
        }

        @Override
        protected Void doInBackground(Intent... params) {
            handleIntent(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

}
