/*
 * Builds the author detail screen on the shared template: initTemplate inflates the collection
 * layout and top bar, then the subgroup is set to request id 0 with content "collection" in NEWS
 * mode. The slideshow loads collection slides for idDb, and the activity bar turns red.
 */
package com.lanvavel.slidybook.fragment.template;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.layout.slideshow.Slideshow;
import com.lanvavel.slidybook.layout.subgroup.SubGroupLayout;

public class AuthorsFragment extends TemplateFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        initTemplate(inflater, container, R.string.title_menu_collections, R.drawable.menu_collection);

        subgroup.setIdRequest(0); //Mettre le bon ID du creator
        subgroup.setContent("collection");

        subgroup.changeType(SubGroupLayout.Type.NEWS);

        // idDb is 0 unless setIdDb was called before the view is created.
        slider.init(Slideshow.TypeSlide.COLLECTION, idDb);

        parentTopBar.setBackgroundResource(R.color.menu_item_background_red);

        return linearLayoutCollection;
    }


    @Override
    protected String getScreenName() {
        return "Détail auteur";
    }
}
