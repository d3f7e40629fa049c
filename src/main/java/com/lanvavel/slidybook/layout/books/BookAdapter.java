/*
 * Turns a list of books into grid or list rows, inflating one row per book. getView reuses a
 * recycled row when it is given one: child views are found once and cached in a ViewHolder kept as
 * the row's tag. Each call then rebinds every text, image and listener to the book at that
 * position. In a row, the read area opens the reader activity with the book, and the comments
 * button shows a comments popup over an overlay. The cover and the details label put a book
 * fragment in place of the main content and push it on the back stack.
 */
package com.lanvavel.slidybook.layout.books;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.activity.reader.cinema.ReadBookCinemaActivity;
import com.lanvavel.slidybook.fragment.template.BookFragment;
import com.lanvavel.slidybook.layout.CommentsPopup;
import com.lanvavel.slidybook.model.Book;
import com.lanvavel.slidybook.tools.OverlayHelper;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.helper.font.FontHelper;
import com.lanvavel.slidybook.view.asynchronousimageview.AsynchronousImageView;
import com.lanvavel.slidybook.view.customratingbar.CustomRatingBar;

import java.io.Serializable;
import java.util.List;

public class BookAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	/**
	 * Held by reference. The count, the items and the rows all read from this list.
	 */
	private List<Book> books;

	public BookAdapter(Context context, List<Book> books) {
		this.books = books;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return books.size();
	}

	@Override
	public Object getItem(int position) {
		return this.books.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it does not follow a book when the list changes.
		return position;
	}

	/**
	 * Keeps one row's child views so that a recycled row skips the findViewById lookups. It is
	 * stored as that row's tag.
	 */
	public class ViewHolder{
		AsynchronousImageView layoutBookImage;
		TextView layoutBookCollectionTitle;
		TextView layoutBookTitle;
		CustomRatingBar layoutBookRatingBar;
		Button layoutBookReadCommentsButton;
		TextView layoutBookButtonDisplayDetails;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {     
		
		ViewHolder holder;
		View convertView2;
		
		// A null convertView means there is no row to reuse. A new row is inflated without
		// attaching it to the parent, because the list attaches it itself. Otherwise the holder is
		// taken from the tag set when the row was first built.
		if (convertView == null) {
			convertView2 =  layoutInflater.inflate(R.layout.activity_home_layout_book, parent, false);            
			holder = new ViewHolder();
			holder.layoutBookImage = (AsynchronousImageView)convertView2.findViewById(R.id.layoutBookImage);
			holder.layoutBookCollectionTitle = (TextView)convertView2.findViewById(R.id.layoutBookCollectionTitle);
			holder.layoutBookTitle = (TextView)convertView2.findViewById(R.id.layoutBookTitle);
			holder.layoutBookRatingBar = (CustomRatingBar)convertView2.findViewById(R.id.layoutBookRatingBar);
			holder.layoutBookReadCommentsButton = (Button)convertView2.findViewById(R.id.layoutBookReadCommentsButton);
			holder.layoutBookButtonDisplayDetails = (TextView)convertView2.findViewById(R.id.layoutBookButtonDisplayDetails);
			
			convertView2.setTag(holder);
		} else {
			convertView2 = convertView;
			holder = (ViewHolder) convertView2.getTag();
		}
		
		final Book book = books.get(position);
		// The cover address is the base book image path, then a medium subfolder, then the cover
		// file name. The download is restarted on every bind, recycled rows included.
		holder.layoutBookImage.setImageUrl("http://www.bookreader.example/static/img/books/" + "/medium/"+ book.getCoverImg());
		holder.layoutBookImage.setFormat(Bitmap.CompressFormat.JPEG);
		holder.layoutBookImage.startDownload();
		holder.layoutBookCollectionTitle.setText(book.getCollection().getTitle());
		holder.layoutBookTitle.setText(book.getTitle());
		holder.layoutBookRatingBar.setStepSize(0.1f);
		// The rating is halved for the bar. For example, a rating of 7 is shown as 3.5 stars, with
		// a step of 0.1.
		holder.layoutBookRatingBar.setRating(book.getRating()/2.0f);
		// The count label is always formatted, but it is shown only when the count is above zero.
		// A count of zero shows the fixed no-comments text instead.
		String comments = App.getCurrentActivity().getString(R.string.btn_comments, book.getCommentCount());
		if (book.getCommentCount()>0){
			holder.layoutBookReadCommentsButton.setText(comments);
		}else{
			holder.layoutBookReadCommentsButton.setText(R.string.btn_comments_none);
		}
		
		FontHelper.applyFont(holder.layoutBookButtonDisplayDetails, FontHelper.FontType.BIRA);
		FontHelper.applyFont(holder.layoutBookCollectionTitle, FontHelper.FontType.PT_SANS_NARROW_BOLD);
		FontHelper.applyFont(holder.layoutBookTitle, FontHelper.FontType.PT_SANS_NARROW);
		FontHelper.applyFont(holder.layoutBookReadCommentsButton, FontHelper.FontType.PT_SANS_NARROW);
		
		//Bouton read : ouvre le livre dans le lecteur
		RelativeLayout readButton = (RelativeLayout)convertView2.findViewById(R.id.layoutBookButtonRead);
		// The read area and its buttons are looked up on each bind rather than cached in the
		// holder. The listener captures this bind's final book, so a recycled row gets a new
		// listener for its new book.
		readButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent activityRead = new Intent(App.getCurrentActivity(), ReadBookCinemaActivity.class);
				activityRead.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				// The book is passed as a Serializable extra under the key book. The cast requires
				// Book to implement Serializable at runtime.
				activityRead.putExtra("book", (Serializable) book);
				App.getCurrentActivity().startActivity(activityRead);
			}
		});
		
		
		Button layoutBookButtonReadContent = (Button)readButton.findViewById(R.id.layoutBookButtonReadContent);
		Button layoutBookDownloadButton = (Button)convertView2.findViewById(R.id.layoutBookDownloadButton);
		Button layoutBookSettingsButton = (Button)convertView2.findViewById(R.id.layoutBookSettingsButton);
		
		FontHelper.applyFont(layoutBookButtonReadContent, FontHelper.FontType.PT_SANS_NARROW);
		FontHelper.applyFont(layoutBookDownloadButton, FontHelper.FontType.PT_SANS_NARROW);
		FontHelper.applyFont(layoutBookSettingsButton, FontHelper.FontType.PT_SANS_NARROW);
		
		// The book goes into the button tag and is read back on click, so the popup gets the book
		// bound here. Only books with at least one comment get this listener; a recycled row bound
		// to a book without comments loses it.
		if (book.getCommentCount()>0){
			holder.layoutBookReadCommentsButton.setTag(book);
			holder.layoutBookReadCommentsButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Book b = (Book) v.getTag();
					View overlay = OverlayHelper.displayOverlayView();
					CommentsPopup commentsPopup = new CommentsPopup(App.getContext(),b);
					commentsPopup.showAt(overlay);
				}
			});
		} else {
			holder.layoutBookReadCommentsButton.setOnClickListener(null);
		}
		
		// One listener is shared by the cover image and the details label. On click it creates a
		// new BookFragment for this book and swaps it into the tab content container. The fragment
		// is tagged and back-stacked as abook, so going back returns to the list.
		View.OnClickListener goToBookDetails = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BookFragment bookFragment = new BookFragment();
				bookFragment.setBook(book);
				
				FragmentTransaction transaction = App.getFragmentManager().beginTransaction();
				transaction.replace(R.id.realtabcontent, bookFragment, "abook");
				transaction.addToBackStack("abook");
				transaction.commit();
			}
		};
		
		holder.layoutBookImage.setOnClickListener(goToBookDetails);
		holder.layoutBookButtonDisplayDetails.setOnClickListener(goToBookDetails);
            
		return convertView2;                
	}
	
}
