package com.lanvavel.slidybook.fragment.template;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.activity.MainActivity;
import com.lanvavel.slidybook.fragment.AbstractFragment;
import com.lanvavel.slidybook.layout.slideshow.Slideshow;
import com.lanvavel.slidybook.layout.subgroup.SubGroupLayout;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.helper.font.FontHelper;

/**
 * Un template pour les layouts qui auront une barre de défilement et un titre
 */

public abstract class TemplateFragment extends AbstractFragment {

	protected RelativeLayout parentTopBar; /*!< La barre du titre de l'activité */
	
	protected Slideshow			slider; /*!< Le slider */
	/**
	 * Root view inflated by initTemplate and returned by every subclass's onCreateView.
	 */
	LinearLayout linearLayoutCollection;
	
	protected LinearLayout		customTopBar; /*! LAyout de la topbar selon la page */
	protected TextView			customTitle; /*!< Le titre de la barre du haut */
	protected ImageView			customIcon; /*!< Le logo de la barre du haut */
	 
	
	protected ImageView		subgroupIconListBooks; /*!< L'icone du subgroup */
	protected TextView			subgroupTitleListBooks; /*!< Le titre de la liste des livres */
	protected RelativeLayout	subgroupTopBarListBooks; /*!< La place du subgroup */
	private RelativeLayout		subgroupSquare; /*!< La place du carré du layou du subgroupe */
	protected SubGroupLayout	subgroup; /*!< Le subgroup */
	
	
	//Variables du template
	protected String title; /*!< Le titre du layout du haut */
	/**
	 * The defaults null, 0 and "" mean "keep the layout's own value". commonInit applies only
	 * non-null, positive or non-empty values.
	 */
	protected SubGroupLayout.Type subgroupType = null; /*!< Le type du subgroup */
	protected int idDb = 0;
	/* On Modifie le SubGroup */
	protected int 			subIcon = 0; /*!< L'icone */
	protected String 		subTitle = ""; /*!< Le titre du subgroup */
	protected int 			backColor = 0; /*!< La couleur du background du subgroup */
	private int 			square; /*!< Le backgound du carré du subgroupe */
	
	/**
	 * Setter values are applied only here through commonInit, so setters called after onCreateView
	 * change nothing on screen.
	 */
	protected void initTemplate(LayoutInflater inflater,  ViewGroup container, int customTitleResource, int customIconResource){
		parent = (MainActivity) App.getCurrentActivity();
		parentTopBar = parent.getTopBar();
		linearLayoutCollection = (LinearLayout) inflater.inflate(R.layout.activity_fragment_collection, container, false);
		
		/* On charge le slider */
		slider = (Slideshow)linearLayoutCollection.findViewById(R.id.slideshowCollection);
		
		/* On charge la barre en haut */
		customTopBar = (LinearLayout) inflater.inflate(R.layout.fragment_template_top_bar, container, false);
        customTitle = (TextView) customTopBar.findViewById(R.id.templateTopBarTitle);
        customIcon = (ImageView) customTopBar.findViewById(R.id.templateTopBarLogo);
        FontHelper.applyFont(customTitle, FontHelper.FontType.PT_SANS_NARROW);
        // The resource title is set first. A title from setTitleOfBar overrides it in commonInit.
        customTitle.setText(customTitleResource);
        customIcon.setImageResource(customIconResource);

		/* On charge l'identifiant du subgroup */
		subgroupTopBarListBooks = (RelativeLayout) linearLayoutCollection.findViewById(R.id.subgroupTopBarListBooks);
		subgroupTitleListBooks = (TextView) linearLayoutCollection.findViewById(R.id.subgroupTitleListBooks);
		FontHelper.applyFont(subgroupTitleListBooks, FontHelper.FontType.PT_SANS_NARROW_BOLD);
		subgroupIconListBooks = (ImageView) linearLayoutCollection.findViewById(R.id.subgroupIconListBooks);
		subgroupSquare = (RelativeLayout) linearLayoutCollection.findViewById(R.id.subGroupSquare);
		subgroup = (SubGroupLayout)linearLayoutCollection.findViewById(R.id.subgroup);
		// The subgroup button is hidden for every screen built on this template.
		subgroup.hideButton();
		
		commonInit();
	}
	
	/**
	 * Applies stored overrides, then calls loadContent last, so subclasses see fully configured
	 * views there.
	 */
	protected void commonInit(){
		/* Modification du titre de la barre du haut */
		if (title != null) {
			customTitle.setText(title);
		}
		
		/* Mofidication du SubGroup */
		if (subIcon > 0) {
			subgroupIconListBooks.setImageResource(subIcon);
		}
		
		// subTitle must not be null. A null title passed to setListBar makes equals throw
		// NullPointerException.
		if (!subTitle.equals("")) {
			subgroupTitleListBooks.setText(subTitle);
		}

		if (backColor > 0) {
			subgroupTopBarListBooks.setBackgroundResource(backColor);
		}

		if (square > 0) {
			subgroupSquare.setBackgroundResource(square);
		}

		/* Changement du type */	
		if (subgroupType != null) {
			subgroup.changeType(subgroupType);
		}

		loadContent();
	}
	
	/**
	 * Change l'aparance du SubGroup
	 * @param icon R.drawable de l'icone qui se logera en haut à droite du subgroup
	 * @param title Le titre qui sera à coté de l'icone
	 * @param draw le R.drawable qui changera le background du subgroupe
	 */
	public void setListBar(int icon, String title, int draw) {
		this.subIcon = icon;
		this.subTitle = title;
		this.backColor = draw;
	}

	/**
	 * Change l'aparance du SubGroup et du carré à droite du SubGroup
	 * @param icon R.drawable de l'icone qui se logera en haut à droite du subgroup
	 * @param title Le titre qui sera à coté de l'icone
	 * @param draw le R.drawable qui changera le background du subgroupe
	 * @param squareColor Le R.drawable qui changera le background du carré à droite du subgroup
	 */
	public void setListBar(int icon, String title, int draw, int squareColor) {
		this.subIcon = icon;
		this.subTitle = title;
		this.backColor = draw;
		this.square = squareColor;
	}
	
	/**
	 * Permet de cacher la barre du titre
	 */
	protected void hideTitleBar(){
		subgroupTopBarListBooks.setVisibility(View.GONE);
	}
	
	/**
	 * Permet de cacher le subgroup
	 */
	protected void hideSubgroup(){
		// Only the subgroup's children are removed; the subgroup view itself stays in the layout.
		subgroup.removeAllViews();
	}
	
	/**
	 * Permet de cacher le slider
	 */
	protected void hideSlider(){
		// Only the slideshow's children are removed; the slideshow view itself stays in the
		// layout.
		slider.removeAllViews();
	}
	
	/**
	 * C'est la fonction ou l'on charge le contenu de la view si les paramètres ont été modifiés
	 */
	protected void loadContent(){ }
	
	/**
	 * Définit le titre de la barre du haut
	 */
	public void setTitleOfBar(String str){
		this.title = str;
	}
	
	public void setIdDb(int val){
		this.idDb = val;
	}

	public   void setSubgroupType(SubGroupLayout.Type t){
		this.subgroupType = t;
	}
	
}
