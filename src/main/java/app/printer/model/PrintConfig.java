/*
 * Holds the mutable static default that ResultCallback.getTimeout returns.
 */
package app.printer.model;

public class PrintConfig {
    /**
     * Milliseconds a command waits for its reply when it has no callback of its own.
     */
    public static int defaultTimeout = 3000;
}
