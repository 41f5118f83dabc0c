/*
 * Fields stay null when the JSON leaves them out, as a login without fullName shows.
 */
package com.alnozo.bean;

/**
 * 登录信息, 由Gson从JS传来的JSON读取
 */
public class Loginers {
    private String account;
    private String fullName;

    public String getAccount() {
        return account;
    }

    public String getFullName() {
        return fullName;
    }
}
