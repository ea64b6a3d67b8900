/*
 * Image view that loads a picture from a URL with Glide, taking the URL from the imageUrl XML
 * attribute on inflation or from setImageUrl later.
 */
package com.wireguard.android.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import com.wireguard.android.R

class NetworkImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {


    /**
     * Views created in code pass null attrs, so no attribute is read and nothing loads until
     * setImageUrl is called.
     */
    init {
        if (attrs != null) {
            val typedArray =
                context.obtainStyledAttributes(attrs, R.styleable.NetworkImageView)

            // Retrieve the imageUrl attribute from the typed array
            val imageUrl = typedArray.getString(R.styleable.NetworkImageView_imageUrl)

            // Recycle the typed array to release resources
            typedArray.recycle()

            loadImage(imageUrl)
        }
    }

    fun setImageUrl(url: String?) {
        loadImage(url)
    }

    private fun loadImage(url: String?) {
        // A null or empty URL starts no request and leaves whatever image is already shown.
        if (!url.isNullOrEmpty()) {
            // Load the image using Glide
            Glide.with(context)
                .load(url)
                .into(this)
        }
    }
}
