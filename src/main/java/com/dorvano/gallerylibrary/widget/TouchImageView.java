/*
 * Image view that lets the user drag the picture with one finger, and zoom and rotate it with two.
 * Each touch updates the shared translation, scale and rotation fields, and handleTouch folds them
 * into a new image matrix. The first onDraw records the view size and the starting anchor that the
 * matrix is built around.
 */
package com.dorvano.gallerylibrary.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

public class TouchImageView extends AppCompatImageView {

  private int viewWidth, viewHeight;
  private Matrix imageMatrix = new Matrix();
  private Vector2D translation = new Vector2D();
  /**
   * Running zoom factor, multiplied on each pinch step; it keeps changing even while it is outside
   * the range in which the matrix is applied.
   */
  private float scale = 1f;
  /**
   * Running rotation in radians, converted to degrees only when the matrix is built.
   */
  private float rotation = 0f;

  Context context;
  private TouchManager touchManager = new TouchManager(2);
  private boolean initialized = false;

  public TouchImageView(Context context) {
    super(context);
    initialize(context);
  }

  public TouchImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialize(context);
  }

  private static float toDegrees(float rad) {
    // Converts radians to degrees, so Math.PI gives 180.
    return (float) (rad * 180.0 / Math.PI);
  }

  private boolean isScaleInRange() {
    // The bounds are exclusive, so at a scale of exactly 0.5 or 5 the last applied matrix stays on
    // screen.
    return scale > 0.5 && scale < 5.0f;
  }

  private boolean handleTouch(View v, MotionEvent event) {

    // setImageMatrix only takes effect in MATRIX scale type; initialize starts in FIT_CENTER, so
    // the image stays fitted until the first touch.
    setScaleType(ImageView.ScaleType.MATRIX);

    touchManager.update(event);

    if (touchManager.getPressCount() == 1) {

      Vector2D delta = touchManager.moveDelta(0);
      translation.add(delta);
    } else if (touchManager.getPressCount() == 2) {

      Vector2D curVector = touchManager.getVector(0, 1);
      Vector2D oldVector = touchManager.getPreviousVector(0, 1);

      float curLength = curVector.getLength();
      float oldLength = oldVector.getLength();

      if (oldLength != 0) {
        // As an example, fingers moving from 100 to 150 pixels apart multiply scale by 1.5; a zero
        // previous length is skipped to avoid dividing by zero.
        scale *= curLength / oldLength;
      }
      rotation -= Vector2D.getSignedAngleBetween(curVector, oldVector);
    }

    if (isScaleInRange()) {
      imageMatrix.reset();
      // Moves the view centre to the origin so that rotation and scaling pivot around it; the last
      // translate then places that centre at the accumulated translation point.
      imageMatrix.postTranslate(-viewWidth / 2f, -viewHeight / 2f);
      imageMatrix.postRotate(toDegrees(rotation));
      imageMatrix.postScale(scale, scale);
      imageMatrix.postTranslate(translation.getX(), translation.getY());

      System.out.println(("Scale=" + scale));

      setImageMatrix(imageMatrix);
    }

    invalidate();
    // Returning true consumes every event, so the following move events keep arriving.
    return true;
  }

  private void initialize(Context context) {
    super.setClickable(true);
    this.context = context;
    setScaleType(ImageView.ScaleType.FIT_CENTER);
    this.setOnTouchListener((v, event) -> TouchImageView.this.handleTouch(v, event));
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (!initialized) {
      viewWidth = getWidth();
      viewHeight = getHeight();
      // The starting anchor is the horizontal centre at 70% of the height, for example (500, 1400)
      // for a 1000 by 2000 view.
      translation.set(viewWidth / 2, viewHeight * 0.7f);
      initialized = true;
    }
  }
}
