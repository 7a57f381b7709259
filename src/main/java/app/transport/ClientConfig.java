package app.transport;

import java.util.ArrayList;
import java.util.List;

/**
 * The events to send and the NetworkInfo that goes with them. j() gives the config as it is
 * encoded.
 */
public final class ClientConfig {
    final List<LogEvent> events = new ArrayList<>();
    NetworkInfo networkInfo;

    final void f(LogEvent event) {
        events.add(event);
    }

    final NetworkInfo f() {
        return networkInfo;
    }

    final void i(NetworkInfo networkInfo) {
        this.networkInfo = networkInfo;
    }

    final ClientConfig j() {
        return this;
    }
}
