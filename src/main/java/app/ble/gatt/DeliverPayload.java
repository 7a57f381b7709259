/*
 * Carrier whose three final fields, set once by the constructor, pair a result with a sink and
 * another DeliverPayload.
 */
package app.ble.gatt;

import app.model.Result;

/**
 * A result on its way to the sink of its target.
 */
public final class DeliverPayload {
    public final DeliverPayload target;
    public final Object sink;
    public final Result result;

    public DeliverPayload(DeliverPayload target, Object sink, Result result) {
        this.target = target;
        this.sink = sink;
        this.result = result;
    }
}
