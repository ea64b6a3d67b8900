/*
 * Sends operation status events to a reporting endpoint. Each call packs the saved email, a status
 * code and free-form data into an OpReportVo, turns it into JSON with Gson and posts it through
 * OkHttpUtil. The constants name the statuses callers pass, covering page entry, clicks, and
 * query, acknowledgement, verification and purchase outcomes. Results only reach standard output,
 * and nothing is returned or rethrown, so a report never interrupts the caller.
 */
package com.wireguard.mega.util;

import android.content.Context;

import com.google.gson.Gson;
import com.wireguard.mega.config.Domain;
import com.wireguard.mega.redirect.vo.OpReportVo;

public class ReportUtil {
    public static final String OP_STATUS_ENTER = "ENTER_PAGE";
    public static final String OP_STATUS_CLICK = "CLICK_BTN";
    public static final String OP_SUBS = "OP_SUBS_G";

    public static final String OP_STATUS_NO_STORE = "NO_STORE";
    public static final String OP_STATUS_QUERY_CALLED = "QUERY_CALLED";
    public static final String OP_STATUS_QUERY_EMPTY_PRODUCT = "QUERY_EMPTY_PRODUCT";
    public static final String OP_STATUS_QUERY_EMPTY_OFFER = "QUERY_EMPTY_OFFER";
    public static final String OP_STATUS_QUERY_EMPTY_ACK = "QUERY_EMPTY_ACKNOWLEDGEMENT";
    public static final String OP_STATUS_QUERY_RESP_ERROR = "QUERY_ERROR";
    public static final String OP_STATUS_QUERY_FULL_DETAILS = "QUERY_FULL_DETAILS";
    public static final String OP_STATUS_ACK_SUCCESS = "ACK_SUCCESS";
    public static final String OP_STATUS_ACK_ERROR = "ACK_ERROR";
    public static final String OP_STATUS_SELECT_NULL = "SELECT_NULL";
    public static final String OP_STATUS_BILLING_NOT_CONNECTED = "BILLING_NOT_CONNECTED";
    public static final String OP_STATUS_VERIFY_FAIL = "VERIFY_FAIL";
    public static final String OP_STATUS_VERIFY_ERROR = "VERIFY_ERROR";
    public static final String OP_STATUS_VERIFY_SUCCESS = "VERIFY_SUCCESS";
    public static final String OP_STATUS_BILLING_NOT_OK = "BILLING_NOT_OK";
    public static final String OP_STATUS_BUY2_NULL = "BUY2_NULL";
    public static final String OP_STATUS_BUY2_PDATA_NULL = "BUY2_PDATA_NULL";
    public static final String OP_STATUS_BUY2_UNKNOWN_ERROR = "BUY2_UNKNOWN_ERROR";
    public static final String OP_STATUS_BUY2_CANCEL = "BUY2_USER_CANCEL";
    public static final String OP_STATUS_BUY_UNKNOWN_ERROR = "BUY_UNKNOWN_ERROR";
    public static final String OP_STATUS_BUY_NO_SERVICE_NETWORK = "BUY_NO_SERVICE_NETWORK";
    public static final String OP_STATUS_BUY_USER_CANCEL = "BUY_USER_CANCEL";

    public static void report(Context context, String status, String data) {
        // Reports with isError 0.
        report(context, status, data, 0);
    }

    public static void report(Context context, String status, String data, int isError) {
        try {
            // Reads the email through JPreferenceUtil, so a cached address on Global is used
            // first, and an empty string is sent when none is stored.
            String mail = JPreferenceUtil.getString(context, "email", "");
            OpReportVo opReportVo = new OpReportVo(context, mail, status, data, isError);
            Gson gson = new Gson();
            // Passing OpReportVo.class makes Gson serialise by the declared type.
            String postdata = gson.toJson(opReportVo, OpReportVo.class);
            // The callbacks only print. A failed or erroring post is not retried, and the caller
            // is never told.
            OkHttpUtil.sendPostRequest(Domain.reportOp(context), postdata, new OkHttpUtil.HttpCallback() {
                @Override
                public void onSuccess(String response) {
                    System.out.println("report success");
                }

                @Override
                public void onFail(String response) {
                    System.out.println("report fail");
                }

                @Override
                public void onError(String errorMsg) {
                    System.out.println("report error");
                }
            });
        } catch (Exception e) {
            // Any exception while building or sending the report is printed and dropped.
            e.printStackTrace();
        }
    }
}
