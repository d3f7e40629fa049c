/*
 * Shows the signed-in user's library. onCreateView restyles the host activity's top bar, then
 * either requests the user's books or adds an error layout when no user is set. The list arrives
 * asynchronously in loadBooks and is stored in books. addBooksToView then turns each Book into a
 * MyBookLayout and appends them one after another with a growing delay. books stays null until
 * that response arrives, so addBooksToView is only reached from the response callback.
 */
package com.lanvavel.slidybook.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.activity.MainActivity;
import com.lanvavel.slidybook.layout.ErrorLayout;
import com.lanvavel.slidybook.layout.MyBookLayout;
import com.lanvavel.slidybook.model.Book;
import com.lanvavel.slidybook.tools.api.v3.APIJsonRequest;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.global.DataManager;
import com.lanvavel.slidybook.tools.global.Device;
import com.lanvavel.slidybook.tools.helper.ResizerHelper;
import com.lanvavel.slidybook.tools.helper.font.FontHelper;

import java.util.Arrays;
import java.util.List;

public class MyBooksFragment extends AbstractFragment {

    /**
     * Used twice: as the padding given to ResizerHelper.applyPadding, and as the argument to
     * Device.getWidthOfScreenPercentage for each book's bottom margin.
     */
    public final int BOOK_LAYOUT_MARGIN = 3;

    List<Book> books;
    LinearLayout linearLayoutMyBooks;

    protected RelativeLayout parentTopBar;
    protected LinearLayout customTopBar;
    protected TextView customTitle;
    protected ImageView customIcon;

    public MyBooksFragment() {

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        linearLayoutMyBooks = (LinearLayout) inflater.inflate(R.layout.activity_my_books, container, false);

        // The current activity is cast to MainActivity to reach its top bar, so this screen only
        // works when hosted by that activity.
        parent = (MainActivity) App.getCurrentActivity();
        parentTopBar = parent.getTopBar();
        customTopBar = (LinearLayout) inflater
                .inflate(R.layout.fragment_template_top_bar, container, false);

        customTitle = (TextView) customTopBar.findViewById(R.id.templateTopBarTitle);
        FontHelper.applyFont(customTitle, FontHelper.FontType.PT_SANS_NARROW);

        customIcon = (ImageView) customTopBar.findViewById(R.id.templateTopBarLogo);

        // The custom bar must be handed to the parent before its background, icon and title are
        // set below.
        parent.changeTopBarTitle(customTopBar);

        parentTopBar.setBackgroundResource(R.color.menu_item_background_red);
        customIcon.setImageResource(R.drawable.menu_top_sells);
        customTitle.setText(parent.getResources().getString(R.string.title_menu_my_books));


        ResizerHelper.applyPadding(linearLayoutMyBooks, BOOK_LAYOUT_MARGIN);

        // Load the user's books
        if(App.getCurrentUser() != null){
            // loadBooks reads App.getCurrentUser().getId(), so it must only run behind this null
            // check.
            loadBooks();
        } else {
            ErrorLayout errorLayout = new ErrorLayout(App.getContext(), getResources().getString(R.string.text_you_must_be_online));
            linearLayoutMyBooks.addView(errorLayout);
        }

        // Return the view
        return linearLayoutMyBooks;
    }

    protected void loadBooks() {

        // Only a success listener is passed, so a failed request adds nothing to the layout.
        APIJsonRequest<Book[]> req = new APIJsonRequest<Book[]>(
                Book[].class,
                "user/"+ App.getCurrentUser().getId()+"/books",
                APIJsonRequest.Method.GET,
                new Response.Listener<Book[]>() {
                    @Override
                    public void onResponse(Book[] apibooks) {
                        // Arrays.asList wraps the response array in a fixed-size list that stays
                        // bound to it.
                        books = Arrays.asList(apibooks);
                        addBooksToView();
                    }
                }
        );
        req.send();

    }

    public void addBooksToView() {
        // An empty response array reaches this branch and shows the empty-library message instead
        // of any book.
        if (books.size() == 0) // If no books are in the ArrayList, display error
        {
            ErrorLayout errorLayout = new ErrorLayout(App.getContext(), App.getContext().getResources().getString(R.string.text_no_book_in_library));
            linearLayoutMyBooks.addView(errorLayout);
        } else
        {
            // i is the post delay in milliseconds and grows by 200 per book: the first book is
            // added at once, the second after 200 ms, the third after 400 ms.
            int i=0;
            for (final Book book : books) {

                addBookToView(book, i);
                i+=200;
            }
        }
    }
    public void addBookToView(final Book book, int delay) {
        // A stored string under the key "book-" plus the book id marks the book as kept locally;
        // the flag is set before MyBookLayout is built so the layout can read it.
        String found = DataManager.getString("book-" + book.getId());
        book.setIsInMemory(found!= null);

        final MyBookLayout bookLayout = new MyBookLayout(App.getContext(), book);

        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = Device.getWidthOfScreenPercentage(BOOK_LAYOUT_MARGIN);
        layoutParams.setMargins(0, 0, 0, margin);

        // The Runnable is posted through the layout itself, so the addView runs on that view's UI
        // thread once the delay has passed.
        linearLayoutMyBooks.postDelayed(new Runnable() {
            @Override
            public void run() {
                linearLayoutMyBooks.addView(bookLayout, layoutParams);
            }
        }, delay);
    }

    /**
     * Return the Name of the Fragment
     * @return  : The name of the Fragment
     */
    @Override
    protected String getScreenName() {
        return "Mes Livres";
    }

}
