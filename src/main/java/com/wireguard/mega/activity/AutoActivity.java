/*
 * Decides at launch whether to skip straight to the connect screen or to run an automatic sign-in,
 * showing an animated image while network calls run. On a full start it first asks the server for
 * a notice. HTTP callbacks post codes to a handler, which then shows dialogs, switches domain and
 * retries, shows the notice panel, or starts sign-in. A successful sign-in saves the returned
 * account fields and opens the connect screen. The minute count stored under "min" is the shared
 * state: each entry to the connect screen from here refreshes it, and any launch within 24 hours
 * of it skips this screen.
 */
package com.wireguard.mega.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.wireguard.android.R;
import com.wireguard.mega.config.Constant;
import com.wireguard.mega.config.Domain;
import com.wireguard.mega.config.Global;
import com.wireguard.mega.redirect.bo.NotifyBo;
import com.wireguard.mega.redirect.vo.CheckNotifyVo;
import com.wireguard.mega.redirect.vo.SignInVo;
import com.wireguard.mega.util.AlertDialogUtil;
import com.wireguard.mega.util.JPreferenceUtil;
import com.wireguard.mega.util.OkHttpUtil;
import com.wireguard.mega.util.PingUtil;
import com.wireguard.mega.util.UdidUtil;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class AutoActivity extends AppCompatActivity {

    /**
     * Created with the activity, so it is bound to the main thread's looper. Network callbacks
     * send codes here rather than touching dialogs or views themselves.
     */
    private final MsgHandler handler = new MsgHandler(this);

    /**
     * Set only in initViews, so it is null until the layout is built. It is started before each
     * request and stopped when that request ends.
     */
    private AnimationDrawable ivAni;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so the window setup comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        // Cleared on every create before the login check, so it is false on both the skip path and
        // the sign-in path.
        Global.isUpdating = false;

        // Returns before setContentView and initViews, so on this path ivAni stays null and no
        // method here that touches it may run. The screen is finished, so Back from the connect
        // screen does not come back to an empty window.
        if (alreadyLogin()) {
            finish();
            return;
        }

        setContentView(R.layout.activity_auto);
        initViews();
        doCheckNotify();

    }


    /**
     * Time is kept in whole minutes since the epoch so it fits an int. Example: if "min" holds
     * 1,000,000, any nowMin below 1,001,440 counts as logged in. The default of 0 makes a
     * never-saved value fail the check. Returning true has a side effect: the connect screen has
     * already been opened and "min" rewritten.
     */
    private boolean alreadyLogin() {
        int nowMin = (int) (System.currentTimeMillis() / 60000);
        int oldMin = JPreferenceUtil.getInt(AutoActivity.this, "min", 0);

        if (nowMin < (oldMin + 24 * 60)) {
            startConnectActivity();
            return true;
        }
        return false;
    }


    /**
     * Sends a CheckNotifyVo built with two empty strings. On success the "data" object goes on as
     * JSON text to NOTIFY. Any failure to check still leads on to sign-in, a blocked dialog, or an
     * error dialog.
     */
    private void doCheckNotify() {

        ivAni.start();

        try {

            Gson gson = new Gson();
            CheckNotifyVo vo = new CheckNotifyVo(this, "", "");
            String requestBody = gson.toJson(vo, CheckNotifyVo.class);

            System.out.println(requestBody);


            OkHttpUtil.sendPostRequest(Domain.checkNotify(this), requestBody, new OkHttpUtil.HttpCallback() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject jo = new JSONObject(response);
                        // getString throws if "message" is absent and getJSONObject throws if
                        // "data" is absent, so either case ends in the error dialog instead of the
                        // notice.
                        String msg = jo.getString("message");
                        String data = jo.getJSONObject("data").toString();
                        handler.sendMessage(handler.obtainMessage(MsgHandler.NOTIFY, data));
                    } catch (Exception e) {
                        handler.sendMessage(handler.obtainMessage(MsgHandler.ERROR_AUTO_SIGN, null));
                        ivAni.stop();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFail(String err) {
                    try {
                        // A failed notice check is not fatal: it goes straight on to automatic
                        // sign-in.
                        handler.sendMessage(handler.obtainMessage(MsgHandler.SIGN_AUTO, null));
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        ivAni.stop();
                    }
                }

                @Override
                public void onError(String response) {
                    try {
                        // The first error switches domain and retries. Once Domain reports that a
                        // reset has already happened, the user is told the service is blocked.
                        if (Domain.hasReset()) {
                            handler.sendMessage(handler.obtainMessage(MsgHandler.BLOCKED, response));
                        } else {
                            handler.sendMessage(handler.obtainMessage(MsgHandler.CHANGE_DOMAIN, response));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        ivAni.stop();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Requires a device identifier of at least 8 characters. Otherwise it shows a dialog and
     * returns before any request is made and before the animation is started.
     */
    private void doAutoLogin() {



        String uuid = UdidUtil.getUniqueIdentifier(this);

        if (uuid == null || uuid.length() < 8) {

            AlertDialogUtil.alertDialog(this,getString(R.string.pop_title_error),
                    getString(R.string.toast_valid_uuid),
                    getString(R.string.pop_btn_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            return;

        }

        ivAni.start();

        try {

            Gson gson = new Gson();
            SignInVo signInVo = new SignInVo(this, "", "");
            String requestBody = gson.toJson(signInVo, SignInVo.class);

            System.out.println(requestBody);


            OkHttpUtil.sendPostRequest(Domain.signAuto(this), requestBody, new OkHttpUtil.HttpCallback() {
                @Override
                public void onSuccess(String response) {

                    try {
                        JSONObject jo = new JSONObject(response);
                        String msg = jo.getString("message");

                        JSONObject jd = jo.getJSONObject("data");
                        String data = jd.toString();

                        // All three fields are read before anything is saved, so a missing key
                        // throws before any preference is written. The password is kept only
                        // inside keyJson, which is the whole data object as text.
                        String email = jd.getString("email");
                        String password = jd.getString("password");
                        long expiration = jd.getLong("expiration");


                        JPreferenceUtil.saveString(AutoActivity.this, "email", email);
                        // Stored divided by 1000 and cast to int. For example, 1,700,000,000,000
                        // becomes 1,700,000,000, which is below the int limit of 2,147,483,647.
                        JPreferenceUtil.saveInt(AutoActivity.this, "expire", (int) (expiration / 1000));
                        JPreferenceUtil.saveString(AutoActivity.this, "keyJson", data);
                        startConnectActivity();
                    } catch (Exception e) {
                        // A malformed success body leaves nothing saved and shows a dialog whose
                        // OK only dismisses it.
                        handler.sendMessage(handler.obtainMessage(MsgHandler.ERROR_AUTO_SIGN, null));
                        e.printStackTrace();
                    } finally {
                        ivAni.stop();
                    }
                }

                @Override
                public void onFail(String err) {
                    try {
                        // The failure body is expected to be JSON with a message; if it is not, the
                        // dialog says that automatic sign-in failed.
                        JSONObject jo = new JSONObject(err);
                        String msg = jo.getString("message");
                        handler.sendMessage(handler.obtainMessage(MsgHandler.AUTO_SIGN_FAILED, msg));
                    } catch (Exception e) {
                        handler.sendMessage(handler.obtainMessage(MsgHandler.AUTO_SIGN_FAILED, getString(R.string.toast_autosign_failed)));
                        e.printStackTrace();
                    } finally {
                        ivAni.stop();
                    }
                }

                @Override
                public void onError(String response) {
                    try {
                        if (Domain.hasReset()) {
                            handler.sendMessage(handler.obtainMessage(MsgHandler.BLOCKED, response));
                        } else {
                            handler.sendMessage(handler.obtainMessage(MsgHandler.CHANGE_DOMAIN, response));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        ivAni.stop();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Holds the activity weakly so queued messages do not keep it alive. A message that arrives
     * after the screen was left is dropped.
     */
    private static class MsgHandler extends Handler {

        /**
         * These codes only need to be distinct within this handler. Each one selects one branch of
         * handleMessage.
         */
        private final static int AUTO_SIGN_FAILED = 900;

        private final static int CHANGE_DOMAIN = 1001;

        private final static int ERROR_AUTO_SIGN = 401;

        private final static int SIGN_AUTO = 200;

        private final static int NOTIFY = 300;

        private final static int BLOCKED = 901;

        private final WeakReference<AutoActivity> activityWeakReference;

        MsgHandler(AutoActivity activity) {
            activityWeakReference = new WeakReference<>(activity);

        }

        @Override
        public void handleMessage(@NonNull Message msg) {

            AutoActivity activity = activityWeakReference.get();
            // Stopping here also keeps dialogs from being attached to a window that is going away,
            // for example after manualSign has finished the screen.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
            switch (msg.what) {
                // 自动登录
                case SIGN_AUTO:
                    activity.doAutoLogin();
                    break;
                case AUTO_SIGN_FAILED:
                    // The message text comes from msg.obj, which is either the server's message or
                    // the fallback string. OK moves the user to manual sign-in, which closes this
                    // screen.
                    AlertDialogUtil.alertDialog(activity, activity.getString(R.string.pop_title_error),
                            (String) msg.obj,
                            activity.getString(R.string.pop_btn_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    activity.manualSign();
                                }
                            });
                    break;
                // Unlike AUTO_SIGN_FAILED, OK here only dismisses the dialog, so the screen stays
                // with no retry.
                case ERROR_AUTO_SIGN:
                    AlertDialogUtil.alertDialog(activity,
                            activity.getString(R.string.pop_title_error),
                            activity.getString(R.string.toast_autosign_failed),
                            activity.getString(R.string.pop_btn_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    break;
                case CHANGE_DOMAIN:
                    // The retry is a sign-in, not another notice check, so after a domain switch
                    // no notice is shown.
                    Domain.reset(activity);
                    activity.doAutoLogin();
                    break;
                case NOTIFY:
                    activity.doNotify((String) msg.obj);
                    break;
                case BLOCKED:
                    // OK opens the support page through doUrl. The screen itself stays open.
                    String msgBlocked = activity.getString(R.string.pop_msg_blocked);
                    AlertDialogUtil.alertDialog(activity, activity.getString(R.string.pop_title_error), msgBlocked,
                            activity.getString(R.string.pop_btn_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    activity.doUrl();
                                }
                            });
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * The drawable is read back from the view so that ivAni is the instance the view actually
     * draws. The cast requires auto_login_ani to be an animation drawable.
     */
    private void initViews() {
        ImageView iv = findViewById(R.id.ivAuto);
        Drawable drawable = getDrawable(R.drawable.auto_login_ani);
        iv.setImageDrawable(drawable);
        ivAni = (AnimationDrawable) iv.getDrawable();
        ivAni.start();
    }


    /**
     * Parses the notice, fills the panel's text, and makes each button visible only when its flag
     * is set. Listeners are attached either way. Yes opens urlYes in another app and leaves this
     * screen as it is. No starts automatic sign-in.
     */
    private void doNotify(String data) {

        try {

            Gson gson = new Gson();
            // If data is the JSON literal null, fromJson returns null and the first nb call throws
            // into the catch, which falls back to sign-in.
            NotifyBo nb = gson.fromJson(data, NotifyBo.class);

            LinearLayout llN = findViewById(R.id.llNoti);
            llN.setVisibility(View.VISIBLE);

            TextView tvText = findViewById(R.id.tvNotiText);
            tvText.setText(nb.getText());

            Button btYes = findViewById(R.id.btNotiYes);
            if (nb.isHasYes()) {
                btYes.setVisibility(View.VISIBLE);
            }

            btYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(nb.getUrlYes()));
                    startActivity(intent);
                }
            });

            Button btNo = findViewById(R.id.btNotiNo);
            if (nb.isHasNo()) {
                btNo.setVisibility(View.VISIBLE);
            }


            btNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doAutoLogin();
                }
            });

        } catch(Exception e){
            e.printStackTrace();
            // Any failure to show the notice, whether from parsing or from a view lookup, is
            // skipped and sign-in runs instead.
            handler.sendMessage(handler.obtainMessage(MsgHandler.SIGN_AUTO, null));
        }

    }



    /**
     * Saving the current minute here restarts the 24-hour window each time the connect screen is
     * reached from this activity. initData runs first so its setup is done before the next screen
     * starts.
     */
    private void startConnectActivity() {

        Constant.initData(this);

        JPreferenceUtil.saveInt(this,"min",(int)(System.currentTimeMillis()/60000));
        Intent intent = new Intent(AutoActivity.this, ConnectActivity.class);
        startActivity(intent);
    }

    /**
     * Uses the address stored under "url2". If it is absent or empty, it uses a built-in fallback.
     * Exceptions such as having no app that can open the link are caught and only printed.
     */
    private void doUrl() {
        try {
            String url = JPreferenceUtil.getString(AutoActivity.this, "url2", "");
            if ("".equals(url)) {
                url = "https://vpn-support.example/";
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void checkServer(){

        Runnable pingNetworkHandler = new Runnable() {
            @Override
            public void run() {
                // 检测当前网络是否可用

                try {

                    // The reachability result is only printed; it does not change what the finally
                    // block does.
                    if(PingUtil.isNetworkAvailable(AutoActivity.this)){
                        // 测试当前网络是否可以ping到baidu
                        boolean isReachable = PingUtil.isServerReachable("www.baidu.com");
                        System.out.println(isReachable);
                    }

                }catch (Exception e){
                    e.printStackTrace();
                }finally {


                    // 根据SP记录的登录时间决定是否自动登录
                    if(!alreadyLogin()) {
                        // Runs in finally, so the sign-in decision is made even if the network
                        // checks throw. When the 24-hour window is still open, alreadyLogin has
                        // already opened the connect screen.
                        doAutoLogin();
                    }

                }
            }

        };

    }


    /**
     * Finishing after starting the welcome screen means Back from there does not return to this
     * one.
     */
    private void manualSign(){

        Intent intent = new Intent(AutoActivity.this, WelcomeActivity.class);
        startActivity(intent);

        AutoActivity.this.finish();

    }
}
