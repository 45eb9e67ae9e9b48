package com.vk.auth.api;

import android.preference.PreferenceManager;

import com.vk.core.util.AppContextHolder;
import com.vk.dto.common.VerifyInfo;

/**
 * Stand-in for the signed-in account (sign-in can't be had here): the user id, token, name and photo read from the
 * settings, and its flags kept there (HAS_MARKET_ORDERS).
 */
public class VKAccount {

    public static final String HAS_MARKET_ORDERS = "account_has_market_orders";

    private final int uid;
    private final String accessToken;
    private final String name;
    private final String photo;

    public VKAccount(int uid, String accessToken, String name, String photo) {
        this.uid = uid;
        this.accessToken = accessToken;
        this.name = name;
        this.photo = photo;
    }

    public String getName() {
        return name;
    }

    public String getPhoto() {
        return photo;
    }

    /** The stand-in user is not verified. */
    public VerifyInfo getVerifyInfo() {
        return null;
    }

    public int getUid() {
        return uid;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /** Whether the user has ever placed a market order. */
    public boolean hasMarketOrders() {
        return PreferenceManager.getDefaultSharedPreferences(AppContextHolder.context).getBoolean(HAS_MARKET_ORDERS, false);
    }

    public void setHasMarketOrders(boolean value) {
        PreferenceManager.getDefaultSharedPreferences(AppContextHolder.context).edit().putBoolean(HAS_MARKET_ORDERS, value).apply();
    }
}
