/*
 * Holds a single package-private static int, which is zero until something assigns it.
 */
package app.task;

/**
 * One static value that NullCallable reads.
 */
final class StaticHolder {
    static int value;
}
