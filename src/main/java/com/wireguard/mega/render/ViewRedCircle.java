/*
 * Draws an anti-aliased red disc centred in the view and sized to the shorter side, so a
 * non-square view still shows a round dot. Both constructors set the same colour.
 */
package com.wireguard.mega.render;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A red dot that fills the view, used as a hint marker.
 */
public class ViewRedCircle extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ViewRedCircle(Context context) {
        super(context);
        paint.setColor(Color.RED);
    }

    public ViewRedCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.RED);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The radius is half the shorter side. A 40×24 view gets r = 12 drawn at (20, 12), so the
        // dot touches the top and bottom edges and leaves the sides clear.
        float r = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, paint);
    }
}
