package com.lanvavel.slidybook.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Barre de progression du lecteur classique (readerSeekBar). The reader drives it as a plain
 * SeekBar with progress from 0 to 100.
 */
public class DottedSeekBar extends SeekBar {

    public DottedSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
