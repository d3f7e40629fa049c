package com.lanvavel.slidybook.model.reader.cinema;

/**
 * The end page the user's choices lead to in a book.
 */
public class UserEndPage {

	private int endPageId;

	public int getEndPageId() {
		return endPageId;
	}
}
