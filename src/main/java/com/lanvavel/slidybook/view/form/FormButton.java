/*
 * Styles a form button each time it is attached to a window. Unless auto-sizing is off,
 * ResizerHelper first resizes it using a phone or tablet width value and a fixed ratio. The font,
 * text colour, height-based text size and margins are then applied. The text size reads the layout
 * height after the resize call, so whatever height that call leaves feeds into it.
 */
package com.lanvavel.slidybook.view.form;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.tools.global.Device;
import com.lanvavel.slidybook.tools.helper.ResizerHelper;
import com.lanvavel.slidybook.tools.helper.font.FontHelper;

public class FormButton extends Button {

    /**
     * When false, init skips the resize and keeps the layout's own size; font, colour, text size
     * and margins are still applied.
     */
    private boolean autoSize = true;
    public final int FORM_BUTTON_WIDTH_SMARTPHONE = 50;
    public final int FORM_BUTTON_WIDTH_TABLET = 35;
    public final float FORM_BUTTON_RATIO = 0.23f;
    public final int FORM_BUTTON_FONT_SIZE = 40;
    public final int FORM_BUTTON_MARGIN = 2;

    public FormButton(Context context) {
        super(context);
    }

    public FormButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FormButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // init runs at attach rather than in the constructors because the layout params it reads
        // are only present once the view has a parent.
        init();
    }

    public void init() {
        if(autoSize) {
            if(Device.isTablet()) {
                ResizerHelper.resizeComponant(this, FORM_BUTTON_WIDTH_TABLET, FORM_BUTTON_RATIO);
            } else {
                ResizerHelper.resizeComponant(this, FORM_BUTTON_WIDTH_SMARTPHONE, FORM_BUTTON_RATIO);
            }
        }
        FontHelper.applyFont(this, FontHelper.FontType.PT_SANS_NARROW);
        setTextColor(getResources().getColor(R.color.button_text));
        // Text size is 40 percent of the layout height in pixels; a 120 px tall button gets 48 px
        // text.
        float fontSize = ((float)getLayoutParams().height / 100f) * FORM_BUTTON_FONT_SIZE;
        setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        ResizerHelper.applyMargin(this, FORM_BUTTON_MARGIN, FORM_BUTTON_MARGIN, FORM_BUTTON_MARGIN, FORM_BUTTON_MARGIN);
    }

    public boolean isAutoSize() {
        return autoSize;
    }

    /**
     * Only read by init, so a change takes effect on the next attach and does not resize a button
     * that is already shown.
     */
    public void setAutoSize(boolean autoSize) {
        this.autoSize = autoSize;
    }
}
