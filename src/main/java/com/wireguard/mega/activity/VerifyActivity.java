/*
 * Confirms an email address with a four-digit code typed on an on-screen keypad. sendCode posts
 * the address and Global.activeCode to the server, and the HTTP callbacks only post SENT or FAILED
 * messages to MsgHandler, which updates the hint and starts a once-per-second tick. Each tick
 * redraws the mm:ss countdown and advances the blink state set by checkCode. A correct code turns
 * green and, two ticks later, finishes the activity with RESULT_OK and Global.activated set. A
 * wrong code flashes red, then turns white again. Back clears Global.activated and finishes
 * without a result.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.wireguard.android.R;
import com.wireguard.mega.config.Domain;
import com.wireguard.mega.config.Global;
import com.wireguard.mega.redirect.vo.ValidEmailVo;
import com.wireguard.mega.util.OkHttpUtil;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class VerifyActivity extends AppCompatActivity {

    /**
     * Countdown length in seconds; 180 shows as 03:00.
     */
    private final int countdown_init=180;
    private TextView tvTimeCounter,tvSentHint;
    private TextView[] tvVerifys=new TextView[4];
    private TextView[] tvKeys=new TextView[10];
    /**
     * Digits typed so far, from zero to four characters.
     */
    private String inputCode="";
    /**
     * -1 when idle; 1 and 2 follow a wrong code, 11 and 12 a correct one.
     */
    private int blink=-1;
    private int seconds=countdown_init;
    /**
     * Created with no arguments, so it binds to the Looper of the thread that constructs the
     * activity.
     */
    private Handler task=new Handler();
    private Runnable runnable=new Runnable() {
        @Override
        public void run() {
            // At 00:00 the ticks go on, so a code typed after the countdown still ends its blink.
            if(seconds>0){
                seconds--;
            }
            handler.sendMessage(handler.obtainMessage(MsgID.TIMER,null));
            // Re-posts itself, so the tick repeats until endTask removes it.
            task.postDelayed(this,1000);
        }
    };
    /**
     * Set by the first startTask, so later successful sends show the resent text instead of the
     * sent text.
     */
    private boolean started=false;
    /**
     * Assigned in the constructor because MsgHandler needs this.
     */
    private final MsgHandler handler;

    // Message codes handled by MsgHandler
    private static class MsgID{
        static final int SENT=100;
        static final int TIMER=101;
        static final int FAILED=102;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify);

        initViews();

        // The first code is sent as soon as the screen opens.
        sendCode();
    }

    private void initViews(){
        tvTimeCounter=findViewById(R.id.tvTimeCounter);
        tvSentHint=findViewById(R.id.tvSentHint);

        TextView tvEmail=findViewById(R.id.tvEmail);
        tvEmail.setText(Global.emailAddress);

        final ImageView ivBack=findViewById(R.id.ivBack);
        ivBack.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN){
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                        ivBack.setImageDrawable(getDrawable(R.drawable.backward_press));
                    }
                }
                else if (event.getAction() == MotionEvent.ACTION_UP){
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                        ivBack.setImageDrawable(getDrawable(R.drawable.backward));
                    }
                    // Leaving this way marks the address as not activated and stops the tick; no
                    // result is set.
                    Global.activated=false;
                    endTask();
                    VerifyActivity.this.finish();
                }
                return true;
            }
        });

        TextView tvResend=findViewById(R.id.tvResend);
        tvResend.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN){
                    v.setBackgroundResource(R.drawable.btn_login_press);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP){
                    v.setBackgroundResource(R.drawable.btn_login);
                    // Resend shows 03:00 and stops the old tick at once; the countdown restarts
                    // only when the server answers with SENT.
                    seconds=countdown_init;
                    endTask();
                    updateTimeCounter();

                    sendCode();
                }
                return true;
            }
        });

        LinearLayout llKeyBs=findViewById(R.id.llKeyBs);
        final ImageView tvKeyBs=findViewById(R.id.tvKeyBs);
        llKeyBs.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN){
                    tvKeyBs.setBackgroundResource(R.drawable.deletekey_press);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP){
                    tvKeyBs.setBackgroundResource(R.drawable.deletekey);
                    // Backspace: each character becomes its own element, and copying all but the
                    // last drops one digit, so "123" becomes "12". On an empty code, nothing is
                    // copied.
                    String[] codes=inputCode.split("");
                    inputCode="";
                    for(int i=0;i<codes.length-1;i++){
                        if(i>=4){
                            break;
                        }
                        inputCode+=codes[i];
                    }
                    showCode();
                }
                return true;
            }
        });

        for (int i=0;i<4;i++){
            // Boxes and keys are found by offset from the first id, which works only if those ids
            // are consecutive.
            tvVerifys[i]=findViewById(R.id.tvVerify1+i);
        }

        for (int i=0;i<10;i++){
            tvKeys[i]=findViewById(R.id.tvKey0+i);
            tvKeys[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Index of the touched key, 0 for tvKey0 up to 9.
                    int key=v.getId()-R.id.tvKey0;
                    if (event.getAction() == MotionEvent.ACTION_DOWN){
                        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                            tvKeys[key].setTextColor(getColor(R.color.title_login_color));
                        }
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP){
                        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                            tvKeys[key].setTextColor(getColor(R.color.white));
                        }
                        String[] keys={"0","1","2","3","4","5","6","7","8","9",};
                        // Further digits are ignored once four are entered; the fourth digit
                        // triggers the check through showCode.
                        if(inputCode.length()<4){
                            inputCode+=keys[key];
                            showCode();
                        }
                    }
                    return true;
                }
            });
        }
    }

    private void showCode(){
        if (inputCode.length()<1){
            for (int i=0;i<4;i++){
                tvVerifys[i].setText("");
            }
        }
        // Puts each character in its own box and blanks the rest, so "37" fills boxes 0 and 1 and
        // clears boxes 2 and 3.
        String[] codes=inputCode.split("");
        int i;
        for (i=0;i<codes.length;i++){
            if(i>=4){
                break;
            }
            tvVerifys[i].setText(codes[i]);
        }
        for(;i<4;i++){
            tvVerifys[i].setText("");
        }
        if (inputCode.length()==4){
            checkCode();
        }
    }

    private void blinkCode(int color){
        for (int i=0;i<4;i++){
            tvVerifys[i].setTextColor(color);
        }
    }

    // Advances the blink state on each timer tick: 1->2 resets the colour after a wrong code,
    // 11->12 finishes the activity after a correct one.
    private void clearBlink(){
        // No blink is pending, so the tick only updated the countdown.
        if (blink==-1) return;
        if (blink==1 || blink==11){
            blink++;
        }
        else if (blink==2){
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                blinkCode(getColor(R.color.white));
            }
            blink=-1;
        }
        else if (blink==12){
            Global.activated=true;
            Intent intent=new Intent();
            setResult(RESULT_OK,intent);
            endTask();
            VerifyActivity.this.finish();
        }
    }

    private void checkCode(){
        // The colour stays until clearBlink runs on later ticks. Ticks run only after SENT or
        // FAILED, so a code checked before either keeps its colour until then.
        if(inputCode.equals(Global.activeCode)){
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                blinkCode(getColor(R.color.green));
            }
            blink=11;
        }
        else{
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                blinkCode(getColor(R.color.red));
            }
            blink=1;
        }
    }

    private void sendCode(){
        // On resend, the current code is reused and a new one is made only when none exists, so
        // the code from an earlier mail still matches.
        if(!Global.hasActiveCode()){
            Global.randomCode();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            tvSentHint.setTextColor(getColor(R.color.red));
        }
        tvSentHint.setText(getString(R.string.toast_msg_sending));
        OkHttpUtil.sendPostRequest(Domain.checkEmail(this),
                new Gson().toJson(new ValidEmailVo(this, Global.emailAddress, Global.activeCode),
                        ValidEmailVo.class), new OkHttpUtil.HttpCallback() {
                    @Override
                    public void onSuccess(String str) {
                        try{
                            JSONObject jsonObject=new JSONObject(str);
                            // A reply without a "message" key throws here and is reported as
                            // FAILED.
                            jsonObject.getString("message");
                            handler.sendMessage(handler.obtainMessage(MsgID.SENT,null));
                        }
                        catch(Exception e){
                            e.printStackTrace();
                            handler.sendMessage(handler.obtainMessage(MsgID.FAILED,null));
                        }
                    }

                    @Override
                    public void onFail(String str) {
                        // Only this path passes the response text on, so FAILED can show the
                        // server's own message.
                        handler.sendMessage(handler.obtainMessage(MsgID.FAILED,str));
                    }

                    @Override
                    public void onError(String str) {
                        handler.sendMessage(handler.obtainMessage(MsgID.FAILED,null));
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Removes any pending tick so it cannot run after the activity is gone.
        endTask();
        super.onDestroy();
    }

    private void startTask(){
        started=true;
        seconds=countdown_init;
        // Redraws the counter at once, then ticks every second.
        handler.sendMessage(handler.obtainMessage(MsgID.TIMER,null));
        task.postDelayed(runnable,1000);
    }

    private void endTask(){
        // Resets seconds as well, so the next redraw shows 03:00.
        seconds=countdown_init;
        task.removeCallbacks(runnable);
    }

    private void updateTimeCounter(){
        // For example, 65 seconds shows as 01:05.
        String time=String.format("%02d:%02d",seconds/60,seconds%60);
        tvTimeCounter.setText(time);
    }

    private static class MsgHandler extends Handler{
        /**
         * Holds the activity weakly, so queued messages do not keep it in memory. Messages that
         * arrive after it is destroyed are dropped.
         */
        private final WeakReference<VerifyActivity> activityWeakReference;

        MsgHandler(VerifyActivity activity){
            activityWeakReference=new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            VerifyActivity activity=activityWeakReference.get();
            if(activity==null || activity.isDestroyed()){
                return;
            }
            switch(msg.what){
                case MsgID.SENT:
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                        activity.tvSentHint.setTextColor(activity.getColor(R.color.btn_forgot_color1));
                    }
                    String text=activity.getString(activity.started
                            ?R.string.toast_msg_resent:R.string.toast_msg_sent);
                    activity.tvSentHint.setText(text);
                    activity.startTask();
                    break;

                case MsgID.TIMER:
                    activity.updateTimeCounter();
                    activity.clearBlink();
                    break;

                // The server's own message when the failure has one; no countdown runs, but the
                // ticks at 00:00 still end the blink of a code typed from an earlier mail.
                case MsgID.FAILED:
                    String why=activity.getString(R.string.pop_msg_subs_query_nonet);
                    try{
                        // A null obj, as sent from onError, makes this throw and keeps the default
                        // text.
                        why=new JSONObject((String) msg.obj).getString("message");
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                    activity.tvSentHint.setText(why);
                    // Shows 00:00 and starts ticking at once, without waiting a second.
                    activity.seconds=0;
                    activity.task.post(activity.runnable);
                    break;
            }
            super.handleMessage(msg);
        }
    }

    public VerifyActivity(){
        handler = new MsgHandler(this);
    }
}
