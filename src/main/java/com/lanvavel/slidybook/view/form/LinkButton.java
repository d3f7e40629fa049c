/*
 * Styles a link-like button each time it is attached to a window. It applies the narrow font, the
 * button text colour and a touch effect from ButtonHelper. Text size follows the layout height
 * only when that height is fixed. Every side then gets the same one-unit margin.
 */
package com.lanvavel.slidybook.view.form;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.tools.helper.ButtonHelper;
import com.lanvavel.slidybook.tools.helper.ResizerHelper;
import com.lanvavel.slidybook.tools.helper.font.FontHelper;

public class LinkButton extends Button {

    public final int FORM_BUTTON_WIDTH_SMARTPHONE = 60;
    public final int FORM_BUTTON_WIDTH_TABLET = 35;
    public final float FORM_BUTTON_RATIO = 0.18f;
    public final int FORM_BUTTON_FONT_SIZE = 40;
    public final int FORM_BUTTON_MARGIN = 1;

    public LinkButton(Context context) {
        super(context);
    }

    public LinkButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinkButton(Context context, AttributeSet attrs, int defStyleAttr) {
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
        // for the text size exist only once the view has a parent.
        init();
    }

    public void init() {
        FontHelper.applyFont(this, FontHelper.FontType.PT_SANS_NARROW);
        setTextColor(getResources().getColor(R.color.button_text));
        // Called on every attach, so a reattached button passes through ButtonHelper again.
        ButtonHelper.addTouchEffect(this);
        // Text size is 40% of the layout height in pixels; a 100 px tall button gets 40 px text.
        // A height of wrap_content or match_parent (negative) keeps the button's own text size.
        if (getLayoutParams().height > 0) {
            float fontSize = ((float)getLayoutParams().height / 100f) * FORM_BUTTON_FONT_SIZE;
            setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        }
        // One unit on each side, in whatever unit ResizerHelper applies.
        ResizerHelper.applyMargin(this, FORM_BUTTON_MARGIN, FORM_BUTTON_MARGIN, FORM_BUTTON_MARGIN, FORM_BUTTON_MARGIN);
    }
}
