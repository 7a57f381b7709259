/*
 * Runnable that passes its payload's result to the sink of the payload's target when run.
 */
package app.ble.gatt;

import app.callback.ResultSink;

public final class DeliverTask implements Runnable {
    public final DeliverPayload owner;

    public DeliverTask(DeliverPayload owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        ((ResultSink)this.owner.target.sink).deliver(this.owner.result);
    }
}
