/*
 * Lists collections on the search template: it picks its layout, builds the template with the
 * collections title and icon, and puts the custom top bar into the activity's bar on a red
 * background. It then starts the slideshow with its no-argument init and has the ListCollections
 * view build its content.
 */
package com.lanvavel.slidybook.fragment.template;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.layout.collections.ListCollections;

/**
 * Ce fragment gére l'affichage des collections.
 */
public class CollectionsFragment extends TemplateSearch {
	
	ListCollections listCollections;
	
	@Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        // Must run before initTemplate, which inflates whatever layoutToInflate holds at that
        // moment.
        setLayoutToInflate(R.layout.activity_fragment_collections);
        initTemplate(inflater, container, R.string.title_menu_collections, R.drawable.global_icon_collection_title);

        parent.changeTopBarTitle(customTopBar);
        parentTopBar.setBackgroundResource(R.color.menu_item_background_red);
        
        // Called without a type or id, unlike the detail screens.
        slider.init();
        
        listCollections = (ListCollections) linearLayoutCollection.findViewById(R.id.listCollections);
    	listCollections.createView();

        return linearLayoutCollection;  
    }

    @Override
    protected String getScreenName() {
        return "Liste Collections";
    }
}
