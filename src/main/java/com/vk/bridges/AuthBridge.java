package com.vk.bridges;

import com.vtosters.lite.auth.VKAccountManager;

/**
 * The app's side of sign-in: the signed-in account, as the account manager (VKAccountManager) gives it. Sign-in
 * itself is not done here.
 */
public final class AuthBridge {

    private static final AuthBridge INSTANCE = new AuthBridge();

    private AuthBridge() {
    }

    public static AuthBridge get() {
        return INSTANCE;
    }

    /** The signed-in account, read anew on each call. */
    public AuthAccount getAccount() {
        return new AuthAccount(VKAccountManager.getCurrent().getUid());
    }

    public int currentUserId() {
        return getAccount().getUserId();
    }

    public boolean isCurrentUser(int userId) {
        return userId == currentUserId();
    }

    /** Checks the session before a screen shows it. The stand-in account's session never ends: nothing to do. */
    public void checkSession() {
    }
}
