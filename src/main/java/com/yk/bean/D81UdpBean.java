/*
 * Parses a colon-separated device reply into eight fields in fixed order: name, version, mac,
 * server address and port, printer state, cloud sn and a flag that is true only for "1". A
 * failure, such as fewer than eight parts or a non-numeric port, sets isError and leaves that
 * field and all later ones at their defaults. equals and hashCode cover every field, isError
 * included.
 */
package com.yk.bean;

import java.util.Objects;

public class D81UdpBean {
    private String deviceName = null;
    private String version = null;
    private String mac = null;
    private String serverIp = null;
    /**
     * -1 stays here whenever parsing stops before the port is read.
     */
    private int serverPort = -1;
    private String printerState = null;
    private String cloudSn = null;
    private boolean isTMall = false;

    private boolean isError = false;


    public D81UdpBean(String result) {
        try {
            String[] s = result.split(":");
            deviceName = s[0];
            version = s[1];
            // Each '-' becomes ':', e.g. "1-2" becomes "1:2"; since the reply is split on colons,
            // a version containing them can only arrive in this form.
            version = version.replace("-", ":");
            mac = s[2];
            serverIp = s[3];
            // parseInt throws NumberFormatException on text such as "abc", which lands in the
            // catch with the port still -1.
            serverPort = Integer.parseInt(s[4]);
            printerState = s[5];
            cloudSn = s[6];
            // Any seventh part other than exactly "1" leaves the flag false.
            isTMall = s[7].equals("1") ? true : false;
        } catch (Exception e) {
            isError = true;
            e.printStackTrace();
        }
    }

    public boolean isError() {
        return isError;
    }

    public boolean isTMall() {
        return isTMall;
    }

    public String getCloudSn() {
        return cloudSn;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getMac() {
        return mac;
    }

    public String getPrinterState() {
        return printerState;
    }

    public String getServerIp() {
        return serverIp;
    }

    public int getServerPort() {
        return serverPort;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        D81UdpBean that = (D81UdpBean) obj;
        // Objects.equals boxes serverPort but still compares it by value.
        return isTMall == that.isTMall && isError == that.isError && Objects.equals(deviceName, that.deviceName) && Objects.equals(version, that.version) && Objects.equals(mac, that.mac) && Objects.equals(serverIp, that.serverIp) && Objects.equals(serverPort, that.serverPort) && Objects.equals(printerState, that.printerState) && Objects.equals(cloudSn, that.cloudSn);
    }

    @Override
    public int hashCode() {
        return Objects.hash(deviceName, version, mac, serverIp, serverPort, printerState, cloudSn, isTMall, isError);
    }
}
