/*
 * A LinearLayoutManager whose smooth scrolls run at an adjustable pace. smoothScrollToPosition
 * builds a new LinearSmoothScroller for each call. That scroller takes its per-pixel time from the
 * public scrollSpeed field divided by the screen density, then the base class animates it.
 */
package com.dranemex.etsmytvtlaid.ui;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.LinearSmoothScroller;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

public class SpeedyLinearLayoutManager extends LinearLayoutManager {
  public SpeedyLinearLayoutManager(Context context) {
    super(context);
  }

  public SpeedyLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  /**
   * Milliseconds to scroll one inch of screen (densityDpi pixels), so a bigger value gives a
   * slower scroll; each call makes a new scroller, so a changed value applies from the next
   * scroll.
   */
  public float scrollSpeed = 25f;

  @Override
  public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {

    LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
      @Override
      public PointF computeScrollVectorForPosition(int targetPosition) {
        return super.computeScrollVectorForPosition(targetPosition);
      }

      @Override
      protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
        // Time in ms per pixel: with the default 25 on a 480 dpi screen this is 25 / 480, about
        // 0.052 ms, so one inch takes 25 ms at any density.
        return scrollSpeed / displayMetrics.densityDpi;
      }
    };

    // The target must be set before startSmoothScroll, which starts the scroll toward it.
    smoothScroller.setTargetPosition(position);
    startSmoothScroll(smoothScroller);
  }
}
