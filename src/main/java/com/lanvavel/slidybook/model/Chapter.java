package com.lanvavel.slidybook.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanvavel.slidybook.model.reader.cinema.Page;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A chapter of a cinema book: its pages in reading order. Filled by Gson from book/{id}/cinema.
 */
public class Chapter implements Parcelable, Serializable {

	private static final long serialVersionUID = 1L;

	/** Shown to the user, starting at 1. */
	private int number;
	/** Position in the book, starting at 0. */
	private int order;
	private ArrayList<Page> pages = new ArrayList<Page>();

	/**
	 * Gson uses this constructor, so pages stays an empty list when the JSON has none.
	 */
	public Chapter() {
	}

	public int getNumber() {
		return number;
	}

	public int getOrder() {
		return order;
	}

	/** A page list sent as null reads as empty, so every reader loop passes over the chapter. */
	public List<Page> getPages() {
		return pages != null ? pages : new ArrayList<Page>();
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * The pages (and all they hold) are Serializable, so they go in the parcel as one serialized
	 * list. The write order must match Chapter(Parcel).
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(number);
		dest.writeInt(order);
		dest.writeSerializable(pages);
	}

	@SuppressWarnings("unchecked")
	public Chapter(Parcel in) {
		number = in.readInt();
		order = in.readInt();
		pages = (ArrayList<Page>) in.readSerializable();
	}

	public static final Parcelable.Creator<Chapter> CREATOR = new Parcelable.Creator<Chapter>() {
		public Chapter createFromParcel(Parcel source) {
			return new Chapter(source);
		}

		public Chapter[] newArray(int size) {
			return new Chapter[size];
		}
	};
}
