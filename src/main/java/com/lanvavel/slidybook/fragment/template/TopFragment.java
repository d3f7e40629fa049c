package com.lanvavel.slidybook.fragment.template;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.layout.books.ListBooks;
import com.lanvavel.slidybook.layout.drawer.DrawerDatas;
import com.lanvavel.slidybook.layout.subgroup.SubGroupLayout;

/**
 * Ce fragment gére l'affichage de la liste complète des nouveautés, des meilleurs livres ou des
 * meilleures ventes, selon le type donné par setMyType.
 */
public class TopFragment extends TemplateFragment {

    ListBooks listBooks;

    /**
     * Must be set by setMyType before the view is created. It gives the list's request and the
     * look of its title bar.
     */
    SubGroupLayout.Type myType = SubGroupLayout.Type.NEWS;

    /**
     * Fragments must keep a public no-argument constructor so the system can re-create them.
     */
    public TopFragment() {

    }

    public void setMyType(SubGroupLayout.Type type) {
        this.myType = type;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The top bar takes the title, icon and colour of the drawer item that opens this list.
        DrawerDatas.Menu menu = getMenu();

        // The list's title bar takes the icon, title and background of the Home row of the same
        // type. It must be set before initTemplate, which applies it.
        setListBar(myType.getImg(), getString(myType.getTitle()), myType.getBackground());
        initTemplate(inflater, container, menu.title, menu.icon);

        // The list is the whole page, so the template's row of cards is emptied.
        hideSubgroup();

        slider.init();

        parent.changeTopBarTitle(customTopBar);
        parentTopBar.setBackgroundResource(menu.backgroundTitle);

        // "book/news", "book/top" or "book/sells", at most 20 books.
        listBooks = (ListBooks) linearLayoutCollection.findViewById(R.id.listBooks);
        listBooks.setApi("book/" + myType.getApiv3());
        listBooks.createView();

        return linearLayoutCollection;
    }

    /**
     * @return The drawer item matching the type, as the Home rows' "see all" links use them
     */
    private DrawerDatas.Menu getMenu() {
        if (myType == SubGroupLayout.Type.TOP_SELL) {
            return DrawerDatas.Menu.TOP_SELLS;
        } else if (myType == SubGroupLayout.Type.TOP_BOOK) {
            return DrawerDatas.Menu.TOP_BOOKS;
        }
        return DrawerDatas.Menu.NEWS;
    }

    @Override
    protected String getScreenName() {
        if (myType == SubGroupLayout.Type.TOP_SELL) {
            return "Liste Top Ventes";
        } else if (myType == SubGroupLayout.Type.TOP_BOOK) {
            return "Liste Top Livres";
        }
        return "Liste Nouveautés";
    }
}
