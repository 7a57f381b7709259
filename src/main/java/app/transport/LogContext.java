package app.transport;

/**
 * Settings applied to a ClientConfig just before it is serialized; m() gives them as its
 * NetworkInfo. It knows no operator name.
 */
public final class LogContext {
    private boolean isJson;
    private Boolean flag;

    final void f(boolean isJson) {
        this.isJson = isJson;
    }

    final void e(Boolean flag) {
        this.flag = flag;
    }

    final NetworkInfo m() {
        return new NetworkInfo(null, isJson, flag);
    }
}
