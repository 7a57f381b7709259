/*
 * Stand-in for Play Services' GoogleSignInAccount (a sign-in service, not rebuilt here): an
 * account is the JSON it was stored as.
 */
package com.google.android.gms.auth.api.signin;

import org.json.JSONException;
import org.json.JSONObject;

public final class GoogleSignInAccount {
    /**
     * Holds just the JSON; Play Services' class has getEmail, getId.
     */
    private final JSONObject json;

    private GoogleSignInAccount(JSONObject json) {
        this.json = json;
    }

    /** Builds an account from its stored JSON; throws on JSON that does not parse. */
    public static GoogleSignInAccount m(String json) throws JSONException {
        return new GoogleSignInAccount(new JSONObject(json));
    }
}
