package com.lanvavel.slidybook.reader;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.activity.reader.cinema.EndBookActivity;
import com.lanvavel.slidybook.activity.reader.cinema.ReadBookCinemaActivity;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.global.DataManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.lanvavel.slidybook.reader.Reading.*;
import static com.lanvavel.slidybook.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CinemaReaderTest {

    private final List<String> fetched = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        home();
        App.getInstance().getRequestQueue().addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            public void onRequestFinished(Request<Object> request) {
                fetched.add(request.getUrl());
            }
        });
    }

    private int count(String end) {
        int n = 0;
        for (String url : fetched) if (url.endsWith(end)) n++;
        return n;
    }

    @Test
    public void job21_readOpensTheBookOnItsFirstViewWithItsFilesDownloaded() throws Exception {
        DataManager.addBoolean("readBookCinemaTutorial", true);
        ReadBookCinemaActivity reader = read("Le Phare aux deux");
        page(reader, 1001);
        assertEquals("Chapitre 1 / Page 1", labels(reader));
        File images = new File(reader.getFilesDir(), "data/books/1/images");
        assertTrue(new File(images, ".p101.png").isFile() && new File(images, ".d1.png").isFile());
        assertTrue(new File(reader.getFilesDir(), "data/books/sounds/.waves.wav").isFile());
        // the page is fetched and shown once (no saved view on the server yet)
        assertEquals(1, count("/p101.png"));
        ImageView image = (ImageView) reader.findViewById(R.id.readBookCinemaImageView);
        assertNotNull(image.getDrawable());
        assertEquals(View.GONE, reader.findViewById(R.id.readBookCinemaErrorImageView).getVisibility());
        // the first view (top half of the page) fills the screen width from the page's top-left
        assertEquals(0f, image.getX(), 0.5f);
        assertEquals(0f, image.getY(), 0.5f);
        assertEquals(model(reader).getCurrentScale(), image.getScaleX(), 0.01f);
    }

    @Test
    public void job22_nextAndPreviousAcrossViewsPagesAndChaptersToTheEndScreen() throws Exception {
        DataManager.addBoolean("readBookCinemaTutorial", true);
        ReadBookCinemaActivity reader = read("Le Phare aux deux");
        page(reader, 1001);
        next(reader);
        view(reader, 1002);
        assertEquals("Chapitre 1 / Page 1", labels(reader));
        assertTrue(reader.findViewById(R.id.readBookCinemaImageView).getY() < 0);
        next(reader);
        page(reader, 1003);
        assertEquals("Chapitre 1 / Page 2", labels(reader));
        previous(reader);
        page(reader, 1002);
        assertEquals("Chapitre 1 / Page 1", labels(reader));
        previous(reader);
        view(reader, 1001);
        previous(reader);
        view(reader, 1001);
        back(reader);

        // book 2, bought on another device: two chapters of one page each
        ack("book_phare_2");
        reader = read("La Nuit des signaux");
        page(reader, 3001);
        assertEquals("Chapitre 1 / Page 1", labels(reader));
        next(reader);
        page(reader, 3002);
        assertEquals("Chapitre 2 / Page 2", labels(reader));
        previous(reader);
        page(reader, 3001);
        next(reader);
        page(reader, 3002);
        next(reader);
        EndBookActivity end = started(reader, EndBookActivity.class);
        assertTrue(reader.isFinishing());
        assertEquals(EndBookActivity.Mode.END_BOOK, end.getIntent().getSerializableExtra("mode"));
    }

    @Test
    public void job23_questionPopupAnswerDirectLinkAndEndLink() throws Exception {
        DataManager.addBoolean("readBookCinemaTutorial", true);
        ReadBookCinemaActivity reader = read("Le Phare aux deux");
        page(reader, 1001);
        next(reader);
        view(reader, 1002);
        next(reader);
        page(reader, 1003);
        next(reader);
        view(reader, 1004);
        next(reader);
        View popup = popup().getContentView();
        assertEquals("Quel chemin prendre ?", ((TextView) popup.findViewById(R.id.popupLinksQuestionTextView)).getText().toString());
        ViewGroup answers = (ViewGroup) popup.findViewById(R.id.popupLinksAnswersLinearLayout);
        assertEquals(2, answers.getChildCount());
        assertEquals("Le sentier des falaises", ((TextView) answers.getChildAt(0)).getText().toString());
        assertEquals("La route du port", ((TextView) answers.getChildAt(1)).getText().toString());
        answers.getChildAt(1).performClick();
        page(reader, 1006);
        assertEquals("Chapitre 1 / Page 4", labels(reader));
        assertFalse(popup().isShowing());
        next(reader);
        page(reader, 1007);
        assertEquals("Chapitre 2 / Page 5", labels(reader));
        next(reader);
        view(reader, 1008);
        next(reader);
        page(reader, 1009);
        next(reader);
        // the server's end page follows the answer chosen: the page whose source is page 104
        page(reader, 1011);
        assertEquals("Chapitre 2 / Page 8", labels(reader));
        assertTrue(server("GET", "user/" + App.getUser_2().getId() + "/book/1/end", null).contains("\"endPageId\":204"));
    }

    @Test
    public void job24_readerMenuSoundLabelsSeekBarAndExit() throws Exception {
        DataManager.addBoolean("readBookCinemaTutorial", true);
        ReadBookCinemaActivity reader = read("Le Phare aux deux");
        page(reader, 1001);
        tap(reader.findViewById(R.id.readBookCinemaMenuViewButton));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ImageButton sound = (ImageButton) reader.findViewById(R.id.readBookCinemaMenuSoundButton);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.readBookCinemaMenuExitButton).getVisibility());
        assertEquals(View.VISIBLE, sound.getVisibility());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.readBookCinemaInformationsLayout).getVisibility());
        assertEquals("Chapitre 1 / Page 1", labels(reader));

        AudioManager audio = (AudioManager) reader.getSystemService(Context.AUDIO_SERVICE);
        sound.performClick();
        assertEquals(R.drawable.reader_sound_disabled, shadowOf(sound.getDrawable()).getCreatedFromResId());
        assertFalse(DataManager.getBoolean("soundEnabled", true));
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        sound.performClick();
        assertEquals(R.drawable.reader_sound_enabled, shadowOf(sound.getDrawable()).getCreatedFromResId());
        assertTrue(DataManager.getBoolean("soundEnabled", false));
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));

        // a tap at 40 % of the seek bar's track: 9 pages, snapped to the 5th (chapter 2's first)
        View track = reader.findViewById(R.id.customSeekBarDotsRelativeLayout);
        tapAt(track, track.getWidth() * 0.4f);
        page(reader, 1007);
        assertEquals("Chapitre 2 / Page 5", labels(reader));

        reader.findViewById(R.id.readBookCinemaMenuExitButton).performClick();
        assertTrue(reader.isFinishing());
        waitFor(() -> server("GET", "user/" + App.getUser_2().getId() + "/book/1/progress", null).contains("\"currentViewId\":1007"));
    }

    @Test
    public void job25_progressSavedOnServerAndLocallyThenResumed() throws Exception {
        DataManager.addBoolean("readBookCinemaTutorial", true);
        ReadBookCinemaActivity reader = read("Le Phare aux deux");
        page(reader, 1001);
        next(reader);
        view(reader, 1002);
        next(reader);
        page(reader, 1003);
        assertEquals(1003, saved(1));
        reader.onBackPressed();
        assertTrue(reader.isFinishing());
        waitFor(() -> server("GET", "user/" + App.getUser_2().getId() + "/book/1/progress", null).contains("\"currentViewId\":1003"));

        ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
        main.findViewById(R.id.layoutBookButtonRead).performClick();
        reader = started(main, ReadBookCinemaActivity.class);
        page(reader, 1003);
        assertEquals("Chapitre 1 / Page 2", labels(reader));
    }

    @Test
    public void job26_tutorialOnTheFirstPageThenNeverAgain() throws Exception {
        ReadBookCinemaActivity reader = read("Le Phare aux deux");
        page(reader, 1001);
        View main = reader.findViewById(R.id.readBookCinemaMainLayout);
        main.findViewById(R.id.readBookCinemaFirstStepTutorialLayout).performClick();
        view(reader, 1002);
        main.findViewById(R.id.readBookCinemaSecondStepTutorialLayout).performClick();
        view(reader, 1001);
        assertNull(main.findViewById(R.id.readBookCinemaFirstStepTutorialLayout));
        tap(main.findViewById(R.id.readBookCinemaThirdStepTutorialLayout));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.readBookCinemaMenuExitButton).getVisibility());
        assertNull(main.findViewById(R.id.readBookCinemaThirdStepTutorialLayout));
        assertFalse(model(reader).isAnimationInProgress());
        assertTrue(DataManager.getBoolean("readBookCinemaTutorial", false));

        back(reader);
        reader = read("Le Phare aux deux");
        page(reader, 1001);
        assertNull(reader.findViewById(R.id.readBookCinemaFirstStepTutorialLayout));
    }
}
