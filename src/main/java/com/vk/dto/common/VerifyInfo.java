package com.vk.dto.common;

/** Whether a user or a community is verified, or trending. */
public class VerifyInfo {

    public final boolean isVerified;
    public final boolean isTrending;

    public VerifyInfo(boolean isVerified, boolean isTrending) {
        this.isVerified = isVerified;
        this.isTrending = isTrending;
    }
}
