package com.lanvavel.slidybook.reader;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.TestSupport;
import com.lanvavel.slidybook.activity.MainActivity;
import com.lanvavel.slidybook.activity.reader.cinema.ReadBookCinemaActivity;
import com.lanvavel.slidybook.layout.subgroup.SubGroupBookItem;
import com.lanvavel.slidybook.model.reader.cinema.ReadBookCinemaModel;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.global.DataManager;
import com.lanvavel.slidybook.view.CinemaImageView;

import org.robolectric.shadows.ShadowInstrumentation;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

/** Steps of a reader as a user takes them: Home, a book's page, its Read button, taps. */
final class Reading {

    static MainActivity main;
    static final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
    /** The URLs of the app's Volley requests answered since home(), less Config.API_URL. */
    static final List<String> fetched = new ArrayList<String>();

    private Reading() {
    }

    /** Launches the app to Home; the stand-in's sound is known to Robolectric's MediaPlayer. */
    static MainActivity home() throws Exception {
        AudioFileFormat wav = AudioSystem.getAudioFileFormat(new File("stubs/server/files/sounds/waves.wav"));
        final int ms = (int) (wav.getFrameLength() * 1000L / (long) wav.getFormat().getFrameRate());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(ms, 0));
        players.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        main = TestSupport.launch();
        fetched.clear();
        TestSupport.recordRequests(fetched);
        return main;
    }

    static int count(String end) {
        int n = 0;
        for (String url : fetched) if (url.endsWith(end)) n++;
        return n;
    }

    /** Taps the book's card on Home, then its Read button, and starts the reader it asks for. */
    static ReadBookCinemaActivity read(final String title) throws Exception {
        final View root = main.getWindow().getDecorView();
        TestSupport.waitFor(() -> find(root, title) != null);
        find(root, title).performClick();
        TestSupport.waitFor(() -> root.findViewById(R.id.layoutBookButtonRead) != null
                && root.findViewById(R.id.layoutBookButtonRead).hasOnClickListeners());
        root.findViewById(R.id.layoutBookButtonRead).performClick();
        return started(main, ReadBookCinemaActivity.class);
    }

    /** The activity the given one asked for, started as the system would. */
    static <T extends Activity> T started(final Activity from, Class<T> type) throws Exception {
        Intent intent = TestSupport.nextStarted(from);
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(from);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Leaves the reader with the back key; Home's activity comes back to the front. */
    static void back(Activity reader) {
        reader.onBackPressed();
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
        main.onBackPressed();
    }

    /** Home's activity back to the front, a tap on the book page's Read button again. */
    static ReadBookCinemaActivity readAgain() throws Exception {
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
        main.findViewById(R.id.layoutBookButtonRead).performClick();
        return started(main, ReadBookCinemaActivity.class);
    }

    static View find(View v, String title) {
        if (v instanceof SubGroupBookItem && ((TextView) v.findViewById(R.id.bookSubgroupTitle)).getText().toString().startsWith(title)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), title);
            if (found != null) return found;
        }
        return null;
    }

    static ReadBookCinemaModel model(Activity reader) {
        return ((CinemaImageView) reader.findViewById(R.id.readBookCinemaImageView)).getReadBookCinemaManager().getReadBookCinemaModel();
    }

    static int viewId(Activity reader) {
        ReadBookCinemaModel m = model(reader);
        return m.getCurrentView() == null ? 0 : m.getCurrentView().getId();
    }

    /** The local save: the view a page was entered at. */
    static int saved(int bookId) {
        return DataManager.getInt("progressCurrentViewIdBook_" + App.getCurrentUser().getId() + "_" + bookId);
    }

    /** Waits until a new page is shown at this view and its move has ended. */
    static void page(final Activity reader, final int viewId) throws Exception {
        final int bookId = model(reader).getBook().getId();
        final ImageView image = (ImageView) reader.findViewById(R.id.readBookCinemaImageView);
        TestSupport.waitFor(() -> saved(bookId) == viewId && viewId(reader) == viewId && !model(reader).isAnimationInProgress()
                && image.getDrawable() != null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Waits until this view of the same page is framed. */
    static void view(final Activity reader, final int viewId) throws Exception {
        TestSupport.waitFor(() -> viewId(reader) == viewId && !model(reader).isAnimationInProgress());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    static void tap(View v) {
        tapAt(v, 1);
    }

    static void tapAt(View v, float x) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 1, 0));
        ShadowLooper.idleMainLooper();
    }

    static void next(Activity reader) {
        tap(reader.findViewById(R.id.readBookCinemaNextViewButton));
    }

    static void previous(Activity reader) {
        tap(reader.findViewById(R.id.readBookCinemaPreviousViewButton));
    }

    /** The chapter and page labels of the reader. */
    static String labels(Activity reader) {
        return ((TextView) reader.findViewById(R.id.readBookCinemaChapterTextView)).getText() + " / "
                + ((TextView) reader.findViewById(R.id.readBookCinemaPageTextView)).getText();
    }

    /** A purchase of this product acknowledged for the user, as from another device. */
    static void ack(String productTag) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://www.payments.example/api/payment/googleplay/ack.php").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("siteId=63&txn_id=other-device&signature=s&number=" + productTag + "&userId=" + App.getCurrentUser().getId()
                + "&signedData=" + URLEncoder.encode("{\"orderId\":\"other-device\",\"productId\":\"" + productTag + "\"}", "UTF-8")).getBytes("UTF-8"));
        if (c.getResponseCode() != 200) throw new AssertionError("ack refused");
    }
}
