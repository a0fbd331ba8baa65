// Stand-in for DpadRecyclerView, which no registry here serves in a form this code compiles
// against; only the members this app calls.
package com.rubensousa.dpadrecyclerview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** RecyclerView that keeps a GridLayoutManager of its own. */
public class DpadRecyclerView extends RecyclerView {

  private final GridLayoutManager layoutManager;

  public DpadRecyclerView(Context context) {
    this(context, null);
  }

  public DpadRecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    layoutManager = new GridLayoutManager(context, 1);
    setLayoutManager(layoutManager);
  }

  public void setOrientation(int orientation) {
    layoutManager.setOrientation(orientation);
  }

  public void setSpanCount(int spanCount) {
    layoutManager.setSpanCount(spanCount);
  }
}
