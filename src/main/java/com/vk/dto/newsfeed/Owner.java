package com.vk.dto.newsfeed;

import com.vk.dto.common.VerifyInfo;

import org.json.JSONObject;

/** Who a post is by: a user (uid > 0) or a community (uid < 0), with the name and photo shown. */
public class Owner {

    private int uid;
    private String name;
    private String photo;
    private VerifyInfo verifyInfo;

    public Owner(int uid, String name, String photo, VerifyInfo verifyInfo) {
        this.uid = uid;
        this.name = name;
        this.photo = photo;
        this.verifyInfo = verifyInfo;
    }

    /** An owner as the API gives it: {id, name, photo, verified}. */
    public static Owner fromJson(JSONObject o) {
        return new Owner(o.optInt("id"), o.optString("name"), o.optString("photo", null),
                new VerifyInfo(o.optBoolean("verified"), false));
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public VerifyInfo getVerifyInfo() {
        return verifyInfo;
    }

    public void setVerifyInfo(VerifyInfo verifyInfo) {
        this.verifyInfo = verifyInfo;
    }
}
