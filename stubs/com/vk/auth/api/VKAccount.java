package com.vk.auth.api;

/** Stand-in for the signed-in account (sign-in can't be had here): the user id and token read from the settings. */
public class VKAccount {

    private final int uid;
    private final String accessToken;

    public VKAccount(int uid, String accessToken) {
        this.uid = uid;
        this.accessToken = accessToken;
    }

    public int getUid() {
        return uid;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
