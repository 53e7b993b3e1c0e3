package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import resources.Styleable;

/**
 * LinearLayout that can be faded out and hidden; the fade duration comes from its styled
 * attributes, 300 when unset.
 */
public class SlidingPanel extends LinearLayout {
    private int duration = 300;

    private boolean visible = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Index 0 of Styleable.SlidingPanel is read as the duration. Recycle only after reading,
        // and don't touch the array afterwards.
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, Styleable.SlidingPanel, 0, 0);
        duration = obtainStyledAttributes.getInt(0, 300);
        obtainStyledAttributes.recycle();
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    // Hides the panel once the animation has finished
    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        public final void onAnimationEnd(Animation animation) {
            setVisibility(8);
        }

        public final void onAnimationRepeat(Animation animation) {
        }

        public final void onAnimationStart(Animation animation) {
        }
    };

    /**
     * Saves the visibility as one int after the superclass state; the constructor and
     * writeToParcel must keep the same order.
     */
    static class SavedState extends BaseSavedState {
        @SuppressWarnings("UnusedDeclaration")
        public static final Creator<SavedState> CREATOR = new Creator() {
            public final Object createFromParcel(Parcel parcel) {
                return new SavedState(parcel, (byte) 0);
            }

            public final Object[] newArray(int i) {
                return new SavedState[i];
            }
        };
        int visibility;

        private SavedState(Parcel parcel) {
            super(parcel);
            visibility = parcel.readInt();
        }

        public void writeToParcel(Parcel parcel, int i) {
            super.writeToParcel(parcel, i);
            parcel.writeInt(visibility);
        }

        /**
         * The byte argument is ignored. It only gives CREATOR a non-private constructor to call.
         */
        SavedState(Parcel parcel, byte b) {
            this(parcel);
        }
    }
}
