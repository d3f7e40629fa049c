package com.lanvavel.slidybook.model.reader.cinema;

import com.lanvavel.slidybook.model.global.Config;

import java.io.Serializable;

/**
 * An image laid over a page during one view. Position and size are in percent of the page size.
 */
public class Displayable implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private int viewId;
	/** File name of the image. */
	private String image;
	private float x;
	private float y;
	private float width;
	private float height;
	/** Delay in ms before it appears. */
	private int begin;
	/** Set by the reader, not sent by the API. */
	private int pageId;

	public Displayable() {
	}

	public int getId() {
		return id;
	}

	public int getViewId() {
		return viewId;
	}

	public String getImage() {
		return image;
	}

	/**
	 * Download URL of the image, built like Page.getImageUri.
	 */
	public String getImageUri(int bookId) {
		String quality = Config.IMAGE_QUALITY.equals("") ? "hd" : Config.IMAGE_QUALITY;
		return "http://www.books-host.example/static/img/books/" + bookId + "/" + quality + "/" + image;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	public int getBegin() {
		return begin;
	}

	public int getPageId() {
		return pageId;
	}

	public void setPageId(int pageId) {
		this.pageId = pageId;
	}
}
