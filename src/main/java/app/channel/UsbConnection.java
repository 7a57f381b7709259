package app.channel;

/**
 * The SDK's USB printer link type. Nothing in this app drives it: it has no USB printing.
 */
public class UsbConnection implements Connection {
}
