/*
 * Holds the data of one book and moves it between Android components as a Parcelable, while the
 * AbstractModel hook addInArray turns each JSON object of a "creators" array into a Creator.
 * writeToParcel and the Parcel constructor handle the same fields in the same order, and nested
 * Collection, Vignette and Chapter objects go through their own parcel code. The creators list,
 * isInMemory and volume are not parcelled, so a book rebuilt from a parcel has them at their
 * defaults. The other methods derive display and sharing text from the fields.
 */
package com.lanvavel.slidybook.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.lanvavel.slidybook.model.global.AbstractModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Book extends AbstractModel implements Parcelable  {

	private static final long serialVersionUID = -1583947537529971105L;
	
	/**
	 * The Parcel constructor chains here, so AbstractModel's constructor has run before any field
	 * is read from the parcel.
	 */
	public Book() {
		super(); 
	}

	private int id;
	private String title;
	private String description;
	private String bookStatusId;
	private int firstViewId;
	private int nbViews;
	private String coverImg;
	private float rating;
	private Collection collection;
	/**
	 * Created empty up front because the Parcel constructor fills this list in place with
	 * readTypedList; the same holds for chapters.
	 */
	private List<Vignette> vignettes = new ArrayList<Vignette>();
	private int userProgress;
	private int userCurrentVignetteId;
	private float price;
	private int collectionId;
	private int commentCount;
	private List<Chapter> chapters = new ArrayList<Chapter>();
	/**
	 * Parcelled as the string "true" or "false" rather than as an int.
	 */
	private boolean bought; 
	private String productTag;
	private String modificationDate;	
	private String informations;
	/**
	 * Not parcelled, so a book rebuilt from a parcel reads false here until setIsInMemory is
	 * called.
	 */
	private boolean isInMemory = false;
	// fully qualified: the simple name Creator resolves to Parcelable.Creator here
	private ArrayList<com.lanvavel.slidybook.model.Creator> creators = new ArrayList<com.lanvavel.slidybook.model.Creator>();
	private int hasSounds;
	/**
	 * Not parcelled either; a book rebuilt from a parcel has volume 0.
	 */
	private int volume;
	
	
	
	@Override
	protected void addInArray(String name, JSONObject jsonObject) {
		// Any failure, such as a missing key or a value of the wrong type, logs and drops that one
		// creator; creators added earlier stay in the list.
		try {
			// Only the "creators" array is handled; objects for any other name are ignored.
			if(name.equals("creators")) {
				com.lanvavel.slidybook.model.Creator crea = new com.lanvavel.slidybook.model.Creator();
				crea.setId(jsonObject.getInt("id"));
				crea.setName(jsonObject.getString("name"));
				crea.setType(jsonObject.getString("type"));
				crea.setTypeTranslated(jsonObject.getString("typeTranslated"));
			
				// Appended in arrival order with no duplicate check, so the same creator handed
				// over twice appears twice.
				creators.add(crea);
			}
		} catch(Exception e) {
			Log.e("ERR", e.getMessage());
		}

	}

	/**
	 * Does nothing, so no list is cleared before addInArray appends to it.
	 */
	@Override
	protected void initArray(String name) {

	}
	
	/** Parcelable.Creator that instantiates Book objects */

	public static final Parcelable.Creator<Book> CREATOR = new Parcelable.Creator<Book>() {

		public Book createFromParcel(Parcel source) {
			return new Book(source);
		}

		public Book[] newArray(int size) {
			return new Book[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here is the parcel format: the Parcel constructor reads the same fields
		// in the same order, so a field added or moved in one method must be added or moved at the
		// same place in the other.
		dest.writeInt(this.id);
		dest.writeString(this.title);
		dest.writeString(this.description);
		dest.writeString(this.bookStatusId);
		dest.writeInt(this.firstViewId);
		dest.writeInt(this.nbViews);
		dest.writeString(this.coverImg);
		dest.writeFloat(this.rating);
		// writeParcelable records the object's class name before its data, or a null marker, which
		// is why the reader passes Collection's class loader.
		dest.writeParcelable(collection, flags);
		// writeTypedList writes a count and then each element without its class name, so the
		// reader must supply Vignette.CREATOR, and for chapters Chapter.CREATOR.
		dest.writeTypedList(vignettes);
		dest.writeInt(this.userProgress);
		dest.writeInt(this.userCurrentVignetteId);
		dest.writeFloat(this.price);
		dest.writeInt(this.collectionId);
		dest.writeInt(this.commentCount);
		dest.writeTypedList(chapters);
		dest.writeString(String.valueOf(bought));
		dest.writeString(productTag);
		dest.writeString(modificationDate);
		dest.writeString(informations);
		dest.writeInt(this.hasSounds);
	}
	
	public Book(Parcel in) {
		this();
		this.id = in.readInt();
		this.title = in.readString();
		this.description = in.readString();
		this.bookStatusId = in.readString();
		this.firstViewId = in.readInt();
		this.nbViews = in.readInt();
		this.coverImg = in.readString();
		this.rating = in.readFloat();
		this.collection = in.readParcelable(Collection.class.getClassLoader());
		in.readTypedList(vignettes, Vignette.CREATOR);
		this.userProgress = in.readInt();
		this.userCurrentVignetteId = in.readInt();
		this.price = in.readFloat();
		this.collectionId = in.readInt();
		this.commentCount = in.readInt();
		in.readTypedList(chapters, Chapter.CREATOR);
		// Boolean.valueOf ignores case and returns false for anything other than "true", so a null
		// string reads as not bought.
		this.bought = Boolean.valueOf(in.readString());
		this.productTag = in.readString();
		this.modificationDate = in.readString();	
		this.informations = in.readString();
		this.hasSounds = in.readInt();
	}
	
	/**
	 * Example: title "Alpha" with a collection titled "Saga" gives "Alpha - Saga"; without a
	 * collection the plain title is returned.
	 */
	public String getTitleWithCollection() {
		String titleWithCollection = getTitle();
		if(getCollection() != null)	{
			titleWithCollection += " - "+getCollection().getTitle();
		}
		return titleWithCollection;
	}

	public boolean isBought() {
		return bought;
	}
	
	/**
	 * Needs a non-null collection, whose title fills "name"; the picture URL is the fixed image
	 * path followed by coverImg.
	 */
	public Bundle toBundle() {
		Bundle datas = new Bundle();
		datas.putString("name", collection.getTitle());
		datas.putString("caption", title);
		datas.putString("description", description);
		datas.putString("link", "http://reader.example/");
		datas.putString("picture", "http://www.reader.example/static/img/books/"+coverImg);
		return datas;
	}
	
	public ArrayList<com.lanvavel.slidybook.model.Creator> getCreators() {
		return creators;
	}

	public void setCreators(ArrayList<com.lanvavel.slidybook.model.Creator> creators) {
		this.creators = creators;
	}
	
	public int getHasSounds() {
		return hasSounds;
	}

	public void setHasSounds(int hasSounds) {
		this.hasSounds = hasSounds;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getBookStatusId() {
		return bookStatusId;
	}

	public void setBookStatusId(String bookStatusId) {
		this.bookStatusId = bookStatusId;
	}

	public int getFirstViewId() {
		return firstViewId;
	}

	public void setFirstViewId(int firstViewId) {
		this.firstViewId = firstViewId;
	}

	public int getNbViews() {
		return nbViews;
	}

	public void setNbViews(int nbViews) {
		this.nbViews = nbViews;
	}

	public String getCoverImg() {
		return coverImg;
	}

	public void setCoverImg(String coverImg) {
		this.coverImg = coverImg;
	}

	public float getRating() {
		return rating;
	}

	public void setRating(float rating) {
		this.rating = rating;
	}

	public Collection getCollection() {
		return this.collection;
	}

	public void setCollection(Collection collection) {
		this.collection = collection;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Returns the live list, so changes made by the caller change this book; getChapters does the
	 * same.
	 */
	public List<Vignette> getVignettes() {
		return vignettes;
	}

	public void setVignettes(List<Vignette> vignettes) {
		this.vignettes = vignettes;
	}

	public int getUserProgress() {
		return userProgress;
	}

	public void setUserProgress(int userProgress) {
		this.userProgress = userProgress;
	}

	public int getUserCurrentVignetteId() {
		return userCurrentVignetteId;
	}

	public void setUserCurrentVignetteId(int userCurrentVignetteId) {
		this.userCurrentVignetteId = userCurrentVignetteId;
	}

	public float getPrice() {
		return price;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public int getCollectionId() {
		return collectionId;
	}

	public void setCollectionId(int collectionId) {
		this.collectionId = collectionId;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public List<Chapter> getChapters() {
		return chapters;
	}

	public void setChapters(ArrayList<Chapter> chapters) {
		this.chapters = chapters;
	}

	public void setBought(boolean bought) {
		this.bought = bought;
	}

	public String getProductTag() {
		return productTag;
	}

	public void setProductTag(String productTag) {
		this.productTag = productTag;
	}

	public String getModificationDate() {
		return modificationDate;
	}
	
	public String getInformations() {
		return informations;
	}

	public void setInformations(String infos) {
		this.informations = infos;
	}
	
	public void setModificationDate(String modificationDate) {
		this.modificationDate = modificationDate;
	}
	
	/**
	 * Example: title "Chronicles" with length 5 is longer than 5, so it becomes "Chron..." (eight
	 * characters, the dots added past the limit); a title of 5 characters or fewer comes back
	 * unchanged. Needs a non-null title.
	 */
	public String getTitleForLayout(int length) {
		return (title.length() > length) ? title.substring(0, length) + "..." : title;
	}

	public void setIsInMemory(boolean val)
	{
		this.isInMemory = val;
	}
	
	public boolean getIsInMemory()
	{
		return this.isInMemory;
	}
	
	public final static String API_IMAGE_PATH = "/img/books/";

	public int getVolume() {
		return volume;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}
}
