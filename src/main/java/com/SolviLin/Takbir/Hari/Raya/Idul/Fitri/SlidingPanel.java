/*
 * A LinearLayout that reads a duration from its XML attributes and loads a fade animation when it
 * is built. It also holds a listener that removes the panel from layout once an animation ends. A
 * parcelable SavedState carries an int visibility next to the superclass state. In the code shown,
 * the visible flag and the stored duration are written but not read.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300;

    private boolean visible = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Recycle only after reading, and don't touch the array afterwards.
        TypedArray attributes = context.obtainStyledAttributes(attributeSet, R.styleable.SlidingPanel, 0, 0);
        // If the layout does not set the duration attribute, the default of 300 is used, which is
        // the same as the field's initial value.
        duration = attributes.getInt(R.styleable.SlidingPanel_duration, 300);
        attributes.recycle();
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    // Hides the panel once the animation has finished
    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        public final void onAnimationEnd(Animation animation) {
            // GONE takes the panel out of layout entirely instead of only hiding it. It is applied
            // after the animation ends, so the fade plays out first.
            setVisibility(GONE);
        }

        public final void onAnimationRepeat(Animation animation) {
        }

        public final void onAnimationStart(Animation animation) {
        }
    };

    static class SavedState extends BaseSavedState {
        @SuppressWarnings("UnusedDeclaration")
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public final SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            public final SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        int visibility;

        private SavedState(Parcel parcel) {
            super(parcel);
            // Fields must be read in the same order writeToParcel wrote them: superclass state
            // first, then the visibility int.
            visibility = parcel.readInt();
        }

        public void writeToParcel(Parcel parcel, int flags) {
            super.writeToParcel(parcel, flags);
            parcel.writeInt(visibility);
        }
    }
}
