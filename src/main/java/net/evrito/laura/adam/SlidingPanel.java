/*
 * A vertical or horizontal layout panel whose XML `duration` attribute (default 300 ms) sets the
 * length of a fade animation loaded from resources. A listener attached to that animation sets the
 * panel to GONE when the animation ends. The nested SavedState carries one int alongside the base
 * view state through a Parcel.
 */
package net.evrito.laura.adam;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    /**
     * Milliseconds; the constructor may replace it from XML and then copies it into the fade
     * animation.
     */
    private int duration = 300;
    private boolean expanded = false;

    /**
     * Null until the constructor loads it, then the single animation that this panel's listener is
     * attached to.
     */
    private Animation fadeAnimation = null;

    /* Hides the panel once an animation has ended. */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {}

        @Override
        public void onAnimationRepeat(Animation animation) {}

        @Override
        public void onAnimationEnd(Animation animation) {
            // GONE, unlike INVISIBLE, also removes the panel from layout, so surrounding views
            // reclaim its space.
            setVisibility(GONE);
        }
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Passes no default style attribute and no default style resource, so only the element's
        // attributes or theme values supply `duration`.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // The field's current value serves as the fallback.
        duration = ta.getInt(R.styleable.SlidingPanel_duration, duration);
        // The TypedArray must be recycled only after its last read, since recycling returns it for
        // reuse.
        ta.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        fadeAnimation.setDuration(duration);
        fadeAnimation.setAnimationListener(animationListener);
    }

    /**
     * The int is written after the superclass state and read back in the same order; changing
     * either order corrupts restored state.
     */
    static class SavedState extends View.BaseSavedState {
        int value;

        private SavedState(Parcel in) {
            super(in);
            value = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(value);
        }

        /**
         * Parcelable requires this static CREATOR to rebuild SavedState objects from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
