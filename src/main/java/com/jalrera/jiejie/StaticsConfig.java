/*
 * Holds a single public string constant for other code to reference.
 */
package com.jalrera.jiejie;

public class StaticsConfig {
    //绑定push推送的token失败
    public static final String BIND_TOKEN_FAIL = "bindPushToken_fail";
}
