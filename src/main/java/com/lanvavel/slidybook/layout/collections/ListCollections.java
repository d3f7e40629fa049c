/*
 * Shows all collections in an expanded grid fetched from the collection/all endpoint. createView
 * inflates the grid layout into this view and sends the request straight away. The response array
 * becomes the list that is handed to a new CollectionAdapter. If that list is empty, a text
 * message is also added to the layout.
 */
package com.lanvavel.slidybook.layout.collections;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.layout.gridview.MyGridView;
import com.lanvavel.slidybook.model.Collection;
import com.lanvavel.slidybook.tools.api.v3.APIJsonRequest;
import com.lanvavel.slidybook.tools.global.App;

import java.util.Arrays;
import java.util.List;

public class ListCollections extends RelativeLayout{
	private MyGridView grid;
	List<Collection> collections;
	private RelativeLayout view;
	
	

	public ListCollections(Context context) {
		super(context);
	}

	public ListCollections(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void createView(){
		LayoutInflater inflater = (LayoutInflater) App.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		// Because the layout is attached to this view, inflate returns this view itself, so view
		// refers to this ListCollections.
		view = (RelativeLayout) inflater.inflate(R.layout.grid_view_books, this, true);
		grid = (MyGridView)view.findViewById(R.id.gridViewBooks);
		grid.setExpanded(true);
		grid.setBackgroundColor(Color.WHITE);
		loadCollections();
	}	
	
	public void addCollectionsToView(){
        grid.setAdapter(new CollectionAdapter(App.getContext(), collections));
        // The adapter is set even when the list is empty. The no-collection message is an extra
        // TextView appended to the layout.
        if (collections.size() == 0){
        	TextView tv = new TextView(App.getContext());
        	tv.setText(getResources().getString(R.string.text_no_collection));
        	view.addView(tv);
        }
	}
	
	public void loadCollections(){
		
		APIJsonRequest<Collection[]> req = new APIJsonRequest<Collection[]>(Collection[].class,"collection/all",APIJsonRequest.Method.GET,
				new Response.Listener<Collection[]>() {
					@Override
					public void onResponse(Collection[] apicollections) {
						// Arrays.asList returns a fixed-size list backed by the response array.
						collections = Arrays.asList(apicollections);
						addCollectionsToView();
					}

				});
		
		req.send();
	}

	
	
	
}
