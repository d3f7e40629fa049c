/*
 * Runs a book search. The query is kept in the search field, sent URL-encoded to the
 * "book/search/" endpoint, and the returned books fill the ListBooks view while the SubGroupLayout
 * title shows how many were found. A search starts from the text field's editor action or from the
 * search button; both call setSearchWord before loadDatas. onCreateView also runs one right away.
 * listBooks and subgroup are set in onCreateView and read by both response listeners, so loadDatas
 * depends on the view having been created first.
 */
package com.lanvavel.slidybook.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.activity.MainActivity;
import com.lanvavel.slidybook.layout.books.ListBooks;
import com.lanvavel.slidybook.layout.subgroup.SubGroupLayout;
import com.lanvavel.slidybook.model.Book;
import com.lanvavel.slidybook.tools.api.v3.APIErrorListener;
import com.lanvavel.slidybook.tools.api.v3.APIJsonRequest;
import com.lanvavel.slidybook.tools.api.v3.ApiError;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.global.GlobalDialog;
import com.lanvavel.slidybook.tools.helper.font.FontHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchFragment extends AbstractFragment {

    /**
     * Holds the RelativeLayout root inflated from activity_search.
     */
    RelativeLayout linearLayoutMySearch;

    protected RelativeLayout parentTopBar;
    protected LinearLayout customTopBar;
    protected TextView customTitle;
    protected ImageView customIcon;

    private EditText searchField;
    private ListBooks listBooks;
    private SubGroupLayout subgroup;

    /**
     * The current query. It outlives the view, because onCreateView writes it back into
     * searchField and runs loadDatas with it.
     */
    String search = "";

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        linearLayoutMySearch = (RelativeLayout) inflater.inflate(R.layout.activity_search, container, false);

        parent = (MainActivity) App.getCurrentActivity();
        parentTopBar = parent.getTopBar();
        customTopBar = (LinearLayout) inflater.inflate(R.layout.fragment_template_top_bar, container, false);

        customTitle = (TextView) customTopBar.findViewById(R.id.templateTopBarTitle);
        FontHelper.applyFont(customTitle, FontHelper.FontType.PT_SANS_NARROW);

        customIcon = (ImageView) customTopBar.findViewById(R.id.templateTopBarLogo);

        parent.changeTopBarTitle(customTopBar);

        parentTopBar.setBackgroundResource(R.color.menu_item_background_grey);
        customIcon.setImageResource(R.drawable.menu_search_white);
        customTitle.setText(parent.getResources().getString(R.string.title_search));

        searchField = (EditText)linearLayoutMySearch.findViewById(R.id.searchField);
        searchField.setText(search);

        Button searchFieldButton = (Button)linearLayoutMySearch.findViewById(R.id.searchFieldButton);
        searchFieldButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button takes the field's text as it is, while the editor action below first
                // checks for blank input.
                setSearchWord(searchField.getText().toString());
                loadDatas();
            }
        });

        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {


                // Whitespace-only text is cleared and no request is sent; any other text is used
                // untrimmed as the query.
                if(v.getText().toString().trim().equals(""))
                {
                    v.setText("");
                }
                else {
                    setSearchWord(v.getText().toString());
                    loadDatas();
                }

                // Returning false leaves the event unconsumed, so the keyboard's default handling
                // for the action still runs.
                return false;
            }

        });

        subgroup =(SubGroupLayout) linearLayoutMySearch.findViewById(R.id.subgroup);
        // Sets the subgroup's initial title, icon and background; the title is replaced by the
        // result count once a response or the no-result error arrives.
        subgroup.setCustomType(getResources().getString(R.string.title_search_progress), R.drawable.global_icon_subgroup_top_sells, R.drawable.subgroup_green);
        subgroup.hideButton();

        listBooks=(ListBooks) linearLayoutMySearch.findViewById(R.id.listBooks);
        // The list view is prepared before any books exist; the first response then decides
        // between addBooksToView and notifyDataSetChanged.
        listBooks.generateView();

        // The first search runs as soon as the view is built, using whatever query search already
        // holds.
        loadDatas();

        return linearLayoutMySearch;
    }



    public void setSearchWord(String text)
    {
        search = text;
    }

    public void loadDatas()
    {
        try {
            // URLEncoder makes the query safe as a path segment: for example "le petit prince"
            // becomes "le+petit+prince", so spaces and reserved characters do not break the URL.
            APIJsonRequest<Book[]> req = new APIJsonRequest<>(
                    Book[].class,
                    "book/search/"+ URLEncoder.encode(search,"utf-8"),
                    APIJsonRequest.Method.GET,
                    new Response.Listener<Book[]>() {
                        @Override
                        public void onResponse(Book[] books) {
                            List<Book> result = Arrays.asList(books);

                            listBooks.setBooks(result);
                            // The first response binds the books with addBooksToView; later
                            // responses only refresh the data that is already bound.
                            if(listBooks.isDatasBind()) {
                                listBooks.notifyDataSetChanged();
                            } else {
                                listBooks.addBooksToView();
                            }

                            // The title is the count followed by the result label, so 12 books
                            // give "12 " plus the title_search_result string.
                            subgroup.changeTitle(result.size()+" "+App.getContext().getResources().getString(R.string.title_search_result));

                        }
                    },
                    new APIErrorListener() {
                        @Override
                        public void onError(ApiError error) {
                            // No result found: show an empty list
                            if(error.getCode().equals("404UC00"))
                            {
                                // Same update as a successful response, using an empty list and a
                                // count of 0 so earlier results are cleared.
                                listBooks.setBooks(new ArrayList<Book>());
                                if(listBooks.isDatasBind()) {
                                    listBooks.notifyDataSetChanged();
                                } else {
                                    listBooks.addBooksToView();
                                }

                                subgroup.changeTitle("0 "+App.getContext().getResources().getString(R.string.title_search_result));

                            }
                            else {
                                // Any other error code is shown to the user in a message dialog
                                // with the error's text.
                                GlobalDialog.showMessage(App.getCurrentActivity(), error.getMessage());
                            }
                        }
                    }
            );
            req.send();

        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this catch exists only to
            // satisfy the checked exception.
            e.printStackTrace();
        }
    }

    /**
     * Return the Name of the Fragment
     * @return  : The name of the Fragment
     */
    @Override
    protected String getScreenName() {
        return "Recherche";
    }
}
