/*
 * A vertical block holding one grey, centred line of text, shown where content is missing;
 * CommentsPopup adds one for its loading text, its empty comment list and its error message.
 */
package com.lanvavel.slidybook.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvavel.slidybook.tools.helper.font.FontHelper;

/**
 * Bloc affichant un message à la place d'un contenu absent (pas de connexion, liste vide...).
 */
public class ErrorLayout extends LinearLayout {

	public ErrorLayout(Context context, String message) {
		super(context);
		initView(context, message);
	}

	private void initView(Context context, String message) {
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);

		TextView messageTextView = new TextView(context);
		messageTextView.setText(message);
		messageTextView.setTextColor(Color.GRAY);
		messageTextView.setGravity(Gravity.CENTER);
		FontHelper.applyFont(messageTextView, FontHelper.FontType.PT_SANS_NARROW);

		// The text view takes the full width, so its own centre gravity centres each line across
		// the whole block, not just within a text-sized box.
		addView(messageTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
}
