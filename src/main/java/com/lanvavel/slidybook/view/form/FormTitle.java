/*
 * Styles a form heading each time it is attached to a window. It applies the bold narrow font, a
 * bottom margin, horizontally centred text, and a text size of 20 on tablets or 14 on phones.
 */
package com.lanvavel.slidybook.view.form;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.lanvavel.slidybook.tools.global.Device;
import com.lanvavel.slidybook.tools.helper.ResizerHelper;
import com.lanvavel.slidybook.tools.helper.font.FontHelper;

public class FormTitle extends TextView {

    public final int FORM_TITLE_MARGIN = 3;
    public final int FORM_TITLE_FONT_SIZE_SMARTPHONE = 14;
    public final int FORM_TITLE_FONT_SIZE_TABLET = 20;

    public FormTitle(Context context) {
        super(context);
    }

    public FormTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FormTitle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs on every attach, so any font, gravity or size set in XML is overwritten.
        init();
    }

    public void init() {
        FontHelper.applyFont(this, FontHelper.FontType.PT_SANS_NARROW_BOLD);
        ResizerHelper.applyMargin(this, 0, 0, 0, FORM_TITLE_MARGIN);
        // Centres the text within the view's own width, which only shows when the view is wider
        // than its text.
        setGravity(Gravity.CENTER_HORIZONTAL);
        if(Device.isTablet()) {
            // Scaled-pixel sizes, so they follow the user's font-size setting.
            setTextSize(FORM_TITLE_FONT_SIZE_TABLET);
        } else {
            setTextSize(FORM_TITLE_FONT_SIZE_SMARTPHONE);
        }
    }
}
