/*
 * Gives an edit field the shared rounded background and grey text each time it is attached to a
 * window, and keeps it to a single line unless it shows a password.
 */
package com.lanvavel.slidybook.view.form;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.widget.EditText;

import com.lanvavel.slidybook.R;

public class FormEditText extends EditText {

    public final int FORM_EDIT_TEXT_WIDTH = 83;
    public final float FORM_EDIT_TEXT_RATIO = 0.17f;

    public FormEditText(Context context) {
        super(context);
    }

    public FormEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FormEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        init();
    }

    public void init() {
        this.setBackgroundResource(R.drawable.global_rounded_edit_text);
        this.setTextColor(Color.parseColor("#a4a4a4"));
        // Une seule ligne, sauf pour les champs mot de passe
        if(getTransformationMethod() != PasswordTransformationMethod.getInstance()) {
            // setSingleLine replaces the transformation method with a single-line one, so calling
            // it on a password field would reveal the typed characters.
            setSingleLine();
        }
    }
}
