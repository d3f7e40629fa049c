/*
 * Robolectric tests that drive the cinema reader from the home screen using the statically
 * imported Reading helpers. The tests step through views and pages, answer question popups, and
 * use the menu, sound toggle and seek bar. They also check progress saving and resuming, the
 * first-run tutorial, and network failures. View ids such as 1001 are the reader's view ids.
 * page() is called when the label's page changes, and view() when only the view changes within the
 * same page. Files, the server's progress and DataManager flags can outlive a test, which is why
 * some tests clean up or wait before ending.
 */
package com.lanvavel.slidybook.reader;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.Screens;
import com.lanvavel.slidybook.activity.reader.cinema.EndBookActivity;
import com.lanvavel.slidybook.activity.reader.cinema.ReadBookCinemaActivity;
import com.lanvavel.slidybook.fragment.HomeFragment;
import com.lanvavel.slidybook.model.Book;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.global.DataManager;
import com.lanvavel.slidybook.tools.helper.file.FileHelper;
import com.lanvavel.slidybook.view.customseekbar.CustomSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import static com.lanvavel.slidybook.reader.Reading.*;
import static com.lanvavel.slidybook.TestSupport.popup;
import static com.lanvavel.slidybook.TestSupport.server;
import static com.lanvavel.slidybook.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CinemaReaderTest {

    @Before
    public void setUp() throws Exception {
        // Every test begins from home(). The last test also relies on the statically imported main
        // activity.
        home();
    }

    /** "Le Phare aux deux chemins" opened on its first page, its tutorial already seen. */
    private ReadBookCinemaActivity firstPage() throws Exception {
        // The tutorial flag is set before read(), so the book opens without tutorial layouts.
        // tutorialOnTheFirstPageThenNeverAgain leaves it unset so that it can see them.
        DataManager.addBoolean("readBookCinemaTutorial", true);
        // read() is given only the start of the title, "Le Phare aux deux".
        ReadBookCinemaActivity reader = read("Le Phare aux deux");
        page(reader, 1001);
        return reader;
    }

    @Test
    public void readOpensTheBookOnItsFirstViewWithItsFilesDownloaded() throws Exception {
        ReadBookCinemaActivity reader = firstPage();
        assertEquals("Chapitre 1 / Page 1", labels(reader));
        // Page images go into a folder per book id. The sound is checked in data/books/sounds,
        // which has no book id in its path.
        File images = new File(reader.getFilesDir(), "data/books/1/images");
        assertTrue(new File(images, ".p101.png").isFile() && new File(images, ".d1.png").isFile());
        assertTrue(new File(reader.getFilesDir(), "data/books/sounds/.waves.wav").isFile());
        // Exactly one media player exists, and it plays the page's sound in a loop.
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying() && players.get(0).isLooping());
        // the page is fetched and shown once (no saved view on the server yet)
        assertEquals(1, count("/p101.png"));
        // The drawable being present together with the hidden error image shows the download
        // succeeded.
        ImageView image = (ImageView) reader.findViewById(R.id.readBookCinemaImageView);
        assertNotNull(image.getDrawable());
        assertEquals(View.GONE, reader.findViewById(R.id.readBookCinemaErrorImageView).getVisibility());
        // the first view (top half of the page) fills the screen width from the page's top-left
        assertEquals(0f, image.getX(), 0.5f);
        assertEquals(0f, image.getY(), 0.5f);
        // The image's scale must match the scale the model computed for the current view, to
        // within 0.01.
        assertEquals(model(reader).getCurrentScale(), image.getScaleX(), 0.01f);
    }

    @Test
    public void nextAndPreviousAcrossViewsPagesAndChaptersToTheEndScreen() throws Exception {
        ReadBookCinemaActivity reader = firstPage();
        next(reader);
        view(reader, 1002);
        assertEquals("Chapitre 1 / Page 1", labels(reader));
        // The second view shows a lower part of the same page, so the image is moved up to a
        // negative Y.
        assertTrue(reader.findViewById(R.id.readBookCinemaImageView).getY() < 0);
        next(reader);
        page(reader, 1003);
        // Moving from view 1002 to 1003 changes the page, so the label moves to Page 2.
        assertEquals("Chapitre 1 / Page 2", labels(reader));
        previous(reader);
        page(reader, 1002);
        assertEquals("Chapitre 1 / Page 1", labels(reader));
        previous(reader);
        view(reader, 1001);
        // previous() on the book's first view keeps 1001, since nothing comes before it.
        previous(reader);
        view(reader, 1001);
        // back() leaves the reader before a second book is opened.
        back(reader);

        // book 2, bought on another device: two chapters of one page each
        ack("book_phare_2");
        reader = read("La Nuit des signaux");
        page(reader, 3001);
        assertEquals("Chapitre 1 / Page 1", labels(reader));
        next(reader);
        page(reader, 3002);
        // Page numbers run across the whole book: chapter 2's only page is labelled Page 2, not
        // Page 1.
        assertEquals("Chapitre 2 / Page 2", labels(reader));
        previous(reader);
        page(reader, 3001);
        next(reader);
        page(reader, 3002);
        next(reader);
        // next() past the book's last view finishes the reader and starts EndBookActivity in
        // END_BOOK mode.
        EndBookActivity end = started(reader, EndBookActivity.class);
        assertTrue(reader.isFinishing());
        assertEquals(EndBookActivity.Mode.END_BOOK, end.getIntent().getSerializableExtra("mode"));
    }

    @Test
    public void questionPopupAnswerDirectLinkAndEndLink() throws Exception {
        ReadBookCinemaActivity reader = firstPage();
        next(reader);
        view(reader, 1002);
        next(reader);
        page(reader, 1003);
        next(reader);
        view(reader, 1004);
        // next() on view 1004 does not move; it opens the question popup instead.
        next(reader);
        View popup = popup().getContentView();
        assertEquals("Quel chemin prendre ?", ((TextView) popup.findViewById(R.id.popupLinksQuestionTextView)).getText().toString());
        ViewGroup answers = (ViewGroup) popup.findViewById(R.id.popupLinksAnswersLinearLayout);
        assertEquals(2, answers.getChildCount());
        assertEquals("Le sentier des falaises", ((TextView) answers.getChildAt(0)).getText().toString());
        assertEquals("La route du port", ((TextView) answers.getChildAt(1)).getText().toString());
        // A positive text size shows the answer rows were styled, not left empty.
        assertTrue(((TextView) answers.getChildAt(1)).getTextSize() > 0);
        // The second answer jumps to view 1006 (Page 4) and skips page 3, which the first answer
        // reaches in questionClosedThenAnsweredAndLeftBackwards.
        answers.getChildAt(1).performClick();
        page(reader, 1006);
        assertEquals("Chapitre 1 / Page 4", labels(reader));
        // Picking an answer also closes the popup.
        assertNull(popup());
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
        // The server's end record for book 1 is read directly to confirm it holds endPageId 204.
        assertTrue(server("GET", "user/" + App.getCurrentUser().getId() + "/book/1/end", null).contains("\"endPageId\":204"));
    }

    @Test
    public void readerMenuSoundLabelsSeekBarAndExit() throws Exception {
        ReadBookCinemaActivity reader = firstPage();
        // tap() opens the menu. One second of looper time lets its fade-in finish before
        // visibilities are checked.
        tap(reader.findViewById(R.id.readBookCinemaMenuViewButton));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ImageButton sound = (ImageButton) reader.findViewById(R.id.readBookCinemaMenuSoundButton);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.readBookCinemaMenuExitButton).getVisibility());
        assertEquals(View.VISIBLE, sound.getVisibility());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.readBookCinemaInformationsLayout).getVisibility());
        assertEquals("Chapitre 1 / Page 1", labels(reader));

        AudioManager audio = (AudioManager) reader.getSystemService(Context.AUDIO_SERVICE);
        sound.performClick();
        // getCreatedFromResId shows which drawable resource the button now shows.
        assertEquals(R.drawable.reader_sound_disabled, shadowOf(sound.getDrawable()).getCreatedFromResId());
        // The default passed to getBoolean is the opposite of the expected value, so each check
        // also fails if the toggle never wrote the key. The toggle also mutes STREAM_MUSIC.
        assertFalse(DataManager.getBoolean("soundEnabled", true));
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        sound.performClick();
        assertEquals(R.drawable.reader_sound_enabled, shadowOf(sound.getDrawable()).getCreatedFromResId());
        assertTrue(DataManager.getBoolean("soundEnabled", false));
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));

        // a tap at 40 % of the seek bar's track: 9 pages, snapped to the 5th (chapter 2's first)
        View track = reader.findViewById(R.id.customSeekBarDotsRelativeLayout);
        // With 9 pages, the page at index k (from 0) sits at k × 100/9 %. So 40 % lies between
        // 33.3 % (index 3) and 44.4 % (index 4), and is nearer index 4, the 5th page.
        tapAt(track, track.getWidth() * 0.4f);
        page(reader, 1007);
        assertEquals("Chapitre 2 / Page 5", labels(reader));

        // The exit button finishes the reader. The server's progress is then polled with waitFor
        // until it holds view 1007.
        reader.findViewById(R.id.readBookCinemaMenuExitButton).performClick();
        assertTrue(reader.isFinishing());
        waitFor(() -> server("GET", "user/" + App.getCurrentUser().getId() + "/book/1/progress", null).contains("\"currentViewId\":1007"));
    }

    @Test
    public void progressSavedOnServerAndLocallyThenResumed() throws Exception {
        ReadBookCinemaActivity reader = firstPage();
        next(reader);
        view(reader, 1002);
        next(reader);
        page(reader, 1003);
        // saved(1) already returns 1003 right after the page change, before the reader is left.
        assertEquals(1003, saved(1));
        // Leaving with back also sends the save to the server, so the test polls for it.
        reader.onBackPressed();
        assertTrue(reader.isFinishing());
        waitFor(() -> server("GET", "user/" + App.getCurrentUser().getId() + "/book/1/progress", null).contains("\"currentViewId\":1003"));

        // readAgain() reopens the same book, and it resumes at the saved view rather than 1001.
        reader = readAgain();
        page(reader, 1003);
        assertEquals("Chapitre 1 / Page 2", labels(reader));
    }

    @Test
    public void tutorialOnTheFirstPageThenNeverAgain() throws Exception {
        // The tutorial flag is not set here, so the first-step tutorial covers the first page.
        ReadBookCinemaActivity reader = read("Le Phare aux deux");
        page(reader, 1001);
        View main = reader.findViewById(R.id.readBookCinemaMainLayout);
        // Tapping the first tutorial step moves forward to view 1002.
        main.findViewById(R.id.readBookCinemaFirstStepTutorialLayout).performClick();
        view(reader, 1002);
        // Tapping the second step moves back to view 1001, and the first step's layout is removed
        // from the hierarchy.
        main.findViewById(R.id.readBookCinemaSecondStepTutorialLayout).performClick();
        view(reader, 1001);
        assertNull(main.findViewById(R.id.readBookCinemaFirstStepTutorialLayout));
        // The third step is a tap that opens the menu. After one second its exit button is visible
        // and the step's layout is gone.
        tap(main.findViewById(R.id.readBookCinemaThirdStepTutorialLayout));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.readBookCinemaMenuExitButton).getVisibility());
        assertNull(main.findViewById(R.id.readBookCinemaThirdStepTutorialLayout));
        assertFalse(model(reader).isAnimationInProgress());
        // Finishing the tutorial stores the flag, so reopening the book shows no tutorial.
        assertTrue(DataManager.getBoolean("readBookCinemaTutorial", false));

        back(reader);
        reader = read("Le Phare aux deux");
        page(reader, 1001);
        assertNull(reader.findViewById(R.id.readBookCinemaFirstStepTutorialLayout));
    }

    @Test
    public void progressResumesFromTheNewerOfTheLocalAndTheServerSave() throws Exception {
        ReadBookCinemaActivity reader = firstPage();
        next(reader);
        view(reader, 1002);
        next(reader);
        page(reader, 1003);
        // saved later on another device: the server's save is the newer one
        String progress = "user/" + App.getCurrentUser().getId() + "/book/1/progress";
        // The server's progress is set to 1007 after the reader saved 1003 locally, so the
        // server's save is the newer one when the book is reopened.
        server("POST", progress, "viewId=1007");
        reader = readAgain();
        page(reader, 1007);
        assertEquals("Chapitre 2 / Page 5", labels(reader));

        // the app is left without its exit (no server save); the local save is a second newer
        Thread.sleep(1010 - System.currentTimeMillis() % 1000);
        next(reader);
        view(reader, 1008);
        next(reader);
        page(reader, 1009);
        // Paging does not send the save to the server; only leaving does, so the server still
        // holds 1007.
        assertTrue(server("GET", progress, null).contains("\"currentViewId\":1007"));
        // On reopening, the local save of 1009 is newer and wins over the server's 1007.
        reader = readAgain();
        page(reader, 1009);
        assertEquals("Chapitre 2 / Page 6", labels(reader));
    }

    @Test
    public void pageDownloadTimingOutShowsTheErrorAndReadingGoesOn() throws Exception {
        ReadBookCinemaActivity reader = firstPage();
        // an earlier test's late download may have written the next page here
        new File(FileHelper.getPath("data/books/" + model(reader).getBook().getId() + "/images/", "p102.png")).delete();
        RequestQueue network = App.getInstance().getRequestQueue();
        // Stopping the Volley queue leaves every request unanswered until start().
        network.stop();
        next(reader);
        view(reader, 1002);
        next(reader);
        // 21 seconds of looper time are enough for the page download to give up.
        ShadowLooper.idleMainLooper(21, TimeUnit.SECONDS);
        ImageView image = (ImageView) reader.findViewById(R.id.readBookCinemaImageView);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.readBookCinemaErrorImageView).getVisibility());
        // After a failed page the error image is shown and no stale drawable remains.
        assertNull(image.getDrawable());

        // the page before is read from the device while the network is still down
        previous(reader);
        page(reader, 1002);
        assertEquals("Chapitre 1 / Page 1", labels(reader));
        assertEquals(View.GONE, reader.findViewById(R.id.readBookCinemaErrorImageView).getVisibility());
        // Once the queue restarts, the held requests for p102.png are answered.
        network.start();
        // answered now: the page given up and its prefetch
        waitFor(() -> count("/p102.png") == 2);
        // Idling one second lets the late answers reach the reader before the checks.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // the late answer of the page given up does not touch the page shown
        assertEquals(View.GONE, reader.findViewById(R.id.readBookCinemaErrorImageView).getVisibility());
        assertNotNull(image.getDrawable());
        next(reader);
        page(reader, 1003);
        assertEquals("Chapitre 1 / Page 2", labels(reader));
    }

    @Test
    public void seekBarSnapsToAPageSkipsChoicePagesAndItsFarRightEnds() throws Exception {
        ReadBookCinemaActivity reader = firstPage();
        // The menu must be open for the seek bar's track to be tapped.
        tap(reader.findViewById(R.id.readBookCinemaMenuViewButton));
        View track = reader.findViewById(R.id.customSeekBarDotsRelativeLayout);
        // 25 % snaps to the 3rd page, a choice's page (103): the reader steps back to page 102's last view
        tapAt(track, track.getWidth() * 0.25f);
        // With 9 pages, 25 % snaps to index 2 (22.2 %), the choice's page. The reader lands on
        // view 1004 instead.
        page(reader, 1004);
        assertEquals("Chapitre 1 / Page 2", labels(reader));
        // Page 2 is index 1, so the bar shows 1 × 100/9 ≈ 11.11 %.
        assertEquals(100f / 9, ((CustomSeekBar) reader.findViewById(R.id.readBookCinemaCustomSeekBar)).getProgress(), 0.01f);
        // A tap 50 px past the track's right end goes straight to the end screen.
        tapAt(track, track.getWidth() + 50);
        EndBookActivity end = started(reader, EndBookActivity.class);
        assertEquals(EndBookActivity.Mode.END_BOOK, end.getIntent().getSerializableExtra("mode"));
    }

    @Test
    public void questionClosedThenAnsweredAndLeftBackwards() throws Exception {
        ReadBookCinemaActivity reader = firstPage();
        next(reader);
        view(reader, 1002);
        next(reader);
        page(reader, 1003);
        next(reader);
        view(reader, 1004);
        next(reader);
        FrameLayout frame = (FrameLayout) reader.findViewById(R.id.readBookCinemaFrameLayout);
        // The frame's child count is taken while the question's overlay is present.
        int withOverlay = frame.getChildCount();
        popup().getContentView().findViewById(R.id.globalPopupCloseButton).performClick();
        assertNull(popup());
        // Closing the popup also removes one child from the frame, the overlay.
        assertEquals(withOverlay - 1, frame.getChildCount());
        // Closing without an answer keeps the reader on view 1004.
        assertEquals(1004, viewId(reader));
        next(reader);
        // next() on the same view asks the question again.
        assertNotNull(popup());
        ((ViewGroup) popup().getContentView().findViewById(R.id.popupLinksAnswersLinearLayout)).getChildAt(0).performClick();
        // The first answer leads to view 1005, labelled Page 3.
        page(reader, 1005);
        assertEquals("Chapitre 1 / Page 3", labels(reader));
        previous(reader);
        // previous() from the answered page returns to view 1004, the question's page.
        page(reader, 1004);
        assertEquals("Chapitre 1 / Page 2", labels(reader));
    }

    @Test
    public void displayableCutShortByAViewChangeIsKeptOnceAndEachAnswerHasItsColour() throws Exception {
        // reader is final so the waitFor lambdas can use it.
        final ReadBookCinemaActivity reader = firstPage();
        next(reader);
        // the move to view 1002 has ended; its displayable (shown 500 ms later) is not in yet
        waitFor(() -> viewId(reader) == 1002 && !model(reader).isAnimationInProgress());
        // Stepping back before the delayed displayable arrives must not leave it twice in the
        // model. Exactly one displayable remains.
        previous(reader);
        view(reader, 1001);
        assertEquals(1, model(reader).getDisplayables().size());

        next(reader);
        view(reader, 1002);
        next(reader);
        page(reader, 1003);
        next(reader);
        view(reader, 1004);
        next(reader);
        ViewGroup answers = (ViewGroup) popup().getContentView().findViewById(R.id.popupLinksAnswersLinearLayout);
        // Each answer row has a GradientDrawable background with its own colour.
        assertEquals(Color.parseColor("#e72b4e"), ((GradientDrawable) answers.getChildAt(0).getBackground()).getColor().getDefaultColor());
        assertEquals(Color.parseColor("#e9bc47"), ((GradientDrawable) answers.getChildAt(1).getBackground()).getColor().getDefaultColor());
    }

    @Test
    public void menuShownAgainWhileItFadesOutKeepsItsControls() throws Exception {
        ReadBookCinemaActivity reader = firstPage();
        // The tests tap this area, not the exit button, to show and hide the menu.
        View corner = reader.findViewById(R.id.readBookCinemaMenuExitButtonArea);
        tap(corner);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // a quick double tap on the corner: hidden, then shown again before the 300 ms fade ends
        tap(corner);
        tap(corner);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // After the double tap the menu's three controls are all visible again.
        assertEquals(View.VISIBLE, reader.findViewById(R.id.readBookCinemaMenuExitButton).getVisibility());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.readBookCinemaMenuSoundButton).getVisibility());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.readBookCinemaInformationsLayout).getVisibility());
        reader.findViewById(R.id.readBookCinemaMenuExitButton).performClick();
        // The exit button works on a menu that was shown again.
        assertTrue(reader.isFinishing());
        // the page's sound fades out and is released before the next test
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    @Test
    public void failedBookRequestShowsTheErrorWithoutTheLoadingDialog() throws Exception {
        // Home is loaded first (its session and its loading dialogs), so that none of its answers
        // reaches the reader or the next test
        Screens.untilShown(main, HomeFragment.class);
        // Waiting until no shown dialog is still open keeps home's loading dialogs out of the
        // later check.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        // a book the server does not have: its cinema content is answered with an error
        Book gone = new Book();
        // The server has no book with id 99, so its cinema content comes back as an error.
        gone.setId(99);
        // The cast to Serializable selects that putExtra overload for the Book.
        Intent intent = new Intent(main, ReadBookCinemaActivity.class).putExtra("book", (Serializable) gone);
        // The reader is built straight from this intent, and setup() takes it through create,
        // start and resume.
        final ReadBookCinemaActivity reader = Robolectric.buildActivity(ReadBookCinemaActivity.class, intent).setup().get();
        waitFor(() -> reader.findViewById(R.id.readBookCinemaErrorImageView).getVisibility() == View.VISIBLE);
        // After the error, no dialog shown during the test may remain showing.
        for (Dialog shown : ShadowDialog.getShownDialogs()) assertFalse(shown.isShowing());
    }
}
