// Stand-in for the BluFi library's device status (no registry here serves a BluFi library).
package com.yk.blufi.response;

public class BlufiStatusResponse {
    private final int staConnectionStatus;

    public BlufiStatusResponse(int staConnectionStatus) {
        this.staConnectionStatus = staConnectionStatus;
    }

    /**
     * 0 when the device's station joined the network.
     */
    public int getStaConnectionStatus() {
        return staConnectionStatus;
    }
}
