package com.lanvavel.slidybook.model.reader.cinema;

/**
 * The reading position saved on the server for a book.
 */
public class BookProgress {

	/** 0 when nothing is saved. */
	private int currentViewId;
	/** Save date, in seconds since the epoch. */
	private int userProgressDateTimestamp;

	public int getCurrentViewId() {
		return currentViewId;
	}

	public int getUserProgressDateTimestamp() {
		return userProgressDateTimestamp;
	}
}
