package com.dorvano.gallerylibrary.widget;

/** Mutable 2D vector used for touch positions and the image translation. */
public class Vector2D {

  private float x, y;

  public Vector2D() {
  }

  public Vector2D(float x, float y) {
    set(x, y);
  }

  public float getX() {
    return x;
  }

  public float getY() {
    return y;
  }

  public void set(float x, float y) {
    this.x = x;
    this.y = y;
  }

  /** Adds other to this vector in place and returns this. */
  public Vector2D add(Vector2D other) {
    x += other.x;
    y += other.y;
    return this;
  }

  public float getLength() {
    return (float) Math.hypot(x, y);
  }

  /** Signed angle in radians from a to b. */
  public static float getSignedAngleBetween(Vector2D a, Vector2D b) {
    return (float) (Math.atan2(b.y, b.x) - Math.atan2(a.y, a.x));
  }
}
