/*
 * Mutable holder of three peer strings that can be filled all at once through the constructor or
 * one by one through setters after the empty constructor. Nothing checks the values, so any of
 * them can be null.
 */
package com.wireguard.mega.model;

/**
 * Holds the [Peer] values that KeyData.update() writes into the config text.
 */
public class KeyPeer {
    private String publickey;
    private String allowedips;
    private String endpoint;

    public KeyPeer() {
    }

    public KeyPeer(String publickey, String allowedips, String endpoint) {
        this.publickey = publickey;
        this.allowedips = allowedips;
        this.endpoint = endpoint;
    }

    public String getPublickey() {
        return publickey;
    }

    public void setPublickey(String publickey) {
        this.publickey = publickey;
    }

    public String getAllowedips() {
        return allowedips;
    }

    public void setAllowedips(String allowedips) {
        this.allowedips = allowedips;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }
}
