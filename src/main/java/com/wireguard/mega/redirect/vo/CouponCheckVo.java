/*
 * Holds one coupon code for a request, set after the superclass takes the context.
 */
package com.wireguard.mega.redirect.vo;

import android.content.Context;

public class CouponCheckVo extends Vo {
    private String coupon;

    public CouponCheckVo(Context context, String coupon) {
        super(context);
        this.coupon = coupon;
    }
}
