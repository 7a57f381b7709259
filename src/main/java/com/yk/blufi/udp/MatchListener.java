/*
 * Abstract adapter whose four callbacks do nothing, so an accepted UDP packet, a match of either
 * bean type, or a non-match is ignored unless a subclass overrides that callback.
 */
package com.yk.blufi.udp;

import com.yk.bean.D81UdpBean;
import com.yk.bean.D82UdpBean;

/**
 * UdpServer's match listener with empty bodies, so a caller overrides only the callbacks it needs.
 */
public abstract class MatchListener implements UdpServer.IMatchListener {
    @Override
    public void onAcceptUDP() {
    }

    @Override
    public void onMatch(D81UdpBean d81UdpBean) {
    }

    @Override
    public void onMatch(D82UdpBean d82UdpBean) {
    }

    @Override
    public void onNotMatch() {
    }
}
