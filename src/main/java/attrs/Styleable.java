package attrs;

import net.evrito.laura.adam.R;

/**
 * The attribute arrays of the custom views, as aapt makes them from res/values/attrs.xml.
 */
public final class Styleable {
    public static final int[] SlidingPanel = R.styleable.SlidingPanel;
    public static final int[] TintableImageView = R.styleable.TintableImageView;
}
