/*
 * Feeds the drawer's list with one row per Menu item held in an array. getCount, getItem and
 * getView all read that array by position, and setMenu swaps it whole. getView inflates a row only
 * when no recycled view is given, caching its child views in a ViewHolder stored as the view's
 * tag. It then fills the title, icon, arrow and colours from the Menu's resource ids, and the
 * account row also shows the current user's mail or a guest label.
 */
package com.lanvavel.slidybook.layout.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.layout.drawer.DrawerDatas.Menu;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.helper.font.FontHelper;

/**
 * Adapter pour le menu du DrawerLayout
 * @see com.lanvavel.slidybook.activity.MainActivity
 */
public class DrawerAdapter extends BaseAdapter {

	/**
	 * Rows in display order: index i is drawn as row i.
	 */
	private Menu[] menu;
	
	private LayoutInflater layoutInflater;
	private Context context;
	
	public DrawerAdapter(Context context, Menu[] menu){
        this.menu = menu;
        this.layoutInflater = LayoutInflater.from(context);
        this.context = context;
    }

	@Override
	public int getCount() {
		return menu.length;
	}

	@Override
	public Menu getItem(int i) {
		return menu[i];
	}

	@Override
	public long getItemId(int i) {
		// The id is just the position, so ids follow the array order rather than the item.
		return i;
	}

    /**
     * Only replaces the array; getCount and getView read the new one the next time the list calls
     * them.
     */
    public void setMenu(Menu[] newMenu){
        this.menu = newMenu;
    }
	
	/**
	 * Per-row cache of child views so a recycled row skips the findViewById lookups; item keeps
	 * the Menu last bound to that row.
	 */
	public class ViewHolder {
		public TextView title;
		public ImageView icon;
		public ImageView arrow;
		public RelativeLayout backgroundColorLayout;
		public RelativeLayout iconBackgroundColorLayout;
		
		public Menu item;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

        // A null convertView means there is nothing to recycle, so a row is inflated against
        // parent for its layout params without attaching it, and the new holder is tagged onto it.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.menu_main_links, parent, false);

            holder = new ViewHolder();
            
            holder.title = (TextView) convertView.findViewById(R.id.menuTitle);
            holder.icon = (ImageView) convertView.findViewById(R.id.menuIcon);
            holder.arrow = (ImageView) convertView.findViewById(R.id.menuArrow);
            holder.backgroundColorLayout = (RelativeLayout) convertView.findViewById(R.id.backgroundMenu);
            holder.iconBackgroundColorLayout = (RelativeLayout) convertView.findViewById(R.id.backgroundMenuIcon);
            
            convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		Menu item = menu[position];

		holder.title.setText(context.getResources().getString(item.title));
        // Matches by string resource id, and ACCOUNT is the only entry with this title. A
        // signed-in non-guest user gets their mail appended in parentheses; with no user or a
        // guest, the guest label is appended instead.
        if(item.title == R.string.title_menu_top_account){
            if(App.getCurrentUser() != null && !App.getCurrentUser().isGuest()) holder.title.append(" (" + App.getCurrentUser().getMail() + ")");
            else holder.title.append(" (" + context.getResources().getString(R.string.title_menu_account_guest) + ")");
        }
		holder.icon.setImageResource(item.icon);
		holder.arrow.setImageResource(item.arrow);
		// backgroundTitle and backgroundIcon are colour resource ids, resolved to colour values
		// here.
		holder.backgroundColorLayout.setBackgroundColor(context.getResources().getColor(item.backgroundTitle));
		holder.iconBackgroundColorLayout.setBackgroundColor(context.getResources().getColor(item.backgroundIcon));
		holder.item = item;
		
		// Reapplied on every bind, recycled rows included.
		FontHelper.applyFont(holder.title, FontHelper.FontType.PT_SANS_NARROW);
		
		return convertView;
	}
	
	
	
}
