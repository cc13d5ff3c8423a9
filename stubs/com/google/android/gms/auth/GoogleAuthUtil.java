/*
 * Stand-in for com.google.android.gms.auth.GoogleAuthUtil from Google Play services, which
 * Robolectric lacks. getToken hands out a bearer token that names the account; the stand-in
 * Drive server (standin.DriveServer) keeps each token's files apart.
 */
package com.google.android.gms.auth;

import android.content.Context;
import android.text.TextUtils;

public final class GoogleAuthUtil {

    public static String getToken(Context context, String account, String scope) throws GoogleAuthException {
        if (TextUtils.isEmpty(account))
            throw new GoogleAuthException("no account to get a token for");
        return "standin-token:" + account;
    }
}
