/*
 * Builds a card for one related book. The constructor stores the book and then inflates a fixed
 * layout into this LinearLayout. It fills the collection title, book title and volume label from
 * that book, applies fonts to them and to the read button, and starts the cover download. The book
 * must be stored before initView runs, because every text and the cover path are read from it.
 */
package com.lanvavel.slidybook.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.model.Book;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.global.Device;
import com.lanvavel.slidybook.tools.helper.font.FontHelper;
import com.lanvavel.slidybook.view.asynchronousimageview.AsynchronousImageView;

public class SimilarBookLayout extends LinearLayout{

	private Book book;

	public SimilarBookLayout(Context context,Book book) {
		super(context);
		this.book = book;
		initView(context);
	}

	private void initView(Context context) {
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		inflater.inflate(R.layout.activity_read_book_similar_layout, this, true);

		TextView similarBookCollectionTextView = (TextView)findViewById(R.id.similarBookCollectionTextView);
		TextView similarBookTitleTextView = (TextView)findViewById(R.id.similarBookTitleTextView);
		TextView tomeNumber = (TextView)findViewById(R.id.tomeNumber);
		Button readButton = (Button)findViewById(R.id.layoutBookButtonReadContent);
		
		int titleLength;
		// Both titles are cut to a length that depends on the device before display: 27 on tablets
		// and 15 otherwise. The same limit goes to getTitleForLayout for the collection title and
		// for the book title.
		if (Device.isTablet()){
			titleLength = 27;
		}else{
			titleLength = 15;
		}
		similarBookCollectionTextView.setText(book.getCollection().getTitleForLayout(titleLength));
		similarBookTitleTextView.setText(book.getTitleForLayout(titleLength));
		// The tome string resource is a format pattern, and the book's volume is its single
		// argument.
		tomeNumber.setText(String.format(App.getContext().getResources().getString(R.string.global_tome_number),book.getVolume()));
		
		FontHelper.applyFont(similarBookCollectionTextView, FontHelper.FontType.PT_SANS_NARROW_BOLD);
		FontHelper.applyFont(similarBookTitleTextView, FontHelper.FontType.PT_SANS_NARROW);
		FontHelper.applyFont(tomeNumber, FontHelper.FontType.PT_SANS_NARROW);
		FontHelper.applyFont(readButton, FontHelper.FontType.PT_SANS_NARROW);
		
		downloadBookPicture();
	}
	

	/**
	 * Looks up the cover view in the inflated layout, so it works only after initView. The cover
	 * address is a fixed base path followed by the book's cover file name, and the JPEG format is
	 * set before the download is started.
	 */
	public void downloadBookPicture(){
		AsynchronousImageView bookImageView = (AsynchronousImageView)findViewById(R.id.similarBookImageView);
		bookImageView.setImageUrl("http://www.bookreader.example/static/img/books/" + book.getCoverImg());
		bookImageView.setFormat(Bitmap.CompressFormat.JPEG);
		bookImageView.startDownload();
	}


}
