/*
 * Styles a form label each time it is attached to a window. It applies the narrow font, a text
 * size chosen by device type, and top and bottom margins set through ResizerHelper.
 */
package com.lanvavel.slidybook.view.form;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lanvavel.slidybook.tools.global.Device;
import com.lanvavel.slidybook.tools.helper.ResizerHelper;
import com.lanvavel.slidybook.tools.helper.font.FontHelper;

public class FormTextView extends TextView {

    /**
     * Both margins are passed to ResizerHelper, which decides their unit.
     */
    public final int FORM_TEXT_VIEW_MARGIN_BOTTOM = 2;
    public final int FORM_TEXT_VIEW_MARGIN_TOP = 5;
    public final int FORM_TEXT_VIEW_FONT_SIZE_SMARTPHONE = 14;
    public final int FORM_TEXT_VIEW_FONT_SIZE_TABLET = 20;

    public FormTextView(Context context) {
        super(context);
    }

    public FormTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FormTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs on every attach, so a font or size set in XML is overwritten.
        init();
    }

    public void init() {
        FontHelper.applyFont(this, FontHelper.FontType.PT_SANS_NARROW);
        if(Device.isTablet()) {
            // The one-argument setTextSize uses scaled pixels, so the 20 and 14 sizes follow the
            // user's font-size setting.
            setTextSize(FORM_TEXT_VIEW_FONT_SIZE_TABLET);
        } else {
            setTextSize(FORM_TEXT_VIEW_FONT_SIZE_SMARTPHONE);
        }
        // Espace entre le text et l'item
        ResizerHelper.applyMargin(this, 0, FORM_TEXT_VIEW_MARGIN_TOP, 0, FORM_TEXT_VIEW_MARGIN_BOTTOM);
    }
}
