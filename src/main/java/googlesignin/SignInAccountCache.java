/*
 * Reads the signed-in Google account from the shared preferences file
 * "com.google.android.gms.signin" through one shared instance. getSignedInAccount looks up the
 * default account id, then the JSON stored under "googleSignInAccount:" plus that id, and passes
 * it to GoogleSignInAccount.m. Every preference read goes through getString under the instance
 * lock.
 */
package googlesignin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.errorprone.annotations.concurrent.GuardedBy;

import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

public class SignInAccountCache {
    @GuardedBy("sLock")
    private static SignInAccountCache instance;
    private static final Lock sLock = new ReentrantLock();
    private final Lock lock = new ReentrantLock();
    @GuardedBy("lock")
    private final SharedPreferences preferences;

    SignInAccountCache(Context context) {
        preferences = context.getSharedPreferences("com.google.android.gms.signin", 0);
    }

    /**
     * The static lock makes the lazy creation happen once; contexts passed on later calls are
     * ignored.
     */
    public static SignInAccountCache getInstance(Context context) {
        Objects.requireNonNull(context);
        sLock.lock();
        try {
            if (instance == null)
                instance = new SignInAccountCache(context.getApplicationContext());
            return (instance);
        } finally {
            sLock.unlock();
        }
    }

    /**
     * For example, ("googleSignInAccount", "abc") gives "googleSignInAccount:abc".
     */
    private static final String joinKey(String key1, String key2) {
        return (key1 + ":" + key2);
    }

    public GoogleSignInAccount getSignedInAccount() {
        String accountId = getString("defaultGoogleSignInAccount");
        GoogleSignInAccount account = null;
        // Returns null when the id is null or empty, when no JSON is stored, or when parsing
        // throws JSONException, which is swallowed.
        if (!TextUtils.isEmpty(accountId)) {
            String json = getString(joinKey("googleSignInAccount", accountId));
            if (json != null) {
                try {
                    account = GoogleSignInAccount.m(json);
                }
                catch (JSONException he){}
            }
        }
        return (account);
    }

    /**
     * Returns null when the key is absent.
     */
    protected final String getString(String key) {
        this.lock.lock();
        try {
            return (this.preferences.getString(key, null));
        } finally {
            this.lock.unlock();
        }
    }
}
