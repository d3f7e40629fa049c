package com.lanvavel.slidybook.catalogue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.Screens;
import com.lanvavel.slidybook.TestSupport;
import com.lanvavel.slidybook.activity.MainActivity;
import com.lanvavel.slidybook.activity.reader.cinema.ReadBookCinemaActivity;
import com.lanvavel.slidybook.fragment.MyBooksFragment;
import com.lanvavel.slidybook.layout.MyBookLayout;
import com.lanvavel.slidybook.layout.drawer.DrawerDatas;
import com.lanvavel.slidybook.model.Book;
import com.lanvavel.slidybook.model.global.Config;
import com.lanvavel.slidybook.tools.global.*;
import com.lanvavel.slidybook.tools.zipper.*;
import com.lanvavel.slidybook.view.customratingbar.CustomRatingBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.io.File;
import java.lang.reflect.Field;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.text.DecimalFormat;

import static com.lanvavel.slidybook.TestSupport.all;
import static com.lanvavel.slidybook.TestSupport.popup;
import static com.lanvavel.slidybook.TestSupport.screen;
import static com.lanvavel.slidybook.TestSupport.text;
import static com.lanvavel.slidybook.TestSupport.waitFor;
import static com.lanvavel.slidybook.catalogue.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** My Books (read, options popup, offline download), and the download's rules. */
@RunWith(RobolectricTestRunner.class)
public class MyBooksTest {

    private MainActivity main;

    /**
     * Robolectric keeps static fields from test to test, while each test is a fresh app process
     * with its own folders: the two folders the zipper resolves when its classes load are resolved again.
     */
    @Before
    public void freshZipperFolders() throws Exception {
        ZipLoader.pathToWriteZip = new File(App.getContext().getFilesDir(), "data/zip/");
        Field target = BookUnZipper.class.getDeclaredField("targetDirectory");
        target.setAccessible(true);
        target.set(null, new File(App.getContext().getFilesDir(), "data/books/"));
    }

    /** Free space on the device's data partition, in blocks of 4 KB. */
    private static void freeBlocks(int blocks) {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks * 2, blocks, blocks);
    }

    /** My Books from the drawer; the row of La Sirène du quai once the guest's 4 books are there. */
    private MyBookLayout myBooks() throws Exception {
        drawer(main, DrawerDatas.Menu.MY_BOOKS);
        waitFor(() -> screen(main) instanceof MyBooksFragment && all(screen(main).getView(), MyBookLayout.class).size() == 4);
        for (MyBookLayout row : all(screen(main).getView(), MyBookLayout.class)) {
            if (text(row, R.id.layoutBookTitle).equals(" - La Sirène du quai")) return row;
        }
        throw new AssertionError("no row");
    }

    private static File file(boolean internal, String path) {
        return new File(internal ? App.getContext().getFilesDir() : ContextCompat.getExternalFilesDirs(App.getContext(), null)[0], path);
    }

    private static long size(File f) {
        long sum = f.isFile() ? f.length() : 0;
        for (File c : f.isDirectory() ? f.listFiles() : new File[0]) sum += size(c);
        return sum;
    }

    /** What the server describes for the book's archive at the code's quality ("" is hd). */
    private static JsonObject archive(int bookId) throws Exception {
        return api("GET", "book/" + bookId + "/zip/" + (Config.IMAGE_QUALITY.equals("") ? "hd" : Config.IMAGE_QUALITY), null).getAsJsonObject();
    }

    private static void download(View button, boolean yes) throws Exception {
        button.performClick();
        waitFor(() -> popup(R.id.noButton) != null);
        if (yes) popup(R.id.yesButton).performClick();
    }

    @Test
    public void myBooksReadsOffersOptionsAndDownloadsABookForOfflineReading() throws Exception {
        freeBlocks(100000);
        main = Screens.home();
        // Input of our own: the guest has read La Sirène du quai to its last (only) view
        api("POST", "user/" + App.getCurrentUser().getId() + "/book/3/progress", "viewId=4001");
        MyBookLayout sirene = myBooks();
        MyBookLayout phare = null;
        for (MyBookLayout row : all(screen(main).getView(), MyBookLayout.class)) {
            if (text(row, R.id.layoutBookTitle).equals(" - Le Phare ...")) phare = row; // 35 characters with the collection
        }

        // Read, and read again for a finished book: the reader is asked to start over
        assertEquals("0%", text(phare, R.id.myBookProgressTextView));
        phare.findViewById(R.id.layoutBookButtonRead).performClick();
        Intent read = reader(main);
        assertEquals(1, ((Book) read.getSerializableExtra("book")).getId());
        assertFalse(read.getBooleanExtra("reset", false));
        assertEquals("100%", text(sirene, R.id.myBookProgressTextView));
        assertEquals(View.GONE, sirene.findViewById(R.id.layoutBookButtonRead).getVisibility());
        sirene.findViewById(R.id.layoutBookButtonReadAgain).performClick();
        Intent again = reader(main);
        assertEquals(3, ((Book) again.getSerializableExtra("book")).getId());
        assertTrue(again.getBooleanExtra("reset", false));

        // Offline download: the size popup, the archive unzipped into the book's folder, the flag
        JsonObject zip = archive(3);
        final View button = sirene.findViewById(R.id.layoutBookDownloadButton);
        download(button, false);
        assertEquals("Taille du téléchargement : " + zip.get("size").getAsInt() / 1000000 + " Mo", text(popup().getContentView(), R.id.endBookAddCommentPopupTextView));
        assertEquals("Assez d'espace libre pour le téléchargement.", text(popup().getContentView(), R.id.extraComment));
        popup(R.id.yesButton).performClick();
        waitFor(() -> "1".equals(DataManager.getString("book-3")) && button.getVisibility() == View.GONE);
        File page = file(true, "data/books/3/images/.p401.png");
        assertTrue(page.isFile());
        assertFalse(new File(ZipLoader.pathToWriteZip, zip.get("filename").getAsString()).exists());

        // Options popup: share (handed to the system with the book's name as subject), comment
        sirene.findViewById(R.id.layoutBookSettingsButton).performClick();
        assertEquals("Contes du Port", text(popup().getContentView(), R.id.layoutBookCollectionTitle));
        popup(R.id.shareButtonFacebook).performClick();
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals("Contes du Port - La Sirène du quai", share.getStringExtra(Intent.EXTRA_SUBJECT));
        popup(R.id.commentButton).performClick();
        assertEquals(5f, ((CustomRatingBar) popup(R.id.bookRatingBar)).getRating(), 0.01);
        popup(R.id.endBookAddCommentPopupCancelComment).performClick();
        assertNull(popup());

        // Free memory: the size counts the book's folder on both storages (pages saved on the
        // external storage while reading), then both are deleted
        File external = file(false, "data/books/3/images/.p402.png");
        external.getParentFile().mkdirs();
        Files.write(external.toPath(), new byte[3 * 512 * 1024]);
        DecimalFormat mb = new DecimalFormat("#.##");
        mb.setRoundingMode(RoundingMode.HALF_UP);
        String megabytes = mb.format((size(file(true, "data/books/3")) + size(file(false, "data/books/3"))) / 1024f / 1024f);
        sirene.findViewById(R.id.layoutBookSettingsButton).performClick();
        popup(R.id.memoryButton).performClick();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Supprimer « Contes du Port - La Sirène du quai » de la mémoire (" + megabytes + " Mo) ?", shadowOf(question).getMessage().toString());
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(Screens.toastIs("« Contes du Port - La Sirène du quai » a été supprimé de la mémoire."));
        assertNull(DataManager.getString("book-3"));
        assertEquals(View.VISIBLE, button.getVisibility());
        assertFalse(page.exists() || external.exists());
        popup().dismiss();

        // Downloaded again: the reader shows the page from the local file, without fetching it again
        download(button, true);
        waitFor(() -> "1".equals(DataManager.getString("book-3")) && page.isFile());
        assertTrue(page.setLastModified(1420070400000L));
        final ReadBookCinemaActivity cinema = Robolectric.buildActivity(ReadBookCinemaActivity.class, again).setup().get();
        waitFor(() -> ((ImageView) cinema.findViewById(R.id.readBookCinemaImageView)).getDrawable() != null);
        assertEquals(1420070400000L, page.lastModified());
    }

    @Test
    public void downloadChecksTheFreeSpaceAndAnArchiveMissingOnTheServerIsNotMarkedDone() throws Exception {
        freeBlocks(0); // a full device
        main = Screens.home();
        final View button = myBooks().findViewById(R.id.layoutBookDownloadButton);
        JsonObject zip = archive(3);

        // Not enough free space: no Yes, the missing megabytes in red; No closes the popup
        download(button, false);
        assertEquals(View.GONE, popup(R.id.yesButton).getVisibility());
        TextView missing = (TextView) popup(R.id.extraComment);
        assertEquals("Il manque " + zip.get("size").getAsInt() / 1000000 + " Mo d'espace libre.", missing.getText().toString());
        assertEquals(Color.RED, missing.getCurrentTextColor());
        popup(R.id.noButton).performClick();
        assertNull(popup());

        // Enough space, but the server has lost the archive (it restarted) when Yes is tapped
        freeBlocks(100000);
        download(button, false);
        assertEquals(View.VISIBLE, popup(R.id.yesButton).getVisibility());
        TestSupport.restartServer();
        final Dialog before = ShadowDialog.getLatestDialog();
        popup(R.id.yesButton).performClick();
        // The download's progress dialog shows, and closes once the download has failed
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        final Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        assertNull(DataManager.getString("book-3"));
        assertEquals(View.VISIBLE, button.getVisibility());
        assertFalse(file(true, "data/books/3").exists());
    }

    @Test
    public void aDownloadWhoseExtractionFailsIsNotMarkedDone() throws Exception {
        freeBlocks(100000);
        main = Screens.home();
        final View button = myBooks().findViewById(R.id.layoutBookDownloadButton);
        // A file holds the name of the book's folder, so the archive's pages cannot be written out
        File folder = file(true, "data/books/3");
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());

        final Dialog before = ShadowDialog.getLatestDialog();
        download(button, true);
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        final Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        assertNull(DataManager.getString("book-3"));
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    @Test
    public void optionsOfABookWithoutCollection() throws Exception {
        main = Screens.home();
        myBooks();
        // A row of the list for a book that comes without its collection
        JsonObject served = api("GET", "book/3", null).getAsJsonObject();
        served.remove("collection");
        MyBookLayout row = new MyBookLayout(App.getContext(), new Gson().fromJson(served, Book.class));
        ((ViewGroup) screen(main).getView()).addView(row);
        assertEquals(View.GONE, row.findViewById(R.id.layoutBookCollectionTitle).getVisibility());
        row.findViewById(R.id.layoutBookSettingsButton).performClick();
        assertEquals(" - La Sirène du quai", text(popup().getContentView(), R.id.layoutBookTitle));
        popup(R.id.shareButtonFacebook).performClick();
        assertEquals(" - La Sirène du quai", shadowOf(main).getNextStartedActivity().getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
