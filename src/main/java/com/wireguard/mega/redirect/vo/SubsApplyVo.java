/*
 * Subscription request body that pairs the account e-mail with a PurchaseData object. It also
 * holds the device id and language that the base constructor sets.
 */
package com.wireguard.mega.redirect.vo;

import android.content.Context;

import com.wireguard.mega.model.PurchaseData;

public class SubsApplyVo extends Vo {
    private String email;
    private PurchaseData purchaseData;

    public SubsApplyVo(Context context, String email, PurchaseData purchaseData) {
        super(context);
        this.email = email;
        this.purchaseData = purchaseData;
    }
}
