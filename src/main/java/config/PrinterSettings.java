/*
 * Plain holder of SDK options with simple accessors and no validation of the values stored. Two
 * flags are volatile, so a change made on one thread is seen by other threads without locking; the
 * other fields have no such guarantee.
 */
package config;

import java.util.HashMap;
import java.util.Map;

import event.PrinterEventListener;
import model.PrinterMode;

/**
 * The SDK's settings. The defaults keep the receiver on and describe a thermal printer without a
 * ribbon.
 */
public class PrinterSettings {
    public enum RibbonMode {
        With_Ribbon_Can_Print,
        Without_Ribbon
    }

    private boolean receiverEnabled = true;
    private volatile boolean connectTimeoutCancelled;
    /**
     * Default 5000; setConnectTimeout replaces it without any range check, so zero or negative
     * values are stored as given.
     */
    private long connectTimeout = 5000;
    private boolean debugLog;
    private volatile boolean silent = true;
    private boolean autoConnect;
    private boolean autoFeed;
    private boolean cutter;
    private int printResult;
    /**
     * setParam keeps one value per name, so setting the same name again replaces its earlier
     * value.
     */
    private final Map<String, Integer> params = new HashMap<>();
    private int mode;
    private int paperWidth;
    private int paperHeight;
    private long discoveryInterval = 5000;
    private PrinterEventListener eventListener;
    private PrinterMode printerMode = PrinterMode.Thermal_Mode;
    private RibbonMode ribbonMode = RibbonMode.Without_Ribbon;

    public boolean isReceiverEnabled() {
        return receiverEnabled;
    }

    public boolean isConnectTimeoutCancelled() {
        return connectTimeoutCancelled;
    }

    /**
     * The field is volatile, so a cancel set from one thread is seen by another thread that polls
     * isConnectTimeoutCancelled().
     */
    public void setConnectTimeoutCancelled(boolean cancelled) {
        connectTimeoutCancelled = cancelled;
    }

    public long getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(long milSeconds) {
        connectTimeout = milSeconds;
    }

    public boolean isDebugLog() {
        return debugLog;
    }

    public boolean isSilent() {
        return silent;
    }

    /**
     * silent starts true and is volatile, so a change made here is visible to other threads right
     * away.
     */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    public void setAutoFeed(boolean autoFeed) {
        this.autoFeed = autoFeed;
    }

    public void setCutter(boolean cutter) {
        this.cutter = cutter;
    }

    public void setPrintResult(int printResult) {
        this.printResult = printResult;
    }

    public void setParam(String name, int value) {
        params.put(name, value);
    }

    public int getMode() {
        return mode;
    }

    public int getPaperWidth() {
        return paperWidth;
    }

    public int getPaperHeight() {
        return paperHeight;
    }

    /** Every device name is accepted, a null one included. */
    public boolean isSupportedDevice(String name) {
        return true;
    }

    public long getDiscoveryInterval() {
        return discoveryInterval;
    }

    public void setEventListener(PrinterEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public PrinterMode getPrinterMode() {
        return printerMode;
    }

    public RibbonMode getRibbonMode() {
        return ribbonMode;
    }
}
