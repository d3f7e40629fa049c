/*
 * Supplies the reader's pages: one VignetteFragment per vignette, followed by a single
 * EndBookFragment, all sharing the same Book. For a book with 10 vignettes the count is 11,
 * positions 0 to 9 show vignettes and position 10 shows the end page.
 */
package com.lanvavel.slidybook.activity.reader.classic;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.lanvavel.slidybook.model.Book;

public class ReaderAdapter extends FragmentPagerAdapter {
	
	private final Book book;
	
	public ReaderAdapter(FragmentManager fm, Book book) {
		super(fm);
		
		this.book = book;
	}

	@Override
	public int getCount() {
		return book.getVignettes().size() + 1;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment slideFragment;
		
		if(position == book.getVignettes().size()) {
			slideFragment = new EndBookFragment();
			EndBookFragment endBookFragment = (EndBookFragment) slideFragment;
			endBookFragment.setBook(book);
		}else {
			slideFragment = new VignetteFragment();
			VignetteFragment vignetteFragment = (VignetteFragment) slideFragment;

			vignetteFragment.setBook(book);
			vignetteFragment.setVignettePosition(position);
		}
		return slideFragment;
	}

}
