/*
 * Builds the category detail screen on the shared template: initTemplate sets up the layout, the
 * subgroup switches to NEWS mode and the slideshow loads collection slides for idDb. The custom
 * top bar is then put into the activity's bar on a red background, and the root layout is
 * returned.
 */
package com.lanvavel.slidybook.fragment.template;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.layout.slideshow.Slideshow;
import com.lanvavel.slidybook.layout.subgroup.SubGroupLayout;

public class CategoriesFragment extends TemplateFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        initTemplate(inflater, container, R.string.title_menu_collections, R.drawable.menu_collection);

        subgroup.changeType(SubGroupLayout.Type.NEWS);

        // idDb must be set through setIdDb before the view is created; it defaults to 0.
        slider.init(Slideshow.TypeSlide.COLLECTION, idDb);

        // A title given through setTitleOfBar (applied in commonInit) stays.
        if (title == null) customTitle.setText(R.string.title_menu_collections);
        parent.changeTopBarTitle(customTopBar);
        parentTopBar.setBackgroundResource(R.color.menu_item_background_red);

        return linearLayoutCollection;
    }

    @Override
    protected String getScreenName() {
        return "Détail catégorie";
    }
}
