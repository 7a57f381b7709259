/*
 * Immutable trio of strings for one interface address; only the broadcast address has a getter.
 */
package com.yk.utils;

/**
 * ip、mask、广播地址 of one IPv4 interface address
 */
public class IPInfoBean {
    private String ip;
    private String mask;
    private String broadcastAddress;

    public IPInfoBean(String ip, String mask, String broadcastAddress) {
        this.ip = ip;
        this.mask = mask;
        this.broadcastAddress = broadcastAddress;
    }

    public String getBroadcastAddress() {
        return broadcastAddress;
    }

    @Override
    public String toString() {
        // Null fields print as "null", as the mask does for entries built from IPUtil's setting.
        return "ip=" + ip + " mask=" + mask + " broadcast=" + broadcastAddress;
    }
}
