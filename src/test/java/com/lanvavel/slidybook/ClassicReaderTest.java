/*
 * Exercises ReadBookActivity, the pager reader, for book 4 as a fresh guest created before each
 * test. Each test fetches the book through APIJsonRequest and starts the reader with it as the
 * "book" extra. It then drives the reader with synthetic MotionEvents dispatched to the activity:
 * swipes across the ViewPager, drags on the seek bar and short taps. Pages are found by the tag
 * FragmentPagerAdapter gives them. The user's current vignette on the server is polled to see what
 * a pause posts.
 */
package com.lanvavel.slidybook;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.lanvavel.slidybook.activity.reader.classic.EndBookFragment;
import com.lanvavel.slidybook.activity.reader.classic.ReadBookActivity;
import com.lanvavel.slidybook.activity.reader.classic.VignetteFragment;
import com.lanvavel.slidybook.layout.SimilarBookLayout;
import com.lanvavel.slidybook.model.Book;
import com.lanvavel.slidybook.model.User;
import com.lanvavel.slidybook.tools.api.APIResponse;
import com.lanvavel.slidybook.tools.api.v3.APIJsonRequest;
import com.lanvavel.slidybook.tools.global.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.Serializable;
import java.util.concurrent.Callable;

import static com.lanvavel.slidybook.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The classic pager reader, started with the book as its "book" extra, against book 4 of
 * the server stand-in (vignettes 701, 702 in chapter 1 and 703, 704 in chapter 2; collection 2).
 */
@RunWith(RobolectricTestRunner.class)
public class ClassicReaderTest {

    @Before
    public void guest() throws Exception {
        TestSupport.startServer();
        // Dropping the user makes createGuestAccount start a new guest, so no reading position
        // carries over from another test.
        App.setUser(null);
        final boolean[] done = {false};
        User.createGuestAccount(new User.OnCreateAccount() {
            public void onSuccess() {
                done[0] = true;
            }

            public void onFail(APIResponse r) {
            }
        });
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return done[0];
            }
        });
    }

    @Test
    public void readerPagesThroughTheVignettesToTheEndPage() throws Exception {
        ReadBookActivity reader = open(fetchBook()).get();
        ViewPager pager = (ViewPager) reader.findViewById(R.id.viewpager);
        // Four vignette pages plus the end page.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertTrue(page(reader, 0) instanceof VignetteFragment);

        // Slot 0 is never read; the loop starts at 1, so each position indexes its own expected
        // labels.
        String[] labels = {null, "Chapitre 1 Vignette 2", "Chapitre 2 Vignette 1", "Chapitre 2 Vignette 2"};
        for (int position = 1; position <= 3; position++) {
            swipeLeft(reader, pager, position);
            assertTrue(page(reader, position) instanceof VignetteFragment);
            assertEquals(labels[position], labels(reader));
        }
        swipeLeft(reader, pager, 4);
        final Fragment end = page(reader, 4);
        assertTrue(end instanceof EndBookFragment);
        // The end page keeps the labels of the last vignette.
        assertEquals("Chapitre 2 Vignette 2", labels(reader));
        // The similar books load after the end page shows, so the test waits until both entries
        // are present.
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ViewGroup) end.getView().findViewById(R.id.endVignetteSimilarBooksLayout)).getChildCount() == 2;
            }
        });
        ViewGroup similar = (ViewGroup) end.getView().findViewById(R.id.endVignetteSimilarBooksLayout);
        assertTrue(similar.getChildAt(0) instanceof SimilarBookLayout);
        assertEquals("La Sirène du qu...", text(similar.getChildAt(0), R.id.similarBookTitleTextView));
        assertEquals("Les Lanternes", text(similar.getChildAt(1), R.id.similarBookTitleTextView));

        // A short tap hides the controls, a second one shows them again.
        View seekBar = reader.findViewById(R.id.readerSeekBar);
        tap(reader);
        assertEquals(View.GONE, seekBar.getVisibility());
        assertEquals(View.GONE, reader.findViewById(R.id.readerBackImageButton).getVisibility());
        tap(reader);
        assertEquals(View.VISIBLE, seekBar.getVisibility());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.readerBackImageButton).getVisibility());
    }

    @Test
    public void seekBarDragShowsTheVignetteAndJumpsToIt() throws Exception {
        ReadBookActivity reader = open(fetchBook()).get();
        ViewPager pager = (ViewPager) reader.findViewById(R.id.viewpager);
        View informations = reader.findViewById(R.id.readerInformationsLayout);

        // A third of the bar is vignette index 1 (702); the labels show while dragging.
        drag(reader, 33, false);
        assertEquals(View.VISIBLE, informations.getVisibility());
        assertEquals("Chapitre 1 Vignette 2", labels(reader));
        // Lifting at the same point hides the layout (INVISIBLE, not GONE) and moves the pager to
        // index 1.
        drag(reader, 33, true);
        assertEquals(View.INVISIBLE, informations.getVisibility());
        assertEquals(1, pager.getCurrentItem());

        // The right end is the last vignette (704), never the end page.
        drag(reader, 100, true);
        assertEquals("Chapitre 2 Vignette 2", labels(reader));
        assertEquals(3, pager.getCurrentItem());
        assertTrue(page(reader, 3) instanceof VignetteFragment);
    }

    @Test
    public void pausePostsTheVignetteOnlyWhenItMoved() throws Exception {
        // Moved from the start to 702: the pause posts it.
        Book stale = fetchBook();
        ActivityController<ReadBookActivity> first = open(fetchBook());
        swipeLeft(first.get(), (ViewPager) first.get().findViewById(R.id.viewpager), 1);
        first.pause();
        // The pause posts 702; the test waits for the server to report it.
        awaitServerVignette(702);

        // Reopened at the user's vignette; a second reader moves to 704 and pauses.
        ActivityController<ReadBookActivity> still = open(fetchBook());
        ViewPager pager = (ViewPager) still.get().findViewById(R.id.viewpager);
        // A reader opened after that pause starts at index 1, the vignette just posted.
        assertEquals(1, pager.getCurrentItem());
        ActivityController<ReadBookActivity> other = open(fetchBook());
        ViewPager otherPager = (ViewPager) other.get().findViewById(R.id.viewpager);
        swipeLeft(other.get(), otherPager, 2);
        swipeLeft(other.get(), otherPager, 3);
        other.pause();
        awaitServerVignette(704);

        // A reader given the book as fetched before any reading opens at the server's 704.
        ActivityController<ReadBookActivity> late = open(stale);
        // Opens at index 3 although its extra was fetched before any post, so the starting page
        // follows the server's 704.
        assertEquals(3, ((ViewPager) late.get().findViewById(R.id.viewpager)).getCurrentItem());

        // The readers that did not move post nothing on pause: 704 stays (asked three times, so
        // that a post sent on pause would have landed).
        still.pause();
        late.pause();
        for (int i = 0; i < 3; i++) {
            assertEquals(704, fetchBook().getUserCurrentVignetteId());
        }
    }

    private static Book fetchBook() throws Exception {
        final Book[] book = {null};
        // Only a success calls the listener; on a failure the holder stays null and the wait below
        // does not succeed.
        new APIJsonRequest<Book>(Book.class, "book/4", APIJsonRequest.Method.GET, new Response.Listener<Book>() {
            public void onResponse(Book b) {
                book[0] = b;
            }
        }).send();
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return book[0] != null;
            }
        });
        return book[0];
    }

    private static void awaitServerVignette(final int id) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Each poll fetches a fresh Book, so it sees the server's latest vignette.
                return fetchBook().getUserCurrentVignetteId() == id;
            }
        });
    }

    /** Starts the reader as the other readers are started, and waits for its pager. */
    private static ActivityController<ReadBookActivity> open(Book book) throws Exception {
        // The cast picks the Serializable overload of putExtra.
        Intent intent = new Intent(App.getContext(), ReadBookActivity.class).putExtra("book", (Serializable) book);
        final ActivityController<ReadBookActivity> controller = Robolectric.buildActivity(ReadBookActivity.class, intent).setup();
        // The adapter is set only after the reader has loaded, so the pager is waited for before
        // use.
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ViewPager) controller.get().findViewById(R.id.viewpager)).getAdapter() != null;
            }
        });
        // Also waits for the current page's fragment, so callers can look it up at once.
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return page(controller.get(), ((ViewPager) controller.get().findViewById(R.id.viewpager)).getCurrentItem()) != null;
            }
        });
        return controller;
    }

    private static Fragment page(ReadBookActivity reader, int position) {
        // FragmentPagerAdapter tags pages "android:switcher:" plus the pager id and the item id;
        // by default the item id is the position. Returns null for a page not yet created.
        return reader.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
    }

    private static String labels(ReadBookActivity reader) {
        // Chapter and vignette text joined by one space, for example "Chapitre 1 Vignette 2".
        return text(reader.getWindow().getDecorView(), R.id.readerChapterTextView) + " "
                + text(reader.getWindow().getDecorView(), R.id.readerVignetteTextView);
    }

    /** A finger swipe from right to left across the pager, then waits for the given page. */
    private static void swipeLeft(ReadBookActivity reader, final ViewPager pager, final int expected) throws Exception {
        int y = pager.getHeight() / 2;
        // Starts at 90% of the width and ends at 10%. For a 480-pixel pager that is 432 to 48, far
        // enough for the pager to take the swipe as a page turn.
        int from = pager.getWidth() * 9 / 10;
        int to = pager.getWidth() / 10;
        long down = SystemClock.uptimeMillis();
        touch(reader, down, down, MotionEvent.ACTION_DOWN, from, y);
        for (int i = 1; i <= 5; i++) {
            // Five moves, 10 ms apart, each a fifth of the way. For 432 to 48, the first move
            // lands at 432 + (-384) * 1 / 5 = 356.
            touch(reader, down, down + i * 10, MotionEvent.ACTION_MOVE, from + (to - from) * i / 5, y);
        }
        touch(reader, down, down + 60, MotionEvent.ACTION_UP, to, y);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // A frame, as the screen would draw it: lets the pager's scroll settle.
                pager.getRootView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
                // The scroll must also sit exactly on the page, for example 960 for page 2 of a
                // 480-pixel pager, so the swipe's animation has finished.
                return pager.getCurrentItem() == expected && pager.getScrollX() == expected * pager.getWidth();
            }
        });
    }

    /** Drags the seek bar from its left end to the given percentage; lifts the finger when asked. */
    private static void drag(ReadBookActivity reader, int percent, boolean lift) {
        View bar = reader.findViewById(R.id.readerSeekBar);
        int[] at = new int[2];
        // Window coordinates, because the events are dispatched to the activity's window.
        bar.getLocationInWindow(at);
        int y = at[1] + bar.getHeight() / 2;
        // The track starts inside the left padding, where progress is 0.
        int left = at[0] + bar.getPaddingLeft();
        // For a 500-pixel bar with 20 pixels of padding on each side, the track is 460 wide and
        // 33% gives 460 * 33 / 100 = 151 pixels from the left end.
        int x = left + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * percent / 100;
        long down = SystemClock.uptimeMillis();
        touch(reader, down, down, MotionEvent.ACTION_DOWN, left, y);
        // A move to the midpoint first, so the bar sees a drag and not a jump.
        touch(reader, down, down + 20, MotionEvent.ACTION_MOVE, (left + x) / 2, y);
        touch(reader, down, down + 40, MotionEvent.ACTION_MOVE, x, y);
        // Leaving the finger down lets the test check the state in the middle of a drag.
        if (lift) {
            touch(reader, down, down + 60, MotionEvent.ACTION_UP, x, y);
        }
    }

    private static void tap(ReadBookActivity reader) {
        long down = SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart, which the reader treats as a short tap
        // rather than a swipe.
        touch(reader, down, down, MotionEvent.ACTION_DOWN, 100, 100);
        touch(reader, down, down + 50, MotionEvent.ACTION_UP, 100, 100);
    }

    private static void touch(ReadBookActivity reader, long down, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        // Dispatched through the activity, so the event follows the same route a real touch would
        // take.
        reader.dispatchTouchEvent(event);
        // Returns the event to the MotionEvent pool once dispatch has finished with it.
        event.recycle();
    }
}
