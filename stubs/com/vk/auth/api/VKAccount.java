package com.vk.auth.api;

import com.vk.dto.common.VerifyInfo;

/**
 * Stand-in for the signed-in account (sign-in can't be had here): the user id, token, name and photo read from the
 * settings.
 */
public class VKAccount {

    private final int uid;
    private final String accessToken;
    private final String name;
    private final String photo;

    public VKAccount(int uid, String accessToken) {
        this(uid, accessToken, null, null);
    }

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
}
