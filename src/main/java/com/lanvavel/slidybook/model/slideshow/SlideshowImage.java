package com.lanvavel.slidybook.model.slideshow;

/**
 * One slide of the home slideshow: its image file name and the book it opens.
 */
public class SlideshowImage {

	private String img;
	private int bookId;

	public String getImg() {
		return img;
	}

	public int getBookId() {
		return bookId;
	}
}
