/*
 * Pairs an interface section and a peer section with display data for one tunnel entry. update
 * renders both sections into the config text that getConfig returns, so getConfig is null until
 * update runs. It stays stale after later changes to iface or peer until update runs again.
 */
package com.wireguard.mega.model;

public class KeyData {
    private int idd;
    private String iface_name;
    private String RouterID;
    private KeyIface iface;
    private KeyPeer peer;

    private String country;
    private String flag;
    /**
     * Starts as "!" rather than null, because neither constructor assigns it.
     */
    private String time = "!";
    private boolean selected;

    private String config;

    /**
     * Public and boxed, so callers can change it, or set it to null, without the setter; it starts
     * true.
     */
    public Boolean working = true;

    public KeyData() {
    }

    /**
     * Leaves config null, time "!", selected false and working true.
     */
    public KeyData(int idd, String iface_name, String routerid, KeyIface iface, KeyPeer peer, String country, String flag) {
        this.idd = idd;
        this.iface_name = iface_name;
        this.RouterID = routerid;
        this.iface = iface;
        this.peer = peer;

        this.country = country;
        this.flag = flag;
    }

    public String getConfig() {
        return this.config;
    }

    /**
     * Throws NullPointerException when iface or peer is null, as after the no-arg constructor. The
     * lines join with \n and no trailing newline; ListenPort uses %d, so a port of 51820 prints as
     * "ListenPort = 51820".
     */
    public void update() {
        this.config = String.format("[Interface]\nAddress = %s\nListenPort = %d\nPrivateKey = %s\nDNS = %s" +
                        "\n[Peer]\nPublicKey = %s\nAllowedIPs = %s\nEndpoint = %s",
                this.iface.getAddress(), this.iface.getListenport(), this.iface.getPrivatekey(), this.iface.getDns(),
                this.peer.getPublickey(), this.peer.getAllowedips(), this.peer.getEndpoint());
    }

    public int getIdd() {
        return idd;
    }

    public void setIdd(int idd) {
        this.idd = idd;
    }

    public String getIface_name() {
        return iface_name;
    }

    public void setIface_name(String iface_name) {
        this.iface_name = iface_name;
    }

    public String getRouterID() {
        return RouterID;
    }

    public void setRouterID(String RouterID) {
        this.RouterID = RouterID;
    }

    public KeyIface getIface() {
        return iface;
    }

    public void setIface(KeyIface iface) {
        this.iface = iface;
    }

    public KeyPeer getPeer() {
        return peer;
    }

    public void setPeer(KeyPeer peer) {
        this.peer = peer;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public Boolean getWorking() {
        return working;
    }

    public void setWorking(Boolean working) {
        this.working = working;
    }
}
