/*
 * Gson model of a reply carrying one token string.
 */
package com.bradarix.toutiao.entity.user;

public class TokenReturn {

    private String token;

    public String getToken() {
        return token;
    }
}
