/*
 * Holds the user's key set in a static field shared across the app, and offers lookups on it by
 * index, by country name, by random pick, and by current selection. initData fills that field from
 * JSON kept in preferences. It also stores the expiration and token, calls update, marks the saved
 * router as selected, and has TunnelManager generate one tunnel per key from that key's config
 * text. The nested interfaces hold request codes, preference key names, URL format strings and app
 * switches.
 */
package com.wireguard.mega.config;

import android.content.Context;

import com.google.gson.Gson;
import com.wireguard.android.Application;
import com.wireguard.android.model.TunnelManager;
import com.wireguard.config.Config;
import com.wireguard.mega.model.KeyData;
import com.wireguard.mega.model.UserKey;
import com.wireguard.mega.util.JPreferenceUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Constant {
    /**
     * Stays null until initData parses stored JSON; every helper here checks it or depends on it.
     */
    public static UserKey userKey;

    public static List<KeyData> getUserkey() {
        // When nothing is loaded, a new empty list is returned, so callers can loop without a null
        // check.
        return userKey == null ? new ArrayList<>() : userKey.getUserkey();
    }

    public static KeyData getKeyData(int index) {
        // Returns null when nothing is loaded or the index is out of range, rather than throwing.
        if (userKey != null && userKey.getUserkey() != null && index >= 0 && index < userKey.getUserkey().size()) {
            return userKey.getUserkey().get(index);
        }
        return null;
    }

    /**
     * Matches on the key's country name; cname must not be null, since equals is called on it.
     */
    public static KeyData getKeyData(String cname) {
        if (userKey != null && userKey.getUserkey() != null) {
            for (int i = 0; i < userKey.getUserkey().size(); i++) {
                KeyData data = userKey.getUserkey().get(i);
                if (cname.equals(data.getCountry())) {
                    return data;
                }
            }
        }
        return null;
    }

    public static int randomKeyIndex() {
        // Requires a loaded, non-empty key list: nextInt throws when the size is zero, and a null
        // userKey throws before that.
        return new Random().nextInt(userKey.getUserkey().size());
    }

    /**
     * Returns the country of the first selected key, or "" when nothing is loaded or no key is
     * selected.
     */
    public static String getkeyName() {
        if (userKey == null) {
            return "";
        }
        for (int i = 0; i < userKey.getUserkey().size(); i++) {
            if (userKey.getUserkey().get(i).isSelected()) {
                return userKey.getUserkey().get(i).getCountry();
            }
        }
        return "";
    }

    public static void initData(Context context) {
        try {
            //校正到期日期
            String keyJson = JPreferenceUtil.getString(context, Preference.keyJson, "");
            // A stored string shorter than 2 characters, including the empty default, skips
            // loading and leaves userKey as it was.
            if (keyJson.length() < 2) {
                return;
            }

            userKey = new Gson().fromJson(keyJson, UserKey.class);
            userKey.saveExpiration(context);
            userKey.saveToken(context);
            userKey.update();
            // The saved router stays selected after the keys are rebuilt.
            KeyData saved = getKeyData(JPreferenceUtil.getString(context, Preference.name, ""));
            if (saved != null) saved.setSelected(true);


            Application.Companion.get();
            TunnelManager tunnelManager = Application.Companion.getTunnelManager();
            // Each key has its own try block, so one config that fails to parse or generate does
            // not stop tunnels for the other keys.
            for (KeyData data : userKey.getUserkey()) {
                try {
                    byte[] bytes = data.getConfig().getBytes(StandardCharsets.UTF_8);
                    Config config = Config.parse(new ByteArrayInputStream(bytes));
                    tunnelManager.generate(data.getCountry(), config);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Integer request codes, kept distinct so their results can be told apart.
     */
    public interface RequestCode {
        int RequestLogin = 2000;
        int RequestPay = 2001;
    }

    /**
     * Key names under which values are stored through JPreferenceUtil; renaming one stops existing
     * stored values from being found.
     */
    public interface Preference {
        String name = "name";
        String email = "email";
        String password = "password";

        String token = "token";
        String expire = "expire";

        String keyJson = "keyJson";
        String domain = "domain";

        String url1 = "url1";
        String url2 = "url2";
        String url3 = "url3";
        String url4 = "url4";
        String ip = "ip";
        String min = "min";
    }

    public interface RequestFail {
        String failTextCode = "ERROR_CODE_ACCESS_DENIED";
    }

    /**
     * Format strings filled by String.format with arguments in the order of their %s slots; no
     * encoding of those arguments happens here.
     */
    public interface GetUrl {
        String getIpUrl = "https://api.ipify.org/";
        String checkEmailFormatter = "https://api.backend.example/api:API_GROUP_ID/emailvalidation?useremail=%s&emailcode=%s";
        String registerFormatter = "https://api.backend.example/api:API_GROUP_ID/auth/signup_V506?name&email=%s&password=%s&username&Mobile_Phone=%s&pass=%s&uuid=%s";
        String loginFormatter = "https://api.backend.example/api:API_GROUP_ID/auth/login_V506_1?email=%s&password=%s";
        String paymentFormatter = "https://api.backend.example/api:API_GROUP_ID/payments?email=%s";
        String setIPFormatter = "https://api.backend.example/api:API_GROUP_ID/SetMikrotik?email=%s&ip=%s";
        String checkCouponFormatter = "https://api.backend.example/api:API_GROUP_ID/Checkcoupon?ccheck=%s";
        String applyCouponFormatter = "https://api.backend.example/api:API_GROUP_ID/ApplyC?email=%s&coupon=%s";
    }

    /**
     * Fixed links and switches read as constants; delayCheck and delayWork evaluate to 5000 and
     * 1000.
     */
    public interface Mega {
        String st_host = "https://t.me/example_channel";
        String pp_host = "https://www.vpnsite.example/privacypolicy";//隐私政策
        String gp_host = "https://play.google.com/store/apps/details?id=com.example.vpnapp&pcampaignid=web_share";//google play
        String bz_host = "https://www.vpnsite.example";

        boolean useSSL = true;
        boolean popCode = false;//弹出验证码
        boolean updateGooglePlay = true;//是否更新google play
        boolean autoLogin = true;//是否自动登录
        String subs_id = "mf_rd_subscription_2u_monthly";
        long delayCheck = 5 * 1000;
        long delayWork = 1 * 1000;

    }

}
