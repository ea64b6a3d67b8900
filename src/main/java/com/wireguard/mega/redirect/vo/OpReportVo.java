/*
 * Holds a report's e-mail, status and data text, plus an int error marker, all set once after the
 * superclass takes the context.
 */
package com.wireguard.mega.redirect.vo;

import android.content.Context;

public class OpReportVo extends Vo {
    private String email;
    private String status;
    private String data;
    private int isError;

    public OpReportVo(Context context, String email, String status, String data, int isError) {
        super(context);
        this.email = email;
        this.status = status;
        this.data = data;
        this.isError = isError;
    }
}
