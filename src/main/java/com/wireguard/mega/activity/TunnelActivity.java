/*
 * Shows the user's tunnel entries in a list and measures each entry's latency on request. The list
 * adapter is built over Constant.getUserkey(). The refresh button blanks every entry's time, then
 * a background thread pings each peer host in turn, stores the average delay on that KeyData and
 * asks the UI thread to redraw the list. Releasing the back arrow returns RESULT_OK with an
 * "updated" extra.
 */
package com.wireguard.mega.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.wireguard.android.R;
import com.wireguard.mega.adapter.AdapterTunnel;
import com.wireguard.mega.config.Constant;
import com.wireguard.mega.model.KeyData;
import com.wireguard.mega.util.PingUtil;

public class TunnelActivity extends AppCompatActivity{

    AdapterTunnel adapterTunnel;

    /**
     * Sent back as the "updated" extra; no shown code changes it from true.
     */
    private boolean updated=true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tunnel);

        initViews();
    }

    private void initViews(){
        final ImageView ivBack=findViewById(R.id.ivBack);
        // Consumes the whole gesture: the pressed image shows on down, and on up the normal image
        // returns and the activity finishes with its result. Images are swapped only on API 23 and
        // up, where Context.getDrawable(int) exists.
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
                    Intent intent=new Intent();
                    intent.putExtra("updated",updated);
                    setResult(RESULT_OK,intent);
                    TunnelActivity.this.finish();
                }
                return true;
            }
        });
        FloatingActionButton btRefresh=findViewById(R.id.btRefresh);
        btRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blanking the times first makes entries still waiting for their ping show empty
                // rather than an old delay.
                clear();
                refresh();
            }
        });
        adapterTunnel=new AdapterTunnel(this, Constant.getUserkey());
        ListView tunnels=findViewById(R.id.lvTunnels);
        tunnels.setAdapter(adapterTunnel);
        adapterTunnel.notifyDataSetChanged();
    }

    private void clear(){
        for (KeyData data:Constant.userKey.getUserkey()){
            data.setTime("");
        }
        adapterTunnel.notifyDataSetChanged();
    }

    private void refresh(){
        Runnable pingRunnable=new PingRunnable();
        // Each tap starts a new thread, keeping the network pings off the UI thread.
        Thread pingThread=new Thread(pingRunnable);
        pingThread.start();
    }

    private class PingRunnable implements Runnable{
        @Override
        public void run() {
            for (KeyData data:Constant.userKey.getUserkey()){
                String endpoint=data.getPeer().getEndpoint();
                int num=(int) PingUtil.pingGetAvgDelay(endpoint.substring(0, endpoint.lastIndexOf(':')));
                final String str=String.format("%dms",num);
                data.setTime(str);
                // Adapter changes must be signalled on the UI thread, so each finished ping posts
                // a redraw and the rows fill in one by one.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapterTunnel.notifyDataSetChanged();
                    }
                });
            }
        }
    }
}
