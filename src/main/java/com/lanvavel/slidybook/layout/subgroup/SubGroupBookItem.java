/*
 * Builds one card in a subgroup list for a single book. It inflates the shared item layout, starts
 * the cover download, and fills in the title, the collection title and a star rating. On tap it
 * replaces the main content area with a BookFragment for that book, added to the back stack so
 * Back returns to the list.
 */
package com.lanvavel.slidybook.layout.subgroup;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.fragment.template.BookFragment;
import com.lanvavel.slidybook.model.Book;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.global.Device;
import com.lanvavel.slidybook.tools.helper.font.FontHelper;
import com.lanvavel.slidybook.view.asynchronousimageview.AsynchronousImageView;
import com.lanvavel.slidybook.view.customratingbar.CustomRatingBar;

public class SubGroupBookItem extends LinearLayout {


    public SubGroupBookItem(Context context, final Book book) {
        super(context);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.subgroup_book_item, this, true);

        if (Device.isTablet()) {
            initViewForTablet(context);
        } else {
            initViewForSmartphone(context);
        }

        AsynchronousImageView imageView = (AsynchronousImageView) this.findViewById(R.id.bookSubgroupImage);
        imageView.setImageUrl("http://www.storyshelf.example/static/img/books/" + "/medium/" + book.getCoverImg());
        imageView.setFormat(Bitmap.CompressFormat.JPEG);
        imageView.startDownload();

        TextView title = (TextView)this.findViewById(R.id.bookSubgroupTitle);
        title.setText(book.getTitleForLayout(20));
        FontHelper.applyFont(title, FontHelper.FontType.PT_SANS_NARROW);

        TextView collection = (TextView)this.findViewById(R.id.bookSubgroupCollection);
        // The book must carry a collection, because getCollection is dereferenced without a check.
        collection.setText(book.getCollection().getTitleForLayout(20));
        FontHelper.applyFont(collection, FontHelper.FontType.PT_SANS_NARROW_BOLD);

        CustomRatingBar customRatingBar = (CustomRatingBar) this.findViewById(R.id.bookSubgroupRating);
        customRatingBar.setStepSize(0.1f);
        // The book rating is halved for the bar, so a rating of 7 shows as 3.5 stars; the 0.1 step
        // size lets fractional values like this display.
        customRatingBar.setRating(book.getRating() / 2.0f);
        customRatingBar.setSize(CustomRatingBar.Size.SMALL);

        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                BookFragment fragment = new BookFragment();
                fragment.setBook(book);

                FragmentTransaction trans = App.getFragmentManager().beginTransaction();
                // replace swaps out whatever fragment sits in realtabcontent, and the "abook"
                // back-stack entry lets Back restore it.
                trans.replace(R.id.realtabcontent, fragment, "abook");
                trans.addToBackStack("abook");
                trans.commit();

            }
        });



    }

    private void initViewForTablet(Context context) {

    }

    private void initViewForSmartphone(Context context) {

    }

}
