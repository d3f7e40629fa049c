/*
 * Shows a titled strip of book or collection cards under a colored header with a link button.
 * changeType styles the header from a Type entry and calls load to fetch the matching list from
 * the API. It also wires the button so that, once its scale animation ends, the drawer navigates
 * to the full list for that type. load adds one SubGroupBookItem or SubGroupCollectionItem per
 * result into the content container, which clearList empties. setCustomType and changeTitle
 * restyle the header without loading anything.
 */
package com.lanvavel.slidybook.layout.subgroup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.layout.drawer.DrawerDatas;
import com.lanvavel.slidybook.model.Book;
import com.lanvavel.slidybook.model.Collection;
import com.lanvavel.slidybook.tools.api.v3.APIJsonRequest;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.helper.font.FontHelper;

import java.util.Arrays;
import java.util.List;

public class SubGroupLayout extends RelativeLayout {

    private LayoutInflater layoutInflater;
    private View subgroup;

    private ImageView subgroupIcon;
    private RelativeLayout subgroupTopBar;
    private TextView subgroupTitle;
    private Button subgroupLink;
    private LinearLayout subgroupScrollViewContent;
    private RelativeLayout subgroupSquare;

    /**
     * Collection id used only by NEWS_COLLECTION to fill the %d in its path. It stays 0 until
     * setIdRequest is called, so set it before changeType.
     */
    private int idRequest;
    private String content;

    public SubGroupLayout(Context context) {
        super(context);
        this.idRequest = 0;
        this.content = "";
        init(context);
    }

    public SubGroupLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.idRequest = 0;
        this.content = "";
        init(context);
    }

    public SubGroupLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.idRequest = 0;
        this.content = "";
        init(context);
    }

    /**
     * Every constructor runs this, so the header and container fields are set before any public
     * method is called.
     */
    private void init(Context context) {
        // Init inflater
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        subgroup = layoutInflater.inflate(R.layout.subgroup_default, this, true);

        // Init Views
        subgroupIcon = (ImageView) subgroup.findViewById(R.id.subgroupIcon);
        subgroupTopBar = (RelativeLayout) subgroup.findViewById(R.id.subgroupTopBar);
        subgroupSquare = (RelativeLayout) subgroup.findViewById(R.id.subgroupIconLayout);
        subgroupTitle = (TextView) subgroup.findViewById(R.id.subgroupTitle);
        subgroupLink = (Button) subgroup.findViewById(R.id.subgroupLink);
        subgroupScrollViewContent = (LinearLayout) subgroup.findViewById(R.id.subgroupScrollViewContent);

        // Apply fonts;
        FontHelper.applyFont(subgroupTitle, FontHelper.FontType.PT_SANS_NARROW);
        FontHelper.applyFont(subgroupLink, FontHelper.FontType.PT_SANS_NARROW);

        if (this.isInEditMode()) {
        }
    }

    public void addBooks(List<Book> books) {
        for(Book book : books) {
            // Only books whose status id equals "exists" are shown, and the rest are skipped.
            // equals is called on the status id, so a book with a null status id throws
            // NullPointerException.
            if (book.getBookStatusId().equals("exists")) {
                addBookToList(book);
            }
        }
    }

    public void addCollections(Collection[] collections) {
        for(Collection col: collections) {
            addCollectionToList(col);
        }
    }

    public void addBookToList(Book book) {
        // Cards are built with the application context rather than this view's context.
        SubGroupBookItem bookItem = new SubGroupBookItem(App.getContext(), book);
        this.subgroupScrollViewContent.addView(bookItem);
    }

    public void addCollectionToList(Collection collection) {
        SubGroupCollectionItem colItem = new SubGroupCollectionItem(App.getContext(), collection);
        this.subgroupScrollViewContent.addView(colItem);
    }

    public void clearList() {
        // load only appends, so clearing first is what keeps a reload from duplicating cards.
        this.subgroupScrollViewContent.removeAllViews();
    }

    /**
     * Each call restyles the header, sends a new request and replaces the button listener; cards
     * already added stay unless clearList runs first.
     */
    public void changeType(final Type type) {
        subgroupIcon.setImageResource(type.img);
        subgroupTitle.setText(type.title);

        subgroupTopBar.setBackgroundResource(type.background);
        subgroupLink.setBackgroundResource(type.btnColor);
        subgroupSquare.setBackgroundResource(type.squareColor);

        // Switches the title to the bold font in place of the regular one applied in init.
        FontHelper.applyFont(subgroupTitle, FontHelper.FontType.PT_SANS_NARROW_BOLD);

        this.load(this, type);

        // Navigation runs in onAnimationEnd, so the screen changes only after the button's scale
        // animation completes.
        final Animation animScale = AnimationUtils.loadAnimation(App.getContext(), R.anim.scale);

        animScale.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // NEWS_COLLECTION has no branch here, so for that type the button only plays the
                // animation.
                if (type == Type.NEWS) {
                    DrawerDatas.callback(App.getCurrentActivity(), DrawerDatas.Menu.NEWS);
                } else if (type == Type.TOP_SELL) {
                    DrawerDatas.callback(App.getCurrentActivity(), DrawerDatas.Menu.TOP_SELLS);
                } else if(type == Type.TOP_BOOK) {
                    DrawerDatas.callback(App.getCurrentActivity(), DrawerDatas.Menu.TOP_BOOKS);
                } else if(type == Type.COLLECTIONS) {
                    DrawerDatas.callback(App.getCurrentActivity(), DrawerDatas.Menu.COLLECTIONS);
                }
            }
        });

        subgroupLink.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(animScale);
            }
        });

    }

    /**
     * Styles the header from plain resource ids instead of a Type. palette sets only the top bar
     * background; the button, the square and the list are left as they were.
     */
    public void setCustomType(String titleBar, int ico, int palette) {

        this.subgroupIcon.setImageResource(ico);
        this.subgroupTitle.setText(titleBar);

        FontHelper.applyFont(subgroupTitle, FontHelper.FontType.PT_SANS_NARROW_BOLD);

        subgroupTopBar.setBackgroundResource(palette);

    }

    public void changeTitle(String title) {
        this.subgroupTitle.setText(title);
    }

    public void hideButton() {
        this.subgroupLink.setVisibility(GONE);
    }

    public void showButton() {
        this.subgroupLink.setVisibility(VISIBLE);
    }

    public void setIdRequest(int idRequest) {
        this.idRequest = idRequest;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Chooses the request by type and hands each response to the given subgroup. COLLECTIONS uses
     * its path as is, and NEWS_COLLECTION formats idRequest into its path. Every other type is
     * prefixed with "book/", so TOP_SELL requests "book/sells" with limit=10. Each request is
     * given the common loading message.
     */
    public void load(final SubGroupLayout subgroup, final Type type) {

        if (type == Type.COLLECTIONS) {
            APIJsonRequest<Collection[]> req = new APIJsonRequest<Collection[]>(Collection[].class, type.getApiv3(), APIJsonRequest.Method.GET, new Response.Listener<Collection[]>() {
                @Override
                public void onResponse(Collection[] collections) {
                    subgroup.addCollections(collections);
                }
            });
            req.setLoadingMessage(App.getContext().getResources().getString(R.string.common_loading_in_progress));
            req.send();
        } else if (type == Type.NEWS_COLLECTION) {
            APIJsonRequest<Book[]> req = new APIJsonRequest<Book[]>(Book[].class, type.getApiv3(this.idRequest ), APIJsonRequest.Method.GET, new Response.Listener<Book[]>() {
                @Override
                public void onResponse(Book[] books) {
                    subgroup.addBooks(Arrays.asList(books));
                }
            });
            req.setLoadingMessage(App.getContext().getResources().getString(R.string.common_loading_in_progress));
            req.send();
        } else {
            APIJsonRequest<Book[]> req = new APIJsonRequest<Book[]>(Book[].class, "book/" + type.getApiv3(), APIJsonRequest.Method.GET, new Response.Listener<Book[]>() {
                @Override
                public void onResponse(Book[] books) {
                    subgroup.addBooks(Arrays.asList(books));
                }
            });
            req.setLoadingMessage(App.getContext().getResources().getString(R.string.common_loading_in_progress));
            // The limit of 10 is sent only for plain book lists, not for the collection or
            // collection-news requests.
            req.addParam("limit", "10");
            req.send();
        }

    }

    /**
     * Per-list settings: the apiv3 request path and the resource ids for the title, icon, header
     * background, button background, button color and square color. In the constructor colorBtn is
     * the button drawable, stored as btnColor.
     */
    public enum Type {

        NEWS("topNews", "news", R.string.title_subgroup_news, R.drawable.global_icon_subgroup_star, R.drawable.subgroup_green, R.drawable.global_green_button, R.color.button_green, R.color.news_square),
        TOP_SELL("topSells", "sells", R.string.title_subgroup_top_sells, R.drawable.global_icon_subgroup_top_sells, R.drawable.subgroup_purple, R.drawable.global_purple_button, R.color.button_purple, R.color.topSells_square),
        TOP_BOOK("topBooks", "top", R.string.title_subgroup_top_books, R.drawable.global_icon_subgroup_star, R.drawable.subgroup_light_purple, R.drawable.global_light_purple_button, R.color.button_light_purple, R.color.topBooks_square),
        NEWS_COLLECTION("newsCollection", "collection/%d/news", R.string.title_subgroup_news, R.drawable.global_icon_subgroup_star, R.drawable.subgroup_green, R.drawable.global_green_button, R.color.button_green, R.color.news_square),
        COLLECTIONS("collections", "collection/all", R.string.title_menu_collections, R.drawable.global_icon_collection_title, R.drawable.subgroup_red, R.drawable.global_red_button, R.color.button_red, R.color.collections_square);

        private int title;
        private int img;
        private int background;
        private int btnColor;
        private String api;
        private String apiv3;
        private int generalColor;
        private int squareColor;

        Type(String api, String apiv3, int title, int img, int background, int colorBtn, int generalColor, int squareColor) {
            this.title = title;
            this.img = img;
            this.background = background;
            this.btnColor = colorBtn;
            this.api = api;
            this.apiv3 = apiv3;
            this.generalColor = generalColor;
            this.squareColor = squareColor;
        }

        public String getAPI() { return this.api; }

        public int getTitle() {
            return title;
        }

        public int getImg() {
            return img;
        }

        public int getBackground() {
            return background;
        }

        public int getBtnColor() { return btnColor; }

        public int getGeneralColor() { return generalColor; }

        public String getApiv3() {return apiv3;}

        /**
         * Fills the %d in the path with id, so NEWS_COLLECTION with 42 gives "collection/42/news";
         * a path with no format specifier comes back unchanged.
         */
        public String getApiv3(int id) {
            return String.format(apiv3, id);
        }

    }

}
