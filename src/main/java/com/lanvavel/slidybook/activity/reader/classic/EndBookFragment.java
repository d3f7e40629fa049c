/*
 * Builds the last page of the reader: a translucent popup with a rating bar, the book title, a buy
 * button showing the price, and up to two other books from the same collection. The book must be
 * handed in through setBook before onCreateView runs, because the view setup reads its price and
 * collection id. onCreateView inflates and sizes the layout, then sends a server request whose
 * response goes to displaySimilarBooks, which adds views into the layout kept in layoutFrame.
 */
package com.lanvavel.slidybook.activity.reader.classic;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.layout.SimilarBookLayout;
import com.lanvavel.slidybook.model.Book;
import com.lanvavel.slidybook.tools.api.v3.APIJsonRequest;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.helper.ButtonHelper;
import com.lanvavel.slidybook.tools.helper.ResizerHelper;
import com.lanvavel.slidybook.tools.helper.font.FontHelper;

import java.util.Arrays;
import java.util.List;

public class EndBookFragment extends Fragment {

	public static final int END_BOOK_IMAGE_WIDTH = 33;
	
	/*
	 * Elements popup Margin / Padding
	 */
	public static final int END_BOOK_POPUP_MARGIN = 3;
	/**
	 * Used as padding for both the popup layout and the rate layout.
	 */
	public static final int END_BOOK_POPUP_PADDING = 3;

	/*
	 * Elements Margin
	 */
	public static final int END_BOOK_MARGIN_ELEMENTS = 3;
	
	/**
	 * Root view inflated in onCreateView; displaySimilarBooks finds its similar-books container
	 * through it, so it can only run after the view exists.
	 */
	private LinearLayout layoutFrame;
	/**
	 * Set by ReaderAdapter right after the fragment is constructed.
	 */
	private Book book;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// A retained fragment is not rebuilt on configuration changes, so the book field set by
    	// the adapter survives them.
    	super.setRetainInstance(true);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		layoutFrame = (LinearLayout) inflater.inflate(R.layout.activity_read_book_end_vignette_layout, container, false);
		
    	// Start and end alpha are both 0.8, so the animation just holds the whole page at 80%
    	// opacity.
    	AlphaAnimation alpha = new AlphaAnimation(0.8F,0.8F);
        alpha.setDuration(0); // Make animation instant
        alpha.setFillAfter(true); // Tell it to persist after the animation ends
        layoutFrame.startAnimation(alpha);
		
        LinearLayout endVignettePopupLayout = (LinearLayout) layoutFrame.findViewById(R.id.endVignettePopupLayout);
        LinearLayout endVignetteImageContainerLayout = (LinearLayout) layoutFrame.findViewById(R.id.endVignetteImageContainerLayout);
        LinearLayout endVignetteRateLayout = (LinearLayout) layoutFrame.findViewById(R.id.endVignetteRateLayout);
        RatingBar ratingBar = (RatingBar) layoutFrame.findViewById(R.id.endVignetteRatingBar);
        TextView endVignetteRateTextView = (TextView) layoutFrame.findViewById(R.id.endVignetteRateTextView);
        TextView endVignetteTitleTextView = (TextView) layoutFrame.findViewById(R.id.endVignetteTitleTextView);
        TextView endVignetteSimilarBooksTextView = (TextView) layoutFrame.findViewById(R.id.endVignetteSimilarBooksTextView);
        Button buyBookButton = (Button) layoutFrame.findViewById(R.id.endVignetteBuyBook);
        LinearLayout endVignetteSimilarBooksLayout = (LinearLayout) layoutFrame.findViewById(R.id.endVignetteSimilarBooksLayout);
        
        // Change LinearLayout Popup Layout margin & padding
        ResizerHelper.applyMargin(endVignettePopupLayout, END_BOOK_POPUP_MARGIN, END_BOOK_POPUP_MARGIN, END_BOOK_POPUP_MARGIN, END_BOOK_POPUP_MARGIN);
        ResizerHelper.applyPadding(endVignettePopupLayout, END_BOOK_POPUP_PADDING);
        
        // Resize Imageview Container book
        ResizerHelper.resizeComponant(endVignetteImageContainerLayout, END_BOOK_IMAGE_WIDTH);
        ResizerHelper.applyMargin(endVignetteImageContainerLayout, 0, 0, END_BOOK_MARGIN_ELEMENTS, 0);
        
        // Spacing rating bar
        ResizerHelper.applyMargin(ratingBar, 0, END_BOOK_MARGIN_ELEMENTS, 0, END_BOOK_MARGIN_ELEMENTS);
        
        // Spacing book title
        ResizerHelper.applyMargin(endVignetteTitleTextView, 0, 0, 0, END_BOOK_MARGIN_ELEMENTS);
        
        // Spacing similar books layout
        ResizerHelper.applyMargin(endVignetteSimilarBooksLayout, 0, END_BOOK_MARGIN_ELEMENTS, 0, 0);
        
        // Padding Rate LinearLayout
        ResizerHelper.applyPadding(endVignetteRateLayout, END_BOOK_POPUP_PADDING);
        
        // Margin buy buttons
        ResizerHelper.applyMargin(buyBookButton, 0, END_BOOK_MARGIN_ELEMENTS, 0, END_BOOK_MARGIN_ELEMENTS);
        
        // Change font
        FontHelper.applyFont(endVignetteTitleTextView, FontHelper.FontType.PT_SANS_NARROW_BOLD);
        FontHelper.applyFont(endVignetteRateTextView, FontHelper.FontType.PT_SANS_NARROW);
        FontHelper.applyFont(endVignetteSimilarBooksTextView, FontHelper.FontType.PT_SANS_NARROW_BOLD);
        
        // Buy book button style
        buyBookButton.setBackgroundResource(R.drawable.reader_buy_book);
        // book must already be set here; the price is appended to the label and followed by the
        // euro sign.
        buyBookButton.setText("CONTINUER LA LECTURE : " + book.getPrice() + "€");
        ButtonHelper.addTouchEffect(buyBookButton);
		
        // The similar books are requested last, after layoutFrame is assigned, because the
        // response handler finds its container through it.
        downloadBookPicture();
        displayBooksInTheSameCollection();
        
    	return layoutFrame;
    }
	
	public void downloadBookPicture() {
		// TODO : Download Picture
	}
	
	/**
	 * Returns right after sending; the listener runs later with the parsed Book array, and only
	 * then are views added.
	 */
	public void displayBooksInTheSameCollection() {
        // Fetch the books of the same collection and display them as similar books
		new APIJsonRequest<Book[]>(Book[].class, "collection/" + book.getCollectionId() + "/books", APIJsonRequest.Method.GET, new Response.Listener<Book[]>() {
			@Override
			public void onResponse(Book[] response) {
				// An empty response adds nothing. At most two books are ever shown.
				displaySimilarBooks(Arrays.asList(response));
			}
		}).send();
	}
	/**
	 * Walks the list in order, adding a SimilarBookLayout for each book other than the current one
	 * until two are shown or the list ends. With [current, B, C, D]: i=0 is skipped and the bound
	 * becomes 3, B and C are added at i=1 and 2, and the loop stops at i=3. If the current book is
	 * absent the first two are used; a list holding one other book shows just that one.
	 */
	public void displaySimilarBooks(List<Book> books) {
        LinearLayout endVignetteSimilarBooksLayout = (LinearLayout) layoutFrame.findViewById(R.id.endVignetteSimilarBooksLayout);

        /*
         * MAX : 2
         */
        int similarBooksDisplayed = 2;
        for(int i = 0; i < similarBooksDisplayed && i < books.size(); i++) {
			Book book = books.get(i);
			// The book just read is skipped, and the bound grows so that two others can be shown.
			if(book.getId() == this.book.getId()) {
				similarBooksDisplayed++;
				continue;
			}

			SimilarBookLayout similarBookLayout = new SimilarBookLayout(App.getContext(), book);
			endVignetteSimilarBooksLayout.addView(similarBookLayout);

			// The margin is set after addView, once the new view belongs to the similar-books
			// layout.
			ResizerHelper.applyMargin(similarBookLayout, 0, 0, 0, END_BOOK_MARGIN_ELEMENTS);
        }
	}

	public Book getBook() {
		return book;
	}
	public void setBook(Book book) {
		this.book = book;
	}
}
