package com.lanvavel.slidybook.layout.gridview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView that can take the height of all its rows, so that it can sit inside a ScrollView
 * without scrolling on its own.
 */
public class MyGridView extends GridView {

	/**
	 * Set through setExpanded. false keeps the normal GridView measure.
	 */
	private boolean expanded = false;

	public MyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	/**
	 * Expanded, the height is measured with the largest size a MeasureSpec can carry, so every row
	 * is laid out and the view is as tall as its content.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (expanded) {
			int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, expandSpec);

			getLayoutParams().height = getMeasuredHeight();
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
