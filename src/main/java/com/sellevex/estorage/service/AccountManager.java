/*
 * Holds a single instance made by initialize, which reads the saved AuthData JSON once. After that
 * getAuthData answers from memory, while saveAuthData, updateSession and logout change memory and
 * preferences together. The expired flag lives only in memory, so a new instance always starts as
 * not expired.
 */
package com.sellevex.estorage.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.sellevex.estorage.model.AuthData;
import com.sellevex.fileapi.AppUtils;

/**
 * Keeps the signed-in account: its AuthData (saved as JSON in the app's preferences, with Session,
 * Server and Service beside it for the contacts screens), the stay-logged-in switch and whether the
 * session has expired.
 */
public class AccountManager {
    private static final String KEY_AUTH = "authData";
    private static final String KEY_STAY_LOGGED_IN = "stayLoggedIn";

    private static AccountManager instance;

    private final SharedPreferences prefs;
    private AuthData authData;
    private boolean expired;

    private AccountManager(Context context) {
        prefs = AppUtils.getPreferences(context);
        // With no saved JSON, Gson gets null and returns null, so getAuthData reports that nobody
        // is signed in.
        authData = new Gson().fromJson(prefs.getString(KEY_AUTH, null), AuthData.class);
    }

    /** Later calls replace the instance, so a new application reads the saved account again. */
    public static void initialize(Context context) {
        AppUtils.initPreferences(context);
        instance = new AccountManager(context);
    }

    public static AccountManager getInstance() {
        // Null until initialize has run.
        return instance;
    }

    /** The saved account, or null when nobody is signed in. */
    public AuthData getAuthData() {
        return authData;
    }

    public void saveAuthData(AuthData data) {
        authData = data;
        // Saving an account clears an earlier expiry; data must not be null, since its fields are
        // read below.
        expired = false;
        prefs.edit()
                .putString(KEY_AUTH, new Gson().toJson(data))
                .putString("Session", data.session)
                .putString("Server", data.server)
                .putString("Service", data.service)
                .commit();
    }

    public void updateSession(String sessionId) {
        // Needs a saved account: with authData null this throws a NullPointerException.
        authData.session = sessionId;
        saveAuthData(authData);
    }

    public void logout() {
        authData = null;
        expired = false;
        // Removes the account and the three copies beside it, but keeps the stay-logged-in switch.
        prefs.edit().remove(KEY_AUTH).remove("Session").remove("Server").remove("Service").commit();
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public boolean isStayLoggedIn() {
        return prefs.getBoolean(KEY_STAY_LOGGED_IN, false);
    }

    public void setStayLoggedIn(boolean stayLoggedIn) {
        prefs.edit().putBoolean(KEY_STAY_LOGGED_IN, stayLoggedIn).commit();
    }
}
