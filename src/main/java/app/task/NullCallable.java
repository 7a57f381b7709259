package app.task;

import java.util.concurrent.Callable;

/**
 * Shared callable whose call always returns null after reading StaticHolder.value.
 */
public final class NullCallable implements Callable {

    public static final NullCallable INSTANCE = new NullCallable();

    private NullCallable() {
        super();
    }

    @Override
    public final Object call()  {
        // Reading the field makes sure StaticHolder is initialized
        int value = StaticHolder.value;
        return null;
    }
}
