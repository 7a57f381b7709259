/*
 * Checks that NullCallable.INSTANCE.call() returns null.
 */
package app.task;

import static org.junit.Assert.assertNull;

import org.junit.Test;

public class NullCallableTest {

    @Test
    public void returnsNull() {
        assertNull(NullCallable.INSTANCE.call());
    }
}
