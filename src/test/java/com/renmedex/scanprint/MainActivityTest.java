/*
 * Starts MainActivity and checks that a call on a channel no plug-in registered comes back as
 * notImplemented, which DartSide reports as its NOT_IMPLEMENTED sentinel, checked by identity.
 */
package com.renmedex.scanprint;

import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsAndAnswersNotImplementedOnAnUnknownChannel() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartSide dart = new DartSide(activity.getFlutterEngine());
        assertSame(DartSide.NOT_IMPLEMENTED, dart.call("NoSuchChannel", "connect", null, 2000));
    }
}
