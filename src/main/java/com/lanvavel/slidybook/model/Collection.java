package com.lanvavel.slidybook.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A collection (series) of books. Filled by Gson from the API; Parcelable for Book's parcel code
 * and Serializable because it travels inside a Book.
 */
public class Collection implements Parcelable, Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String title;
	private String type;
	private String coverImg;
	private float rating;
	private int bookCount;
	private boolean liked;

	public Collection() {
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Cuts the title to length characters and adds "...", as Book.getTitleForLayout does.
	 */
	public String getTitleForLayout(int length) {
		return (title.length() > length) ? title.substring(0, length) + "..." : title;
	}

	public String getType() {
		return type;
	}

	public String getCoverImg() {
		return coverImg;
	}

	/**
	 * Rating out of 10.
	 */
	public float getRating() {
		return rating;
	}

	public int getBookCount() {
		return bookCount;
	}

	public boolean isLiked() {
		return liked;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * The write order must match Collection(Parcel).
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(title);
		dest.writeString(type);
		dest.writeString(coverImg);
		dest.writeFloat(rating);
		dest.writeInt(bookCount);
		dest.writeInt(liked ? 1 : 0);
	}

	public Collection(Parcel in) {
		id = in.readInt();
		title = in.readString();
		type = in.readString();
		coverImg = in.readString();
		rating = in.readFloat();
		bookCount = in.readInt();
		liked = in.readInt() == 1;
	}

	public static final Parcelable.Creator<Collection> CREATOR = new Parcelable.Creator<Collection>() {
		public Collection createFromParcel(Parcel source) {
			return new Collection(source);
		}

		public Collection[] newArray(int size) {
			return new Collection[size];
		}
	};
}
