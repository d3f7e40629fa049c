/*
 * Adapts the fragment template for list screens. initTemplate inflates a layout that subclasses
 * can choose instead of the fixed collection layout, binds the slideshow and the custom top bar,
 * then hands off to commonInit. Unlike the parent, it binds no subgroup views and does not call
 * subgroup.hideButton.
 */
package com.lanvavel.slidybook.fragment.template;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.activity.MainActivity;
import com.lanvavel.slidybook.layout.slideshow.Slideshow;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.helper.font.FontHelper;

public abstract class TemplateSearch extends TemplateFragment{

	/**
	 * Default layout, used when a subclass never calls setLayoutToInflate.
	 */
	protected int layoutToInflate = R.layout.activity_fragment_collections;
	
	@Override
	protected void initTemplate(LayoutInflater inflater,  ViewGroup container, int customTitleResource, int customIconResource){
		parent = (MainActivity) App.getCurrentActivity();
		parentTopBar = parent.getTopBar();
		// The chosen layout must contain slideshowCollection for the slider lookup below.
		linearLayoutCollection = (LinearLayout) inflater.inflate(layoutToInflate, container, false);
		/* On charge le slider */
		slider = (Slideshow)linearLayoutCollection.findViewById(R.id.slideshowCollection);
		
		/* On charge la barre en haut */
		customTopBar = (LinearLayout) inflater.inflate(R.layout.fragment_template_top_bar, container, false);
        customTitle = (TextView) customTopBar.findViewById(R.id.templateTopBarTitle);
        FontHelper.applyFont(customTitle, FontHelper.FontType.PT_SANS_NARROW);

        customIcon = (ImageView) customTopBar.findViewById(R.id.templateTopBarLogo);
        customTitle.setText(customTitleResource);
    	customIcon.setImageResource(customIconResource);
		// The subgroup fields stay unassigned here, so subclasses must not supply setListBar or
		// setSubgroupType values, which commonInit would apply to those views.
		commonInit();
	}
	
	/**
	 * Only has effect when called before initTemplate.
	 */
	protected void setLayoutToInflate(int i){
		layoutToInflate = i;
	}
}
