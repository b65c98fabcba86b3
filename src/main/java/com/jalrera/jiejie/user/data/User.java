package com.jalrera.jiejie.user.data;

import com.jalrera.library.json.JsonInterface;

/**
 * The account returned by User/login and User/reg: its id and the sign that authorises requests.
 * firstLogin is local: set after a sign-up.
 */
public class User implements JsonInterface {
    public String UserId;
    public String Sign;

    private boolean firstLogin;

    public boolean isFirstLogin() {
        return firstLogin;
    }

    public void setFirstLogin(boolean firstLogin) {
        this.firstLogin = firstLogin;
    }
}
