/*
 * Holds one link's ids, popup text and title, an order value and two further ints, and parcels
 * them as a flat run of four ints, two strings and three ints. writeToParcel and the Parcel
 * constructor must keep this same field order. The AbstractModel array hooks do nothing, and
 * LinkComparator sorts links by ascending order value.
 */
package com.lanvavel.slidybook.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanvavel.slidybook.model.global.AbstractModel;

import java.util.Comparator;

import org.json.JSONObject;

public class Link extends AbstractModel implements Parcelable {
	private static final long serialVersionUID = 7069712543472031038L;

	private int id;
	private int srcVignetteId;
	private int destPageId;
	private int parentLinkId;
	private String popupText;
	private String popupTitle;
	private int order;
	private int last;
	private int direct;

	@Override
	protected void addInArray(String name, JSONObject jsonObject) {
		// we do nothing here
	}

	@Override
	protected void initArray(String name) {
		// we do nothing here
	}

	/**
	 * Lets a link be built empty and then filled through its setters.
	 */
	public Link() {}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getSrcVignetteId() {
		return srcVignetteId;
	}

	public void setSrcVignetteId(int srcVignetteId) {
		this.srcVignetteId = srcVignetteId;
	}

	public int getDestPageId() {
		return destPageId;
	}

	/**
	 * Writes destPageId, the same field setDestPageId sets, so the two setters are
	 * interchangeable.
	 */
	public void setDestVignetteId(int destVignetteId) {
		this.destPageId = destVignetteId;
	}

	public int getParentLinkId() {
		return parentLinkId;
	}

	public void setParentLinkId(int parentLinkId) {
		this.parentLinkId = parentLinkId;
	}

	public String getPopupText() {
		return popupText;
	}

	public void setPopupText(String popupText) {
		this.popupText = popupText;
	}

	public String getPopupTitle() {
		return popupTitle;
	}

	public void setPopupTitle(String popupTitle) {
		this.popupTitle = popupTitle;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public void setDestPageId(int destPageId) {
		this.destPageId = destPageId;
	}

	public int getLast() {
		return this.last;
	}

	public void setLast(int last) {
		this.last = last;
	}

	public int getDirect() {
		return direct;
	}

	public void setDirect(int direct) {
		this.direct = direct;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Read back by the Parcel constructor in exactly this order; a field added or moved here must
	 * be added or moved there too.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeInt(this.srcVignetteId);
		dest.writeInt(this.destPageId);
		dest.writeInt(this.parentLinkId);
		dest.writeString(this.popupText);
		dest.writeString(this.popupTitle);
		dest.writeInt(this.order);
		dest.writeInt(this.last);
		dest.writeInt(this.direct);
	}

	public static final Parcelable.Creator<Link> CREATOR = new Parcelable.Creator<Link>() {
		public Link createFromParcel(Parcel source) {
			return new Link(source);
		}

		public Link[] newArray(int size) {
			return new Link[size];
		}
	};

	/**
	 * Reads fields in the order writeToParcel wrote them; the two strings may come back null if
	 * they were written as null.
	 */
	public Link(Parcel in) {
		this.id = in.readInt();
		this.srcVignetteId = in.readInt();
		this.destPageId = in.readInt();
		this.parentLinkId = in.readInt();
		this.popupText = in.readString();
		this.popupTitle = in.readString();
		this.order = in.readInt();
		this.last = in.readInt();
		this.direct = in.readInt();
	}

	/**
	 * Example: orders 3 and 1 give 1, so a sort puts the link with order 1 first; equal orders
	 * give 0, and Collections.sort, being stable, keeps such links in list order. Comparing rather
	 * than subtracting cannot overflow at extreme int values.
	 */
	public static class LinkComparator implements Comparator<Link> {
		public int compare(Link link1, Link link2) {
			return ((link1.getOrder() > link2.getOrder()) ? 1 : ((link1.getOrder() < link2.getOrder()) ? -1 : 0));
		}
	}
}
