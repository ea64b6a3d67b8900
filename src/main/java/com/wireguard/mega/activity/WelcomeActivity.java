/*
 * Shows the account screen for sign-in, sign-up and password reset, and after a successful login
 * turns the server's key list into tunnels and opens ConnectActivity. onCreate skips the screen
 * when the minute stamp saved by startConnectActivity is less than 12 hours old. Each of the three
 * actions checks its fields, shows a touch-blocking cover, posts Gson-built JSON through
 * OkHttpUtil, and handles the reply in callbacks. Those callbacks hide the cover and post numeric
 * codes to MsgHandler, which turns each code into an alert dialog. Sign-up runs in two passes: the
 * first launches VerifyActivity, and its result callback calls doRegister again once
 * Global.activated is set.
 */
package com.wireguard.mega.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.wireguard.android.Application;
import com.wireguard.android.R;
import com.wireguard.android.activity.MainActivity;
import com.wireguard.android.model.TunnelManager;
import com.wireguard.config.Config;
import com.wireguard.mega.config.Constant;
import com.wireguard.mega.config.Domain;
import com.wireguard.mega.config.Global;
import com.wireguard.mega.model.KeyData;
import com.wireguard.mega.model.UserKey;
import com.wireguard.mega.redirect.vo.ForgotPwVo;
import com.wireguard.mega.redirect.vo.SignInVo;
import com.wireguard.mega.redirect.vo.SignUpVo;
import com.wireguard.mega.util.AlertDialogUtil;
import com.wireguard.mega.util.CheckUtil;
import com.wireguard.mega.util.JPreferenceUtil;
import com.wireguard.mega.util.OkHttpUtil;
import com.wireguard.mega.util.ToastUtil;
import com.wireguard.mega.util.UdidUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The fields hold the views bound in initViews, the privacy-acceptance flag, the two result
 * launchers and the hidden tap counter. On the early-skip path in onCreate none of them are set,
 * because that path returns before initViews runs.
 */
public class WelcomeActivity extends AppCompatActivity {

    /**
     * Built during construction, so it exists before any request callback posts to it. It holds
     * the activity only through a weak reference (see MsgHandler).
     */
    private final MsgHandler handler = new MsgHandler(this);
    private LinearLayout llSignIn, llSignUp, llPromptForgot;
    private LinearLayout llPromtUp, llPrompIn;
    private TextView promtUp, promptIn;
    private TextView signButton, loginButton;
    private EditText loginEmail, loginPassword;
    private EditText signEmail, signPassword, signName;
    private TextView promptForgot;
    private ImageView ivPrivace;
    private RelativeLayout coverAll;
    /**
     * Starts false on every creation. Tapping the checkbox flips it, and a RESULT_OK from
     * PrivacyActivity forces it to true. doRegister refuses to send while it is false.
     */
    private boolean acceptPP;
    private ActivityResultLauncher<Intent> verifyLauncher;
    private ActivityResultLauncher<Intent> privacyLauncher;
    /**
     * clickCnt counts title taps that each follow the previous counted tap within 200 ms.
     * clickMillis is the time of the last counted tap. See the tvLogin listener below.
     */
    private int clickCnt;
    private long clickMillis;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is added. setContentView only runs
        // further down, and calling this afterwards would throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Lets the layout draw under the status bar, which the next line makes transparent so the
        // content shows through it.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        // Reset to false each time this screen is created, including when it goes straight on to
        // ConnectActivity.
        Global.isUpdating = false;

        // The default of 0 means a first run never skips, because curMin is far above 0 + 720.
        int lastQueryMin = JPreferenceUtil.getInt(this, "min", 0);
        // Minutes since the epoch, narrowed to int. This is the same unit that
        // startConnectActivity saves under "min", so the two values can be compared directly.
        int curMin = (int) (System.currentTimeMillis() / 60 / 1000);
        // 60 * 12 = 720 minutes. Example: a stamp saved at minute 1,000 and a check at minute
        // 1,500 gives 1,500 < 1,720, so the login screen is skipped. At minute 1,800 it is shown.
        if (curMin < (lastQueryMin + 60 * 12)) {
            startConnectActivity();
            // finish() drops this screen so Back does not return to a blank activity. The return
            // skips setContentView, initViews and both launcher registrations.
            finish();
            return;
        }
        setContentView(R.layout.activity_welcome);
        initViews();

        // AndroidX requires launchers to be registered before the activity is started, which is
        // why this happens in onCreate. doRegister runs again only if VerifyActivity returns
        // RESULT_OK and Global.activated is set. On that second pass doRegister gets past its
        // verification branch and sends the request.
        verifyLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if(result.getResultCode() != Activity.RESULT_OK)
                        return;
                    if(Global.activated)
                        doRegister();
                }
        );

        // A RESULT_OK from PrivacyActivity sets the flag to true instead of toggling it. Returning
        // OK from the policy page therefore always leaves the box checked, even if it was already
        // checked.
        privacyLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if(result.getResultCode() != Activity.RESULT_OK)
                        return;
                    acceptPP = true;
                    updatePpImage();
                }
        );
    }

    /**
     * Reached from the skip path in onCreate and from a successful login. initData loads the saved
     * key list into tunnels first. The minute stamp is saved even when initData stops early, which
     * restarts the 12-hour window either way.
     */
    private void startConnectActivity() {
        initData();
        // Stores the same int, minutes since the epoch, that onCreate reads back under "min" and
        // compares against.
        JPreferenceUtil.saveInt(this, "min", (int) (System.currentTimeMillis() / 60 / 1000));
        Intent intent = new Intent(this, ConnectActivity.class);
        startActivity(intent);
    }

    /**
     * Only redraws the checkbox from acceptPP. Every caller changes or sets the flag before
     * calling this.
     */
    private void updatePpImage() {
        if(acceptPP) {
            ivPrivace.setImageDrawable(getDrawable(R.drawable.rectangle_check_press));
        }
        else {
            ivPrivace.setImageDrawable(getDrawable(R.drawable.rectangle_check));
        }
    }

    /**
     * Binds the views and installs their listeners. Each touch listener returns true and so
     * consumes the whole gesture: the pressed look is set on ACTION_DOWN, and the action runs on
     * ACTION_UP. No click listener is involved except on ivPrivace and the title.
     */
    private void initViews() {
        ivPrivace = findViewById(R.id.ivPrivacy);
        updatePpImage();
        ivPrivace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                acceptPP = !acceptPP;
                updatePpImage();
            }
        });
        final TextView tvPrivacy = findViewById(R.id.tvPrivacy);
        tvPrivacy.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    // Context.getColor(int) exists from API 23 (M) on. On older devices the text
                    // colour simply stays unchanged.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        tvPrivacy.setTextColor(getColor(R.color.blue));
                }
                else if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        tvPrivacy.setTextColor(getColor(R.color.btn_forgot_color2));
                    // Opened through privacyLauncher, so a RESULT_OK from the policy page checks
                    // the box.
                    Intent intent = new Intent(WelcomeActivity.this, PrivacyActivity.class);
                    privacyLauncher.launch(intent);
                }
                return true;
            }
        });

        TextView top = findViewById(R.id.tvLogin);
        top.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trace: the first tap records the time, sees delta 0 and makes clickCnt 1. Each
                // further tap within 200 ms of the last counted one adds 1 and moves clickMillis
                // forward. Any slower tap resets the count to 0.
                if(clickCnt == 0) {
                    clickMillis = System.currentTimeMillis();
                }
                long delta = System.currentTimeMillis() - clickMillis;
                if(delta > 200) {
                    clickCnt = 0;
                }
                else {
                    clickCnt++;
                    clickMillis = System.currentTimeMillis();
                }
                // The check is only reached after the count has been updated. So 11 quick taps in
                // a row, where the 11th raises the count to 11, reset the counter and open
                // MainActivity.
                if(clickCnt > 10) {
                    clickCnt = 0;
                    Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                    startActivity(intent);
                }
                System.out.println(String.format("delta = %d, clickCnt = %d", delta, clickCnt));
            }
        });

        llSignIn = findViewById(R.id.llSignIn);
        llPromtUp = findViewById(R.id.llPromtUp);
        promtUp = findViewById(R.id.promtUp);
        llPromtUp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        promtUp.setTextColor(getColor(R.color.blue));
                }
                else if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        promtUp.setTextColor(getColor(R.color.btn_forgot_color2));
                    // The two panels swap by visibility alone. INVISIBLE keeps the hidden panel's
                    // layout space, so the surrounding layout does not shift.
                    llSignIn.setVisibility(View.INVISIBLE);
                    llSignUp.setVisibility(View.VISIBLE);
                }
                return true;
            }
        });
        llSignUp = findViewById(R.id.llSignUp);
        llPrompIn = findViewById(R.id.llPromptIn);
        promptIn = findViewById(R.id.promptIn);
        llPrompIn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        promptIn.setTextColor(getColor(R.color.blue));
                }
                else if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        promptIn.setTextColor(getColor(R.color.btn_forgot_color2));
                    llSignIn.setVisibility(View.VISIBLE);
                    llSignUp.setVisibility(View.INVISIBLE);
                }
                return true;
            }
        });

        signEmail = findViewById(R.id.signEmail);
        signPassword = findViewById(R.id.signPassword);
        signName = findViewById(R.id.signName);
        signButton = findViewById(R.id.signButton);
        signButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                    signButton.setBackgroundResource(R.drawable.btn_login_press);
                else if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    signButton.setBackgroundResource(R.drawable.btn_login);
                    // doRegister runs on every ACTION_UP, whatever the state of the form. All
                    // validation happens inside doRegister.
                    doRegister();
                }
                return true;
            }
        });
        loginEmail = findViewById(R.id.loginEmail);
        loginPassword = findViewById(R.id.loginPassword);
        // The "email" key is written by the success callbacks of both doRegister and doLogin.
        // Together with the device identifier, it decides whether the sign-in fields are
        // prefilled.
        String email = JPreferenceUtil.getString(this, "email", "");
        // The same device identifier is sent as the uuid on sign-up. Here it fills the password
        // field and must pass the same isValidPassword rule as a typed password.
        String udid = UdidUtil.getUniqueIdentifier(this);
        // 저장된 email과 기기 식별자가 유효하면 로그인 입력란을 미리 채운다.
        if(CheckUtil.isValidEmail(email) && CheckUtil.isValidPassword(udid)) {
            loginEmail.setText(email);
            loginPassword.setText(udid);
        }

        llPromptForgot = findViewById(R.id.llPromptForgot);
        promptForgot = findViewById(R.id.promptForgot);
        llPromptForgot.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        promptForgot.setTextColor(getColor(R.color.blue));
                }
                else if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        promptForgot.setTextColor(getColor(R.color.btn_forgot_color2));
                    // doForgot reads the email from the sign-in panel's loginEmail field, not from
                    // the sign-up form.
                    doForgot();
                }
                return true;
            }
        });
        loginButton = findViewById(R.id.loginButton);
        loginButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                    loginButton.setBackgroundResource(R.drawable.btn_login_press);
                else if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    loginButton.setBackgroundResource(R.drawable.btn_login);
                    doLogin();
                }
                return true;
            }
        });
        // Shown and hidden only through setCoverVisibility, around each network request.
        coverAll = findViewById(R.id.coverAll);
        coverAll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
    }

    /**
     * 회원가입(Sign Up)
     */
    private void doRegister() {
        // email 점검
        String emailAddress = signEmail.getText().toString().trim();
        // The checks run in the order email, password, privacy acceptance. The first failure shows
        // a single dialog and returns, so the user only ever sees one error at a time.
        if(!CheckUtil.isValidEmail(emailAddress)) {
            AlertDialogUtil.alertDialog(WelcomeActivity.this, getString(R.string.pop_title_error), getString(R.string.toast_valid_email), getString(R.string.pop_btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            return;
        }
        // password 점검
        final String password = signPassword.getText().toString().trim();
        if(!CheckUtil.isValidPassword(password)) {
            AlertDialogUtil.alertDialog(WelcomeActivity.this, getString(R.string.pop_title_error), getString(R.string.toast_valid_password), getString(R.string.pop_btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            return;
        }
        // PP 수용 점검
        if(!acceptPP) {
            AlertDialogUtil.alertDialog(WelcomeActivity.this, getString(R.string.pop_title_error), getString(R.string.toast_valid_privacy), getString(R.string.pop_btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            return;
        }
        // Unlike the email and password, the name is neither trimmed nor validated. It is sent
        // exactly as typed, and may be empty.
        String name = signName.getText().toString();
        String uuid = UdidUtil.getUniqueIdentifier(this);
        // Domain 검증을 진행하여 결과 콜백에서 doRegister()를 다시 호출하도록 한다.
        if(!Global.activated) {
            Global.emailAddress = emailAddress;
            Intent intent = new Intent(WelcomeActivity.this, VerifyActivity.class);
            verifyLauncher.launch(intent);
            return;
        }
        // Clearing the flag here means every later sign-up attempt goes through VerifyActivity
        // again, whatever the outcome of this request.
        Global.activated = false;

        // Shows the full-screen cover. Its touch listener consumes every event, which blocks
        // input until a callback hides it again.
        setCoverVisibility(View.VISIBLE);
        try {
            // The body is SignUpVo serialised with Gson. The outer catch only covers exceptions
            // thrown while building or sending the request. Errors inside the callbacks are
            // handled by their own try blocks.
            OkHttpUtil.sendPostRequest(Domain.signUp(this), new Gson().toJson(new SignUpVo(this, emailAddress, password, name, uuid), SignUpVo.class), new OkHttpUtil.HttpCallback() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        // The value is discarded. getString throws if "message" is missing, so a
                        // success body without it is treated as a failure and reported with code
                        // 201.
                        json.getString("message");
                        // Sign-up does not log in. It saves the email for prefilling, fills the
                        // sign-in fields with the new email and password, and switches to the
                        // sign-in panel so the user can press login.
                        JPreferenceUtil.saveString(WelcomeActivity.this, "email", emailAddress);
                        WelcomeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loginEmail.setText(emailAddress);
                                loginPassword.setText(password);
                                llSignIn.setVisibility(View.VISIBLE);
                                llSignUp.setVisibility(View.INVISIBLE);
                            }
                        });
                    } catch (Exception ee) {
                        // The parse-failure path also calls Global.clean(), matching the finally
                        // blocks in onFail and onError.
                        Global.clean();
                        handler.sendMessage(handler.obtainMessage(201, null));
                        ee.printStackTrace();
                    }
                    finally {
                        // Hides the cover. This runs in every callback's finally block, so the
                        // screen is unblocked on success or failure.
                        setCoverVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onFail(String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        String message = json.getString("message");
                        // Code 900 shows the server's own "message" text. If the failure body does
                        // not parse, code 201 says that sign-up failed.
                        handler.sendMessage(handler.obtainMessage(900, message));
                    }
                    catch(Exception ee) {
                        handler.sendMessage(handler.obtainMessage(201, null));
                        ee.printStackTrace();
                    }
                    finally {
                        Global.clean();
                        setCoverVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onError(String response) {
                    try {
                        // The raw response travels in msg.obj, but the 901 case in MsgHandler
                        // ignores it and shows the fixed blocked-text string.
                        handler.sendMessage(handler.obtainMessage(901, response));
                    }
                    catch(Exception ee) {
                        ee.printStackTrace();
                    }
                    finally {
                        Global.clean();
                        setCoverVisibility(View.INVISIBLE);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 비밀번호 잊음(Forgot Password)
     */
    private void doForgot() {
        // email 점검
        String emailAddress = loginEmail.getText().toString().trim();
        if(!CheckUtil.isValidEmail(emailAddress)) {
            AlertDialogUtil.alertDialog(WelcomeActivity.this, getString(R.string.pop_title_error), getString(R.string.toast_valid_email), getString(R.string.pop_btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            return;
        }

        setCoverVisibility(View.VISIBLE);
        try {
            // The body is ForgotPwVo serialised with Gson. The reset request only needs the email.
            OkHttpUtil.sendPostRequest(Domain.forgotPw(this), new Gson().toJson(new ForgotPwVo(this, emailAddress), ForgotPwVo.class), new OkHttpUtil.HttpCallback() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        json.getString("message");
                        // Code 300 shows the reset-password note. It is sent only when the success
                        // body parses and contains "message". Anything else falls to code 301.
                        handler.sendMessage(handler.obtainMessage(300, null));
                    } catch (Exception e) {
                        handler.sendMessage(handler.obtainMessage(301, null));
                        e.printStackTrace();
                    }
                    finally {
                        setCoverVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onFail(String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        String message = json.getString("message");
                        handler.sendMessage(handler.obtainMessage(900, message));
                    }
                    catch(Exception ee) {
                        // Code 301 shows the same login-failed text that code 401 uses.
                        handler.sendMessage(handler.obtainMessage(301, null));
                        ee.printStackTrace();
                    }
                    finally {
                        setCoverVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onError(String response) {
                    try {
                        handler.sendMessage(handler.obtainMessage(901, response));
                    }
                    catch(Exception ee) {
                        ee.printStackTrace();
                    }
                    finally {
                        setCoverVisibility(View.INVISIBLE);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 로그인(Login)
     */
    private void doLogin() {
        // email 점검
        String emailAddress = loginEmail.getText().toString().trim();
        if(!CheckUtil.isValidEmail(emailAddress)) {
            AlertDialogUtil.alertDialog(WelcomeActivity.this, getString(R.string.pop_title_error), getString(R.string.toast_valid_email), getString(R.string.pop_btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            return;
        }
        // password 점검
        final String password = loginPassword.getText().toString().trim();
        if(!CheckUtil.isValidPassword(password)) {
            AlertDialogUtil.alertDialog(WelcomeActivity.this, getString(R.string.pop_title_error), getString(R.string.toast_valid_password), getString(R.string.pop_btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            return;
        }

        setCoverVisibility(View.VISIBLE);
        try {
            // The body is SignInVo serialised with Gson, carrying the email and the password that
            // were typed or prefilled.
            OkHttpUtil.sendPostRequest(Domain.signIn(this), new Gson().toJson(new SignInVo(this, emailAddress, password), SignInVo.class), new OkHttpUtil.HttpCallback() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        json.getString("message");
                        // The "data" object is turned back into a string and saved as "keyJson",
                        // which initData later parses into UserKey. If "data" is missing, this
                        // throws and the login is reported with code 401.
                        JSONObject data = json.getJSONObject("data");
                        String keyJson = data.toString();
                        JPreferenceUtil.saveString(WelcomeActivity.this, "email", emailAddress);
                        JPreferenceUtil.saveString(WelcomeActivity.this, "keyJson", keyJson);
                        // Runs the whole key-loading step (initData, the minute stamp, starting
                        // ConnectActivity) inside the success callback, before the finally block
                        // hides the cover.
                        WelcomeActivity.this.startConnectActivity();
                    } catch (Exception e) {
                        handler.sendMessage(handler.obtainMessage(401, null));
                        e.printStackTrace();
                    }
                    finally {
                        setCoverVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onFail(String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        String message = json.getString("message");
                        // Code 900 shows the server's "message" text as the dialog body. An
                        // unparseable failure body gives 401 instead.
                        handler.sendMessage(handler.obtainMessage(900, message));
                    }
                    catch(Exception ee) {
                        handler.sendMessage(handler.obtainMessage(401, null));
                        ee.printStackTrace();
                    }
                    finally {
                        setCoverVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onError(String response) {
                    try {
                        handler.sendMessage(handler.obtainMessage(901, response));
                    }
                    catch(Exception ee) {
                        ee.printStackTrace();
                    }
                    finally {
                        setCoverVisibility(View.INVISIBLE);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The class is static, so it holds no implicit reference to the outer activity. The
     * no-argument Handler constructor binds it to the looper of the thread that creates it, which
     * is the main thread here, because the field initialiser runs while the activity is being
     * constructed.
     */
    private static class MsgHandler extends Handler {

        // 持有WelcomeActivity的弱引用，避免内存泄露;
        private final WeakReference<WelcomeActivity> activityWeakReference;
        // 需要传递WelcomeActivity对象;
        MsgHandler(WelcomeActivity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        /**
         * 收到消息后根据msg.what做出相应操作
         */
        @Override
        public void handleMessage(Message msg) {
            // A message that arrives after the screen was left, or collected, is dropped.
            final WelcomeActivity activity = activityWeakReference.get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed())
                return;
            // Codes: 100 and 101 show the email-sent note, 300 the reset note, 301 and 401 login
            // failed, 201 registration failed, 900 the server's message from msg.obj, and 901 the
            // fixed blocked text. Any other code shows nothing.
            switch(msg.what) {
            case 100:
                AlertDialogUtil.alertDialog(activity, activity.getString(R.string.pop_title_note), activity.getString(R.string.toast_check_email_sent), activity.getString(R.string.pop_btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                break;
            case 101:
                AlertDialogUtil.alertDialog(activity, activity.getString(R.string.pop_title_note), activity.getString(R.string.toast_check_email_sent), activity.getString(R.string.pop_btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                break;
            case 301:
                AlertDialogUtil.alertDialog(activity, activity.getString(R.string.pop_title_error), activity.getString(R.string.toast_login_failed), activity.getString(R.string.pop_btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                break;
            case 300:
                AlertDialogUtil.alertDialog(activity, activity.getString(R.string.pop_title_note), activity.getString(R.string.toast_reset_pw), activity.getString(R.string.pop_btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                break;
            case 900:
                // msg.obj is cast to String. Every sender of 900 passes the "message" string read
                // from the server's failure body.
                AlertDialogUtil.alertDialog(activity, activity.getString(R.string.pop_title_error), (String)msg.obj, activity.getString(R.string.pop_btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                break;
            case 201:
                AlertDialogUtil.alertDialog(activity, activity.getString(R.string.pop_title_error), activity.getString(R.string.toast_register_failed), activity.getString(R.string.pop_btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                break;
            case 901:
                // The dialog text comes only from the string resource, and msg.obj is not read.
                String text = activity.getString(R.string.pop_msg_blocked);
                AlertDialogUtil.alertDialog(activity, activity.getString(R.string.pop_title_error), text, activity.getString(R.string.pop_btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                break;
            case 401:
                AlertDialogUtil.alertDialog(activity, activity.getString(R.string.pop_title_error), activity.getString(R.string.toast_login_failed), activity.getString(R.string.pop_btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Takes a View visibility constant: VISIBLE shows the blocking cover, INVISIBLE hides it.
     */
    private void setCoverVisibility(int visibility) {
        // Called before each request and in the finally block of every request callback. The value
        // is passed straight to View.setVisibility.
        coverAll.setVisibility(visibility);
    }

    /**
     * Rebuilds the session from the saved "keyJson": it parses the UserKey, stores it in
     * Constant.userKey, saves its expiration and token, and generates one tunnel per key entry.
     * Any exception, including a parse failure, is printed and the method returns. The caller then
     * carries on and opens ConnectActivity regardless.
     */
    private void initData() {
        try {
            String keyJson = JPreferenceUtil.getString(this, "keyJson", "");
            // The empty default has length 0 and stops here with a toast. A string of length 2,
            // such as "{}", gets through to Gson.
            if(keyJson.length() < 2) {
                ToastUtil.failed(this, getString(R.string.toast_load_data_failed), Gravity.BOTTOM);
                return;
            }
            // The parsed object is put into the static Constant.userKey first, because the save
            // and update calls that follow act on that same object.
            Constant.userKey = new Gson().fromJson(keyJson, UserKey.class);
            Constant.userKey.saveExpiration(this);
            Constant.userKey.saveToken(this);
            Constant.userKey.update();

            Application.Companion.get();
            // The manager that turns each parsed config into a named tunnel in the loop below.
            TunnelManager tunnelManager = Application.Companion.getTunnelManager();
            for(KeyData keyData : Constant.userKey.getUserkey()) {
                // Each entry has its own try block, so one malformed config is printed and skipped
                // while the remaining entries still generate.
                try {
                    // The config text is encoded as UTF-8 bytes so Config.parse can read it as a
                    // stream. The tunnel is named after the entry's country.
                    byte[] bytes = keyData.getConfig().getBytes(StandardCharsets.UTF_8);
                    InputStream is = new ByteArrayInputStream(bytes);
                    Config config = Config.parse(is);
                    tunnelManager.generate(keyData.getCountry(), config);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

}
