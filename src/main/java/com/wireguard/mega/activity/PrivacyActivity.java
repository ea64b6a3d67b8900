/*
 * Shows privacy text fetched from the server and returns RESULT_OK to the caller when the user
 * agrees. onCreate binds the views first, then posts the request. The success callback writes the
 * response's "message" field into tvPrivacy on the UI thread.
 */
package com.wireguard.mega.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.wireguard.android.R;
import com.wireguard.mega.config.Domain;
import com.wireguard.mega.redirect.vo.PrivacyVo;
import com.wireguard.mega.util.OkHttpUtil;

import org.json.JSONObject;

public class PrivacyActivity extends AppCompatActivity {
    /**
     * Assigned in initView, which runs before the request so the success callback finds it set.
     */
    private TextView tvPrivacy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        initView();

        try {
            //Privacy를 가져온다.
            PrivacyVo vo = new PrivacyVo(PrivacyActivity.this, "reddragon");
            // The body is the Gson form of PrivacyVo, built from the context and a fixed string.
            String json = new Gson().toJson(vo, PrivacyVo.class);

            OkHttpUtil.sendPostRequest(Domain.privacy(PrivacyActivity.this), json, new OkHttpUtil.HttpCallback() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject result = new JSONObject(response);
                        String answer = result.getString("message");

                        // setText is posted with runOnUiThread because views may only be changed
                        // on the main thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tvPrivacy.setText(answer);
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // On failure or error the response is only printed, so tvPrivacy keeps its
                // previous text.
                @Override
                public void onFail(String response) {
                    try {
                        System.out.println(response);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String response) {
                    try {
                        System.out.println(response);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        catch (Exception e) {
            // Catches exceptions thrown while building or sending the request, so the screen still
            // opens, just without the fetched text.
            e.printStackTrace();
        }
    }

    private void initView() {
        ImageView ivBack = findViewById(R.id.ivBack);
        // Returns true for every event: pressing swaps in the pressed image, and releasing
        // restores it and closes the screen without setResult, so the caller sees the default
        // RESULT_CANCELED.
        ivBack.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        ivBack.setImageDrawable(getDrawable(R.drawable.backward_press));
                    }
                }
                else if(event.getAction() == MotionEvent.ACTION_UP) {
                    // Only the image swap needs API 23; the tap leaves the screen on every version.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        ivBack.setImageDrawable(getDrawable(R.drawable.backward));
                    }
                    finish();
                }

                return true;
            }
        });

        final TextView tvAgree = findViewById(R.id.tvAgree);
        // Agreement is signalled only by RESULT_OK with an empty intent, set on release just
        // before the screen closes.
        tvAgree.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    tvAgree.setBackgroundResource(R.drawable.btn_login_press);
                }
                else if(event.getAction() == MotionEvent.ACTION_UP) {
                    tvAgree.setBackgroundResource(R.drawable.btn_login);

                    Intent intent = new Intent();
                    PrivacyActivity.this.setResult(RESULT_OK, intent);
                    finish();
                }
                return true;
            }
        });

        tvPrivacy = findViewById(R.id.tvPrivacy);
    }
}
