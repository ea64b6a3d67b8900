/*
 * Lets the user enter a coupon code, checks it with the server, asks for confirmation, then
 * applies it and returns the new expiry to the caller. A release on the check button runs
 * doCheckCoupon. Its network callbacks post numbered messages to MsgHandler rather than showing
 * dialogs themselves. Code 101 leads to doApplyCoupon's dialog and then to applyCoupon, whose
 * success posts 104. The coverAll overlay is shown before each request and hidden in each
 * callback's finally block.
 */
package com.wireguard.mega.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.wireguard.android.R;
import com.wireguard.mega.config.Domain;
import com.wireguard.mega.model.ModelCoupon;
import com.wireguard.mega.redirect.vo.CouponApplyVo;
import com.wireguard.mega.redirect.vo.CouponCheckVo;
import com.wireguard.mega.util.AlertDialogUtil;
import com.wireguard.mega.util.JPreferenceUtil;
import com.wireguard.mega.util.OkHttpUtil;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class CouponActivity extends AppCompatActivity {
    private EditText couponKey;
    private TextView checkButton;
    /**
     * Overlay made visible while a request is in flight and hidden in each callback's finally
     * block, so it clears whether parsing succeeds or throws.
     */
    RelativeLayout coverAll;


    /**
     * Set to true only in the OK handler of the applied-coupon dialog, just before it is returned
     * to the caller as the "updated" extra.
     */
    private boolean updated = false;
    /**
     * Created in the field initializer, so it binds to the looper of the thread that builds the
     * activity; network callbacks send it codes 100 to 104 instead of touching the UI.
     */
    private final MsgHandler handler = new MsgHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        initViews();
    }

    /**
     * Maps message codes to dialogs: 100 and 102 show a server message as an error, 101 opens the
     * apply confirmation, 103 shows a fixed blocked message, and 104 confirms an applied coupon.
     */
    private static class MsgHandler extends Handler {
        private final WeakReference<CouponActivity> activityWeakReference;

        MsgHandler(CouponActivity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // A message that arrives after the screen was left, or collected, is dropped.
            final CouponActivity activity = activityWeakReference.get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed())
                return;
            switch (msg.what) {
                case 100: {
                    // For 100 the object is the server's message from a check response whose valid
                    // flag was false.
                    String message = (String)msg.obj;
                    AlertDialogUtil.alertDialog(activity, activity.getString(R.string.pop_title_error), message, activity.getString(R.string.pop_btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    break;
                }
                case 101: {
                    // Only a coupon whose valid flag was true arrives here; nothing is applied
                    // until the user confirms.
                    ModelCoupon coupon = (ModelCoupon)msg.obj;
                    activity.doApplyCoupon(coupon);

                    break;
                }
                case 102: {
                    String message = (String)msg.obj;
                    AlertDialogUtil.alertDialog(activity, activity.getString(R.string.pop_title_error), message, activity.getString(R.string.pop_btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    break;
                }
                case 103: {
                    // Code 103 carries no object; the onError response text is not shown, only
                    // this fixed string.
                    String message = activity.getString(R.string.pop_msg_blocked);
                    AlertDialogUtil.alertDialog(activity, activity.getString(R.string.pop_title_error), message, activity.getString(R.string.pop_btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    break;
                }
                case 104: {
                    // Seconds value computed in applyCoupon; nothing is stored until this dialog's
                    // OK handler runs.
                    Integer expiration = (Integer)msg.obj;
                    AlertDialogUtil.alertDialog(activity, activity.getString(R.string.pop_title_note), activity.getString(R.string.toast_apply_coupon), activity.getString(R.string.pop_btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.dismiss();
                            // Stores the new expiry and resets "min" to 0, which ProfileActivity
                            // later reads for its login line.
                            JPreferenceUtil.saveInt(activity, "expire", expiration);
                            JPreferenceUtil.saveInt(activity, "min", 0);
                            activity.updated = true;

                            Intent intent = new Intent();
                            intent.putExtra("updated", activity.updated);
                            // The caller receives RESULT_OK with updated=true; leaving the screen
                            // any other way sets no result here.
                            activity.setResult(RESULT_OK, intent);
                            activity.finish();
                        }
                    });
                    break;
                }
            }
        }
    }

    private void initViews() {
        ImageView ivBack = findViewById(R.id.ivBack);
        // Returns true for every event, so it consumes the whole gesture: pressing swaps in the
        // pressed image, and releasing restores it and closes the screen.
        ivBack.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        ivBack.setImageDrawable(getDrawable(R.drawable.backward_press));
                    }
                }
                else if(event.getAction() == MotionEvent.ACTION_UP) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        ivBack.setImageDrawable(getDrawable(R.drawable.backward));
                    }
                    // Only the image swap needs API 23; the tap leaves the screen on every version.
                    finish();

                }

                return true;
            }
        });
        couponKey = findViewById(R.id.couponKey);
        checkButton = findViewById(R.id.checkButton);
        // Same press/release pattern as the back image; the check runs on ACTION_UP because the
        // listener consumes every event, so no click listener fires.
        checkButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    checkButton.setBackgroundResource(R.drawable.btn_login_press);
                }
                else if(event.getAction() == MotionEvent.ACTION_UP) {
                    checkButton.setBackgroundResource(R.drawable.btn_login);
                    doCheckCoupon();
                }

                return true;
            }
        });

        coverAll = findViewById(R.id.coverAll);
    }

    /**
     * Rejects codes shorter than 12 characters locally, then posts the code to the check endpoint.
     * The text is not trimmed, so 11 characters plus a space pass the length test.
     */
    private void doCheckCoupon() {
        String code = couponKey.getText().toString();
        if(code == null || code.length() < 12) {
            AlertDialogUtil.alertDialog(this, getString(R.string.pop_title_error), getString(R.string.toast_valid_coupon), getString(R.string.pop_btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            return;
        }
        else {
            //쿠폰코드 유효성 체크를 진행한다.

            coverAll.setVisibility(View.VISIBLE);

            CouponCheckVo vo = new CouponCheckVo(CouponActivity.this, code);
            String json = new Gson().toJson(vo, CouponCheckVo.class);

            OkHttpUtil.sendPostRequest(Domain.checkCoupon(CouponActivity.this), json, new OkHttpUtil.HttpCallback() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject result = new JSONObject(response);

                        // A missing field or a data value that is not an object throws here and
                        // lands in the catch, so no dialog is shown; the overlay still hides in
                        // finally.
                        String message = result.getString("message");
                        JSONObject data = (JSONObject)result.get("data");

                        String name = data.getString("name");
                        int days = data.getInt("days");
                        // This local shadows the couponKey EditText for the rest of the block; the
                        // server's key, not the typed text, is what applyCoupon later sends.
                        String couponKey = data.getString("couponkey");
                        boolean valid = data.getBoolean("valid");

                        // True sends the parsed coupon as 101; false sends the server's message as
                        // 100, so an invalid code is explained in the server's wording.
                        if(valid) {
                            ModelCoupon coupon = new ModelCoupon(name, days, couponKey, valid);
                            handler.sendMessage(handler.obtainMessage(101, coupon));
                        }
                        else {
                            handler.sendMessage(handler.obtainMessage(100, message));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finally {
                        coverAll.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onFail(String response) {
                    try {
                        JSONObject result = new JSONObject(response);

                        String message = result.getString("message");

                        handler.sendMessage(handler.obtainMessage(102, message));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finally {
                        coverAll.setVisibility(View.INVISIBLE);
                    }

                }

                @Override
                public void onError(String response) {
                    try {
                        // Ignores the response text and asks the handler for the fixed blocked
                        // message.
                        handler.sendMessage(handler.obtainMessage(103));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finally {
                        coverAll.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Builds the confirmation from the coupon's days and name, e.g. days 30 gives "valid coupon
     * for 30 days" under the coupon name as title. Only OK calls applyCoupon.
     */
    private void doApplyCoupon(ModelCoupon mc) {
        //그 안에서 또 확인을 받는다.
        String msg = String.format("This is a valid coupon for %d days.\nUse it to renew your subscription now?", mc.getDays());
        AlertDialogUtil.alertDialog(CouponActivity.this, mc.getName(), msg, getString(R.string.pop_btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // applyCoupon only starts the asynchronous request, so the dismiss that
                        // follows does not wait for its result.
                        applyCoupon(mc);
                        dialog.dismiss();
                    }
                }, getString(R.string.pop_btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Posts the stored email and the server-issued coupon key to the apply endpoint; success sends
     * the converted expiration as 104, and failures reuse codes 102 and 103.
     */
    private void applyCoupon(ModelCoupon coupon) {
        String email = JPreferenceUtil.getString(CouponActivity.this, "email", "");

        coverAll.setVisibility(View.VISIBLE);

        CouponApplyVo vo = new CouponApplyVo(CouponActivity.this, email, coupon.getCouponkey());
        String json = new Gson().toJson(vo, CouponApplyVo.class);

        OkHttpUtil.sendPostRequest(Domain.applyCoupon(CouponActivity.this), json, new OkHttpUtil.HttpCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject result = new JSONObject(response);

                    String message = result.getString("message");
                    JSONObject data = (JSONObject)result.get("data");

                    long expiration = data.getLong("expiration");

                    // Divides by 1000 with truncation before narrowing to int, e.g. 1,234,567
                    // becomes 1,234; a quotient above Integer.MAX_VALUE keeps only its low 32
                    // bits.
                    int expire = (int)(expiration/1000L);

                    handler.sendMessage(handler.obtainMessage(104, expire));

                } catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    coverAll.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onFail(String response) {
                try {
                    JSONObject result = new JSONObject(response);

                    String message = result.getString("message");

                    handler.sendMessage(handler.obtainMessage(102, message));

                } catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    coverAll.setVisibility(View.INVISIBLE);
                }

            }

            @Override
            public void onError(String response) {
                try {
                    handler.sendMessage(handler.obtainMessage(103));

                } catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    coverAll.setVisibility(View.INVISIBLE);
                }
            }
        });
    }


}
