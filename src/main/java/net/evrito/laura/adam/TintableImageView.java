/*
 * An ImageView that tints its image with a colour filter built from a ColorStateList and a
 * PorterDuff mode. The list comes from the `tint` XML attribute or from setTintList. The colour
 * for the current drawable state is chosen, or TRANSPARENT if the list has none for that state.
 * drawableStateChanged reapplies it when the list is stateful, so states such as pressed can
 * change the colour.
 */
package net.evrito.laura.adam;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    /**
     * SRC_IN keeps the drawable's shape and alpha but replaces its colours with the tint colour.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // A defStyle of 0 means no default style attribute is consulted.
        this.loadTint(context, attrs, 0 /* defStyle */);
    }

    public TintableImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        this.loadTint(context, attrs, defStyle);
    }

    private void applyTint() {
        // Apply the tint if available:
        if (this.tintList != null) {
            this.setColorFilter(this.tintList.getColorForState(this.getDrawableState(), Color.TRANSPARENT), this.tintMode);
        }
    }

    private void loadTint(final Context context, final AttributeSet attrs, final int defStyle) {
        if (context != null) {
            final TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
            try {
                // A colour literal in XML has no resource id, so it yields 0 and is read directly
                // in the else branch.
                final int tintId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
                if (tintId != 0) {
                    // Resolving through AppCompatResources lets colour-state-list resources work
                    // on older platform versions.
                    this.tintList = AppCompatResources.getColorStateList(context, tintId);
                } else {
                    this.tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
                }

                this.applyTint();
            } catch (final Resources.NotFoundException e) {
                // Ignore resource not found errors.
            } finally {
                a.recycle();
            }
        }
    }

    public final void setTintList(final ColorStateList tint, final PorterDuff.Mode tintMode) {
        this.tintList = tint;
        this.tintMode = tintMode;

        if (tint != null) {
            // Unlike applyTint, this path invalidates explicitly. A null tint clears the filter
            // but still stores the given mode.
            super.setColorFilter(tint.getColorForState(this.getDrawableState(), Color.TRANSPARENT), tintMode);
            this.invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A non-stateful list gives the same colour in every state, so only stateful lists need
        // reapplying.
        if (this.tintList != null && this.tintList.isStateful()) {
            this.applyTint();
        }
    }
}
