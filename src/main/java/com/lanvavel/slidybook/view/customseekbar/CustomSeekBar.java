/*
 * Shows a horizontal seek bar whose draggable thumb image and marker dots are placed in pixels
 * computed from the screen width. The first onMeasure sizes the dots layout from the measured
 * thumb and from screen-percentage margins, then places the dots; the initialized flag stops later
 * measures from doing this again. Touches on the thumb or on the dots layout move the thumb's left
 * margin in updateCursor and turn it into a progress percentage, and setProgress does the reverse.
 * Progress and dot positions are both percentages of the track width, which is the screen width
 * minus twice the margin and twice the padding.
 */
package com.lanvavel.slidybook.view.customseekbar;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.model.global.Config;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.global.Device;

public class CustomSeekBar extends LinearLayout {

  /**
   * Thumb left margin in pixels from the last touch, before the int cast.
   */
  private float                   value;
  /**
   * Percentage of the track under the thumb's centre.
   */
  private float                   progress;
  private float[]                 dotsPositions;

  /**
   * Set by the first initInterface run so layout sizing happens only once.
   */
  private boolean                 initialized                                       = false;

  /**
   * The three sizes below stay 0 until the first measure, so setProgress or drawDots called
   * earlier place things as if there were no margins.
   */
  private int                     horizontalMargin;
  private int                     verticalMargin;
  private int                     horizontalPadding;

  /**
   * Height of the dots layout as a percentage of the thumb's measured height.
   */
  private final int               CUSTOM_SEEK_BAR_HEIGHT_PERCENTAGE                 = 70;
  private final int               CUSTOM_SEEK_BAR_DOTS_LAYOUT_HORIZONTAL_PADDING    = 1;
  private final int               CUSTOM_SEEK_BAR_HORIZONTAL_MARGIN                 = 5;

  // UI
  private ImageView               cursorImageView;
  private RelativeLayout          customSeekBarDotsRelativeLayout;

  private OnCustomSeekBarListener onCustomSeekBarListener;

  /**
   * Inflates no layout and binds no views; only the attribute constructor does.
   */
  public CustomSeekBar(Context context) {
    super(context);
  }

  public CustomSeekBar(Context context, AttributeSet attrs) {
    super(context, attrs);

    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.custom_seek_bar, this, true);

    // UI
    this.cursorImageView = (ImageView) this.findViewById(R.id.customSeekBarThumb);
    this.customSeekBarDotsRelativeLayout = (RelativeLayout) this.findViewById(R.id.customSeekBarDotsRelativeLayout);

    initEvents();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // Runs after super.onMeasure because initInterface needs the thumb's measured size.
    initInterface();
  }

  @Override
  protected void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Dots and thumb are placed again from the current screen width, but horizontalMargin and
    // horizontalPadding keep the values from the first measure.
    drawDots();
    // Re-applies the same percentage so the thumb keeps its relative place after the width
    // changes.
    setProgress(getProgress());
  }

  private void initInterface() {

    if (!initialized) {

      // Padding to center params.x of the ImageView
      int thumbPadding = Math.round(cursorImageView.getMeasuredWidth() / 2f);
      // Half the thumb width as padding on every side, for example 20 px for a 40 px thumb.
      cursorImageView.setPadding(thumbPadding, thumbPadding, thumbPadding, thumbPadding);

      // Resize RelativeLayout
      int relativeLayoutDotsHeight = (int) ((cursorImageView.getMeasuredHeight() / 100f) * CUSTOM_SEEK_BAR_HEIGHT_PERCENTAGE);
      this.horizontalMargin = Device.getWidthOfScreenPercentage(CUSTOM_SEEK_BAR_HORIZONTAL_MARGIN);
      this.verticalMargin = (cursorImageView.getMeasuredHeight() - relativeLayoutDotsHeight) / 2;
      this.horizontalPadding = Device.getWidthOfScreenPercentage(CUSTOM_SEEK_BAR_DOTS_LAYOUT_HORIZONTAL_PADDING);

      RelativeLayout.LayoutParams relativeLayoutparams = (RelativeLayout.LayoutParams) customSeekBarDotsRelativeLayout.getLayoutParams();
      relativeLayoutparams.height = relativeLayoutDotsHeight;
      relativeLayoutparams.setMargins(this.horizontalMargin, this.verticalMargin + thumbPadding, this.horizontalMargin, this.verticalMargin + thumbPadding);
      customSeekBarDotsRelativeLayout.setLayoutParams(relativeLayoutparams);

      // Init dots
      drawDots();

      // Prevent re-init
      this.initialized = true;
    }
  }

  private void initEvents() {
    cursorImageView.setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        boolean returnValue = false;

        // Touches on the thumb are ignored while the view is not clickable.
        if (isClickable()) {
          updateCursor(v, event);

          // onChange comes on ACTION_UP; all other actions send onMotion, and without a listener
          // that call throws NullPointerException, which is caught and logged only in
          // Config.DEV_MODE.
          if (event.getAction() == MotionEvent.ACTION_UP && onCustomSeekBarListener != null) {
            onCustomSeekBarListener.onChange(getProgress());
          }
          else {
            try {
              onCustomSeekBarListener.onMotion(getProgress());
            }
            catch (NullPointerException e) {
              if (Config.DEV_MODE) {
                Log.e("ERR", e.getMessage());
              }
            }
          }

          returnValue = true;
        }

        return returnValue;
      }
    });

    // Tapping the dots layout jumps the thumb to the touch point but reports only onChange on
    // ACTION_UP, never onMotion.
    customSeekBarDotsRelativeLayout.setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        boolean returnValue = false;

        if (isClickable()) {
          updateCursor(v, event);

          if (event.getAction() == MotionEvent.ACTION_UP && onCustomSeekBarListener != null) {
            onCustomSeekBarListener.onChange(getProgress());
          }

          returnValue = true;
        }

        return returnValue;
      }
    });
  }

  private void updateCursor(View v, MotionEvent event) {
    // Horizontal margin
    value = v.getLeft() + event.getX() - cursorImageView.getMeasuredWidth() / 2f;

    // Margins
    float minMarginX = horizontalPadding + horizontalMargin - cursorImageView.getMeasuredWidth() / 2f;
    // The two bounds keep the thumb's centre between the track start, padding plus margin, and the
    // same distance from the right edge of the screen.
    float maxMarginX = Device.getScreenSize().x - (horizontalPadding + horizontalMargin + cursorImageView.getMeasuredWidth() / 2f);

    // Minimum & Maximum values
    value = value < minMarginX ? minMarginX : value;
    value = value > maxMarginX ? maxMarginX : value;

    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cursorImageView.getLayoutParams();
    layoutParams.leftMargin = (int) value;
    cursorImageView.setLayoutParams(layoutParams);

    // Invalidate params.x to update UI
    cursorImageView.invalidate();

    // Percentage
    int fullSeekBarWidth = Device.getScreenSize().x - horizontalMargin * 2 - horizontalPadding * 2;
    // Measures the thumb centre from the track start as a share of the track width, for example a
    // 1000 px screen, margin 50, padding 10 and a 40 px thumb at value 480 give (480 - 60 + 20) *
    // 100 / 880 = 50.
    progress = ((value - horizontalPadding - horizontalMargin + cursorImageView.getMeasuredWidth() / 2f) * 100f) / fullSeekBarWidth;
  }

  public float getProgress() {
    return progress;
  }

  public void setProgress(float progress) {
    // Stored as given without clamping, so values outside 0 to 100 place the thumb off the track.
    this.progress = progress;

    // Center cursor
    int fullRelativeLayoutDotsWidth = Device.getScreenSize().x - horizontalMargin * 2 - horizontalPadding * 2;
    int cursorWidth = cursorImageView.getMeasuredWidth();
    // Inverse of the updateCursor formula: with the same numbers, 880 / 100 * 50 + 60 - 20 = 480.
    int progressFromPercentage = Math.round((fullRelativeLayoutDotsWidth / 100f) * progress + horizontalPadding + horizontalMargin - cursorWidth / 2f);

    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cursorImageView.getLayoutParams();
    layoutParams.leftMargin = progressFromPercentage;
    cursorImageView.setLayoutParams(layoutParams);

    // Invalidate params.x to update UI
    cursorImageView.invalidate();
  }

  public void setOnCustomEventListener(OnCustomSeekBarListener onCustomSeekBarListener) {
    this.onCustomSeekBarListener = onCustomSeekBarListener;
  }

  public void setDotsPositions(float[] dotsPositions) {
    // Dots % positions
    this.dotsPositions = dotsPositions;
    drawDots();
  }

  private void drawDots() {
    customSeekBarDotsRelativeLayout.removeAllViews();

    // A null or empty array leaves the dots layout cleared.
    if (dotsPositions != null && dotsPositions.length != 0) {
      // Width of the full RelativeLayout containing dots, used to center a dot
      // considering its size
      int fullRelativeLayoutDotsWidth = Device.getScreenSize().x - horizontalMargin * 2 - horizontalPadding * 2;
      // Dot width, used to center each dot on its position
      Drawable drawable = getResources().getDrawable(R.drawable.global_seekbar_point);
      int dotWidth = drawable.getIntrinsicWidth();

      if(Config.DEV_MODE) {
        Log.d("SEEKBAR", "dotWidth : " + dotWidth);
        Log.d("SEEKBAR", "Device.getScreenSize().x : " + Device.getScreenSize().x);
      }
      
      // For each point we create and place a corresponding dot
      for (float position : dotsPositions) {
        
        if(Config.DEV_MODE) Log.d("SEEKBAR", "position : " + position);
        
        ImageView dot = new ImageView(App.getContext());
        dot.setImageResource(R.drawable.global_seekbar_point);
        // The dots layout already sits horizontalMargin in, so only the padding is added; for a
        // track of 880, position 25 and a 10 px dot, 220 - 5 + 10 = 225.
        int xPosition = Math.round((fullRelativeLayoutDotsWidth / 100f) * position - dotWidth / 2f) + horizontalPadding;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(xPosition, 0, 0, 0);

        customSeekBarDotsRelativeLayout.addView(dot, layoutParams);
      }
    }
  }
}
