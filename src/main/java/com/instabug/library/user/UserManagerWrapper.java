package com.instabug.library.user;

import com.instabug.library.core.InstabugCore;

/** The app user as the SDK knows them: by the email and name they last entered. */
public final class UserManagerWrapper {
    private UserManagerWrapper() {
    }

    /**
     * Gives an empty string, never null, when nothing was entered. getUserName does the same.
     */
    public static String getUserEmail() {
        String email = InstabugCore.getEnteredEmail();
        return email == null ? "" : email;
    }

    public static String getUserName() {
        String name = InstabugCore.getEnteredUsername();
        return name == null ? "" : name;
    }
}
