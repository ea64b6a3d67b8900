/*
 * Image view that shows a bitmap fetched from a URL with Glide; calling setImageUrl records the
 * URL and starts the load into this view.
 */
package com.wireguard.mega.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

public class NetworkImageView extends AppCompatImageView {
    private String imageUrl;
    private RequestBuilder<Bitmap> glideRequest; // 添加Glide请求的引用
    public NetworkImageView(Context context) {
        super(context);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setImageUrl(String url) {
        imageUrl = url;
        // Glide.with(this) ties the request to this view's lifecycle, and loading into the same
        // view replaces any request still pending for it.
        glideRequest = Glide.with(this).asBitmap().load(imageUrl);
        glideRequest.into(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
