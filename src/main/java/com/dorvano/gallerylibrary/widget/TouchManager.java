package com.dorvano.gallerylibrary.widget;

import android.view.MotionEvent;

/**
 * Tracks the current and previous positions of the first maxPointers pointers, by pointer index,
 * and how many pointers are pressed.
 */
public class TouchManager {

  private final Vector2D[] points, previousPoints;
  private int pressCount;

  public TouchManager(int maxPointers) {
    points = new Vector2D[maxPointers];
    previousPoints = new Vector2D[maxPointers];
    for (int i = 0; i < maxPointers; i++) {
      points[i] = new Vector2D();
      previousPoints[i] = new Vector2D();
    }
  }

  public void update(MotionEvent event) {
    int action = event.getActionMasked();
    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
      pressCount = 0;
      return;
    }
    // The lifting pointer is left out, so the ones after it move down to the indexes they have
    // in the next event.
    int lifted = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
    // After a down or up the previous positions equal the current ones, so no move is reported.
    boolean reset = lifted >= 0
        || action == MotionEvent.ACTION_DOWN
        || action == MotionEvent.ACTION_POINTER_DOWN;
    pressCount = event.getPointerCount() - (lifted >= 0 ? 1 : 0);
    int n = 0;
    for (int i = 0; i < event.getPointerCount() && n < points.length; i++) {
      if (i == lifted) {
        continue;
      }
      float x = event.getX(i), y = event.getY(i);
      if (reset) {
        points[n].set(x, y);
      }
      previousPoints[n].set(points[n].getX(), points[n].getY());
      points[n].set(x, y);
      n++;
    }
  }

  public int getPressCount() {
    return pressCount;
  }

  /** Pointer i's move since the last event. */
  public Vector2D moveDelta(int i) {
    return difference(previousPoints[i], points[i]);
  }

  /** From pointer i to pointer j now. */
  public Vector2D getVector(int i, int j) {
    return difference(points[i], points[j]);
  }

  /** From pointer i to pointer j at the event before. */
  public Vector2D getPreviousVector(int i, int j) {
    return difference(previousPoints[i], previousPoints[j]);
  }

  private static Vector2D difference(Vector2D from, Vector2D to) {
    return new Vector2D(to.getX() - from.getX(), to.getY() - from.getY());
  }
}
