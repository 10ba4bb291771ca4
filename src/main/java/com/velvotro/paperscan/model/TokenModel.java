/*
 * Holds an access token, its type and the time it expires, in epoch milliseconds. The no-argument
 * constructor leaves the strings null and expireTime 0 for setters to fill, and the other
 * constructor sets all three.
 */
package com.velvotro.paperscan.model;

/**
 * 访问令牌
 */
public class TokenModel {

    private String accessToken;

    private String tokenType;

    /**
     * 失效时间（毫秒时间戳）
     */
    private long expireTime;

    public TokenModel() {

    }

    public TokenModel(String accessToken, String tokenType, long expireTime) {
        this.accessToken = accessToken;
        this.tokenType = tokenType;
        this.expireTime = expireTime;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }
}
