/*
 * Shows one vignette page of the reader. ReaderAdapter passes in the shared Book and the page
 * index; onCreateView inflates the layout, keeps its ImageView and picks the vignette at that
 * index, so both setters must run before the view is created. The instance is retained across
 * configuration changes, and when its view is destroyed the image view goes to
 * MemoryHelper.cleanBitmap.
 */
package com.lanvavel.slidybook.activity.reader.classic;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.libs.photoview.PhotoViewAttacher;
import com.lanvavel.slidybook.model.Book;
import com.lanvavel.slidybook.model.Vignette;
import com.lanvavel.slidybook.tools.MemoryHelper;
import com.lanvavel.slidybook.tools.global.Device;

public class VignetteFragment extends Fragment {
	
	private ImageView imageView;
	private PhotoViewAttacher mAttacher;
	
	private RelativeLayout layoutFrame;

	private Book book;
	private Vignette vignette;

	private int vignettePosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	super.setRetainInstance(true);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	layoutFrame = (RelativeLayout) inflater.inflate(R.layout.activity_read_book_vignette_layout, container, false);
    	
        imageView = (ImageView) layoutFrame.findViewById(R.id.layoutFrameImage);

        // vignettePosition must be a valid index, 0 to size-1; ReaderAdapter gives the index equal
        // to size to the end page instead.
        this.vignette = book.getVignettes().get(vignettePosition);
		
		return layoutFrame;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		Log.d("DEBUG", "WIDTH : " + this.imageView.getWidth());
	}
	
	public void displayLinks(Bitmap bitmap) {
		if(this.vignette.getLinks() != null) {

			float ratioX = (float) Device.getScreenSize().x / (float) bitmap.getWidth();
			float ratioY = (float) Device.getScreenSize().y / (float) bitmap.getHeight();
			// The smaller ratio makes the whole bitmap fit the screen: a 1000x2000 bitmap on a
			// 1080x1920 screen gets min(1.08, 0.96) = 0.96, so it is drawn 960x1920 with a left
			// margin of 60 and a top margin of 0.
			float realRatio = Math.min(ratioX, ratioY);
	
			float realWidth = bitmap.getWidth() * realRatio;
			float realHeight = bitmap.getHeight() * realRatio;
	
			int realLeftMargin = (int) ((Device.getScreenSize().x - realWidth) / 2);
			int realTopMargin = (int) ((Device.getScreenSize().y - realHeight) / 2);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		/*
		 * CLEAN MEMORY BEFORE FINISH
		 */
		MemoryHelper.cleanBitmap(this.imageView);
	}

	public Book getBook() {
		return book;
	}
	public void setBook(Book book) {
		this.book = book;
	}
	public int getVignettePosition() {
		return vignettePosition;
	}
	public void setVignettePosition(int vignettePosition) {
		this.vignettePosition = vignettePosition;
	}
}
