/*
 * Defines the drawer's menu entries and what selecting each one opens. The Menu enum carries each
 * entry's string, drawable and colour resource ids, which DrawerAdapter reads to draw rows, and
 * getMenu and getBottomMenu build the arrays for the main and bottom lists. callback maps a
 * selected Menu to a new fragment and swaps it into the realtabcontent container on the back stack
 * under the entry's name. It then resets MainActivity's top bar title. Account choices depend on
 * App's current user, so what ACCOUNT opens changes once a non-guest user is signed in.
 */
package com.lanvavel.slidybook.layout.drawer;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.activity.MainActivity;
import com.lanvavel.slidybook.fragment.HomeFragment;
import com.lanvavel.slidybook.fragment.MyBooksFragment;
import com.lanvavel.slidybook.fragment.ParamsFragment;
import com.lanvavel.slidybook.fragment.SupportFragment;
import com.lanvavel.slidybook.fragment.account.EditAccountFragment;
import com.lanvavel.slidybook.fragment.account.HomeAccountFragment;
import com.lanvavel.slidybook.fragment.account.MyAccountFragment;
import com.lanvavel.slidybook.fragment.template.CollectionsFragment;
import com.lanvavel.slidybook.fragment.template.TopFragment;
import com.lanvavel.slidybook.layout.subgroup.SubGroupLayout;
import com.lanvavel.slidybook.tools.global.App;

public class DrawerDatas {
	
	/**
	 * Retourne le menu principal du DrawerLayout
	 * @return Menu[] Tableau d'items Menu
	 */
	public static Menu[] getMenu(){
		// Builds a new array on each call, holding these six entries in this order; PROMOS,
		// SUPPORT, PARAMS and the account sub-entries are not part of it.
		return new Menu[]{
				Menu.HOME,
				Menu.NEWS,
				Menu.COLLECTIONS,
				Menu.TOP_BOOKS,
				Menu.TOP_SELLS,
				Menu.MY_BOOKS
		};
	}
	
	/**
	 * Retourne le menu placé en bas du DrawerLayout
	 * @return Menu[] Tableau d'items Menu
	 */
	public static Menu[] getBottomMenu(){
        if(App.getCurrentUser() != null && !App.getCurrentUser().isGuest()) return new Menu[]{
                Menu.ACCOUNT,
                Menu.DISCONNECT
        };
		return new Menu[]{
				Menu.ACCOUNT,
				Menu.DISCONNECT
		};
	}
	
	/**
	 * Définit un callback et un fragment à appeler en fonction de l'item cliqué
	 * @param parent 	Activity parente du DrawerLayout
	 * @param selection	Item menu concernant le click
	 * @see com.lanvavel.slidybook.activity.MainActivity
	 */
	public static void callback(Activity parent, Menu selection){
		// The transaction is begun before the selection is known. When no branch matches, the
		// method returns without committing it, so the screen stays as it was.
		FragmentTransaction ft = App.getFragmentManager().beginTransaction();

        Fragment fr = null;

		// Plain reference comparisons work because each enum constant is a single instance.
		if(selection == Menu.HOME){
			fr = new HomeFragment();
		} else if(selection == Menu.NEWS){
            // News, top books and top sells all use TopFragment and differ only by the
            // SubGroupLayout.Type set on it before it is added.
            fr = new TopFragment();
            ((TopFragment) fr).setMyType(SubGroupLayout.Type.NEWS);
		} else if(selection == Menu.TOP_BOOKS){
            fr = new TopFragment();
            ((TopFragment) fr).setMyType(SubGroupLayout.Type.TOP_BOOK);
		} else if(selection == Menu.TOP_SELLS){
            fr = new TopFragment();
            ((TopFragment) fr).setMyType(SubGroupLayout.Type.TOP_SELL);
		} else if(selection == Menu.COLLECTIONS){
            fr = new CollectionsFragment();
		} else if(selection == Menu.MY_BOOKS){
            fr = new MyBooksFragment();
		} else if(selection == Menu.ACCOUNT){
            // A signed-in non-guest user gets HomeAccountFragment; with no user or a guest user,
            // MyAccountFragment is shown instead.
            if(App.getCurrentUser() != null && !App.getCurrentUser().isGuest()){
                fr = new HomeAccountFragment();
            } else {
                fr = new MyAccountFragment();
            }
		} else if(selection == Menu.EDIT_ACCOUNT){
            fr = new EditAccountFragment();
        } else if(selection == Menu.MY_BADGES){
            fr = new HomeFragment();
        } else if(selection == Menu.MY_FRIENDS){
            fr = new HomeFragment();
        } else if(selection == Menu.PARAMS){
            fr = new ParamsFragment();
        } else if (selection == Menu.DISCONNECT) {
            // Disconnecting opens MyAccountFragment, the same screen that ACCOUNT shows to a
            // guest.
            fr = new MyAccountFragment();
        } else if (selection == Menu.SUPPORT) {
            fr = new SupportFragment();
        } else return;

        // The fragment tag and the back-stack name are both the constant's name, for example
        // "TOP_BOOKS", so either can be looked up by it later. replace removes whatever fragment
        // the container held before.
        ft.replace(R.id.realtabcontent, fr, selection.toString());
        ft.addToBackStack(selection.toString());
        ft.commit();

        // Uses an exact class match, so a subclass of MainActivity does not get its title reset.
        // This runs right after commit schedules the transaction, not after the new fragment is on
        // screen.
        if(parent.getClass() == MainActivity.class) ((MainActivity) parent).resetTopBarTitle();
	}
	
	
	/**
	 * Enumérateur des différents type de menu
	 */
	public static enum Menu {
		/**
		 * Arguments in order: title string, icon drawable, arrow drawable, row background colour,
		 * icon background colour, and the bottom flag. The flag is true only for SUPPORT, PARAMS
		 * and DISCONNECT.
		 */
		HOME     		(R.string.title_menu_home, 		 		R.drawable.global_icon_home,  		R.drawable.menu_arrow_dark_green, 		R.color.menu_item_background_dark_green, 	R.color.menu_item_icon_background_dark_green, 	false),
		NEWS    		(R.string.title_menu_news, 		 		R.drawable.menu_news,  				R.drawable.menu_arrow_green, 			R.color.menu_item_background_green, 			R.color.menu_item_icon_background_green, 		false),
		TOP_BOOKS    	(R.string.title_menu_top_books, 		R.drawable.menu_top_sells,  		R.drawable.menu_arrow_dark_purple,		R.color.menu_item_background_dark_purple, 	R.color.menu_item_icon_background_dark_purple, 	false),
		TOP_SELLS    	(R.string.title_menu_top_sells, 		R.drawable.menu_top_sells,  		R.drawable.menu_arrow_purple, 			R.color.menu_item_background_purple, 		R.color.menu_item_icon_background_purple, 		false),
		PROMOS    		(R.string.title_menu_top_promos, 		R.drawable.menu_promos,  			R.drawable.menu_arrow_yellow, 			R.color.menu_item_background_yellow, 		R.color.menu_item_icon_background_yellow, 		false),
		
		COLLECTIONS    	(R.string.title_menu_collections, 		R.drawable.menu_collection,  		R.drawable.menu_arrow_red, 				R.color.menu_item_background_red, 			R.color.menu_item_icon_background_red, 			false),
		ACCOUNT    		(R.string.title_menu_top_account, 		R.drawable.menu_account,  			R.drawable.menu_arrow_grey, 			R.color.menu_item_background_grey, 			R.color.menu_item_icon_background_grey, 		false),
		MY_BOOKS        (R.string.title_menu_my_books,          R.drawable.menu_top_sells,          R.drawable.menu_arrow_red, 			    R.color.menu_item_background_red, 			R.color.menu_item_icon_background_red,			false),
		EDIT_ACCOUNT    (R.string.title_menu_my_books,          R.drawable.menu_top_sells,          R.drawable.menu_arrow_red, 			    R.color.menu_item_background_red, 			R.color.menu_item_icon_background_red,			false),
        MY_FRIENDS      (R.string.title_menu_my_friends,        R.drawable.menu_top_sells,          R.drawable.menu_arrow_red,              R.color.menu_item_background_red,           R.color.menu_item_icon_background_red,          false),
        MY_BADGES       (R.string.title_menu_badges,            R.drawable.menu_top_sells,          R.drawable.menu_arrow_red,              R.color.menu_item_background_red,           R.color.menu_item_icon_background_red,          false),

		SUPPORT    		(R.string.title_menu_support, 			R.drawable.mon_compte_support,  	R.drawable.menu_arrow_grey, 			R.color.menu_item_background_grey, 			R.color.menu_item_icon_background_grey, 		true),
		PARAMS    		(R.string.title_menu_params, 			R.drawable.menu_params,  			R.drawable.menu_arrow_grey, 			R.color.menu_item_background_grey, 			R.color.menu_item_icon_background_grey, 		true),
		DISCONNECT 		(R.string.title_menu_logout, 			R.drawable.menu_logout,  			R.drawable.menu_arrow_dark_grey, 		R.color.menu_item_background_dark_grey, 	R.color.menu_item_icon_background_dark_grey, 	true);
		
		
		/**
		 * Resource ids kept in public, writable fields, so assigning one changes it for every user
		 * of that constant for the rest of the process.
		 */
		public int title = 0;
		public int icon = 0;
		public int arrow = 0;
		public int backgroundTitle = 0;
		public int backgroundIcon = 0;
		public boolean bottom = false;
		
		Menu(int title, int icon, int arrow, int backgroundTitle, int backgroundIcon, boolean bottom) {
			this.title = title;
			this.icon = icon;
			this.arrow = arrow;
			this.backgroundIcon = backgroundIcon;
			this.backgroundTitle = backgroundTitle;
			this.bottom = bottom;
		}
	}

}
