package com.lanvavel.slidybook.model.reader.cinema;

import com.lanvavel.slidybook.model.global.Config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of a cinema book: a large image, in page units of width x height, read view by view.
 */
public class Page implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	/** Position in its chapter, starting at 0. */
	private int order;
	/** File name of the page image. */
	private String image;
	private int width;
	private int height;
	/** Id of the page this one is reached from through a link; 0 when none. */
	private int sourcePageId;
	private List<View> views = new ArrayList<View>();
	/** Set by the reader, not sent by the API. */
	private int bookId;

	public Page() {
	}

	public int getId() {
		return id;
	}

	public int getOrder() {
		return order;
	}

	public String getImage() {
		return image;
	}

	/**
	 * Download URL of the page image at the configured quality. For example book 12, image
	 * "p1.jpg" and quality "" give "http://www.books-host.example/static/img/books/12/hd/p1.jpg".
	 */
	public String getImageUri(int bookId) {
		String quality = Config.IMAGE_QUALITY.equals("") ? "hd" : Config.IMAGE_QUALITY;
		return "http://www.books-host.example/static/img/books/" + bookId + "/" + quality + "/" + image;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getSourcePageId() {
		return sourcePageId;
	}

	public List<View> getViews() {
		return views;
	}

	public int getBookId() {
		return bookId;
	}

	public void setBookId(int bookId) {
		this.bookId = bookId;
	}
}
