/*
 * Holds a coupon's name, day count and key, fixed at construction and readable through getters.
 */
package com.wireguard.mega.model;

/**
 * A coupon as checkcoupon describes it.
 */
public class ModelCoupon {
    private String name;
    private int days;
    private String couponkey;
    private boolean valid;

    public ModelCoupon(String name, int days, String couponkey, boolean valid) {
        this.name = name;
        this.days = days;
        this.couponkey = couponkey;
        this.valid = valid;
    }

    public String getName() {
        return name;
    }

    public int getDays() {
        return days;
    }

    public String getCouponkey() {
        return couponkey;
    }
}
