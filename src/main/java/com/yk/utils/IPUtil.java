/*
 * Finds where to send IPv4 broadcasts: either a fixed list from a system property, or one entry
 * per broadcast-capable address of every active, non-loopback interface.
 */
package com.yk.utils;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IPUtil {
    /**
     * System property: comma-separated addresses that replace the interfaces' broadcast addresses.
     */
    public static final String BROADCAST_SETTING = "yk.broadcast";

    /**
     * The broadcast address of each IPv4 address of every interface that is up and not loopback,
     * or the addresses of the setting when it is set.
     */
    public static List<IPInfoBean> getIpInfoList() {
        List<IPInfoBean> list = new ArrayList<>();
        String setting = System.getProperty(BROADCAST_SETTING);
        if (setting != null) {
            // Each comma-separated part, trimmed, becomes both ip and broadcast with a null mask,
            // and the interfaces are not consulted at all.
            for (String address : setting.split(",")) {
                list.add(new IPInfoBean(address.trim(), null, address.trim()));
            }
            return list;
        }
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InterfaceAddress address : ni.getInterfaceAddresses()) {
                    // Skips IPv6 addresses and any IPv4 address that has no broadcast address.
                    if (address.getAddress() instanceof Inet4Address && address.getBroadcast() != null) {
                        int mask = (int) (0xFFFFFFFFL << (32 - address.getNetworkPrefixLength()));
                        list.add(new IPInfoBean(address.getAddress().getHostAddress(),
                                (mask >>> 24) + "." + (mask >> 16 & 0xFF) + "." + (mask >> 8 & 0xFF) + "." + (mask & 0xFF),
                                address.getBroadcast().getHostAddress()));
                    }
                }
            }
        } catch (SocketException e) {
            // A failure mid-scan returns whatever entries were collected before it.
            e.printStackTrace();
        }
        return list;
    }
}
