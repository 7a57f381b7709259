/*
 * Mutable container that collects LogEvents in insertion order plus one NetworkInfo;
 * LogEventEncoder reads its package-private fields directly.
 */
package app.transport;

import java.util.ArrayList;
import java.util.List;

/**
 * The events to send and the NetworkInfo that goes with them. build() gives the config as it is
 * encoded.
 */
public final class ClientConfig {
    final List<LogEvent> events = new ArrayList<>();
    NetworkInfo networkInfo;

    final void addEvent(LogEvent event) {
        events.add(event);
    }

    final NetworkInfo getNetworkInfo() {
        return networkInfo;
    }

    final void setNetworkInfo(NetworkInfo networkInfo) {
        this.networkInfo = networkInfo;
    }

    /**
     * Returns this same object, not a copy, so events added after build() still appear in the
     * result.
     */
    final ClientConfig build() {
        return this;
    }
}
