/*
 * Carries five message-type flags, each a private boolean that starts false and is exposed only
 * through a getter; the class declares no constructor or setter that could change them.
 */
package com.yk;

public class YkTcpMsgTypeInfo {
    private boolean ifPrintStatus = false;
    private boolean ifDataSendStatus = false;
    private boolean ifPrinterInfo = false;
    private boolean ifUpdateDataSendStatus = false;
    private boolean ifHeartbeat = false;

    public boolean isIfDataSendStatus() {
        return ifDataSendStatus;
    }

    public boolean isIfHeartbeat() {
        return ifHeartbeat;
    }

    public boolean isIfPrintStatus() {
        return ifPrintStatus;
    }

    public boolean isIfPrinterInfo() {
        return ifPrinterInfo;
    }

    public boolean isIfUpdateDataSendStatus() {
        return ifUpdateDataSendStatus;
    }
}
