/*
 * Builds server endpoint URLs from a current host that can move along a fixed fallback chain of
 * three hosts. Every endpoint method calls host, which first takes any non-empty host saved in
 * preferences, so a host chosen by reset persists across restarts. reset moves one step along the
 * chain and saves the new host. At the last host it only sets the flag read by hasReset.
 */
package com.wireguard.mega.config;

import android.content.Context;

import com.wireguard.mega.util.JPreferenceUtil;

public class Domain {

    /**
     * The current host; it starts at the first host in the chain and is replaced by any saved
     * value when host runs.
     */
    private static String domain = "node1.vpn.example";
    private static String domain1 = "node1.vpn.example";
    private static String domain2 = "node2.vpn.example";
    private static String domain3 = "jump.vpn.example";

    /**
     * Set only when reset runs while on the last host; nothing here clears it.
     */
    private static boolean reseted = false;

    public static boolean hasReset(){
        return reseted;
    }

    /**
     * One step per call: first to second, second to third, third marks the chain as used up. A
     * host matching none of the three leaves everything unchanged.
     */
    public static void reset(Context context){
        if(domain.equals(domain1)){
            domain = domain2;
            JPreferenceUtil.saveString(context, Constant.Preference.domain, domain);
        }else if(domain.equals(domain2)){
            domain = domain3;
            JPreferenceUtil.saveString(context, Constant.Preference.domain, domain);
        }else if(domain.equals(domain3)){
            reseted = true;
        }
    }

    private static String host(Context context){
        String dm = JPreferenceUtil.getString(context, Constant.Preference.domain, "");
        if(!"".equals(dm)){
            domain = dm;
        }
        return "https://" + domain + ":8443/redddssl/redirect";
    }

    /**
     * Each endpoint reads preferences again through host, so a reset takes effect on the next URL
     * built.
     */
    public static String update(Context context) {
        return host(context) + "/update";
    }

    public static String getlink(Context context) {
        return host(context) + "/getlink";
    }

    public static String privacy(Context context) {
        return host(context) + "/privacy";
    }

    public static String checkEmail(Context context) {
        return host(context) + "/validemail";
    }

    public static String signUp(Context context) {
        return host(context) + "/signup";
    }

    public static String forgotPw(Context context) {
        return host(context) + "/forgotpw";
    }

    public static String signIn(Context context) {
        return host(context) + "/signin";
    }

    public static String checkNotify(Context context) {
        return host(context) + "/checkNotify";
    }

    public static String signAuto(Context context) {
        return host(context) + "/signAuto";
    }

    public static String setIp(Context context) {
        return host(context) + "/setip";
    }

    public static String resetIface(Context context) {
        return host(context) + "/resetiface";
    }

    public static String enableIface(Context context) {
        return host(context) + "/enableiface";
    }

    public static String reportIface(Context context) {
        return host(context) + "/reportiface";
    }

    public static String hardBuild(Context context) {
        return host(context) + "/hardbuild";
    }

    public static String disableIface(Context context) {
        return host(context) + "/disableiface";
    }

    public static String queryPayments(Context context) {
        return host(context) + "/querypayments";
    }

    public static String checkCoupon(Context context) {
        return host(context) + "/checkcoupon";
    }

    public static String applyCoupon(Context context) {
        return host(context) + "/applycoupon";
    }

    public static String applySubs(Context context) {
        return host(context) + "/applysubs";
    }

    public static String reportOp(Context context) {
        return host(context) + "/reportop";
    }

}
