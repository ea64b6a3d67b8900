/*
 * Holds the e-mail and coupon code of a request, set once after the superclass takes the context.
 */
package com.wireguard.mega.redirect.vo;

import android.content.Context;

public class CouponApplyVo extends Vo {
    private String email;
    private String coupon;

    public CouponApplyVo(Context context, String email, String coupon) {
        super(context);
        this.email = email;
        this.coupon = coupon;
    }
}
