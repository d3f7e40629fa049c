package com.lanvavel.slidybook.model.reader.cinema;

import java.io.Serializable;

/**
 * A sound played during a view. The file name is shared by all books (data/books/sounds/).
 */
public class Soundv3 implements Serializable {

	private static final long serialVersionUID = 1L;

	private String filename;
	private boolean loop;
	/** Delay in ms before it starts. */
	private int begin;

	public Soundv3() {
	}

	public String getFilename() {
		return filename;
	}

	public boolean isLoop() {
		return loop;
	}

	public int getBegin() {
		return begin;
	}
}
