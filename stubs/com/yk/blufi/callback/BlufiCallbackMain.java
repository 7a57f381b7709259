// Stand-in for the BluFi library's result callback (no registry here serves a BluFi library).
package com.yk.blufi.callback;

import com.yk.blufi.BlufiClient;
import com.yk.blufi.response.BlufiStatusResponse;

public class BlufiCallbackMain {
    /**
     * The device's status reply after configure: status 0 when its station joined the network.
     */
    public void onDeviceStatusResponse(BlufiClient client, int status, BlufiStatusResponse response) {
    }
}
