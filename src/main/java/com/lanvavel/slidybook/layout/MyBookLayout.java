/*
 * Shows one book of the user's library as a list row and runs the actions offered on it. The
 * constructor stores the book and builds the row, wiring buttons that open the reader, the book
 * detail fragment, an options popup and a download flow. A download goes requestForDownloading,
 * then openDownloadPopup (size against free space), then downloadBook (ZipLoader with a Loader
 * notification), then unzipDownload, which records a "book-<id>" flag in DataManager and hides the
 * download button. The options popup's memory button removes that flag and the book folder and
 * shows the button again. Every handler reads the book and layoutInflater fields, which
 * onDetachedFromWindow sets to null.
 */
package com.lanvavel.slidybook.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response.Listener;
import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.activity.MainActivity;
import com.lanvavel.slidybook.activity.reader.cinema.ReadBookCinemaActivity;
import com.lanvavel.slidybook.fragment.template.BookFragment;
import com.lanvavel.slidybook.model.Book;
import com.lanvavel.slidybook.model.global.Config;
import com.lanvavel.slidybook.request.WriteZip;
import com.lanvavel.slidybook.tools.MemoryHelper;
import com.lanvavel.slidybook.tools.api.v3.APIJsonRequest;
import com.lanvavel.slidybook.tools.api.v3.APIJsonRequest.Method;
import com.lanvavel.slidybook.tools.auth.FacebookHandler;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.global.DataManager;
import com.lanvavel.slidybook.tools.global.Device;
import com.lanvavel.slidybook.tools.global.GlobalDialog;
import com.lanvavel.slidybook.tools.global.GlobalDialog.YesNoHandler;
import com.lanvavel.slidybook.tools.helper.CollapseHelper;
import com.lanvavel.slidybook.tools.helper.file.FileHelper;
import com.lanvavel.slidybook.tools.helper.font.FontHelper;
import com.lanvavel.slidybook.tools.helper.font.FontHelper.FontType;
import com.lanvavel.slidybook.tools.loader.Loader;
import com.lanvavel.slidybook.tools.zipper.BookUnZipper;
import com.lanvavel.slidybook.tools.zipper.ZipLoader;
import com.lanvavel.slidybook.view.asynchronousimageview.AsynchronousImageView;
import com.lanvavel.slidybook.view.customratingbar.CustomRatingBar;
import com.facebook.FacebookException;
import com.facebook.widget.FacebookDialog;

import java.io.File;
import java.io.Serializable;
import java.math.RoundingMode;
import java.text.DecimalFormat;

@SuppressWarnings("deprecation")
public class MyBookLayout extends LinearLayout
{
    /**
     * True while the optional buttons are hidden. Both the arrow click listener and collapse()
     * update it, so the next arrow tap expands or collapses correctly.
     */
    private boolean    collapsed    = true;
    private Book       book;
    private LayoutInflater layoutInflater;

    public static final int END_BOOK_POPUP_WIDTH = 80;
    public static final int END_BOOK_MARGIN_ELEMENTS = 2;
    
    /**
     * Public so other code can reach it. It is hidden when the book is already in memory or after
     * a successful extraction, and shown again after the memory button clears the book.
     */
    public Button layoutBookDownloadButton;
    
    /**
     * Create a new MyBookLayout
     * @param context
     * @param book
     */
    public MyBookLayout(Context context, Book book)
    {
        super(context);
        // The book must be stored before initView runs, because initView reads it throughout.
        this.book = book;
        initView(context);
    }
    
    /**
     * Initialise the view
     * @param context
     */
    @SuppressLint("DefaultLocale")
	private void initView(Context context)
    {
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated views become children of this row and the
        // findViewById calls below can search this view.
        layoutInflater.inflate(R.layout.activity_my_books_layout_book, this, true);
        
        // Global Views
        final RelativeLayout layoutBookButtonRead = (RelativeLayout) this.findViewById(R.id.layoutBookButtonRead);
        final RelativeLayout layoutBookButtonReadAgain = (RelativeLayout) this.findViewById(R.id.layoutBookButtonReadAgain);
        final RelativeLayout layoutBottomExpand = (RelativeLayout) this.findViewById(R.id.bottomArrowLayout);
        final Button layoutBookButtonReadContent = (Button) this.findViewById(R.id.layoutBookButtonReadContent);
        final Button layoutBookButtonReadContentAgain = (Button) this.findViewById(R.id.layoutBookButtonReadContentAgain);
        
        // A progress of exactly 100 means the book is finished, so the Read button is swapped for
        // Read Again.
        if (book.getUserProgress() == 100)
        {
            layoutBookButtonRead.setVisibility(View.GONE);
            layoutBookButtonReadAgain.setVisibility(View.VISIBLE);
        }
        
        // Only non-tablet devices get the expand/collapse toggle. On tablets this code attaches no
        // listener to the arrow area.
        if (Device.isTablet() == false)
        {
        	final RelativeLayout layoutExpandContent = (RelativeLayout) this.findViewById(R.id.optionnalButtons);
            final ImageView arrow = (ImageView) this.findViewById(R.id.arrow_picto);
            
            layoutBottomExpand.setOnClickListener(new OnClickListener()
            {
				@Override
				public void onClick(View view) {
					// The arrow is turned to -90 degrees when expanded and to 90 when collapsed.
					// collapse() uses the same 90 so the two paths agree.
					if (collapsed) {
						CollapseHelper.expand(layoutExpandContent);
	                    arrow.setRotation(-90);
	                    collapsed = false;
					} else {
						CollapseHelper.collapse(layoutExpandContent);
	                    arrow.setRotation(90);
	                    collapsed = true;
					}
				}
            });
        }
        
        layoutBookButtonRead.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View arg0) {

                // The book is passed as a Serializable extra, so the cast only works if the Book
                // instance is serializable at runtime. The intent is started from the activity App
                // reports as current, not from this view's context.
                Intent read = new Intent(App.getCurrentActivity(), ReadBookCinemaActivity.class);
                read.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                read.removeExtra("book");
                read.putExtra("book", (Serializable) book);
                App.getCurrentActivity().startActivity(read);
			}
		});
        
        layoutBookButtonReadAgain.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View arg0) {

                Intent read = new Intent(App.getCurrentActivity(), ReadBookCinemaActivity.class);
                read.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // Read Again sends the same book plus reset=true, which the reader receives
                // alongside the book.
                read.putExtra("book", (Serializable) book);
                read.putExtra("reset", true);
                App.getCurrentActivity().startActivity(read);
			}
        });
        
        // LayoutBook Settings and Download Buttons
        this.layoutBookDownloadButton = (Button) this.findViewById(R.id.layoutBookDownloadButton);
        final Button layoutBookSettingsButton = (Button) this.findViewById(R.id.layoutBookSettingsButton);
        // The book is attached as the settings button's tag, so code holding the button can get
        // back to the book.
        layoutBookSettingsButton.setTag(book);

        // Apply font for text
        FontHelper.applyFont(layoutBookSettingsButton, FontType.PT_SANS_NARROW);
        FontHelper.applyFont(this.layoutBookDownloadButton, FontType.PT_SANS_NARROW);
        FontHelper.applyFont(layoutBookButtonReadContent, FontType.PT_SANS_NARROW);
        FontHelper.applyFont(layoutBookButtonReadContentAgain, FontType.PT_SANS_NARROW);
        
        layoutBookSettingsButton.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View arg0)
			{
                showBookOptions();
			}
		});
        
        // A book already in memory needs no download, so its button starts hidden.
        if (book.getIsInMemory())
        {
        	layoutBookDownloadButton.setVisibility(GONE);
        }
        
        this.layoutBookDownloadButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				requestForDownloading();
			}
		});
        
        // Book collection title
        TextView collectionTitleTextView = (TextView) this.findViewById(R.id.layoutBookCollectionTitle);
        FontHelper.applyFont(collectionTitleTextView, FontType.PT_SANS_NARROW_BOLD);
        
        if (book.getCollection() == null)
        {
        	collectionTitleTextView.setVisibility(View.GONE);
        }
        else
        {
        	collectionTitleTextView.setText(book.getCollection().getTitle());
        }
        
        // Book title
        TextView titleTextView = (TextView) this.findViewById(R.id.layoutBookTitle);
        
        // Keeps "collection - title" within 35 characters. For a 5-character collection, 5 + 3 +
        // 20 = 28 fits, so the 20-character title is used. For a 20-character collection, 20 + 3 +
        // 20 = 43 is too long, so titleSize = 35 - 23 = 12. A collection of 32 or more characters
        // gives a titleSize of 0 or less, and getTitleForLayout decides what that yields.
        if ((collectionTitleTextView.getText() + " - " + book.getTitleForLayout(20)).length() > 35)
        {
        	int titleSize = 35 - (collectionTitleTextView.getText().length() + 3);
        	
        	titleTextView.setText(String.format(" - %s", book.getTitleForLayout(titleSize)));
        }
        else
        {
        	titleTextView.setText(String.format(" - %s", book.getTitleForLayout(20)));
        }
        
        // Apply font for text
        FontHelper.applyFont(titleTextView, FontType.PT_SANS_NARROW);
        
        // Progress Bar
        ProgressBar progressBar = (ProgressBar) this.findViewById(R.id.myBooksProgressBar);
        // The progress is treated as a percentage (0 to 100). The same value feeds the bar, the
        // "%d%%" label and the finished check above.
        progressBar.setProgress(book.getUserProgress());
        
        // Image view
        final AsynchronousImageView bookImageView = (AsynchronousImageView) this.findViewById(R.id.layoutBookImage);
        // The cover address is a fixed image base followed by the book's cover file name. The
        // cover is fetched asynchronously as JPEG, and startDownload is called only after the URL
        // and format are set.
        bookImageView.setImageUrl("http://www.books-cdn.example/static/img/books/" + book.getCoverImg());
        bookImageView.setFormat(Bitmap.CompressFormat.JPEG);
        bookImageView.startDownload();
        
        bookImageView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
	    		// Tapping the cover clears the collapse helper and then replaces the tab content
	    		// with a BookFragment for this book. The fragment is tagged "mybooks" and added to
	    		// the back stack, so Back returns to the list.
	    		CollapseHelper.clear();
	    		BookFragment bookFragment = new BookFragment();
	    		bookFragment.setBook(book);
	    		FragmentTransaction fragmentTransaction = App.getFragmentManager().beginTransaction();
	    		fragmentTransaction.replace(R.id.realtabcontent, bookFragment, "mybooks");
	    		fragmentTransaction.addToBackStack("mybooks");
	    		fragmentTransaction.commit();
			}
		});
        
        // Progress TextView
        TextView myBookProgressTextView = (TextView) this.findViewById(R.id.myBookProgressTextView);
        myBookProgressTextView.setText(String.format("%d%%", book.getUserProgress()));
        
        // Add this view to the collapse helper
        CollapseHelper.registerViewForAutoClose(this);
    }
    
    /**
     * Collapse the buttons
     */
    public void collapse()
    {
        // Looks the views up again on each call instead of keeping them as fields. The arrow is
        // null-checked, and collapsed is set to true so the next arrow tap expands.
        final RelativeLayout layoutExpandContent = (RelativeLayout) this.findViewById(R.id.optionnalButtons);
        final ImageView arrow = (ImageView) this.findViewById(R.id.arrow_picto);
        
        CollapseHelper.collapse(layoutExpandContent);

        if (arrow != null)
        {
            arrow.setRotation(90);
        }
        
        collapsed = true;
    }

    /*
        MEMORY MANAGEMENT
     */
    @Override
    public void onDetachedFromWindow() { 
        super.onDetachedFromWindow();
        // Frees the row's drawables and drops the inflater and book references. The click handlers
        // and popup methods read these fields, so they expect the row to still be attached.
        MemoryHelper.unbindDrawables(this);
        layoutInflater = null;
        book = null;
    }
    
    public void showBookOptions()
    {
    	// The size of the book's folder is converted from bytes to megabytes. For example,
    	// 1,572,864 bytes / 1024 / 1024 = 1.5, which the "#.##" HALF_UP format prints as "1.5".
    	// The result is only used in the memory-clearing question.
    	final long bookSize = FileHelper.getSize("data/books/" + book.getId());
    	final float bookSizeFloat = ((float) bookSize / 1024) / 1024;
    	final DecimalFormat doubleNumber = new DecimalFormat("#.##");
    	doubleNumber.setRoundingMode(RoundingMode.HALF_UP);
    	// A book without a collection (initView hides its collection title) gets an empty one here.
    	final String collectionTitle = book.getCollection() == null ? "" : book.getCollection().getTitle();
        final View popupView = layoutInflater.inflate(R.layout.global_popup, null);
        // Unlike the comment and download popups, this popup is built without the focusable flag.
        // It is registered with App as the current popup before it is shown.
        final PopupWindow popupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        App.setCurrentPopupWindow(popupWindow);
        LinearLayout layoutBook = (LinearLayout) popupView.findViewById(R.id.globalPopupContainerLayout);
        final RelativeLayout relativeLayout = (RelativeLayout) layoutInflater.inflate(R.layout.activity_home_fragment_options_book, null);
        layoutBook.addView(relativeLayout);
        
        FrameLayout frame = (FrameLayout) App.getCurrentActivity().findViewById(R.id.container);
        // The popup is centred over the current activity's container, and an overlay is displayed
        // behind it. Every close path below hides the overlay before dismissing.
        popupWindow.showAtLocation(frame, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
        
        ((MainActivity) App.getCurrentActivity()).displayOverlay();

		ImageButton popupCloseButton = (ImageButton) popupView.findViewById(R.id.globalPopupCloseButton);
		popupCloseButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((MainActivity) App.getCurrentActivity()).hideOverlay();
				popupWindow.dismiss();
			}
		});
        
        TextView layoutBookCollectionTitle = (TextView) layoutBook.findViewById(R.id.layoutBookCollectionTitle);
        TextView layoutBookTitle = (TextView) layoutBook.findViewById(R.id.layoutBookTitle);
        TextView ratingTextView = (TextView) layoutBook.findViewById(R.id.ratingTextView);
        TextView facebookTextView = (TextView) layoutBook.findViewById(R.id.facebookTextView);
        TextView commentTextView = (TextView) layoutBook.findViewById(R.id.commentTextView);
        TextView memoryTextView = (TextView) layoutBook.findViewById(R.id.memoryTextView);
        CustomRatingBar ratingRatingBar = (CustomRatingBar) layoutBook.findViewById(R.id.ratingRatingBar);
        Button commentButton = (Button) layoutBook.findViewById(R.id.commentButton);
        Button memoryButton = (Button) layoutBook.findViewById(R.id.memoryButton);
        
        AsynchronousImageView layoutBookImage = (AsynchronousImageView) layoutBook.findViewById(R.id.layoutBookImage);
        Button shareButtonFacebook = (Button) layoutBook.findViewById(R.id.shareButtonFacebook);
        shareButtonFacebook.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				try
				{
				    // Builds a share dialog named "collection - title", with the book's
				    // description and cover. It is handed to FacebookHandler to track the pending
				    // call. A FacebookException while building shows the error message instead.
				    FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(App.getCurrentActivity())
				    .setLink("https://www.facebook.com/example-page")
				    .setName(collectionTitle + " - " + book.getTitle())
				    .setDescription(book.getDescription())
				    .setPicture("http://www.books-cdn.example/static/img/books/" + book.getCoverImg())
				    .build();
				    
					FacebookHandler.getInstance().trackPendingDialogCall(shareDialog);
				}
				catch (FacebookException e)
				{
					GlobalDialog.showMessage(App.getCurrentActivity(), MyBookLayout.this.getResources().getString(R.string.text_facebook_error));
				}
			}
		});
        
        layoutBookCollectionTitle.setText(collectionTitle);
        layoutBookTitle.setText(String.format(" - %s", book.getTitle()));
        layoutBookImage.setImageUrl("http://www.books-cdn.example/static/img/books/" + book.getCoverImg());
        layoutBookImage.setFormat(Bitmap.CompressFormat.JPEG);
        layoutBookImage.startDownload();

        // The book rating is halved for the bar. For example, a rating of 7 is shown as 3.5.
        ratingRatingBar.setRating(book.getRating() / 2.0f);
        
        // Apply Font
        FontHelper.applyFont(layoutBookCollectionTitle, FontType.PT_SANS_NARROW_BOLD);
        FontHelper.applyFont(layoutBookTitle, FontType.PT_SANS_NARROW);
        
        // The four label fonts are applied only when facebookTextView exists in the inflated
        // options layout. The buttons below get their font either way.
        if (facebookTextView != null)
		{
        	FontHelper.applyFont(ratingTextView, FontType.PT_SANS_NARROW);
			FontHelper.applyFont(facebookTextView, FontType.PT_SANS_NARROW);
	        FontHelper.applyFont(commentTextView, FontType.PT_SANS_NARROW);
	        FontHelper.applyFont(memoryTextView, FontType.PT_SANS_NARROW);
		}
        
        FontHelper.applyFont(shareButtonFacebook, FontType.PT_SANS_NARROW);
        FontHelper.applyFont(commentButton, FontType.PT_SANS_NARROW);
        FontHelper.applyFont(memoryButton, FontType.PT_SANS_NARROW);
        
        memoryButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Asks for confirmation, naming the collection, the title and the formatted size.
				// On confirmation it deletes the "book-<id>" flag and the book's data folder,
				// reports completion and shows the download button again. The options popup stays
				// open.
				GlobalDialog.setYesNoQuestion(App.getCurrentActivity(), MyBookLayout.this.getResources().getString(R.string.text_clear_memory, collectionTitle, book.getTitle(), doubleNumber.format(bookSizeFloat)), MyBookLayout.this.getResources().getString(R.string.btn_cancel), MyBookLayout.this.getResources().getString(R.string.btn_confirm_delete), new YesNoHandler()
				{
					@Override
					public void handleYesNo(boolean result)
					{
						if (result) {
							DataManager.removeString("book-" + book.getId());
							FileHelper.removeFolder("data/books/" + book.getId());
							
							GlobalDialog.showMessage(App.getCurrentActivity(), MyBookLayout.this.getResources().getString(R.string.text_clear_memory_done, collectionTitle, book.getTitle()));
							layoutBookDownloadButton.setVisibility(VISIBLE);
						}
					}
				});
			}
		});
        
        commentButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				((MainActivity) App.getCurrentActivity()).hideOverlay();
				// The options popup is closed and its overlay hidden first, because
				// openCommentPopup registers its own popup and displays the overlay again.
				popupWindow.dismiss();
				openCommentPopup();
			}
		});
    }
    
    private void openCommentPopup()
    {
		final View popupView = layoutInflater.inflate(R.layout.global_popup, null);
		// This popup is created focusable. It is shown first and only then registered with App as
		// the current popup.
		final PopupWindow popupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        LinearLayout layoutBook = (LinearLayout) popupView.findViewById(R.id.globalPopupContainerLayout);
        final RelativeLayout relativeLayout = (RelativeLayout) layoutInflater.inflate(R.layout.activity_home_add_comment_rank_popup, null);
        layoutBook.addView(relativeLayout);
        
        FrameLayout frame = (FrameLayout) App.getCurrentActivity().findViewById(R.id.container);
        popupWindow.showAtLocation(frame, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);

		App.setCurrentPopupWindow(popupWindow);
        ((MainActivity) App.getCurrentActivity()).displayOverlay();
        
        CustomRatingBar bookRatingBar = (CustomRatingBar) layoutBook.findViewById(R.id.bookRatingBar);
        Button endBookAddCommentPopupCancelComment = (Button) popupView.findViewById(R.id.endBookAddCommentPopupCancelComment);
        // The rating bar is made interactive and starts at 10. Both the cancel button and the
        // close button only dismiss the popup.
        bookRatingBar.setUserInteraction(true);
        bookRatingBar.setRating(10);
        
		ImageButton popupCloseButton = (ImageButton) popupView.findViewById(R.id.globalPopupCloseButton);
		popupCloseButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((MainActivity) App.getCurrentActivity()).hideOverlay();
				popupWindow.dismiss();
			}
		});
		
		endBookAddCommentPopupCancelComment.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				((MainActivity) App.getCurrentActivity()).hideOverlay();
				popupWindow.dismiss();
			}
		});
    }
    
    private void openDownloadPopup(final WriteZip zip)
    {
		final View popupView = layoutInflater.inflate(R.layout.global_popup, null);
		// Builds a focusable confirmation popup for a download whose details came from the zip
		// request.
		final PopupWindow popupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        LinearLayout layoutBook = (LinearLayout) popupView.findViewById(R.id.globalPopupContainerLayout);
        final RelativeLayout relativeLayout = (RelativeLayout) layoutInflater.inflate(R.layout.activity_home_verify_download_popup, null);
        layoutBook.addView(relativeLayout);
        
        FrameLayout frame = (FrameLayout) App.getCurrentActivity().findViewById(R.id.container);
        popupWindow.showAtLocation(frame, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);

		App.setCurrentPopupWindow(popupWindow);
        ((MainActivity) App.getCurrentActivity()).displayOverlay();
        
        TextView endBookAddCommentPopupTextView = (TextView) popupView.findViewById(R.id.endBookAddCommentPopupTextView);
        TextView extraComment = (TextView) popupView.findViewById(R.id.extraComment);
        Button yesButton = (Button) popupView.findViewById(R.id.yesButton);
        Button noButton = (Button) popupView.findViewById(R.id.noButton);
        
        int sizeFile = zip.size;
        long freeSpace = MemoryHelper.getAvailableInternalMemorySizeInLong();
        // The cast applies to the difference in bytes, which is then divided into decimal
        // megabytes. Size 150,000,000 with 100,000,000 free gives 50. With enough space the value
        // is negative (80,000,000 against 100,000,000 gives -20) and is only logged.
        int difference = (int) (sizeFile - freeSpace) / 1000000;
        int size;
        // Without enough free internal memory, the Yes button is hidden so the user can only
        // decline or close, and the shortfall is shown in red.
        if (freeSpace < sizeFile)
        {
            yesButton.setVisibility(GONE);
        	extraComment.setText(getResources().getString(R.string.text_download_need_space, difference));
        	extraComment.setTextColor(Color.RED);
        }
        else
        {
        	extraComment.setText(getResources().getString(R.string.text_download_ready));
        }
        
        Log.i("FREE SPACE", difference + "");
        
        // The download size is shown in whole decimal megabytes, truncated. For example,
        // 149,999,999 bytes shows as 149.
        size = sizeFile / 1000000;
        endBookAddCommentPopupTextView.setText(getResources().getString(R.string.text_size_of_download, size));
        
		ImageButton popupCloseButton = (ImageButton) popupView.findViewById(R.id.globalPopupCloseButton);
		popupCloseButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((MainActivity) App.getCurrentActivity()).hideOverlay();
				popupWindow.dismiss();
			}
		});
		
		yesButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((MainActivity) App.getCurrentActivity()).hideOverlay();
				popupWindow.dismiss();
				
				// The popup is dismissed before the download starts, so the Loader notification
				// reports progress from here on.
				downloadBook(zip);
			}
		});
		
		noButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((MainActivity) App.getCurrentActivity()).hideOverlay();
				popupWindow.dismiss();
			}
		});
    }
    
    public void requestForDownloading()
    {
		// The image quality comes from Config, and an empty setting falls back to "hd".
		String bookQuality = Config.IMAGE_QUALITY;
    	if (bookQuality.equals("")) {
    		bookQuality = "hd";
    	}
	    
		// Sends a GET request for "book/<id>/zip/<quality>" and parses the answer into a WriteZip,
		// which is passed to openDownloadPopup. No error listener is given here, so a failed
		// request opens no popup.
		new APIJsonRequest<WriteZip>(WriteZip.class, "book/" + book.getId() + "/zip/" + bookQuality, Method.GET,
			new Listener<WriteZip>()
			{
				@Override
				public void onResponse(WriteZip justReceivedWriteZip)
				{
					MyBookLayout.this.openDownloadPopup(justReceivedWriteZip);
				}
			}
		).send();
    }
    
    private void downloadBook(final WriteZip zip)
    {
        // The same notification id is passed to Loader.start, and later updates go through the
        // Loader singleton.
        final int idNotification = 888888888;
        final String title = getResources().getString(R.string.title_zip_download);
        final String content = getResources().getString(R.string.title_zip_state_download);
        Loader.getInstance().start(title, content, idNotification);
        final ZipLoader zipLoader = new ZipLoader(App.getContext(), zip, new ZipLoader.OnZipLoader() {
            @Override
            public void onProgress(final int progress) {
                // Each progress callback rewrites only the notification's content text, as the
                // download title followed by the percentage, for example "…42 %".
                Loader.getInstance().update(null, getResources().getString(R.string.title_zip_download) + progress + " %");
            }

            @Override
            public void onFinish()
            {
                Log.i("LOADING ZIP", "DONE");
                // Forces 100 % before the file check, because onFinish can follow a failed
                // download.
                Loader.getInstance().update(null, getResources().getString(R.string.title_zip_download) + "100 %");
                // onFinish also follows a failed download (e.g. the archive is missing on the
                // server), which leaves no zip file: then nothing is extracted or marked.
                if (!new File(ZipLoader.pathToWriteZip, zip.filename).isFile()) {
                    Loader.getInstance().stopAllLoaders();
                    return;
                }
                // Extraction starts only once the zip file exists under ZipLoader.pathToWriteZip
                // with the name from the request.
                unzipDownload(zip);

            }
        });
        zipLoader.execute();
    }
    
    private void unzipDownload(final WriteZip writeZip)
    {
        // Switches the same notification to the extraction title and resets it to 0 %.
        Loader.getInstance().update(getResources().getString(R.string.title_zip_extract),  getResources().getString(R.string.title_zip_state_extract) + "0 %");

        try {
        	// The unzipper reads the archive from the same path that downloadBook checked. An
        	// exception thrown while creating or starting it is only printed, and the loaders are
        	// not stopped on that path.
        	BookUnZipper buz = new BookUnZipper(new File(ZipLoader.pathToWriteZip, writeZip.filename), new BookUnZipper.UnZipFile() {

        		@Override
        		public void onProgress(final int progression) {
        	    	// Each extraction step updates only the content text with the percentage.
        	    	Loader.getInstance().update(null, getResources().getString(R.string.title_zip_state_extract)+" "+progression+" %");
        		}

        		@Override
        		public void onFinish(boolean done) {
        			Log.d("UNZIP PROGRESS","DONE");
        	        // A failed extraction or a bookId of 0 records no flag and leaves the download
        	        // button visible. Loaders are stopped either way.
        	        if (done && (writeZip.bookId == 0) == false)
        	        	DataManager.addString("book-" + writeZip.bookId, "1");

        	        Loader.getInstance().stopAllLoaders();
        	        
        	        if (done && (writeZip.bookId == 0) == false)
                    {
        	        	layoutBookDownloadButton.setVisibility(GONE);
                    }

        		}
        	});
        	// Extraction runs asynchronously, so this method returns before onFinish reports the
        	// result.
        	buz.execute();
        } catch (Exception e) {
        e.printStackTrace();
        }
        
    }
}
