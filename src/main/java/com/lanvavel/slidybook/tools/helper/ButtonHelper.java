/*
 * Gives a button or image view pressed feedback through a touch listener: on press it darkens a
 * Button's background and text, or tints an ImageView grey, and on release or cancel it restores
 * them.
 */
package com.lanvavel.slidybook.tools.helper;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

public class ButtonHelper {

    public static void addTouchEffect(View view) {
        // The Button's default text colour is read once, when this is called, so release restores
        // the colour the view had at that moment.
        int textColor = 0;
        if(view instanceof Button)
            textColor = ((Button) view).getTextColors().getDefaultColor();
        final int defaultTextColor = textColor;
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    if(view instanceof Button) {
                        view.getBackground().setColorFilter(0xFF888888, PorterDuff.Mode.MULTIPLY);
                        ((Button)view).setTextColor(0xFF777777);
                    }
                    else
                        ((ImageView)view).setColorFilter(Color.argb(150, 155, 155, 155));
                }
                else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if(view instanceof Button) {
                        view.getBackground().clearColorFilter();
                        ((Button)view).setTextColor(defaultTextColor);
                    }
                    else
                        ((ImageView)view).setColorFilter(Color.argb(0, 155, 155, 155));
                }
                // Returning false leaves the event unconsumed, so the view's own click and press
                // handling still runs.
                return false;
            }
        });
    }

}
