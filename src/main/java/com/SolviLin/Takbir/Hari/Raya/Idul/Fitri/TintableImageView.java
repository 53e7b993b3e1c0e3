package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView subclass that applies a tint color state list to its image.
 */
public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    /**
     * A null tintList means no tint; the mode defaults to SRC_IN.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initAttributes(context, attributeSet, 0);
    }

    public TintableImageView(Context context, AttributeSet attributeSet,
                             int defStyle) {
        super(context, attributeSet, defStyle);
        initAttributes(context, attributeSet, defStyle);
    }

    /**
     * Apply the tint to the image
     */
    private void applyTint() {
        // Picks the colour for the current drawable state, or 0 when the list has no matching
        // entry.
        if (tintList != null) {
            this.setColorFilter(
                    tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    /**
     * Initialize the tint attributes
     */
    private void initAttributes(Context context, AttributeSet attrs,
                                int defStyle) {
        // If a resource is not found, the exception is swallowed and the view stays untinted.
        try {
            if (context != null) {
                final TintTypedArray styledAttributes = TintTypedArray
                        .obtainStyledAttributes(context, attrs,
                                R.styleable.TintableImageView, defStyle, 0);
                int tintResourceId = styledAttributes.getResourceId(R.styleable.TintableImageView_tint, 0);
                // A resource id is resolved through AppCompatResources. Otherwise the attribute is
                // read directly as a colour value. The array is recycled before applyTint, which
                // doesn't use it.
                if (tintResourceId != 0) {
                    tintList = AppCompatResources
                            .getColorStateList(context, tintResourceId);
                } else {
                    tintList = styledAttributes
                            .getColorStateList(R.styleable.TintableImageView_tint);
                }
                styledAttributes.recycle();

                applyTint();
            }
        } catch (Resources.NotFoundException e) {
            // if any resources by id fail to be found - just do nothing
        }
    }

    /**
     * Apply a tint to the image.
     */
    public final void setImageTint(ColorStateList tintList, PorterDuff.Mode tintMode) {
        this.tintList = tintList;
        this.tintMode = tintMode;
        // A null list clears the filter. A non-null one is applied at once and invalidate() forces
        // a redraw.
        if (tintList != null) {
            super.setColorFilter(
                    tintList.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only stateful lists are reapplied, since a single colour does not change with the
        // drawable state.
        if (tintList != null && tintList.isStateful())
            applyTint();
    }
}
