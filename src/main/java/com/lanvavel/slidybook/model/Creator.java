package com.lanvavel.slidybook.model;

import java.io.Serializable;

/**
 * An author, illustrator... of a book, as listed in a book's "creators" array.
 */
public class Creator implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String type;
	/** The type in the user's language, as shown on the book page. */
	private String typeTranslated;

	public Creator() {
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTypeTranslated() {
		return typeTranslated;
	}

	public void setTypeTranslated(String typeTranslated) {
		this.typeTranslated = typeTranslated;
	}
}
