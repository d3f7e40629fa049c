package com.lanvavel.slidybook.catalogue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.TestSupport;
import com.lanvavel.slidybook.activity.MainActivity;
import com.lanvavel.slidybook.activity.reader.cinema.ReadBookCinemaActivity;
import com.lanvavel.slidybook.fragment.HomeFragment;
import com.lanvavel.slidybook.fragment.MyBooksFragment;
import com.lanvavel.slidybook.layout.MyBookLayout;
import com.lanvavel.slidybook.layout.drawer.DrawerDatas;
import com.lanvavel.slidybook.model.Book;
import com.lanvavel.slidybook.model.global.Config;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.global.DataManager;
import com.lanvavel.slidybook.tools.zipper.BookUnZipper;
import com.lanvavel.slidybook.tools.zipper.ZipLoader;
import com.lanvavel.slidybook.view.customratingbar.CustomRatingBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import static com.lanvavel.slidybook.catalogue.Ui.api;
import static com.lanvavel.slidybook.catalogue.Ui.screen;
import static com.lanvavel.slidybook.catalogue.Ui.texts;
import static com.lanvavel.slidybook.catalogue.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 18: My Books (read, options popup, offline download), and the download's rules. */
@RunWith(RobolectricTestRunner.class)
public class MyBooksTest {

    private MainActivity main;

    /**
     * Each test is a fresh app process for the app's code, but Robolectric keeps static fields
     * between tests: the two folders the zipper resolves when its classes load are resolved again.
     */
    @Before
    public void freshZipperFolders() throws Exception {
        ZipLoader.pathToWriteZip = new File(App.getContext().getFilesDir(), "data/zip/");
        Field target = BookUnZipper.class.getDeclaredField("targetDirectory");
        target.setAccessible(true);
        target.set(null, new File(App.getContext().getFilesDir(), "data/books/"));
    }

    /** Free space of the device's data partition, in 4 KB blocks. */
    private static void freeBlocks(int blocks) {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks * 2, blocks, blocks);
    }

    /** Home, then My Books from the drawer; returns the row of the book once all rows are there. */
    private MyBookLayout myBooks(final int rows, String title) throws Exception {
        main = TestSupport.launch();
        waitFor(() -> screen(main) instanceof HomeFragment);
        Ui.drawer(main, DrawerDatas.Menu.MY_BOOKS);
        waitFor(() -> screen(main) instanceof MyBooksFragment
                && Ui.all(screen(main).getView(), MyBookLayout.class).size() == rows);
        for (MyBookLayout row : Ui.all(screen(main).getView(), MyBookLayout.class)) {
            if (((TextView) row.findViewById(R.id.layoutBookTitle)).getText().toString().equals(title)) return row;
        }
        throw new AssertionError("no row " + title);
    }

    private Intent started() {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(ReadBookCinemaActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static View popupView(int id) {
        PopupWindow popup = Ui.popup();
        return popup == null ? null : popup.getContentView().findViewById(id);
    }

    private static File internal(String path) {
        return new File(App.getContext().getFilesDir(), path);
    }

    private static File external(String path) {
        return new File(ContextCompat.getExternalFilesDirs(App.getContext(), null)[0], path);
    }

    private static long size(File f) {
        if (f.isFile()) return f.length();
        long sum = 0;
        File[] children = f.listFiles();
        if (children != null) for (File c : children) sum += size(c);
        return sum;
    }

    /** The archive the server describes for this book at the code's quality ("" means hd). */
    private static JsonObject archive(int bookId) throws Exception {
        String quality = Config.IMAGE_QUALITY.equals("") ? "hd" : Config.IMAGE_QUALITY;
        return api("GET", "book/" + bookId + "/zip/" + quality, null).getAsJsonObject();
    }

    @Test
    public void myBooksReadsOffersOptionsAndDownloadsABookForOfflineReading() throws Exception {
        freeBlocks(100000); // 400 MB free
        // Input of our own: the guest read La Sirène du quai to its last (only) view
        main = TestSupport.launch();
        waitFor(() -> screen(main) instanceof HomeFragment);
        api("POST", "user/" + App.getUser_2().getId() + "/book/3/progress", "viewId=4001");
        // The guest's books are those it may read: 1, 3, 4 and 5
        Ui.drawer(main, DrawerDatas.Menu.MY_BOOKS);
        waitFor(() -> screen(main) instanceof MyBooksFragment && Ui.all(screen(main).getView(), MyBookLayout.class).size() == 4);
        MyBookLayout phare = null, sirene = null;
        for (MyBookLayout row : Ui.all(screen(main).getView(), MyBookLayout.class)) {
            String t = ((TextView) row.findViewById(R.id.layoutBookTitle)).getText().toString();
            if (t.equals(" - Le Phare ...")) phare = row; // 35 characters at most with the collection
            if (t.equals(" - La Sirène du quai")) sirene = row;
        }
        assertNotNull(phare);
        assertNotNull(sirene);

        // Read, and read again for a finished book (the reader is asked to reset)
        assertEquals("0%", ((TextView) phare.findViewById(R.id.myBookProgressTextView)).getText().toString());
        phare.findViewById(R.id.layoutBookButtonRead).performClick();
        Intent read = started();
        assertEquals(1, ((Book) read.getSerializableExtra("book")).getId());
        assertFalse(read.getBooleanExtra("reset", false));
        assertEquals("100%", ((TextView) sirene.findViewById(R.id.myBookProgressTextView)).getText().toString());
        assertEquals(View.GONE, sirene.findViewById(R.id.layoutBookButtonRead).getVisibility());
        sirene.findViewById(R.id.layoutBookButtonReadAgain).performClick();
        Intent again = started();
        assertEquals(3, ((Book) again.getSerializableExtra("book")).getId());
        assertTrue(again.getBooleanExtra("reset", false));

        // Offline download: the size popup, then the archive is fetched and unzipped into the book folder
        final JsonObject zip = archive(3);
        final View download = sirene.findViewById(R.id.layoutBookDownloadButton);
        download.performClick();
        waitFor(() -> popupView(R.id.yesButton) != null);
        assertEquals("Taille du téléchargement : " + zip.get("size").getAsInt() / 1000000 + " Mo",
                ((TextView) popupView(R.id.endBookAddCommentPopupTextView)).getText().toString());
        assertEquals("Assez d'espace libre pour le téléchargement.", ((TextView) popupView(R.id.extraComment)).getText().toString());
        popupView(R.id.yesButton).performClick();
        waitFor(() -> "1".equals(DataManager.getString("book-3")) && download.getVisibility() == View.GONE);
        File page = internal("data/books/3/images/.p401.png");
        assertTrue(page.isFile());
        assertFalse(new File(ZipLoader.pathToWriteZip, zip.get("filename").getAsString()).exists());

        // Options popup: share (the sign-in stand-in's message), then the comment popup
        sirene.findViewById(R.id.layoutBookSettingsButton).performClick();
        assertEquals("Contes du Port", ((TextView) popupView(R.id.layoutBookCollectionTitle)).getText().toString());
        popupView(R.id.shareButtonFacebook).performClick();
        waitFor(() -> "Erreur de Facebook.".equals(ShadowToast.getTextOfLatestToast()));
        popupView(R.id.commentButton).performClick();
        assertEquals(5f, ((CustomRatingBar) popupView(R.id.bookRatingBar)).getRating(), 0.01);
        popupView(R.id.endBookAddCommentPopupCancelComment).performClick();
        assertNull(Ui.popup());

        // Free memory: the size counts the book folder on both storages (some pages were saved
        // on the external storage while reading)
        File extra = external("data/books/3/images/.p402.png");
        extra.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(extra);
        out.write(new byte[3 * 512 * 1024]);
        out.close();
        long bytes = size(internal("data/books/3")) + size(external("data/books/3"));
        DecimalFormat mb = new DecimalFormat("#.##");
        mb.setRoundingMode(RoundingMode.HALF_UP);
        sirene.findViewById(R.id.layoutBookSettingsButton).performClick();
        popupView(R.id.memoryButton).performClick();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Supprimer « Contes du Port - La Sirène du quai » de la mémoire (" + mb.format(bytes / 1024f / 1024f) + " Mo) ?",
                shadowOf(question).getMessage().toString());
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> DataManager.getString("book-3") == null && download.getVisibility() == View.VISIBLE);
        assertFalse(page.exists());
        assertFalse(extra.exists());
        waitFor(() -> "« Contes du Port - La Sirène du quai » a été supprimé de la mémoire.".equals(ShadowToast.getTextOfLatestToast()));
        Ui.popup().dismiss();

        // Downloaded again, the reader shows the page from the local file without fetching it
        download.performClick();
        waitFor(() -> popupView(R.id.yesButton) != null);
        popupView(R.id.yesButton).performClick();
        waitFor(() -> "1".equals(DataManager.getString("book-3")) && page.isFile());
        assertTrue(page.setLastModified(1420070400000L));
        final ReadBookCinemaActivity reader = Robolectric.buildActivity(ReadBookCinemaActivity.class, again).setup().get();
        waitFor(() -> ((ImageView) reader.findViewById(R.id.readBookCinemaImageView)).getDrawable() != null);
        assertEquals(1420070400000L, page.lastModified());
    }

    @Test
    public void downloadChecksTheFreeSpaceAndAnArchiveMissingOnTheServerIsNotMarkedDone() throws Exception {
        freeBlocks(0); // a full device
        final MyBookLayout row = myBooks(4, " - La Sirène du quai");
        final View download = row.findViewById(R.id.layoutBookDownloadButton);
        JsonObject zip = archive(3);

        // Not enough free space: no Yes, the missing megabytes in red; No closes the popup
        download.performClick();
        waitFor(() -> popupView(R.id.noButton) != null);
        assertEquals(View.GONE, popupView(R.id.yesButton).getVisibility());
        TextView extra = (TextView) popupView(R.id.extraComment);
        assertEquals("Il manque " + zip.get("size").getAsInt() / 1000000 + " Mo d'espace libre.", extra.getText().toString());
        assertEquals(Color.RED, extra.getCurrentTextColor());
        popupView(R.id.noButton).performClick();
        assertNull(Ui.popup());

        // Enough space, but the server lost the archive (it restarted) before the download
        freeBlocks(100000);
        download.performClick();
        waitFor(() -> popupView(R.id.yesButton) != null && popupView(R.id.yesButton).getVisibility() == View.VISIBLE);
        restartServer();
        final Dialog before = ShadowDialog.getLatestDialog();
        popupView(R.id.yesButton).performClick();
        // The download's progress dialog shows, then closes when the download has failed
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        final Dialog loader = ShadowDialog.getLatestDialog();
        waitFor(() -> !loader.isShowing());
        assertNull(DataManager.getString("book-3"));
        assertEquals(View.VISIBLE, download.getVisibility());
        assertFalse(internal("data/books/3").exists());
        assertTrue(texts(row).contains(" - La Sirène du quai"));
    }

    /** Stops the server stand-in this JVM started and starts a new one, which holds no archive. */
    private static void restartServer() throws Exception {
        Field field = TestSupport.class.getDeclaredField("server");
        field.setAccessible(true);
        Process server = (Process) field.get(null);
        assertNotNull("the server stand-in was not started by the tests", server);
        server.destroy();
        server.waitFor();
        field.set(null, null);
        TestSupport.startServer();
    }
}
