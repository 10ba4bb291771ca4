/*
 * Holds one environment's gateway base URL and the client id, secret and grant type used to
 * request an access token. The constructor sets all four, and there are no setters to change them.
 */
package com.velvotro.paperscan.model;

/**
 * 环境配置
 */
public class ConfigModel {

    /**
     * 网关地址，以/结尾
     */
    private String gateway;

    /**
     * 请求令牌的客户端id
     */
    private String clientId;

    /**
     * 请求令牌的客户端密钥
     */
    private String clientSecret;

    /**
     * 授权模式
     */
    private String grantType;

    public ConfigModel(String gateway, String clientId, String clientSecret, String grantType) {
        this.gateway = gateway;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.grantType = grantType;
    }

    public String getGateway() {
        return gateway;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getGrantType() {
        return grantType;
    }
}
