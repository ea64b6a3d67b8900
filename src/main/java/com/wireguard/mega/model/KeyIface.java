/*
 * Stores the values for a config's [Interface] section, which KeyData.update reads through the
 * four getters. listenport is a plain int, so the no-arg constructor leaves it 0 and the rendered
 * line reads "ListenPort = 0".
 */
package com.wireguard.mega.model;

public class KeyIface {
    private String address;
    private int listenport;
    /**
     * Copied verbatim into the PrivateKey line of the rendered config text.
     */
    private String privatekey;
    private String dns;

    public KeyIface() {
    }

    public KeyIface(String address, int listenport, String privatekey, String dns) {
        this.address = address;
        this.listenport = listenport;
        this.privatekey = privatekey;
        this.dns = dns;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getListenport() {
        return listenport;
    }

    public void setListenport(int listenport) {
        this.listenport = listenport;
    }

    public String getPrivatekey() {
        return privatekey;
    }

    public void setPrivatekey(String privatekey) {
        this.privatekey = privatekey;
    }

    public String getDns() {
        return dns;
    }

    public void setDns(String dns) {
        this.dns = dns;
    }
}
