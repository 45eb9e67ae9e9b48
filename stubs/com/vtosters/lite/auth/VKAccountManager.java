package com.vtosters.lite.auth;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.vk.auth.api.VKAccount;
import com.vk.core.util.AppContextHolder;

/**
 * Stand-in for the account manager (sign-in can't be had here): the signed-in user is the one the settings
 * ACCOUNT_UID and ACCOUNT_TOKEN name (ACCOUNT_NAME: its name); with none set, user 0 without a token.
 */
public final class VKAccountManager {

    public static final String ACCOUNT_UID = "account_uid";
    public static final String ACCOUNT_TOKEN = "account_token";
    public static final String ACCOUNT_NAME = "account_name";

    private VKAccountManager() {
    }

    public static VKAccount getCurrent() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.context);
        return new VKAccount(settings.getInt(ACCOUNT_UID, 0), settings.getString(ACCOUNT_TOKEN, null));
    }
}
