/*
 * Checks that SignInAccountCache reads the signed-in account from the sign-in shared preferences
 * on every call. It gives null when nothing is stored and null when the default key names an id
 * with no account entry. It gives an account once "googleSignInAccount:<id>" holds JSON, and null
 * again when that entry is not valid JSON. One cache instance is reused throughout, so each
 * assertion also shows that no earlier result is kept.
 */
package googlesignin;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignInAccountCacheTest {

    @Test
    public void readsTheStoredAccountAndNullWhenNoneOrBrokenIsStored() {
        Context context = RuntimeEnvironment.getApplication();
        SignInAccountCache cache = SignInAccountCache.getInstance(context);
        assertNull(cache.getSignedInAccount());

        SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.signin", 0);
        // commit writes synchronously, so the next read already sees the value.
        prefs.edit().putString("defaultGoogleSignInAccount", "abc").commit();
        assertNull(cache.getSignedInAccount());
        prefs.edit().putString("googleSignInAccount:abc", "{\"id\":\"abc\"}").commit();
        assertNotNull(cache.getSignedInAccount());
        prefs.edit().putString("googleSignInAccount:abc", "{not json").commit();
        assertNull(cache.getSignedInAccount());
    }
}
