/*
 * Shows one book's detail page inside MainActivity. The book given through setBook, or restored
 * from saved state, fills the top bar title and supplies the id. loadDatas then fetches the full
 * book from the API, and displayDatas fills the cover, titles, rating, creators, description,
 * bought badge and the comments and read buttons from that response. The top bar is customised
 * when the view is created and restored in onDestroy.
 */
package com.lanvavel.slidybook.fragment.template;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.activity.MainActivity;
import com.lanvavel.slidybook.activity.reader.cinema.ReadBookCinemaActivity;
import com.lanvavel.slidybook.fragment.AbstractFragment;
import com.lanvavel.slidybook.layout.CommentsPopup;
import com.lanvavel.slidybook.model.Book;
import com.lanvavel.slidybook.model.Creator;
import com.lanvavel.slidybook.tools.OverlayHelper;
import com.lanvavel.slidybook.tools.api.v3.APIJsonRequest;
import com.lanvavel.slidybook.tools.auth.FacebookHandler;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.global.Device;
import com.lanvavel.slidybook.tools.global.GlobalDialog;
import com.lanvavel.slidybook.tools.helper.font.FontHelper;
import com.lanvavel.slidybook.view.asynchronousimageview.AsynchronousImageView;
import com.lanvavel.slidybook.view.customratingbar.CustomRatingBar;
import com.facebook.FacebookException;
import com.facebook.widget.FacebookDialog;

import java.io.Serializable;

/**
 * Fragment qui gère la présentation d'un livre.
 */
public class BookFragment extends AbstractFragment {

    /**
     * Taken from the activity in onCreateView; onDestroy returns early while it is still null.
     */
    protected RelativeLayout parentTopBar; /*!< La barre du titre de l'activité */

    protected LinearLayout customTopBar; /*!< Le layout de la barre du haut */
    protected TextView customTitle; /*!< Le titre de la barre du haut */
    protected ImageView customIcon; /*!< Le logo de la barre du haut */
    /**
     * Must be set by setBook before the view is created, or restored in onCreate, because
     * onCreateView and loadDatas read it with no null check; only its id and collection title are
     * used before the server copy arrives.
     */
    protected Book book;
    protected RelativeLayout relativeLayoutBook;
    /**
     * Made visible only when the fetched book reports itself as bought, hidden otherwise.
     */
    protected TextView layoutBookIsBought;

    protected AsynchronousImageView layoutBookImage;
    protected TextView layoutBookCollectionTitle;
    protected TextView layoutBookTitle;
    protected CustomRatingBar layoutBookRatingBar;
    protected Button layoutBookReadCommentsButton;
    protected TextView layoutBookButtonDisplayDetails;
    protected TextView layoutABookDetails;
    protected TextView layoutBookCreatorsInfos;
    protected TextView layoutBookOthersInfos;

    /**
     * A fragment rebuilt by the system (rotation, restored process) gets its book back from its
     * saved state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) book = (Book) savedInstanceState.getSerializable("book");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching (false), so the system adds the returned view to container
        // itself.
        relativeLayoutBook = (RelativeLayout) inflater.inflate(R.layout.activity_a_book, container, false);

        // The current activity must be a MainActivity or this cast throws; the same reference is
        // used in onDestroy to reset the title.
        parent = (MainActivity) App.getCurrentActivity();
        parentTopBar = parent.getTopBar();

        /* On charge le header du livre */
        customTopBar = (LinearLayout) inflater.inflate(R.layout.fragment_template_top_bar, container, false);
        customTitle = (TextView) customTopBar.findViewById(R.id.templateTopBarTitle);
        FontHelper.applyFont(customTitle, FontHelper.FontType.PT_SANS_NARROW);
        customIcon = (ImageView) customTopBar.findViewById(R.id.templateTopBarLogo);

        // Puts the custom bar into the activity's top bar; onDestroy calls resetTopBarTitle to
        // undo it.
        parent.changeTopBarTitle(customTopBar);
        parentTopBar.setBackgroundResource(R.color.menu_item_background_red);
        customIcon.setImageResource(R.drawable.menu_top_sells);
        // Uses the fragment's own book, so the title shows before the network response.
        customTitle.setText(book.getCollection().getTitle());

        //on prend les information du livre
        layoutBookImage = (AsynchronousImageView) relativeLayoutBook.findViewById(R.id.layoutBookImage);
        layoutBookCollectionTitle = (TextView) relativeLayoutBook.findViewById(R.id.layoutBookCollectionTitle);
        layoutBookTitle = (TextView) relativeLayoutBook.findViewById(R.id.layoutBookTitle);
        layoutBookRatingBar = (CustomRatingBar) relativeLayoutBook.findViewById(R.id.layoutBookRatingBar);
        layoutBookReadCommentsButton = (Button) relativeLayoutBook.findViewById(R.id.layoutBookReadCommentsButton);
        layoutBookButtonDisplayDetails = (TextView) relativeLayoutBook.findViewById(R.id.layoutBookButtonDisplayDetails);
        layoutABookDetails = (TextView) relativeLayoutBook.findViewById(R.id.layoutABookDetails);
        layoutBookCreatorsInfos = (TextView) relativeLayoutBook.findViewById(R.id.layoutBookCreatorsInfos);
        layoutBookOthersInfos = (TextView) relativeLayoutBook.findViewById(R.id.layoutBookOthersInfos);
        layoutBookIsBought = (TextView) relativeLayoutBook.findViewById(R.id.layoutBookIsBought);

        Button shareButtonFacebook = (Button) relativeLayoutBook.findViewById(R.id.shareButtonFacebook);
        // The share data is read at click time from the fragment's book, not the fetched copy; the
        // shared name joins the collection title and book title with " - ".
        shareButtonFacebook.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(App.getCurrentActivity())
                            .setLink("https://social.example/readerapp")
                            .setName(book.getCollection().getTitle() + " - " + book.getTitle())
                            .setDescription(book.getDescription())
                            .setPicture("http://www.readerapp.example/static/img/books/" + book.getCoverImg())
                            .build();

                    // Hands the built dialog to the shared FacebookHandler, which tracks the
                    // pending call; a FacebookException from building or tracking shows a generic
                    // error message instead.
                    FacebookHandler.getInstance().trackPendingDialogCall(shareDialog);
                } catch (FacebookException e) {
                    GlobalDialog.showMessage(App.getCurrentActivity(), getString(R.string.text_facebook_error));
                }
            }
        });


        FontHelper.applyFont(layoutBookCollectionTitle, FontHelper.FontType.PT_SANS_NARROW_BOLD);
        FontHelper.applyFont(layoutBookTitle, FontHelper.FontType.PT_SANS_NARROW);
        // This font is replaced by BIRA once displayDatas runs.
        FontHelper.applyFont(layoutBookButtonDisplayDetails, FontHelper.FontType.PT_SANS_NARROW);
        FontHelper.applyFont(layoutABookDetails, FontHelper.FontType.PT_SANS_NARROW);
        FontHelper.applyFont(layoutBookCreatorsInfos, FontHelper.FontType.PT_SANS_NARROW);
        FontHelper.applyFont(layoutBookReadCommentsButton, FontHelper.FontType.PT_SANS_NARROW);
        FontHelper.applyFont(layoutBookOthersInfos, FontHelper.FontType.PT_SANS_NARROW);
        FontHelper.applyFont(shareButtonFacebook, FontHelper.FontType.PT_SANS_NARROW);
        FontHelper.applyFont(layoutBookIsBought, FontHelper.FontType.PT_SANS_NARROW);

        // On tablets the activity's back button is shown; onDestroy hides it again on every
        // device.
        if (Device.isTablet()) {
            View mLeftMenuButtonBack = parentTopBar.findViewById(R.id.leftMenuButtonBack);
            mLeftMenuButtonBack.setVisibility(View.VISIBLE);
        }

        // Sent last, after every view field is bound, because displayDatas writes to those fields
        // when the response comes back.
        loadDatas();

        return relativeLayoutBook;
    }

    /**
     * GETs book/<id> with the fragment's book id and passes the parsed Book to displayDatas; only
     * a success listener is given.
     */
    public void loadDatas() {
        APIJsonRequest<Book> r = new APIJsonRequest<Book>(Book.class, "book/" + book.getId(), APIJsonRequest.Method.GET, new Response.Listener<Book>() {
            @Override
            public void onResponse(Book b) {
                displayDatas(b);
            }
        });

        r.send();
    }

    /**
     * Must be called before the fragment's view is created, since onCreateView reads the book at
     * once.
     */
    public void setBook(Book book) {
        this.book = book;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same key that onCreate reads back.
        outState.putSerializable("book", book);
    }

    /**
     * Affiche les données d'un livre.
     *
     * @param aBook Le livre dont on veut afficher les données.
     */
    public void displayDatas(final Book aBook) {
        // Builds the medium cover address from the cover image name; the format is set to JPEG
        // before startDownload so the download uses it.
        layoutBookImage.setImageUrl("http://www.readerapp.example/static/img/books//medium/" + aBook.getCoverImg());
        layoutBookImage.setFormat(Bitmap.CompressFormat.JPEG);
        layoutBookImage.startDownload();

        layoutBookCollectionTitle.setText(aBook.getCollection().getTitle());
        layoutBookTitle.setText(aBook.getTitle());
        // A 0.1 step lets fractional ratings show; the server rating is halved, e.g. 8 shows as 4
        // stars.
        layoutBookRatingBar.setStepSize((float) 0.1);
        layoutBookRatingBar.setRating(aBook.getRating() / 2);

        // The informations text is HTML from the server, rendered as styled text.
        layoutBookOthersInfos.setText(Html.fromHtml(aBook.getInformations()));

        if (aBook.isBought()) {
            layoutBookIsBought.setVisibility(View.VISIBLE);
        } else {
            layoutBookIsBought.setVisibility(View.GONE);
        }

        String aBookDetailsStatement;
        // A bold localized summary label followed by the description, both parsed together as
        // HTML.
        aBookDetailsStatement = "<b>" + App.getContext().getResources().getString(R.string.text_book_info_resume) + " : </b>" + aBook.getDescription();
        Spanned resBookDetails = Html.fromHtml(aBookDetailsStatement);
        layoutABookDetails.setText(resBookDetails);

        StringBuilder sb = new StringBuilder();

        // loop records that a creator was already written, so " / " goes before each later one;
        // e.g. two creators give "<b>Writer : </b>name1 / <b>Artist : </b>name2". With no creators
        // the text stays empty.
        boolean loop = false;
        if (aBook.getCreators().size() > 0) {
            for (Creator creator : aBook.getCreators()) {
                if (loop) {
                    sb.append(" / ");
                }
                // Normalises the translated type to a capital first letter and lower-case rest,
                // e.g. "WRITER" or "writer" becomes "Writer"; the type must be non-empty for
                // substring(0, 1).
                String tmp = creator.getTypeTranslated().toUpperCase();
                tmp = tmp.substring(0, 1).toUpperCase() + tmp.substring(1).toLowerCase();

                sb.append("<b>")
                        .append(tmp).append(" : </b>")
                        .append(creator.getName());

                loop = true;
            }
        }

        Spanned resCreatorsInfos = Html.fromHtml(sb.toString());
        layoutBookCreatorsInfos.setText(resCreatorsInfos);

        // The comment count is formatted into the label; the listener is attached only when the
        // count is above zero, otherwise the button shows the no-comments text and does nothing.
        String cmtText = App.getCurrentActivity().getString(R.string.btn_comments, aBook.getCommentCount());
        if (aBook.getCommentCount() > 0) {
            layoutBookReadCommentsButton.setText(cmtText);
            // The fetched book travels on the button's tag, so the click handler reads it back
            // from the view.
            layoutBookReadCommentsButton.setTag(aBook);
            layoutBookReadCommentsButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View v) {
                    Book book = (Book) v.getTag();
                    // Opens an overlay and shows the comments popup for that book on the container
                    // it returns.
                    View container = OverlayHelper.displayOverlayView();
                    CommentsPopup popup = new CommentsPopup(App.getContext(), book);
                    popup.showAt(container);
                }
            });
        } else {
            layoutBookReadCommentsButton.setText(R.string.btn_comments_none);
        }

        FontHelper.applyFont(layoutBookButtonDisplayDetails, FontHelper.FontType.BIRA);

        // The read action lives in onAnimationEnd, so the reader opens only after the scale
        // animation on the tapped button finishes.
        final Animation animScale = AnimationUtils.loadAnimation(App.getContext(), R.anim.scale);

        animScale.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation arg0) {
            }

            public void onAnimationRepeat(Animation arg0) {
            }

            public void onAnimationEnd(Animation arg0) {
                Intent intent = new Intent(App.getCurrentActivity(), ReadBookCinemaActivity.class);
                // Suppresses the activity transition animation when the reader opens.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // Passes the fetched book, not the fragment's own, to the reader.
                intent.putExtra("book", (Serializable) aBook);
                App.getCurrentActivity().startActivity(intent);
            }
        });

        RelativeLayout layoutBookButtonRead = (RelativeLayout) relativeLayoutBook.findViewById(R.id.layoutBookButtonRead);
        layoutBookButtonRead.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only starts the animation; the listener above launches the reader when it ends.
                v.startAnimation(animScale);
            }
        });

        Button layoutBookButtonReadContent = (Button) layoutBookButtonRead.findViewById(R.id.layoutBookButtonReadContent);
        FontHelper.applyFont(layoutBookButtonReadContent, FontHelper.FontType.PT_SANS_NARROW);
    }

    /**
     * Undoes the top bar changes: the back button is hidden and the title reset, on every device.
     * A fragment rebuilt by the system on the back stack, whose view was never created, changed none.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (parentTopBar == null) return;
        View mLeftMenuButtonBack = parentTopBar.findViewById(R.id.leftMenuButtonBack);
        mLeftMenuButtonBack.setVisibility(View.GONE);
        parent.resetTopBarTitle();
    }

    @Override
    protected String getScreenName() {
        return "Détail livre";
    }

}
