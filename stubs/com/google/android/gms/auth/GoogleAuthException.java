/*
 * Stand-in for com.google.android.gms.auth.GoogleAuthException from Google Play services, which
 * Robolectric lacks: the sign-in failure that GoogleAuthUtil.getToken throws.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
