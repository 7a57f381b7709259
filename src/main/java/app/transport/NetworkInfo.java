/*
 * Immutable value carried into a ClientConfig; only classes in this package can construct it, and
 * flag may be null while isJson is always true or false.
 */
package app.transport;

/**
 * What a LogContext hands to the ClientConfig: the network operator's name, getOperatorName(),
 * and the context's two flags.
 */
public final class NetworkInfo {
    final String operatorName;
    final boolean isJson;
    final Boolean flag;

    NetworkInfo(String operatorName, boolean isJson, Boolean flag) {
        this.operatorName = operatorName;
        this.isJson = isJson;
        this.flag = flag;
    }

    final String getOperatorName() {
        return operatorName;
    }
}
