/*
 * Callbacks from CustomSeekBar: onChange on touch release, onMotion while dragging the thumb.
 */
package com.lanvavel.slidybook.view.customseekbar;

public interface OnCustomSeekBarListener {
  public void onChange(float progress);
  public void onMotion(float progress);
}
