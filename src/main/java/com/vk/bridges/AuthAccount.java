package com.vk.bridges;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.vk.core.util.AppContextHolder;
import com.vk.im.engine.models.users.User;
import com.vtosters.lite.auth.VKAccountManager;

/** The signed-in account, as AuthBridge gives it. */
public class AuthAccount {

    private final int userId;

    public AuthAccount(int userId) {
        this.userId = userId;
    }

    public int getUserId() {
        return userId;
    }

    /** The account's own profile: its id and the name the settings give. */
    public User getProfile() {
        return new User(userId, getSettings().getString(VKAccountManager.ACCOUNT_NAME, ""), false);
    }

    /** The account's settings. */
    public SharedPreferences getSettings() {
        return PreferenceManager.getDefaultSharedPreferences(AppContextHolder.context);
    }

    /** Whether the account has the paid music subscription: nothing is paid here, so never. */
    public boolean isBoomEnabled() {
        return false;
    }
}
