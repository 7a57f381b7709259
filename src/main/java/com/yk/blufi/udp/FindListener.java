/*
 * Abstract adapter whose three callbacks do nothing, so a find result of either bean type, or the
 * end of a search, is dropped unless a subclass overrides that callback.
 */
package com.yk.blufi.udp;

import com.yk.bean.D81UdpBean;
import com.yk.bean.D82UdpBean;

/**
 * UdpServer's find listener with empty bodies, so a caller overrides only the callbacks it needs.
 */
public abstract class FindListener implements UdpServer.IFindListener {
    @Override
    public void onFind(D81UdpBean d81UdpBean) {
    }

    @Override
    public void onFind(D82UdpBean d82UdpBean) {
    }

    @Override
    public void onFindOver() {
    }
}
