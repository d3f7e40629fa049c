package com.lanvavel.slidybook.activity.reader.classic;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Pager of the classic reader: one page per vignette, then the end page.
 */
public class ReaderViewPager extends ViewPager {

	public ReaderViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
