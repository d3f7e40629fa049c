/*
 * Declares a single no-argument callback, onFinish, for implementers to receive.
 */
package com.lanvavel.slidybook.view.asynchronousimageview;

public interface OnAsynchronousImageViewListener {
  public void onFinish();
}
