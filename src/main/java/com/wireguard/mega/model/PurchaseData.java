/*
 * Bundles seven values of a store purchase at construction. It has no getters or setters, so the
 * values stay as built.
 */
package com.wireguard.mega.model;

/**
 * A store purchase as SubsApplyVo sends it to the server.
 */
public class PurchaseData {
    private String token;
    private String productId;
    private String orderId;
    private boolean autoRenewing;
    private int days;
    private String currency;
    private double price;

    public PurchaseData(String token, String productId, String orderId, boolean autoRenewing, int days,
                        String currency, double price) {
        this.token = token;
        this.productId = productId;
        this.orderId = orderId;
        this.autoRenewing = autoRenewing;
        this.days = days;
        this.currency = currency;
        this.price = price;
    }
}
