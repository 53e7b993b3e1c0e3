/*
 * A LinearLayout that draws once to record the hardware canvas's maximum bitmap width and height
 * into TextureLimits, then turns its own drawing off.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Layouts skip onDraw by default; enabling drawing lets the first pass reach onDraw.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Record the maximum bitmap size the hardware canvas supports

        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Limits are recorded only from a hardware-accelerated canvas on API 14 or later;
            // otherwise TextureLimits keeps its earlier values.
            if (canvas.isHardwareAccelerated()) {
                TextureLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
                TextureLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();
            }
        }
        //Only need execute this once
        setWillNotDraw(true);

    }
}
