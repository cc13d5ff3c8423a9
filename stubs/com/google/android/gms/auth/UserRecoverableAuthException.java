/*
 * Stand-in for com.google.android.gms.auth.UserRecoverableAuthException from Google Play
 * services: a sign-in failure the user can clear through the activity its intent starts.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
