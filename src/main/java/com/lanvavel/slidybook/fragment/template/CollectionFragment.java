/*
 * Shows one collection, identified by an idDb set beforehand, through the shared template. It
 * points the subgroup and slideshow at that id, aims the ListBooks view at the collection's books
 * endpoint and draws a like star in the top bar. checkIfLike reads the current like state from the
 * API and attaches onRightStarClicked, which toggles that state, POSTs it and redraws the star.
 */
package com.lanvavel.slidybook.fragment.template;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.Response;
import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.layout.books.ListBooks;
import com.lanvavel.slidybook.layout.slideshow.Slideshow;
import com.lanvavel.slidybook.layout.subgroup.SubGroupLayout;
import com.lanvavel.slidybook.model.Collection;
import com.lanvavel.slidybook.tools.api.v3.APIJsonRequest;

/**
 * Ce fragment gére l'affichage d'une collection.
 */
public class CollectionFragment extends TemplateFragment {
    ListBooks listBooks;
    ImageView rightStar;
    boolean pending = false;
    boolean userLikeCollection = false;
    public View.OnClickListener onRightStarClicked = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!pending) {
                pending = true;

                // Flipped before the request so the POST carries the new value, e.g. a liked
                // collection sends likes=false.
                userLikeCollection = userLikeCollection ? false : true;

                APIJsonRequest<Object> r = new APIJsonRequest<Object>("collection/" + idDb + "/like", APIJsonRequest.Method.POST)
                        .addParam("likes", Boolean.toString(userLikeCollection));
                r.send();

                pending = false;
                // The star is redrawn from the local value without waiting for the server, and
                // this listener is attached again to the star view that setRightStar returns.
                rightStar = parent.setRightStar(0, userLikeCollection);
                rightStar.setOnClickListener(onRightStarClicked);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        initTemplate(inflater, container, R.string.title_menu_collections, R.drawable.global_icon_collection_title);

        subgroup.setIdRequest(idDb);
        subgroup.changeType(SubGroupLayout.Type.NEWS_COLLECTION);
        slider.init(Slideshow.TypeSlide.COLLECTION, idDb);

        parent.changeTopBarTitle(customTopBar);
        parentTopBar.setBackgroundResource(R.color.menu_item_background_red);

        // Draws the star as not liked first; no listener is attached here, so taps do nothing
        // until the checkIfLike response attaches one.
        parent.setRightStar(0, userLikeCollection);

        listBooks = (ListBooks) linearLayoutCollection.findViewById(R.id.listBooks);
        listBooks.setApi("collection/" + idDb + "/books");
        listBooks.createView();

        checkIfLike();

        return linearLayoutCollection;
    }

    public void checkIfLike() {
        APIJsonRequest<Collection> r = new APIJsonRequest<Collection>(Collection.class, "collection/" + idDb, APIJsonRequest.Method.GET, new Response.Listener<Collection>() {
            @Override
            public void onResponse(Collection collection) {
                // The server's like state replaces the local default before the star is drawn.
                userLikeCollection = collection.isLiked();
                rightStar = parent.setRightStar(0, userLikeCollection);
                rightStar.setOnClickListener(onRightStarClicked);
            }
        });

        r.send();
    }

    @Override
    protected String getScreenName() {
        return "Détail Collection";
    }
}
