/*
 * Robolectric tests of the screen shown after a book's last view, reached by reading a one-page
 * book and tapping next. They cover rating and commenting, sharing, similar books, the buy mode
 * with the store's result, and the closing of the loading dialog. The server's records are read
 * back after each action. setUp stores the tutorial flag, so the reader never shows its tutorial
 * here.
 */
package com.lanvavel.slidybook.reader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.Screens;
import com.lanvavel.slidybook.activity.reader.cinema.EndBookActivity;
import com.lanvavel.slidybook.activity.reader.cinema.ReadBookCinemaActivity;
import com.lanvavel.slidybook.model.Book;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.global.DataManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


import java.util.Collections;

import static com.lanvavel.slidybook.TestSupport.popup;
import static com.lanvavel.slidybook.TestSupport.server;
import static com.lanvavel.slidybook.TestSupport.waitFor;
import static com.lanvavel.slidybook.reader.Reading.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HttpClientTestRunner.class)
public class EndBookTest {

    @Before
    public void setUp() throws Exception {
        home();
        // The flag stays set for every test, so no tutorial layout blocks next().
        DataManager.addBoolean("readBookCinemaTutorial", true);
    }

    /** Reads the book's only page, then taps next past its last view. */
    private EndBookActivity end(String title, int viewId) throws Exception {
        ReadBookCinemaActivity reader = read(title);
        page(reader, viewId);
        // next() on the only page's last view starts the end screen from the reader.
        next(reader);
        return started(reader, EndBookActivity.class);
    }

    @Test
    public void endScreenRatingCommentSimilarBooksAndShare() throws Exception {
        EndBookActivity end = end("La Sirène du quai", 4001);
        final ViewGroup similar = (ViewGroup) end.findViewById(R.id.endBookSimilarBooksLayout);
        // The screen has loaded once the two similar books appear.
        waitFor(() -> similar.getChildCount() == 2);
        assertEquals(View.VISIBLE, end.findViewById(R.id.endBookPopupLayout).getVisibility());
        // No dialog may still be showing once the screen has loaded.
        for (Dialog shown : ShadowDialog.getShownDialogs()) assertFalse(shown.isShowing());

        tap(end.findViewById(R.id.endBookRateButton));
        // Tapping rate opens the comment popup.
        waitFor(() -> popup() != null);
        View comment = popup().getContentView();
        ((EditText) comment.findViewById(R.id.endBookAddCommentPopupEditText)).setText("Une voix qui reste.");
        tap(comment.findViewById(R.id.endBookAddCommentPopupConfirmComment));
        waitFor(() -> popup() == null);
        // The end screen of "La Sirène du quai" writes to book 3 on the server. The trailing comma
        // in "\"rating\":10," keeps a rating such as 100 from matching.
        assertTrue(server("GET", "book/3/comment", null).contains("Une voix qui reste."));
        assertTrue(server("GET", "book/3", null).contains("\"rating\":10,"));

        end.findViewById(R.id.shareButtonFacebook).performClick();
        // The share button starts an intent whose subject joins the collection and the title.
        Intent share = shadowOf(end).getNextStartedActivity();
        assertEquals("Contes du Port - La Sirène du quai", share.getStringExtra(Intent.EXTRA_SUBJECT));

        similar.getChildAt(1).performClick();
        // Picking a similar book finishes the end screen and opens the reader on book 5 at view
        // 6001.
        assertTrue(end.isFinishing());
        ReadBookCinemaActivity other = started(end, ReadBookCinemaActivity.class);
        page(other, 6001);
        assertEquals(5, model(other).getBook().getId());
    }

    @Test
    public void ratingSentOncePerTapAndAnEmptyCommentIsNotSent() throws Exception {
        EndBookActivity end = end("La Sirène du quai", 4001);
        View rate = end.findViewById(R.id.endBookRateButton);
        long t = android.os.SystemClock.uptimeMillis();
        // A down, a 1 px move and an up, within 40 ms, make a single tap. Exactly one rating
        // request must follow.
        rate.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        rate.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_MOVE, 2, 1, 0));
        rate.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 40, android.view.MotionEvent.ACTION_UP, 2, 1, 0));
        waitFor(() -> popup() != null);
        assertEquals(1, count("book/3/rating"));

        View comment = popup().getContentView();
        // Confirming with an empty text leaves the popup open and sends no comment request.
        tap(comment.findViewById(R.id.endBookAddCommentPopupConfirmComment));
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertNotNull(popup());
        assertEquals(0, count("book/3/comment"));
        // Cancel closes the popup without sending a second rating request.
        tap(comment.findViewById(R.id.endBookAddCommentPopupCancelComment));
        assertNull(popup());
        assertEquals(1, count("book/3/rating"));
    }

    /** Book 2 is not bought: its free chapter ends on the buy screen. */
    private EndBookActivity buyScreen() throws Exception {
        final EndBookActivity end = end("La Nuit des signaux", 3001);
        // In buy mode the buy button shows only after the book's data has loaded.
        waitFor(() -> end.findViewById(R.id.endBookBuyBook).getVisibility() == View.VISIBLE);
        return end;
    }

    /** The store's purchase screen, opened for a result, gives it back as the system would. */
    private void storeAnswers(Activity end, Intent data) throws Exception {
        // The helper waits until a start-for-result is recorded, then gives it RESULT_OK with the
        // given data.
        waitFor(() -> shadowOf(end).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult store = shadowOf(end).getNextStartedActivityForResult();
        shadowOf(end).receiveResult(store.intent, Activity.RESULT_OK, data);
    }

    @Test
    public void buyModeShowsTheStorePriceAndTheUnpaidAnswer() throws Exception {
        EndBookActivity end = buyScreen();
        Button buy = (Button) end.findViewById(R.id.endBookBuyBook);
        assertEquals("Continuer la lecture pour 2,99\u00a0\u20ac\nAcheter le livre", buy.getText().toString());
        assertEquals("Les Chroniques du Phare - La Nuit des signaux", ((TextView) end.findViewById(R.id.endBookBuyTitleTextView)).getText().toString());
        // Comments can't be read for a book that is not bought.
        assertFalse(end.findViewById(R.id.endBookReadComments).isEnabled());
        for (Dialog shown : ShadowDialog.getShownDialogs()) assertFalse(shown.isShowing()); // the loading dialog is gone
        buy.performClick();
        // RESULT_OK with no data still ends in the purchase error toast. The screen stays open and
        // the server keeps bought false.
        storeAnswers(end, null);
        assertEquals("Erreur pendant l'achat.", ShadowToast.getTextOfLatestToast());
        assertFalse(end.isFinishing());
        assertTrue(server("GET", "book/2", null).contains("\"bought\":false"));
    }

    @Test
    public void paidPurchaseIsAcknowledgedAndTheBookReopensWithItsNextChapter() throws Exception {
        EndBookActivity end = buyScreen();
        end.findViewById(R.id.endBookBuyBook).performClick();
        String purchase = "{\"orderId\":\"test-order-1\",\"productId\":\"book_phare_2\",\"purchaseState\":0,\"purchaseToken\":\"test-token-1\"}";
        // The purchase data is a JSON string with purchaseState 0, and the signature is sent as a
        // separate extra.
        storeAnswers(end, new Intent().putExtra("INAPP_PURCHASE_DATA", purchase).putExtra("INAPP_DATA_SIGNATURE", "test-signature"));
        waitFor(Screens.toastIs("Livre acheté. Bonne lecture !"));
        // A paid purchase finishes the end screen, marks the book bought on the server and reopens
        // the reader.
        assertTrue(end.isFinishing());
        assertTrue(server("GET", "book/2", null).contains("\"bought\":true"));
        ReadBookCinemaActivity reader = started(end, ReadBookCinemaActivity.class);
        page(reader, 3001);
        next(reader);
        // The bought book now goes past view 3001 into chapter 2.
        page(reader, 3002);
        assertEquals("Chapitre 2 / Page 2", labels(reader));
    }

    @Test
    public void endModeOfACollectionHoldingOnlyThisBookClosesItsLoadingDialog() throws Exception {
        ReadBookCinemaActivity reader = read("La Sirène du quai");
        page(reader, 4001);
        // the collection's books are held back, then answered as this book alone
        App.getInstance().getRequestQueue().stop();
        next(reader);
        EndBookActivity end = started(reader, EndBookActivity.class);
        // The similar books are given as a list holding only the book just read.
        end.displaySimilarBooks(Collections.singletonList((Book) end.getIntent().getSerializableExtra("book")));
        ShadowLooper.idleMainLooper();
        // With no other book in the list, the similar section is hidden and its loading dialog is
        // closed.
        assertEquals(View.GONE, end.findViewById(R.id.similarLayout).getVisibility());
        for (Dialog shown : ShadowDialog.getShownDialogs()) assertFalse(shown.isShowing());
    }
}
