package com.vk.bridges;

/** The signed-in account, as AuthBridge gives it. */
public class AuthAccount {

    private final int userId;

    public AuthAccount(int userId) {
        this.userId = userId;
    }

    public int getUserId() {
        return userId;
    }

    /** Whether the account has the paid music subscription: nothing is paid here, so never. */
    public boolean isBoomEnabled() {
        return false;
    }
}
