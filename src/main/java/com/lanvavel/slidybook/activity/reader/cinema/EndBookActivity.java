/*
 * Shows the screen reached when a reader stops in the cinema reader, either to buy the book
 * (BUY_BOOK) or to rate a finished book (END_BOOK), chosen by the "mode" intent extra. In buy
 * mode, onCreate first fetches the store SKU details and builds the interface only after they
 * arrive, because the price label and the payment acknowledgment both read bookDetails. A purchase
 * then goes from the billing helper to buyBook, which posts the receipt to the payment server and
 * reopens the reader on success. In rate mode the interface is built at once, a posted rating
 * opens a comment popup, and other books of the same collection are listed as links. A loader
 * keyed by 99999 plus the book id runs from onCreate until one of these paths stops it.
 */
package com.lanvavel.slidybook.activity.reader.cinema;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.activity.AbstractActivity;
import com.lanvavel.slidybook.layout.CommentsPopup;
import com.lanvavel.slidybook.layout.OverlayLayout;
import com.lanvavel.slidybook.layout.SimilarBookLayout;
import com.lanvavel.slidybook.model.Book;
import com.lanvavel.slidybook.tools.OverlayHelper;
import com.lanvavel.slidybook.tools.TrackingManager;
import com.lanvavel.slidybook.tools.api.APIRequest;
import com.lanvavel.slidybook.tools.api.APIRequestManager;
import com.lanvavel.slidybook.tools.api.APIResponse;
import com.lanvavel.slidybook.tools.api.APIResponseHandler;
import com.lanvavel.slidybook.tools.api.v3.APIErrorListener;
import com.lanvavel.slidybook.tools.api.v3.APIJsonRequest;
import com.lanvavel.slidybook.tools.api.v3.ApiError;
import com.lanvavel.slidybook.tools.auth.FacebookHandler;
import com.lanvavel.slidybook.tools.billing.BillingHelper;
import com.lanvavel.slidybook.tools.billing.Purchase;
import com.lanvavel.slidybook.tools.billing.SkuDetails;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.global.Device;
import com.lanvavel.slidybook.tools.global.GlobalDialog;
import com.lanvavel.slidybook.tools.helper.ButtonHelper;
import com.lanvavel.slidybook.tools.helper.FormHelper;
import com.lanvavel.slidybook.tools.helper.ResizerHelper;
import com.lanvavel.slidybook.tools.helper.font.FontHelper;
import com.lanvavel.slidybook.tools.loader.Loader;
import com.lanvavel.slidybook.view.asynchronousimageview.AsynchronousImageView;
import com.lanvavel.slidybook.view.asynchronousimageview.OnAsynchronousImageViewListener;
import com.lanvavel.slidybook.view.customratingbar.CustomRatingBar;
import com.lanvavel.slidybook.view.form.LightButton;
import com.facebook.FacebookException;
import com.facebook.widget.FacebookDialog;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EndBookActivity extends AbstractActivity {

    /**
     * Selects the layout and behaviour throughout the activity. Any value other than BUY_BOOK,
     * including a null extra, follows the END_BOOK branches.
     */
    public enum Mode {END_BOOK, BUY_BOOK}

    /**
     * Deserialized from the "book" extra in onCreate, which also writes the rounded "rating" extra
     * into it. buyBook marks it bought before passing it back to the reader.
     */
    private Book book = null;

    /**
     * The section shown for the current mode, either the buy layout or the rate layout. It is
     * assigned in initInterface, made visible later, and on tablets resized to the cover image
     * height.
     */
    private LinearLayout currentLinearLayout;
    /**
     * Comment popup opened after a rating succeeds. It stays null until then, which is why the
     * similar-book click handler checks it before dismissing.
     */
    private PopupWindow popupWindow;
    private OverlayLayout endBookOverlayLayout;
    private LayoutInflater layoutInflater;
    private ReadBookCinemaActivity origin;

    /**
     * Store details of the book's product, set only when getProductDetails succeeds. The buy-mode
     * price label and buyBook's amount and currency read it, so building the buy interface waits
     * for it.
     */
    private SkuDetails bookDetails;

    private Mode mode = Mode.BUY_BOOK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.activity_end_book);

        layoutInflater = (LayoutInflater) App.getContext().getSystemService(LAYOUT_INFLATER_SERVICE);

        book = (Book) getIntent().getSerializableExtra("book");
        // Mode is used to pick the good layout between BUY BOOK and END BOOK
        mode = (Mode) getIntent().getSerializableExtra("mode");
        // Math.round turns the float extra into a whole number, e.g. 7.6 becomes 8; a missing
        // extra yields 0.
        book.setRating(Math.round(getIntent().getFloatExtra("rating", 0f)));
        // The loader key is 99999 plus the book id, e.g. book 12 gives 100011. Every path that
        // stops the loader must compute the same key.
        Loader.getInstance().start(99999 + book.getId());

        // Buy mode defers initInterface until the SKU details arrive; the rate mode has nothing to
        // wait for and builds the interface directly.
        if (mode == Mode.BUY_BOOK) {
            LightButton endBookReadComments = (LightButton) findViewById(R.id.endBookReadComments);
            endBookReadComments.setRounded(true);
            getBookDetails();
        } else {
            LightButton endBookRateButton = (LightButton) findViewById(R.id.endBookRateButton);
            endBookRateButton.setBackground(R.drawable.global_light_button_darker);
            initInterface();
        }
    }

    @Override
    protected String getScreenName() {
        // A null mode returns the second name, matching the END_BOOK branches elsewhere.
        return mode == Mode.BUY_BOOK ? "Fin de Lecture Gratuite" : "Fin de Livre";
    }

    /**
     * Asks the billing helper for the SKU details of the product tag. Success stores them and
     * builds the interface; failure stops the loader, closes the activity and shows the helper's
     * error message.
     */
    private void getBookDetails() {

        BillingHelper.getInstance().getProductDetails(book.getProductTag(), new BillingHelper.OnBillingHelperDetailsListener() {
            @Override
            public void onSuccess(SkuDetails details) {
                bookDetails = details;
                initInterface();
            }

            @Override
            public void onFail(String errorMessage) {
                // The loader has to be stopped here because initInterfaceForBuyBookMode, which
                // stops it otherwise, never runs on this path.
                Loader.getInstance().stop(99999 + book.getId());
                finish();
                GlobalDialog.showMessage(EndBookActivity.this, errorMessage);

            }
        });

    }

    /**
     * The billing helper gets the result first so the purchase flow can complete; only results it
     * reports as unhandled reach the default handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        if (!BillingHelper.getInstance().getmHelper().handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Builds the rating section: an interactive star bar preset to 5 and sized by device type,
     * plus a rate button that posts the chosen value.
     */
    private void initInterfaceForEndBookMode() {
        TextView endBookTitleTextView = (TextView) findViewById(R.id.endBookTitleTextView);
        TextView endBookRateTextView = (TextView) findViewById(R.id.endBookRateTextView);
        final CustomRatingBar ratingBar = (CustomRatingBar) findViewById(R.id.endBookRatingBar);
        final LightButton endBookRateButton = (LightButton) findViewById(R.id.endBookRateButton);

        final TextView sameCollectionTitle = (TextView) findViewById(R.id.titleSameCollection);

        findViewById(R.id.endBookRateLayout).setVisibility(View.VISIBLE);

        FontHelper.applyFont(endBookTitleTextView, FontHelper.FontType.PT_SANS_NARROW_BOLD);
        FontHelper.applyFont(endBookRateTextView, FontHelper.FontType.PT_SANS_NARROW);

        ratingBar.setUserInteraction(true);
        if (Device.isTablet()) {
            ratingBar.setSize(CustomRatingBar.Size.BIG);
        } else {
            ratingBar.setSize(CustomRatingBar.Size.MEDIUM);
        }
        FontHelper.applyFont(sameCollectionTitle, FontHelper.FontType.PT_SANS_NARROW);
        ratingBar.setRating(5);

        endBookRateButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Only ACTION_UP sends the rating, so one tap posts once; returning false leaves
                // the event to the button's own handling.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    updateRating(ratingBar.getRating());
                }

                return false;
            }
        });
    }

    /**
     * Runs only after the SKU details are stored, so bookDetails is set when the price label is
     * built.
     */
    private void initInterfaceForBuyBookMode() {
        // The buy-mode loader is stopped here because displaySimilarBooks does nothing in this
        // mode and will not stop it.
        Loader.getInstance().stop(99999 + book.getId());
        currentLinearLayout.setVisibility(View.VISIBLE);

        TextView endBookBuyTitleTextView = (TextView) findViewById(R.id.endBookBuyTitleTextView);
        CustomRatingBar ratingBar = (CustomRatingBar) findViewById(R.id.endBookBuyRatingBar);
        Button endBookBuyBook = (Button) findViewById(R.id.endBookBuyBook);
        LightButton endBookReadComments = (LightButton) findViewById(R.id.endBookReadComments);

        // Tablets use the book's combined title; phones format the collection title and book title
        // as "collection - title".
        if (Device.isTablet()) {
            FontHelper.applyFont(endBookBuyTitleTextView, FontHelper.FontType.PT_SANS_NARROW_BOLD);
            endBookBuyTitleTextView.setText(book.getTitleWithCollection());
        } else {
            FontHelper.applyFont(endBookBuyTitleTextView, FontHelper.FontType.PT_SANS_NARROW_BOLD);
            endBookBuyTitleTextView.setText(String.format("%s - %s", book.getCollection().getTitle(), book.getTitle()));
        }

        endBookBuyBook.setVisibility(View.VISIBLE);

        ratingBar.setUserInteraction(false);
        ratingBar.setStepSize(0.1f);
        // Halves the stored rating for display, e.g. 7 becomes 3.5 stars; the 0.1 step size lets
        // the half star show.
        ratingBar.setRating(book.getRating() / 2f);
        if (Device.isTablet()) {
            ratingBar.setSize(CustomRatingBar.Size.BIG);
        } else {
            ratingBar.setSize(CustomRatingBar.Size.MEDIUM);
        }

        ButtonHelper.addTouchEffect(endBookBuyBook);

        // Renders two lines from HTML: the price line built from the store-formatted price, then a
        // smaller second line.
        endBookBuyBook.setText(Html.fromHtml(getResources().getString(R.string.title_continue, bookDetails.getPrice()) + "<br/><small>" + getResources().getString(R.string.title_continue_buy) + "</small>"));
        FontHelper.applyFont(endBookBuyBook, FontHelper.FontType.PT_SANS_NARROW_BOLD);
        // With no comments the button shows the empty label and is disabled, so no popup can open.
        if (book.getCommentCount() > 0) {
            endBookReadComments.setText(getResources().getString(R.string.btn_comments, book.getCommentCount()));
        } else {
            endBookReadComments.setText(R.string.btn_comments_none);
            endBookReadComments.setEnabled(false);
        }
        endBookReadComments.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The comments popup is anchored on the overlay view returned by OverlayHelper.
                View v = OverlayHelper.displayOverlayView();
                CommentsPopup commentsPopup = new CommentsPopup(App.getContext(), book);
                commentsPopup.showAt(v);
            }
        });

        endBookBuyBook.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                Log.d("PAYMENT", "book.getAndroidProductId() : " + book.getProductTag());

                // Starts the store purchase for the product tag. Only a successful purchase
                // reaches buyBook; a failure shows the helper's message and leaves the screen as
                // it is.
                BillingHelper.getInstance().buyProduct(book.getProductTag(), new BillingHelper.OnBillingHelperListener() {
                    @Override
                    public void onSuccess(Purchase purchase) {
                        Log.d("PAYMENT", "onSuccess");
                        buyBook(purchase);
                    }

                    @Override
                    public void onFail(String errorMessage) {
                        GlobalDialog.showMessage(EndBookActivity.this, errorMessage);
                    }
                });
            }
        });

    }

    /**
     * Acknowledges a completed store purchase to the payment server with the order id, user id,
     * parsed amount, product tag, currency, signed purchase data and signature. Only a "success"
     * result unlocks the book locally.
     */
    private void buyBook(final Purchase purchase) {

        float price;
        try {
            // Keeps digits, commas and dots, then turns commas into dots: "4,99 €" becomes "4,99",
            // then "4.99", parsed as 4.99. A price such as "1.234,56" becomes "1.234.56", fails to
            // parse and falls back to book.getPrice().
            String priceWithoutSpecialChar = bookDetails.getPrice().replaceAll("[^0-9\\,\\.]", "");
            String priceWithoutCommaString = priceWithoutSpecialChar.replaceAll("[\\,]", ".");
            price = Float.valueOf(priceWithoutCommaString);
        } catch (Exception e) {
            price = book.getPrice();
        }

        String currencyCode = bookDetails.getCurrencyCode();

        // Any code that is null or not exactly three characters long is replaced by "EUR".
        if (currencyCode == null || currencyCode.equals("") || currencyCode.length() != 3) {
            currencyCode = "EUR";
        }

        Log.d("EndBookActivity", "price : " + price);
        Log.d("EndBookActivity", "currency : " + currencyCode);

        // Final copies so the response callback can read the values computed above.
        final float fPrice = price;
        final String fCurrencyCode = currencyCode;

        APIRequest request = new APIRequest("https://www.payments.example/", "api/payment/googleplay/ack.php", this);

        request.setHttpMethod(APIRequest.method.POST);

        request.addParameter("siteId", String.valueOf(63));
        request.addParameter("txn_id", purchase.getOrderId());
        request.addParameter("userId", String.valueOf(App.getCurrentUser().getId()));
        request.addParameter("amount", String.valueOf(price));
        request.addParameter("number", book.getProductTag());
        request.addParameter("country", "FR");
        request.addParameter("monnaie", currencyCode);

        request.addParameter("signedData", purchase.getOriginalJson());
        request.addParameter("signature", purchase.getSignature());

        APIRequestManager.send(request, new APIResponseHandler() {
            @Override
            public void handleAPIResponse(APIResponse response) {

                // A missing "result" key throws JSONException, which is only printed, so no
                // message is shown to the user.
                JSONObject data = (JSONObject) response.getData();
                try {
                    String result = (String) data.get("result");
                    if (result.equals("success")) {
                        // The (long) cast drops the fraction, so a price of 4.99 is passed as 4.
                        TrackingManager.reportPurchase(getApplicationContext(), book, (long) fPrice, purchase.getOrderId(), fCurrencyCode);

                        Log.d("PAYMENT", "SUCCESS");

                        GlobalDialog.showMessage(EndBookActivity.this, getResources().getString(R.string.text_book_bought_success));
                        // Reopens the reader with the book marked bought; finish removes this
                        // screen so going back does not return to the buy offer.
                        Intent bookIntent = new Intent(EndBookActivity.this, ReadBookCinemaActivity.class);
                        bookIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        book.setBought(true);
                        bookIntent.putExtra("book", (Serializable) book);
                        startActivity(bookIntent);
                        finish();
                    } else {
                        GlobalDialog.showMessage(EndBookActivity.this, getResources().getString(R.string.text_book_bought_error));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void handleError(APIResponse response) {
            }
        });
    }

    /**
     * Setup shared by both modes: exit button, collection request, share button and cover image,
     * with the mode-specific section chosen in between.
     */
    @SuppressWarnings("deprecation")
    private void initInterface() {

        AlphaAnimation alpha = new AlphaAnimation(0.8F, 0.8F);
        alpha.setDuration(0); // Make animation instant
        alpha.setFillAfter(true); // Tell it to persist after the animation ends

        LinearLayout endBookRateLayout = (LinearLayout) findViewById(R.id.endBookRateLayout);
        LinearLayout endBookBuyLayout = (LinearLayout) findViewById(R.id.endBookBuyLayout);

        final ImageButton endBookExitButton = (ImageButton) findViewById(R.id.endBookExitButton);
        final AsynchronousImageView endBookImage = (AsynchronousImageView) findViewById(R.id.endBookImage);
        RelativeLayout marginDeFortune = (RelativeLayout) findViewById(R.id.marginDeFortune);

        // marginDeFortune may be absent from the inflated layout, hence the null check. It is
        // hidden only in the end mode on tablets.
        if (mode == Mode.END_BOOK && Device.isTablet() && marginDeFortune != null) {
            marginDeFortune.setVisibility(View.GONE);
        }

        ButtonHelper.addTouchEffect(endBookExitButton);
        // The request is sent in both modes, though only the end mode displays the result. Its
        // handler reads currentLinearLayout, which is assigned below, so the response is expected
        // to arrive after this method returns.
        displayBooksInTheSameCollection();

        endBookExitButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Finishes on the first touch event of any action, including ACTION_DOWN, unlike
                // the rate and comment buttons, which wait for ACTION_UP.
                finish();
                return false;
            }
        });

        // The section chosen here becomes currentLinearLayout, which later callbacks show and
        // resize.
        if (mode == Mode.BUY_BOOK) {
            currentLinearLayout = endBookBuyLayout;
            initInterfaceForBuyBookMode();
        } else {
            findViewById(R.id.similarLayout).setVisibility(View.VISIBLE);
            currentLinearLayout = endBookRateLayout;
            initInterfaceForEndBookMode();
        }

        Button shareButtonFacebook = (Button) findViewById(R.id.shareButtonFacebook);

        shareButtonFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Builds a share dialog from the collection and book titles, the description
                    // and the cover picture. A FacebookException from building it shows an error
                    // message instead.
                    FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(App.getCurrentActivity())
                            .setLink("https://www.facebook.com/examplebooks")
                            .setName(book.getCollection().getTitle() + " - " + book.getTitle())
                            .setDescription(book.getDescription())
                            .setPicture("http://www.readerapp.example/static/img/books/" + book.getCoverImg())
                            .build();

                    // Réaliser l'action
                    FacebookHandler.getInstance().trackPendingDialogCall(shareDialog);
                } catch (FacebookException e) {
                    GlobalDialog.showMessage(App.getCurrentActivity(), getString(R.string.text_facebook_error));
                }
            }
        });

        // Once the download finishes, tablets set the current section's height to the cover's
        // layout height so the two match.
        endBookImage.setImageUrl("http://www.readerapp.example/static/img/books//medium/" + book.getCoverImg());
        endBookImage.setFormat(Bitmap.CompressFormat.JPEG);
        endBookImage.startDownload(new OnAsynchronousImageViewListener() {
            @Override
            public void onFinish() {
                if (Device.isTablet()) {
                    currentLinearLayout.getLayoutParams().height = endBookImage.getLayoutParams().height;
                }
            }
        });
    }

    /**
     * Posts the star value as "note" to book/{id}/rating. Success opens the comment popup; failure
     * shows a rating error and opens nothing.
     */
    private void updateRating(float rating) {

        APIJsonRequest<Object> req = new APIJsonRequest<Object>(
                Object.class,
                "book" + "/" + book.getId() + "/" + "rating",
                APIJsonRequest.Method.POST,
                new Response.Listener<Object>() {
                    @Override
                    public void onResponse(Object o) {
                        openCommentPopup();
                    }
                },
                new APIErrorListener() {
                    @Override
                    public void onError(ApiError error) {
                        GlobalDialog.showMessage(EndBookActivity.this, getResources().getString(R.string.text_give_rating_error));
                    }
                }
        );

        req.addParam("note", String.valueOf(rating));
        req.send();
    }

    /**
     * Opens a focusable comment popup centred on endBookPopupLayout with a vertical offset of 70,
     * and dims the screen through the overlay layout. The cancel button and a successful comment
     * submission both undo the dim and dismiss the popup.
     */
    @SuppressWarnings("deprecation")
    private void openCommentPopup() {
        View popupView = layoutInflater.inflate(R.layout.activity_end_book_add_comment_popup, null);
        popupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);

        LinearLayout endBookPopupLayout = (LinearLayout) findViewById(R.id.endBookPopupLayout);
        popupWindow.showAtLocation(endBookPopupLayout, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 70);

        final EditText endBookAddCommentPopupEditText = (EditText) popupView.findViewById(R.id.endBookAddCommentPopupEditText);

        ResizerHelper.applyMargin(endBookAddCommentPopupEditText, 0, 3, 0, 3);
        ResizerHelper.applyPadding(popupView, 3);

        endBookAddCommentPopupEditText.setFocusableInTouchMode(true);
        // Focus goes to the text field so typing can start at once.
        endBookAddCommentPopupEditText.requestFocus();

        // EditText text color
        endBookAddCommentPopupEditText.setTextColor(Color.BLACK);

        endBookOverlayLayout = (OverlayLayout) findViewById(R.id.endBookOverlayLayout);
        endBookOverlayLayout.applyOpacity();

        final LightButton endBookAddCommentPopupConfirmComment = (LightButton) popupView.findViewById(R.id.endBookAddCommentPopupConfirmComment);

        endBookAddCommentPopupConfirmComment.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Validation and sending happen on ACTION_UP only, so a single tap submits once.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    validForm(endBookAddCommentPopupEditText);
                }
                return false;
            }
        });

        final LightButton endBookAddCommentPopupCancelComment = (LightButton) popupView.findViewById(R.id.endBookAddCommentPopupCancelComment);

        endBookAddCommentPopupCancelComment.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Opacity is removed before dismissing, undoing the applyOpacity call made
                    // when the popup opened.
                    endBookOverlayLayout.removeOpacity();
                    popupWindow.dismiss();
                }
                return false;
            }
        });

        FontHelper.applyFont(endBookAddCommentPopupConfirmComment, FontHelper.FontType.PT_SANS_NARROW);
        FontHelper.applyFont(endBookAddCommentPopupCancelComment, FontHelper.FontType.PT_SANS_NARROW);
    }

    /**
     * Sends the comment only when FormHelper.validateLength accepts the field. The popup and the
     * dim stay until the server answers with success.
     */
    private void validForm(EditText comment) {

        boolean validForm;

        validForm = FormHelper.validateLength(comment, true);

        if (validForm) {
            APIJsonRequest<String> request = new APIJsonRequest<String>(
                    String.class,
                    "book" + "/" + book.getId() + "/" + "comment",
                    APIJsonRequest.Method.POST,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String o) {
                            endBookOverlayLayout.removeOpacity();
                            popupWindow.dismiss();

                        }
                    });

            request.addParam("message", comment.getText().toString());
            request.send();
        }

    }

    /**
     * Requests the books of the current book's collection. The list may contain the current book,
     * which displaySimilarBooks filters out.
     */
    public void displayBooksInTheSameCollection() {

        APIJsonRequest<Book[]> apiJsonRequest = new APIJsonRequest<Book[]>(
                Book[].class,
                "collection/" + book.getCollectionId() + "/books",
                APIJsonRequest.Method.GET,
                new Response.Listener<Book[]>() {
                    @Override
                    public void onResponse(Book[] books) {
                        displaySimilarBooks(Arrays.asList(books));
                    }
                }
        );

        apiJsonRequest.send();
    }

    /**
     * In the end mode, shows up to two books from the list other than the current one, each
     * opening the reader on click; a one-book list hides the section. Buy mode ignores the list.
     */
    public void displaySimilarBooks(final List<Book> books) {
        if (mode != Mode.BUY_BOOK) {
            final LinearLayout endVignetteSimilarBooksLayout = (LinearLayout) findViewById(R.id.endBookSimilarBooksLayout);
            final LinearLayout similarWholeLayout = (LinearLayout) findViewById(R.id.similarLayout);

            int similarBooksDisplayed = 2;
            Log.d("SIMILAR", books.size() + "");
            // Exactly one entry hides the section. An empty list takes the other branch and shows
            // the layouts with no books.
            if (books.size() == 1) {
                similarWholeLayout.setVisibility(View.GONE);
                Loader.getInstance().stop(99999 + book.getId());
            } else {
                // The bound grows by one for every skipped entry. With [current, B, C], index 0 is
                // skipped and the bound becomes 3; B at index 1 gets a margin, and C at index 2
                // equals the bound minus one, so it gets none.
                for (int i = 0; i < similarBooksDisplayed && i < books.size(); ++i) {
                    // This local shadows the field, hence this.book in the check below.
                    Book book = books.get(i);
                    if (book.getCollection() != null && book.getId() != this.book.getId()) {

                        SimilarBookLayout similarBookLayout = new SimilarBookLayout(App.getContext(), book);
                        endVignetteSimilarBooksLayout.addView(similarBookLayout);
                        if (i != similarBooksDisplayed - 1) {
                            ResizerHelper.applyMargin(similarBookLayout, 0, 0, 1, 0);
                        }
                        // The tag carries the book so the click listener can read it back from the
                        // clicked view.
                        similarBookLayout.setTag(book);
                        similarBookLayout.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Book book = (Book) v.getTag();
                                // Dismisses the comment popup, if one was opened, before leaving
                                // the screen.
                                if (popupWindow != null) {
                                    popupWindow.dismiss();
                                }
                                Intent bookIntent = new Intent(EndBookActivity.this, ReadBookCinemaActivity.class);
                                bookIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                bookIntent.putExtra("book", (Serializable) book);
                                startActivity(bookIntent);
                                finish();
                            }
                        });
                    } else {
                        // Skipped entries let the loop look one book further
                        similarBooksDisplayed++;
                    }
                }


                LinearLayout endBookPopupLayout = (LinearLayout) findViewById(R.id.endBookPopupLayout);
                // Outside the loop, book refers to the field again, so the same loader key as in
                // onCreate is stopped.
                Loader.getInstance().stop(99999 + book.getId());

                // The sections are revealed only after the list has been handled.
                currentLinearLayout.setVisibility(View.VISIBLE);
                endBookPopupLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setOrigin(ReadBookCinemaActivity origin) {
        this.origin = origin;
    }

    /**
     * Releases the shared billing helper after the default teardown, once this screen is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        BillingHelper.dispose();
    }

}
