/*
 * Draws a star rating from two LinearLayouts in an inflated layout: one row holds maxValue empty
 * star images, the other holds one full star per whole unit of the rating plus one cropped star
 * for the fraction. setRating clamps the value between minValue and maxValue, rounds it to
 * stepSize, notifies the listener, then rebuilds only the full-star row. initInterface rebuilds
 * the empty row and then calls setRating again, so setSize, setMaxValue and sometimes setMinValue
 * redraw both rows. When userInteraction is on, a touch on the empty-star row becomes a rating in
 * proportion to the x position across that row's width.
 */
package com.lanvavel.slidybook.view.customratingbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.helper.ResizerHelper;
import com.nineoldandroids.view.ViewHelper;

public class CustomRatingBar extends FrameLayout {

  public static final int CUSTOM_RATING_BAR_STAR_MARGIN = 1;

  private int                           minValue                              = 0;
  private int                           maxValue                              = 5;
  /**
   * Field initializers run in order, so the rating starts at minValue, which is 0.
   */
  private float                         rating                                = minValue;
  private float                         stepSize                              = 1;
  private boolean                       userInteraction                       = false;
  private Size                          size                                  = Size.MEDIUM;
  private int                           starResourceId                        = R.drawable.global_ratingbar_star_medium;
  private int                           starEmptyResourceId                   = R.drawable.global_ratingbar_star_empty_medium;

  private OnCustomRatingBarListener     onCustomRatingBarListener;

  // UI
  private LinearLayout                  customRatingBarLinearLayoutEmptyStars;
  private LinearLayout                  customRatingBarLinearLayoutFullStars;

  public enum Size {
    SMALL, MEDIUM, BIG
  }

  public CustomRatingBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    // In the layout editor preview no inflation happens and the star rows stay null.
    if (!isInEditMode()) {
      init();
    }
  }

  private void init() {
    LayoutInflater inflater = (LayoutInflater) App.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.custom_rating_bar, this, true);

    // UI
    this.customRatingBarLinearLayoutEmptyStars = (LinearLayout) this.findViewById(R.id.customRatingBarLinearLayoutEmptyStars);
    this.customRatingBarLinearLayoutFullStars = (LinearLayout) this.findViewById(R.id.customRatingBarLinearLayoutFullStars);

    initInterface();

    // Listener
    this.customRatingBarLinearLayoutEmptyStars.setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {

        boolean returnValue = false;

        if (userInteraction) {

          // Adding the view's left edge to the touch x gives the x in the parent's coordinates
          // rather than the row's.
          float value = v.getLeft() + event.getX();
          float ratingBarWidth = customRatingBarLinearLayoutEmptyStars.getMeasuredWidth();

          // Maps x linearly onto 0..maxValue, for example x 50 on a 100 px row with maxValue 5
          // gives 2.5, which setRating then rounds to 3 with stepSize 1.
          float ratingValue = (maxValue * value) / ratingBarWidth;

          setRating(ratingValue);

          returnValue = true;
        }

        return returnValue;
      }
    });
  }

  private void initInterface() {
    // Draw empty stars
    customRatingBarLinearLayoutEmptyStars.removeAllViews();
    // One empty star per unit of maxValue; the right margin goes on every star but the last, so
    // the spacing appears only between stars.
    for (int i = 0; i < maxValue; i++) {

      ImageView star = new ImageView(App.getContext());
      star.setBackgroundResource(starEmptyResourceId);
      customRatingBarLinearLayoutEmptyStars.addView(star);
      if (i < maxValue - 1) {
        ResizerHelper.applyMargin(star, 0, 0, CUSTOM_RATING_BAR_STAR_MARGIN, 0);
      }
    }

    // Re-applies the stored rating so it is clamped to any new bounds and the full-star row
    // matches the empty row just rebuilt.
    setRating(this.rating);
  }

  public void setRating(float rating) {

    // Minimum & Maximum values
    this.rating = rating < minValue ? minValue : rating;
    // The rating is then rounded to the nearest multiple of stepSize, for example 3.3 with
    // stepSize 0.5 becomes Math.round(6.6) / 2 = 3.5.
    this.rating = this.rating > maxValue ? maxValue : this.rating;

    // Step size
    this.rating = Math.round(this.rating * (1 / stepSize)) / (1 / stepSize);

    // Fires on every call, including the redraws triggered by initInterface, not only after
    // touches, and always with the clamped and rounded value.
    if (onCustomRatingBarListener != null) {
      onCustomRatingBarListener.onChange(this.rating);
    }

    updateRatingBar();
  }

  private void updateRatingBar() {

    // Draw full stars
    customRatingBarLinearLayoutFullStars.removeAllViews();

    float remainValue = rating;
    // Each whole unit left adds one full star and is subtracted, so 3.5 yields three full stars
    // and leaves 0.5 for the partial star.
    while (remainValue >= 1) {
      ImageView star = new ImageView(App.getContext());
      star.setBackgroundResource(starResourceId);
      customRatingBarLinearLayoutFullStars.addView(star);
      // A right margin is added when the rating is below 4 or when more than one unit is still
      // left; so with a rating of 4 or more the star drawn when exactly 1 remains gets none, while
      // below 4 every full star keeps its margin.
      if (rating < 4 || remainValue > 1) {
        ResizerHelper.applyMargin(star, 0, 0, CUSTOM_RATING_BAR_STAR_MARGIN, 0);
      }
      remainValue--;
    }
    // Draw partial star
    if (remainValue != 0) {
      Bitmap bitmap = BitmapFactory.decodeResource(getResources(), starResourceId);
      // The crop width scales the full star's bitmap width by the fraction, for example a 40 px
      // star with 0.5 left is cut to 20 px.
      int starSize = Math.round(bitmap.getWidth() * remainValue);
      // Bitmap.createBitmap rejects a zero width, so a fraction too small to round to one pixel
      // draws nothing.
      if (starSize > 0) {
        // Keeps the left part of the star so a partial star fills from the left, like the full
        // stars.
        Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, 0, 0, starSize, bitmap.getHeight());
        ImageView star = new ImageView(App.getContext());
        star.setImageBitmap(croppedBitmap);
        customRatingBarLinearLayoutFullStars.addView(star);
      }
    }
  }

  public float getMaxValue() {
    return maxValue;
  }

  public void setMaxValue(int maxValue) {
    this.maxValue = maxValue;
    // Rebuilds the empty row for the new count, and its setRating call lowers the rating if it now
    // exceeds the maximum.
    initInterface();
  }

  public int getMinValue() {
    return minValue;
  }

  public void setMinValue(int minValue) {
    this.minValue = minValue;
    // Update rating to display result
    if (this.minValue > rating) {
      rating = this.minValue;
      initInterface();
    }
  }

  public float getStepSize() {
    return stepSize;
  }

  public void setStepSize(float stepSize) {
    // Takes effect on the next setRating; the current rating is not re-rounded.
    this.stepSize = stepSize;
  }

  public float getRating() {
    return rating;
  }

  public void setOnCustomRatingBarListener(OnCustomRatingBarListener onCustomRatingBarListener) {
    this.onCustomRatingBarListener = onCustomRatingBarListener;
  }

  public boolean isUserInteraction() {
    return userInteraction;
  }

  public void setUserInteraction(boolean userInteraction) {
    this.userInteraction = userInteraction;
  }

  public Size getSize() {
    return size;
  }

  public void setSize(Size size) {
    // SMALL reuses the medium drawables scaled to 0.75 by ViewHelper; MEDIUM and BIG set no scale
    // and leave whatever scale the view already has.
    this.size = size;
    if (size == Size.SMALL) {
      this.starResourceId = R.drawable.global_ratingbar_star_medium;
      this.starEmptyResourceId = R.drawable.global_ratingbar_star_empty_medium;
      ViewHelper.setScaleX(this, 0.75f);
      ViewHelper.setScaleY(this, 0.75f);
    }
    else if (size == Size.MEDIUM) {
      this.starResourceId = R.drawable.global_ratingbar_star_medium;
      this.starEmptyResourceId = R.drawable.global_ratingbar_star_empty_medium;
    }
    else if (size == Size.BIG) {
      this.starResourceId = R.drawable.global_ratingbar_star_large;
      this.starEmptyResourceId = R.drawable.global_ratingbar_star_empty_large;
    }
    initInterface();
  }
}
