/*
 * Shows books in an expanded grid loaded from the API, at most 20 per request. createView must be
 * called first: it inflates the grid layout into this view and then requests books from the
 * configured endpoint, so setApi has an effect only if it is called before that. When the response
 * arrives, the array becomes the book list and is bound to the grid through a new BookAdapter.
 */
package com.lanvavel.slidybook.layout.books;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.layout.gridview.MyGridView;
import com.lanvavel.slidybook.model.Book;
import com.lanvavel.slidybook.tools.api.v3.APIJsonRequest;
import com.lanvavel.slidybook.tools.global.App;

import java.util.Arrays;
import java.util.List;

public class ListBooks extends RelativeLayout{
	private BookAdapter bookAdapter;
	/**
	 * Endpoint path for the request. It defaults to book/ and is replaced by setApi.
	 */
	private String api = "book/";
	private MyGridView grid;
	List<Book> books;
	
	

	public ListBooks(Context context) {
		super(context);
	}

	public ListBooks(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void createView(){
		generateView();
		loadBooks();
	}	
	
	public void generateView(){
		LayoutInflater inflater = (LayoutInflater) App.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.grid_view_books, this, true);
		grid = (MyGridView)layout.findViewById(R.id.gridViewBooks);
		grid.setExpanded(true);
		grid.setBackgroundColor(Color.WHITE);
	}
	
	public void setApi(String api){
		this.api = api;
	}
	
	public void addBooksToView(){
		// books stays null until a response arrives or setBooks is called, and until then nothing
		// is bound.
		if (books != null){
	        bookAdapter = new BookAdapter(App.getContext(), books);
	       	grid.setAdapter(bookAdapter);
		}
	}
	
	/**
	 * Rebinds the current list by building a new adapter instead of refreshing the old one. It
	 * calls the existing adapter first, so a list must already have been bound by addBooksToView.
	 */
	public void notifyDataSetChanged(){
		bookAdapter.notifyDataSetInvalidated();
        bookAdapter = new BookAdapter(App.getContext(), books);
       	grid.setAdapter(bookAdapter);
	}
	
	/**
	 * True once an adapter has been set, which happens only after a non-null list was bound.
	 */
	public boolean isDatasBind(){
		return bookAdapter !=null;
	}
	
	public void loadBooks(){
		
		APIJsonRequest<Book[]> req = new APIJsonRequest<Book[]>(Book[].class,api,APIJsonRequest.Method.GET,
				new Response.Listener<Book[]>() {
					@Override
					public void onResponse(Book[] apibooks) {
						// Arrays.asList returns a fixed-size list backed by the response array.
						books = Arrays.asList(apibooks);
						addBooksToView();
					}
				});
		
		req.addParam("limit", "20");
		req.send();
	}

	public List<Book> getBooks() {
		return books;
	}

	public void setBooks(List<Book> books) {
		this.books = books;
	}
	
	
}
