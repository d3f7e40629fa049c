package com.lanvavel.slidybook.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Couche grise translucide placée au-dessus d'un écran, derrière une popup ou un tutoriel. It
 * starts hidden: applyOpacity shows it and removeOpacity hides it again.
 */
public class OverlayLayout extends FrameLayout {

	/**
	 * Grey at 60% opacity.
	 */
	private static final int OVERLAY_COLOR = 0x99333333;

	public OverlayLayout(Context context) {
		super(context);
		init();
	}

	public OverlayLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Hidden until applyOpacity, whatever the layout file says. Once shown it is clickable, so
	 * touches do not reach the views beneath it.
	 */
	private void init() {
		setBackgroundColor(OVERLAY_COLOR);
		setClickable(true);
		setVisibility(GONE);
	}

	/**
	 * Affiche la couche grise.
	 */
	public void applyOpacity() {
		setVisibility(VISIBLE);
	}

	/**
	 * Retire la couche grise.
	 */
	public void removeOpacity() {
		setVisibility(GONE);
	}

	/**
	 * @return true while the grey layer is shown
	 */
	public boolean isVisible() {
		return getVisibility() == VISIBLE;
	}
}
