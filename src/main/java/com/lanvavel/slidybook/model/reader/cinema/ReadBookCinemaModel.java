package com.lanvavel.slidybook.model.reader.cinema;

import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import com.lanvavel.slidybook.model.Book;
import com.lanvavel.slidybook.model.Chapter;

import java.util.ArrayList;
import java.util.List;

/**
 * State of the cinema reader: the book, the position in it (chapter, page and view indexes), the
 * values the last animation moved to, and the flags the managers share.
 */
public class ReadBookCinemaModel implements Parcelable {

	private Book book;

	private int currentChapterIndex;
	private int currentPageIndex;
	private int currentViewIndex;

	private int pageCount;

	/** Page units per bitmap pixel. 1 until the first page image is loaded, as it is divided by. */
	private float imageScale = 1f;

	// Values the last animation moved to; the next one starts from them.
	private float currentScale;
	private float currentXPosition;
	private float currentYPosition;
	private float currentScrollViewWidth;
	private float currentScrollViewHeight;
	private int currentScrollViewXPosition;
	private int currentScrollViewYPosition;

	private boolean animationInProgress;
	private boolean soundEnabled;
	private boolean pageError;

	/** Overlays already shown on the current page, each tagged with its Displayable. */
	private List<ImageView> displayables = new ArrayList<ImageView>();

	public ReadBookCinemaModel() {
	}

	public Book getBook() {
		return book;
	}

	public void setBook(Book book) {
		this.book = book;
	}

	public List<Chapter> getChapters() {
		return book.getChapters();
	}

	/**
	 * Null when the index is out of the book's chapters (e.g. before the book is loaded).
	 */
	public Chapter getCurrentChapter() {
		List<Chapter> chapters = getChapters();
		if (currentChapterIndex < chapters.size()) {
			return chapters.get(currentChapterIndex);
		}
		return null;
	}

	public Page getCurrentPage() {
		Chapter chapter = getCurrentChapter();
		if (chapter != null && currentPageIndex < chapter.getPages().size()) {
			return chapter.getPages().get(currentPageIndex);
		}
		return null;
	}

	/**
	 * Null when no page is loaded or the page has no view at this index.
	 */
	public View getCurrentView() {
		Page page = getCurrentPage();
		if (page != null && currentViewIndex < page.getViews().size()) {
			return page.getViews().get(currentViewIndex);
		}
		return null;
	}

	/**
	 * The count pages that follow the current one in reading order, across chapters. Past the
	 * last page of the book the entries are null.
	 */
	public Page[] getNextPages(int count) {
		Page[] nextPages = new Page[count];
		List<Chapter> chapters = getChapters();
		int chapterIndex = currentChapterIndex;
		int pageIndex = currentPageIndex + 1;

		for (int i = 0; i < count; i++) {
			while (chapterIndex < chapters.size() && pageIndex >= chapters.get(chapterIndex).getPages().size()) {
				chapterIndex++;
				pageIndex = 0;
			}
			if (chapterIndex < chapters.size()) {
				nextPages[i] = chapters.get(chapterIndex).getPages().get(pageIndex);
				pageIndex++;
			}
		}
		return nextPages;
	}

	/**
	 * Moves to the page with this id, on its first view. An unknown id changes nothing.
	 */
	public void setPageId(int pageId) {
		List<Chapter> chapters = getChapters();
		for (int c = 0; c < chapters.size(); c++) {
			List<Page> pages = chapters.get(c).getPages();
			for (int p = 0; p < pages.size(); p++) {
				if (pages.get(p).getId() == pageId) {
					setCurrentChapterIndex(c);
					setCurrentPageIndex(p);
					currentViewIndex = 0;
					return;
				}
			}
		}
	}

	/**
	 * Moves to the view with this id. 0 or an unknown id leaves the position unchanged.
	 */
	public void initWithViewId(int viewId) {
		List<Chapter> chapters = getChapters();
		for (int c = 0; c < chapters.size(); c++) {
			List<Page> pages = chapters.get(c).getPages();
			for (int p = 0; p < pages.size(); p++) {
				List<View> views = pages.get(p).getViews();
				for (int v = 0; v < views.size(); v++) {
					if (views.get(v).getId() == viewId) {
						setCurrentChapterIndex(c);
						setCurrentPageIndex(p);
						currentViewIndex = v;
						return;
					}
				}
			}
		}
	}

	public int getCurrentChapterIndex() {
		return currentChapterIndex;
	}

	/**
	 * A new position is a new page, so a previous page error no longer applies.
	 */
	public void setCurrentChapterIndex(int currentChapterIndex) {
		this.currentChapterIndex = currentChapterIndex;
		pageError = false;
	}

	public int getCurrentPageIndex() {
		return currentPageIndex;
	}

	/**
	 * A new page clears the page error, so its views are read again.
	 */
	public void setCurrentPageIndex(int currentPageIndex) {
		this.currentPageIndex = currentPageIndex;
		pageError = false;
	}

	public int getCurrentViewIndex() {
		return currentViewIndex;
	}

	public void setCurrentViewIndex(int currentViewIndex) {
		this.currentViewIndex = currentViewIndex;
	}

	public int getPageCount() {
		return pageCount;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	public float getImageScale() {
		return imageScale;
	}

	public void setImageScale(float imageScale) {
		this.imageScale = imageScale;
	}

	public float getCurrentScale() {
		return currentScale;
	}

	public void setCurrentScale(float currentScale) {
		this.currentScale = currentScale;
	}

	public float getCurrentXPosition() {
		return currentXPosition;
	}

	public void setCurrentXPosition(float currentXPosition) {
		this.currentXPosition = currentXPosition;
	}

	public float getCurrentYPosition() {
		return currentYPosition;
	}

	public void setCurrentYPosition(float currentYPosition) {
		this.currentYPosition = currentYPosition;
	}

	public float getCurrentScrollViewWidth() {
		return currentScrollViewWidth;
	}

	public void setCurrentScrollViewWidth(float currentScrollViewWidth) {
		this.currentScrollViewWidth = currentScrollViewWidth;
	}

	public float getCurrentScrollViewHeight() {
		return currentScrollViewHeight;
	}

	public void setCurrentScrollViewHeight(float currentScrollViewHeight) {
		this.currentScrollViewHeight = currentScrollViewHeight;
	}

	public int getCurrentScrollViewXPosition() {
		return currentScrollViewXPosition;
	}

	public void setCurrentScrollViewXPosition(int currentScrollViewXPosition) {
		this.currentScrollViewXPosition = currentScrollViewXPosition;
	}

	public int getCurrentScrollViewYPosition() {
		return currentScrollViewYPosition;
	}

	public void setCurrentScrollViewYPosition(int currentScrollViewYPosition) {
		this.currentScrollViewYPosition = currentScrollViewYPosition;
	}

	public boolean isAnimationInProgress() {
		return animationInProgress;
	}

	public void setAnimationInProgress(boolean animationInProgress) {
		this.animationInProgress = animationInProgress;
	}

	public boolean isSoundEnabled() {
		return soundEnabled;
	}

	public void setSoundEnabled(boolean soundEnabled) {
		this.soundEnabled = soundEnabled;
	}

	public boolean isPageError() {
		return pageError;
	}

	/**
	 * A page in error runs no animation, so the move that led to it is over: the flag is cleared
	 * too, or next and previous would stay blocked.
	 */
	public void setPageError(boolean pageError) {
		this.pageError = pageError;
		if (pageError) {
			animationInProgress = false;
		}
	}

	public List<ImageView> getDisplayables() {
		return displayables;
	}

	/**
	 * Drops the overlays (and their bitmaps) when the reader is left. The book is kept, because
	 * answers still on their way read it.
	 */
	public void clean() {
		displayables.clear();
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Only the book and the position are written; the rest is screen state, rebuilt on display.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(book, flags);
		dest.writeInt(currentChapterIndex);
		dest.writeInt(currentPageIndex);
		dest.writeInt(currentViewIndex);
	}

	public ReadBookCinemaModel(Parcel in) {
		book = in.readParcelable(Book.class.getClassLoader());
		currentChapterIndex = in.readInt();
		currentPageIndex = in.readInt();
		currentViewIndex = in.readInt();
	}

	public static final Parcelable.Creator<ReadBookCinemaModel> CREATOR = new Parcelable.Creator<ReadBookCinemaModel>() {
		public ReadBookCinemaModel createFromParcel(Parcel source) {
			return new ReadBookCinemaModel(source);
		}

		public ReadBookCinemaModel[] newArray(int size) {
			return new ReadBookCinemaModel[size];
		}
	};
}
