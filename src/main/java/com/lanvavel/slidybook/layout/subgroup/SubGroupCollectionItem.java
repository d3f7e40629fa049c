/*
 * Builds one card for a collection by reusing the book item layout. The card shows the cover, the
 * collection title, a book count in the view that holds a title on book cards, and a halved
 * rating. Tapping it opens a CollectionFragment for this collection's id, pushed onto the back
 * stack under "collection".
 */
package com.lanvavel.slidybook.layout.subgroup;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.fragment.template.CollectionFragment;
import com.lanvavel.slidybook.model.Collection;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.helper.font.FontHelper;
import com.lanvavel.slidybook.view.asynchronousimageview.AsynchronousImageView;
import com.lanvavel.slidybook.view.customratingbar.CustomRatingBar;

public class SubGroupCollectionItem extends LinearLayout {


    public SubGroupCollectionItem(Context context, final Collection collection) {
        super(context);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.subgroup_book_item, this, true);

        AsynchronousImageView imageView = (AsynchronousImageView) this.findViewById(R.id.bookSubgroupImage);
        imageView.setImageUrl("http://www.storyshelf.example/static/img/collections/" + collection.getCoverImg());
        imageView.setFormat(Bitmap.CompressFormat.JPEG);
        imageView.startDownload();

        TextView collec = (TextView) this.findViewById(R.id.bookSubgroupCollection);
        collec.setText(collection.getTitleForLayout(20));
        FontHelper.applyFont(collec, FontHelper.FontType.PT_SANS_NARROW_BOLD);

        // Switched to visible so the layout's book icon appears on collection cards.
        ImageView book = (ImageView) this.findViewById(R.id.book_icon);
        book.setVisibility(View.VISIBLE);

        // The view that carries a book's title in SubGroupBookItem carries the book count here.
        TextView booksCount = (TextView) this.findViewById(R.id.bookSubgroupTitle);
        int nbrBooks = R.string.word_book;
        // Only counts above 1 take the plural word; 0 and 1 both use the singular, so an empty
        // collection reads as 0 followed by the singular word.
        if (collection.getBookCount() > 1) nbrBooks = R.string.word_books;
        // The "%d %s" format joins count and word, so 3 books gives "3 " followed by the plural
        // string; the digits follow the default locale.
        booksCount.setText(String.format(
                "%d %s",
                collection.getBookCount(),
                App.getCurrentActivity().getResources().getString(nbrBooks)
        ));
        FontHelper.applyFont(booksCount, FontHelper.FontType.PT_SANS_NARROW);

        CustomRatingBar customRatingBar = (CustomRatingBar) this.findViewById(R.id.bookSubgroupRating);
        customRatingBar.setStepSize(0.1f);
        // Halved like a book rating, so a rating of 9 shows as 4.5 stars.
        customRatingBar.setRating(collection.getRating() / 2.0f);
        customRatingBar.setSize(CustomRatingBar.Size.SMALL);

        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                CollectionFragment fragment = new CollectionFragment();
                fragment.setIdDb(collection.getId());
                fragment.setTitleOfBar(collection.getTitle());
                // The list bar gets the top-sells menu icon, the purple subgroup background and
                // the top-sells square color, whatever the collection.
                fragment.setListBar(R.drawable.menu_top_sells, App.getCurrentActivity().getResources().getString(R.string.title_books_of_collection), R.drawable.subgroup_purple, R.color.topSells_square);

                FragmentTransaction trans = App.getFragmentManager().beginTransaction();
                trans.replace(R.id.realtabcontent, fragment, "collection");
                trans.addToBackStack("collection");
                trans.commit();

            }
        });

    }

}
