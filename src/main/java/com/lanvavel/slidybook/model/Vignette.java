package com.lanvavel.slidybook.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.List;

/**
 * One image page of the classic reader, from book/{id}/vignette. links may be null.
 */
public class Vignette implements Parcelable, Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	/** Position in its chapter, starting at 0. */
	private int order;
	private Chapter chapter;
	private List<Link> links;

	public Vignette() {
	}

	public int getId() {
		return id;
	}

	public int getOrder() {
		return order;
	}

	public Chapter getChapter() {
		return chapter;
	}

	public List<Link> getLinks() {
		return links;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * The write order must match Vignette(Parcel).
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(order);
		dest.writeParcelable(chapter, flags);
		dest.writeTypedList(links);
	}

	public Vignette(Parcel in) {
		id = in.readInt();
		order = in.readInt();
		chapter = in.readParcelable(Chapter.class.getClassLoader());
		// A null list was written as null and comes back null.
		links = in.createTypedArrayList(Link.CREATOR);
	}

	public static final Parcelable.Creator<Vignette> CREATOR = new Parcelable.Creator<Vignette>() {
		public Vignette createFromParcel(Parcel source) {
			return new Vignette(source);
		}

		public Vignette[] newArray(int size) {
			return new Vignette[size];
		}
	};
}
