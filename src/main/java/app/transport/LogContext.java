/*
 * Holds two settings and turns them into a new NetworkInfo on each toNetworkInfo() call.
 */
package app.transport;

/**
 * Settings applied to a ClientConfig just before it is serialized; toNetworkInfo() gives them as
 * its NetworkInfo. It knows no operator name.
 */
public final class LogContext {
    private boolean isJson;
    /**
     * Boxed so it can stay null when never set, unlike isJson, which defaults to false.
     */
    private Boolean flag;

    final void setIsJson(boolean isJson) {
        this.isJson = isJson;
    }

    final void setFlag(Boolean flag) {
        this.flag = flag;
    }

    final NetworkInfo toNetworkInfo() {
        return new NetworkInfo(null, isJson, flag);
    }
}
