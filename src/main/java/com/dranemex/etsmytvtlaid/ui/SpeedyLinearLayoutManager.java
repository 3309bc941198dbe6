package com.dranemex.etsmytvtlaid.ui;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.ao;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

public class SpeedyLinearLayoutManager extends LinearLayoutManager {
  public SpeedyLinearLayoutManager(Context context) {
    super(context);
  }

  public SpeedyLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  public float scrollSpeed = 25f;

  @Override
  public void a(RecyclerView recyclerView, RecyclerView.u state, int position) {

    ao smoothScroller = new ao(recyclerView.getContext()) {
      @Override
      public PointF d(int targetPosition) {
        return super.d(targetPosition);
      }

      @Override
      protected float a(DisplayMetrics displayMetrics) {
        return scrollSpeed / displayMetrics.densityDpi;
      }
    };

    smoothScroller.c(position);
    a(smoothScroller);
  }
}
