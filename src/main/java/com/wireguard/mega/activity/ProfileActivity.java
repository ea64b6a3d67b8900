/*
 * Shows the stored email, a login time derived from the stored "min" value, and a payment list
 * fetched from the server. onCreate binds the views and the adapter, then loadPayments posts
 * progress and result messages to MsgHandler. The handler refills the shared listPayment and
 * refreshes the adapter. The email label also carries a rapid-tap counter that opens MainActivity.
 */
package com.wireguard.mega.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.wireguard.android.R;
import com.wireguard.android.activity.MainActivity;
import com.wireguard.mega.adapter.AdapterPayment;
import com.wireguard.mega.config.Domain;
import com.wireguard.mega.model.ModelPayment;
import com.wireguard.mega.redirect.vo.QueryPaymentVo;
import com.wireguard.mega.util.DateTimeUtil;
import com.wireguard.mega.util.JPreferenceUtil;
import com.wireguard.mega.util.OkHttpUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {
    private AdapterPayment adapterPayment;
    /**
     * The same list instance backs adapterPayment, so case 200 clears and refills it in place;
     * assigning a new list would detach it from the adapter.
     */
    private List<ModelPayment> listPayment = new ArrayList<>();
    private ListView listViewPayment;
    private ProgressBar prgPayments;

    /**
     * Tap-counter state for the email label: the number of taps counted so far and the time of the
     * last counted tap, in milliseconds.
     */
    private int clickCnt = 0;
    private long clickMillis = 0;
    private final MsgHandler handler = new MsgHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        // initView must run first: the handler's cases use prgPayments and adapterPayment, which
        // are bound there.
        initView();

        loadPayments();

    }

    /**
     * Weak reference so pending network messages do not keep the activity alive; a message that
     * arrives after the screen was left, or collected, is dropped.
     */
    private static class MsgHandler extends Handler {
        private final WeakReference<ProfileActivity> activityWeakReference;

        MsgHandler(ProfileActivity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final ProfileActivity activity = activityWeakReference.get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed())
                return;
            // Code 100 shows the spinner, 101 hides it after a failed or errored request, and 200
            // parses a successful response.
            switch (msg.what) {
                case 100: {
                    activity.prgPayments.setVisibility(View.VISIBLE);
                    break;
                }
                case 101: {
                    activity.prgPayments.setVisibility(View.INVISIBLE);
                    break;
                }
                case 200: {
                    try {
                        String response = (String)msg.obj;
                        JSONObject result = new JSONObject(response);
                        // A missing key throws JSONException into the catch, which skips the rest
                        // of this case; the finally block still hides the spinner.
                        JSONObject data = (JSONObject)result.get("data");
                        JSONArray array = (JSONArray)data.get("payments");
                        activity.listPayment.clear();

                        for(int i=0;i<array.length();i++) {
                            JSONObject jo = array.getJSONObject(i);
                            long date = jo.getLong("date");
                            String name = jo.getString("name");
                            int days = jo.getInt("days");
                            double price = jo.getDouble("price");
                            String currency = jo.getString("currency");

                            ModelPayment mp = new ModelPayment(date, name, days, price, currency);
                            activity.listPayment.add(mp);
                        }

                        activity.adapterPayment.notifyDataSetChanged();

                        //Profile 하단 첫 번쨰꺼를 가져온다.
                        TextView tvSubs = activity.findViewById(R.id.tvSubs);
                        // Only the first payment in server order sets the subscription label,
                        // using its method when non-null and otherwise its name; an empty array
                        // leaves the label unchanged.
                        ModelPayment payment = activity.listPayment.isEmpty() ? null : activity.listPayment.get(0);
                        if(payment != null) {
                            tvSubs.setText(payment.getMethod() == null ? payment.getName() : payment.getMethod());
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    finally {
                        activity.prgPayments.setVisibility(View.INVISIBLE);
                    }
                    break;
                }
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Queues 100 before sending so the spinner shows, then reports a success body as 200 and any
     * failure or error as 101, which only hides the spinner and leaves the list untouched.
     */
    private void loadPayments() {
        try {
            handler.sendMessage(handler.obtainMessage(100, null));

            //사용자 이메일 주소를 얻어온다.
            String email = JPreferenceUtil.getString(ProfileActivity.this, "email", "");
            QueryPaymentVo vo = new QueryPaymentVo(ProfileActivity.this, email);
            String json = new Gson().toJson(vo, QueryPaymentVo.class);

            OkHttpUtil.sendPostRequest(Domain.queryPayments(ProfileActivity.this), json, new OkHttpUtil.HttpCallback() {
                @Override
                public void onSuccess(String response) {
                    handler.sendMessage(handler.obtainMessage(200, response));
                }

                @Override
                public void onFail(String response) {
                    handler.sendMessage(handler.obtainMessage(101, null));
                }

                @Override
                public void onError(String response) {
                    handler.sendMessage(handler.obtainMessage(101, null));
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }


    }

    private void initView() {
        ImageView ivBack = findViewById(R.id.ivBack);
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
                    // As on the other screens, the release restores the normal image and closes
                    // the screen.
                    finish();
                }

                return true;
            }
        });

        TextView tvEmail = findViewById(R.id.tvEmail);

        // More than ten rapid taps on the email open MainActivity
        tvEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap sets clickMillis, finds delta near 0, and counts 1. Each later tap
                // within 200 ms of the previous counted tap adds 1 and moves clickMillis forward.
                // A gap over 200 ms resets the count to 0 without counting that tap. The eleventh
                // counted tap makes clickCnt 11, passes the greater-than-10 test, resets the count
                // and starts MainActivity.
                if (clickCnt == 0)
                    clickMillis = System.currentTimeMillis();
                long delta = System.currentTimeMillis() - clickMillis;
                if (delta > 200) {
                    clickCnt = 0;
                } else {
                    clickCnt++;
                    clickMillis = System.currentTimeMillis();
                }
                if (clickCnt > 10) {
                    clickCnt = 0;
                    Intent intent = new Intent(ProfileActivity.this, MainActivity.class);
                    startActivity(intent);
                }

                System.out.println(String.format("delta = %d, clickCnt = %d", delta, clickCnt));
            }
        });

        tvEmail.setText(JPreferenceUtil.getString(ProfileActivity.this, "email", ""));

        TextView tvLogin = findViewById(R.id.tvLogin);

        int loginMin = JPreferenceUtil.getInt(ProfileActivity.this, "min", 0);

        // The stored value is multiplied by 60 before formatting, so 5 becomes 300; CouponActivity
        // resets "min" to 0 when a coupon is applied.
        int last = loginMin*60;

        tvLogin.setText(DateTimeUtil.convertTimeStampToDate(last));


        prgPayments = findViewById(R.id.prg_payments);
        listViewPayment = findViewById(R.id.tab_payment_list);
        adapterPayment = new AdapterPayment(ProfileActivity.this, listPayment);
        listViewPayment.setAdapter(adapterPayment);
        listViewPayment.setSelector(R.drawable.selector_listview);
    }
}
