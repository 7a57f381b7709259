/*
 * Abstract base that keeps all ResultCallback defaults, so subclasses override only what they
 * need.
 */
package app.callback;

public abstract class ResponseCallback implements ResultCallback {
}
