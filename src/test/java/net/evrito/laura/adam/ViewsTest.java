// Tests of the three custom views: SlidingPanel, TintableImageView and ColumnGridLayoutManager.
package net.evrito.laura.adam;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * Each test builds a view straight from an AttributeSet or setter calls and checks the resulting
 * state, reaching into private fields only where no getter exists.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept as a field so that the large-screen test can detach and reattach the last RecyclerView
     * after the helper returns.
     */
    private RecyclerView rv;

    private AttributeSet attrs(int attr, String value) {
        return Robolectric.buildAttributeSet().addAttribute(attr, value).build();
    }

    /**
     * Reads the private field by reflection, so renaming fadeAnimation breaks both panel tests.
     */
    private Animation fade(SlidingPanel panel) throws Exception {
        Field f = SlidingPanel.class.getDeclaredField("fadeAnimation");
        f.setAccessible(true);
        return (Animation) f.get(panel);
    }

    @Test
    public void slidingPanelFadeTakesDurationAndHidesAtEnd() throws Exception {
        SlidingPanel panel = new SlidingPanel(context, attrs(R.attr.duration, "500"));
        Animation fade = fade(panel);
        assertEquals(500, fade.getDuration());
        // The call at time 0 fixes the start time. At 600 the animation is past its 500 ms end and
        // finishes, after which the panel is expected to be GONE.
        fade.getTransformation(0, new Transformation());
        fade.getTransformation(600, new Transformation());
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void slidingPanelDurationDefaultsTo300() throws Exception {
        // With no duration attribute, the fade should fall back to 300 ms.
        SlidingPanel panel = new SlidingPanel(context, Robolectric.buildAttributeSet().build());
        assertEquals(300, fade(panel).getDuration());
    }

    @Test
    public void tintAttributeInlineOrReference() {
        TintableImageView inline = new TintableImageView(context, attrs(R.attr.tint, "#ff0000"));
        assertEquals(new PorterDuffColorFilter(Color.RED, Mode.SRC_IN), inline.getColorFilter());
        TintableImageView ref = new TintableImageView(context, attrs(R.attr.tint, "@android:color/white"));
        assertEquals(new PorterDuffColorFilter(Color.WHITE, Mode.SRC_IN), ref.getColorFilter());
    }

    @Test
    public void setTintListSetsAndClears() {
        // A null AttributeSet is accepted, which leaves the view with no tint.
        TintableImageView view = new TintableImageView(context, null);
        view.setTintList(ColorStateList.valueOf(Color.BLUE), Mode.MULTIPLY);
        assertEquals(new PorterDuffColorFilter(Color.BLUE, Mode.MULTIPLY), view.getColorFilter());
        // Passing a null list should remove the filter rather than keep the last colour.
        view.setTintList(null, Mode.MULTIPLY);
        assertNull(view.getColorFilter());
    }

    @Test
    public void statefulTintFollowsPressed() {
        TintableImageView view = new TintableImageView(context, null);
        // ColorStateList takes the first entry that matches: pressed gives red, and the empty
        // state set matches everything else, giving blue.
        int[][] states = {{android.R.attr.state_pressed}, {}};
        view.setTintList(new ColorStateList(states, new int[] {Color.RED, Color.BLUE}), Mode.SRC_IN);
        // Changing the pressed state must re-resolve the tint against the new drawable state,
        // giving red here.
        view.setPressed(true);
        assertEquals(new PorterDuffColorFilter(Color.RED, Mode.SRC_IN), view.getColorFilter());
    }

    /**
     * Builds a RecyclerView 1600 px wide with a requested 3 columns and attaches the manager
     * before or after layout, so that both orders can be checked.
     */
    private int spanCountAt1600(boolean managerBeforeLayout) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        rv = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        if (managerBeforeLayout) rv.setLayoutManager(manager);
        activity.setContentView(rv, new LayoutParams(1600, 100));
        // Runs the pending layout pass so that the view has its width before the manager is
        // attached late.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        if (!managerBeforeLayout) rv.setLayoutManager(manager);
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-large-mdpi")
    public void largeScreenPicksSpanCountFromWidth() {
        // Under large mdpi qualifiers, 1 px equals 1 dp, so 1600 is expected to give 4 columns
        // whichever way the manager was attached.
        assertEquals(4, spanCountAt1600(true));
        assertEquals(4, spanCountAt1600(false));
        // Detaching and reattaching the view must keep the span count at 4.
        ViewGroup parent = (ViewGroup) rv.getParent();
        parent.removeView(rv);
        parent.addView(rv);
        assertEquals(4, ((ColumnGridLayoutManager) rv.getLayoutManager()).getSpanCount());
    }

    @Test
    public void smallScreenKeepsSpanCount() {
        // Without the large qualifier, the 3 passed to the constructor is kept.
        assertEquals(3, spanCountAt1600(false));
    }
}
