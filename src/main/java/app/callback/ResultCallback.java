/*
 * Every method has a default, so an empty implementation is valid; getTimeout reads the shared
 * PrintConfig.defaultTimeout at call time, so later changes to it apply.
 */
package app.callback;

import java.util.List;

import app.model.Result;

/**
 * Results of a command (written, answered, failed) and of an image turned into printer data. An
 * implementation overrides the events it takes.
 */
public interface ResultCallback {
    default void onSuccess(Result result) {
    }

    default void onFailure(Result result) {
    }

    default int getTimeout() {
        return app.printer.model.PrintConfig.defaultTimeout;
    }

    default void onImageReady(String key, int size, List data) {
    }
}
