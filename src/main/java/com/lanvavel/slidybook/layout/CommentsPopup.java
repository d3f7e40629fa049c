package com.lanvavel.slidybook.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.Response;
import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.model.Book;
import com.lanvavel.slidybook.tools.OverlayHelper;
import com.lanvavel.slidybook.tools.api.v3.APIErrorListener;
import com.lanvavel.slidybook.tools.api.v3.APIJsonRequest;
import com.lanvavel.slidybook.tools.api.v3.ApiError;
import com.lanvavel.slidybook.tools.global.Device;
import com.lanvavel.slidybook.tools.helper.ResizerHelper;
import com.lanvavel.slidybook.tools.helper.font.FontHelper;

/**
 * Popup listant les commentaires d'un livre (pseudo, date et message). It is shown over the
 * overlay window given to showAt, and removes that window when it closes.
 */
public class CommentsPopup {

	/**
	 * Largeur de la popup en pourcentage de l'écran, pour les Smartphones et pour les Tablettes.
	 */
	public final int COMMENTS_POPUP_WIDTH_PERCENTAGE_SMARTPHONE = 80;
	public final int COMMENTS_POPUP_WIDTH_PERCENTAGE_TABLET = 50;

	/**
	 * Marges du contenu et espace entre deux commentaires, en pourcentage de l'écran.
	 */
	public final int COMMENTS_POPUP_PADDING = 3;
	public final int COMMENTS_POPUP_COMMENT_MARGIN = 2;

	private Context context;
	private Book book;
	private LayoutInflater layoutInflater;

	private LinearLayout commentsList;

	public CommentsPopup(Context context, Book book) {
		this.context = context;
		this.book = book;
		this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Affiche la popup puis charge les commentaires.
	 * 
	 * @param overlay
	 *            La vue d'OverlayHelper.displayOverlayView(). The popup is shown once that view is
	 *            attached to its window, and closing the popup removes it.
	 */
	public void showAt(final View overlay) {
		overlay.post(new Runnable() {
			@Override
			public void run() {
				show(overlay);
			}
		});
	}

	private void show(final View overlay) {
		View popupView = layoutInflater.inflate(R.layout.global_popup, null);

		// Focusable, so that Back closes the popup rather than the screen beneath it.
		final PopupWindow popupWindow = new PopupWindow(popupView,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

		if (Device.isTablet()) {
			popupWindow.setWidth(Device.getWidthOfScreenPercentage(COMMENTS_POPUP_WIDTH_PERCENTAGE_TABLET));
		} else {
			popupWindow.setWidth(Device.getWidthOfScreenPercentage(COMMENTS_POPUP_WIDTH_PERCENTAGE_SMARTPHONE));
		}

		LinearLayout popupContainer = (LinearLayout) popupView.findViewById(R.id.globalPopupContainerLayout);

		LinearLayout popupComments = (LinearLayout) layoutInflater.inflate(R.layout.popup_comments, null);
		popupContainer.addView(popupComments);
		ResizerHelper.applyPadding(popupComments, COMMENTS_POPUP_PADDING);

		TextView commentsTitle = (TextView) popupComments.findViewById(R.id.commentsPopupTitle);
		commentsTitle.setText(context.getResources().getString(R.string.btn_comments, book.getCommentCount()));
		FontHelper.applyFont(commentsTitle, FontHelper.FontType.PT_SANS_NARROW_BOLD);

		commentsList = (LinearLayout) popupComments.findViewById(R.id.commentsPopupList);
		addMessage(context.getResources().getString(R.string.common_loading_in_progress));

		// Every way of closing (button, Back) removes the overlay window with the popup.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				OverlayHelper.removeOverlayView(overlay);
			}
		});

		ImageButton popupCloseButton = (ImageButton) popupView.findViewById(R.id.globalPopupCloseButton);
		popupCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});

		popupWindow.showAtLocation(overlay, Gravity.CENTER, 0, 0);

		loadComments();
	}

	/**
	 * Replaces the loading text with the comments, or with the error's message.
	 */
	private void loadComments() {
		new APIJsonRequest<Comment[]>(Comment[].class, "book/" + book.getId() + "/comment", APIJsonRequest.Method.GET,
				new Response.Listener<Comment[]>() {
					@Override
					public void onResponse(Comment[] comments) {
						commentsList.removeAllViews();

						if (comments.length == 0) {
							addMessage(context.getResources().getString(R.string.btn_comments_none));
						}

						for (Comment comment : comments) {
							addComment(comment);
						}
					}
				}, new APIErrorListener() {
					@Override
					public void onError(ApiError error) {
						commentsList.removeAllViews();
						addMessage(error.getMessage());
					}
				}).send();
	}

	private void addMessage(String message) {
		commentsList.addView(new ErrorLayout(context, message));
	}

	/**
	 * Un commentaire : "pseudo - date" en gras, puis le message.
	 */
	private void addComment(Comment comment) {
		TextView authorTextView = new TextView(context);
		authorTextView.setText(comment.pseudo + " - " + comment.date);
		authorTextView.setTextColor(Color.DKGRAY);
		FontHelper.applyFont(authorTextView, FontHelper.FontType.PT_SANS_NARROW_BOLD);

		TextView messageTextView = new TextView(context);
		messageTextView.setText(comment.message);
		messageTextView.setTextColor(Color.DKGRAY);
		FontHelper.applyFont(messageTextView, FontHelper.FontType.PT_SANS_NARROW);

		commentsList.addView(authorTextView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		commentsList.addView(messageTextView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// Space before the next comment.
		ResizerHelper.applyMargin(messageTextView, 0, 0, 0, COMMENTS_POPUP_COMMENT_MARGIN);
	}

	/**
	 * Un commentaire tel que renvoyé par GET book/{id}/comment.
	 */
	private static class Comment {
		String pseudo;
		String message;
		String date;
	}
}
