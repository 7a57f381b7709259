/*
 * Single-method receiver of a Result, usable as a lambda target.
 */
package app.callback;

import app.model.Result;

public interface ResultSink {
    void deliver(Result result);
}
