// Stand-in for the SDK's USB printer link: this app offers no USB printing, so it never connects.
package app.channel;

public class UsbConnection implements Connection {
}
