/*
 * Light-styled button that keeps its background drawable in a field and applies it, with padding
 * and the narrow font, when attached to a window. Each constructor sets the default drawable.
 * setRounded or setBackground called before attach decides what init applies. Calling them later
 * changes nothing until init runs again.
 */
package com.lanvavel.slidybook.view.form;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.Button;

import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.tools.helper.ResizerHelper;
import com.lanvavel.slidybook.tools.helper.font.FontHelper;

public class LightButton extends Button {

    public final int LIGHT_BUTTON_PADDING_VERTICAL = 1;
    public final int LIGHT_BUTTON_PADDING_HORIZONTAL = 3;

    /**
     * Drawable resource id that init passes to setBackgroundResource.
     */
    private int background;

    public LightButton(Context context) {
        super(context);

        background = R.drawable.global_light_button;
    }

    public LightButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        background = R.drawable.global_light_button;
    }

    public LightButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        background = R.drawable.global_light_button;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // In the layout editor preview init is skipped, so the preview shows the plain Button
        // styling.
        if(!isInEditMode()) {
            init();
        }
    }

    public void setRounded(boolean rounded) {
        background = R.drawable.global_light_button_rounded;
    }

    /**
     * This overload takes a drawable resource id, unlike View.setBackground(Drawable), and only
     * stores it for the next init.
     */
    public void setBackground(int background) {
        this.background = background;
    }

    public void init() {
        ResizerHelper.applyPadding(this, LIGHT_BUTTON_PADDING_HORIZONTAL, LIGHT_BUTTON_PADDING_VERTICAL, LIGHT_BUTTON_PADDING_HORIZONTAL, LIGHT_BUTTON_PADDING_VERTICAL);
        FontHelper.applyFont(this, FontHelper.FontType.PT_SANS_NARROW);
        setBackgroundResource(background);
    }
}
