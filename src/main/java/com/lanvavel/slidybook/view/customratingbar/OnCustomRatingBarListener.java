package com.lanvavel.slidybook.view.customratingbar;

/**
 * Receives the rating after clamping and step rounding, on every setRating call.
 */
public interface OnCustomRatingBarListener {
  public void onChange(float rating);
}
