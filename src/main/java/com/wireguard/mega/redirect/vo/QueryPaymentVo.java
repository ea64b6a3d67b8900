/*
 * Carries the account e-mail for a payment query, next to the device id and language that the base
 * constructor fills in from the context.
 */
package com.wireguard.mega.redirect.vo;

import android.content.Context;

public class QueryPaymentVo extends Vo {
    private String email;

    public QueryPaymentVo(Context context, String email) {
        super(context);
        this.email = email;
    }
}
