/*
 * A grid layout manager that, on large screens, changes the column count so that each column is
 * about as wide as the screen width divided by the requested span count. It recalculates when
 * attached to a RecyclerView. If the view has no width yet, it waits for a global layout pass
 * through RecyclerLayoutListener. The overridden setSpanCount records the requested count as the
 * base for these calculations, while the calculated counts go straight to super.setSpanCount so
 * the base is kept.
 */
package net.evrito.laura.adam;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager
		extends GridLayoutManager {

	/**
	 * The requested span count, which is the starting point for every recalculation. Calculated
	 * counts are not stored here.
	 */
	protected int spanCount;
	/**
	 * A weak reference so the manager does not keep the view alive. It is emptied on detach.
	 */
	protected WeakReference<RecyclerView> recyclerView =
			new WeakReference<>(null);

	public ColumnGridLayoutManager(
			Context context,
			int spanCount
	) {
		super(context, spanCount);
	}

	/**
	 * Returns initialSpanCount unchanged unless the view is attached, laid out and on a large
	 * screen. If the width is still 0, it registers a listener that recalculates later.
	 */
	protected final int calculateSpanCount(
			final int initialSpanCount) {
		int resultSpanCount =
				initialSpanCount;
		RecyclerView mRecyclerView =
				recyclerView.get();
		if(mRecyclerView != null) {
			if(mRecyclerView.getWidth() == 0) {
				// not laid out yet: recalculate once the width is known
				mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new RecyclerLayoutListener(mRecyclerView));
			}
			else
			{
				final Context context = mRecyclerView.getContext();
				if(ScreenUtils.isLargeScreen(context)) {
					int availableSpace =
							mRecyclerView.getWidth();
					// Example: screen 1200 with 3 initial columns gives a target width of 400. If
					// the view is 2000 wide, 3 columns give 666 (diff 266), 4 give 500 (100), 5
					// give 400 (0) and 6 give 333 (67). The diff rose, so the loop stops and picks
					// 5.
					final int minColumnWidth =
							ScreenUtils.getScreenWidth(context) / initialSpanCount;
					int minDifference = Integer.MAX_VALUE;
					int previousDifference = minDifference;
					int newSpanCount = initialSpanCount;
					// At most 9 candidates are tried, from initialSpanCount up to initialSpanCount
					// + 8. Fewer columns than requested are never tried.
					final int maxStepsToIncreaseSpanCount = 9;
					for (
							int spanDifference = 0;
							spanDifference < maxStepsToIncreaseSpanCount;
							spanDifference++
					) {
						// but increase from spanCount (not from one column count only)
						final int testSpanCount = initialSpanCount +
								spanDifference;
						final int newColumnWidth =
								availableSpace / testSpanCount;
						final int difference = Math.abs(
								newColumnWidth - minColumnWidth
						);
						// Only a strictly smaller difference replaces the best, so on a tie the
						// smaller column count wins.
						if (difference < minDifference) {
							minDifference = difference;
							newSpanCount =
									testSpanCount; // also a new span count
						} else if (difference > previousDifference) {
							// values are going up - break here
							break;
						}
						previousDifference = difference;
					}
					resultSpanCount = newSpanCount;
				} else {
					mRecyclerView.getWidth();
				}
			}
		}
		return resultSpanCount;
	}

	@Override
	public void onAttachedToWindow(
			final RecyclerView view) {
		super.onAttachedToWindow(view);
		recyclerView =
				new WeakReference<>(view);
		// Calls super directly so the calculated count does not overwrite the stored base
		// spanCount.
		super.setSpanCount(calculateSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(
			RecyclerView view,
			RecyclerView.Recycler recycler
	) {
		super.onDetachedFromWindow(view, recycler);
		// removes all the references to avoid memory leaks
		recyclerView =
				new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// Records the caller's value as the new base for later recalculations.
		this.spanCount = spanCount;
	}

	/**
	 * A one-shot listener. It removes itself and then recalculates once the view has a layout
	 * pass.
	 */
	protected final class RecyclerLayoutListener
			implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public RecyclerLayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {
			// Removes itself first so it runs only once. Before Jelly Bean the removal method has
			// a different name.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			else
			{
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			// If the width is still 0, calculateSpanCount registers a fresh listener, so this
			// keeps retrying until the view has a width.
			ColumnGridLayoutManager.super.setSpanCount(
					calculateSpanCount(spanCount)
			);
		}
	}
}
