/*
 * Drives the app under Robolectric through Home, its slideshow, the top lists, a collection page
 * and a book page. Each check compares what the screens show with what the test server answers.
 * Every test starts from home(), which clears the shared asked list, records the requests of a new
 * launch into it and polls until every cover has its image. Assertions read views by resource id
 * through row, grid and the TestSupport text helpers. They compare these with served or with
 * direct api calls, so most expected titles follow the server's data rather than fixed strings.
 */
package com.lanvavel.slidybook.catalogue;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.TestSupport;
import com.lanvavel.slidybook.activity.MainActivity;
import com.lanvavel.slidybook.fragment.HomeFragment;
import com.lanvavel.slidybook.fragment.template.*;
import com.lanvavel.slidybook.layout.drawer.DrawerDatas;
import com.lanvavel.slidybook.layout.slideshow.Slideshow;
import com.lanvavel.slidybook.model.Book;
import com.lanvavel.slidybook.model.slideshow.SlideshowImage;
import com.lanvavel.slidybook.view.asynchronousimageview.AsynchronousImageView;
import com.lanvavel.slidybook.view.customratingbar.CustomRatingBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.TimeUnit;

import static com.lanvavel.slidybook.TestSupport.all;
import static com.lanvavel.slidybook.TestSupport.popup;
import static com.lanvavel.slidybook.TestSupport.screen;
import static com.lanvavel.slidybook.TestSupport.text;
import static com.lanvavel.slidybook.TestSupport.texts;
import static com.lanvavel.slidybook.TestSupport.waitFor;
import static com.lanvavel.slidybook.catalogue.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Home, its slideshow, the top lists, the collections and the book page. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    /** What the app asked the API, e.g. "book/news?limit=10" (the catalogue holds 5 books, so limits show only there). */
    private static final List<String> asked = Collections.synchronizedList(new ArrayList<String>());

    /** Home fully loaded: three slides and the four rows, every cover shown. */
    private static MainActivity home() throws Exception {
        // asked is static and outlives each test, so it is emptied first; the containment checks
        // then see only this launch's requests.
        asked.clear();
        // Recording starts before the launch so that Home's first requests are captured too.
        TestSupport.recordRequests(asked);
        final MainActivity main = TestSupport.launch();
        // Polled until it holds: false while Home is not yet the screen or any cover still has no
        // drawable.
        waitFor(() -> {
            if (!(screen(main) instanceof HomeFragment)) return false;
            ViewFlipper slider = (ViewFlipper) screen(main).getView().findViewById(R.id.slider);
            List<AsynchronousImageView> covers = all(screen(main).getView(), AsynchronousImageView.class);
            // The three slides are added one by one so that each slide's image is checked; the
            // shown slide, already found by all(), is then counted twice.
            for (int i = 0; i < slider.getChildCount(); i++) covers.add((AsynchronousImageView) slider.getChildAt(i));
            for (AsynchronousImageView cover : covers) if (cover.getDrawable() == null) return false;
            // Worked count: 3 slides added above, 1 shown slide, 5 cards in each of the three book
            // rows and 2 collection cards gives 21.
            return slider.getChildCount() == 3 && covers.size() == 3 + 1 + 5 + 5 + 5 + 2; // one slide is shown
        });
        return main;
    }

    /**
     * Selects the row by its id, then its scroll content, and returns the text of textId in each
     * card, in on-screen order.
     */
    private static List<String> row(View home, int id, int textId) {
        List<String> cards = new ArrayList<String>();
        LinearLayout content = (LinearLayout) home.findViewById(id).findViewById(R.id.subgroupScrollViewContent);
        for (int i = 0; i < content.getChildCount(); i++) cards.add(text(content.getChildAt(i), textId));
        return cards;
    }

    /** Titles of the server's answer, cut as a card cuts them. */
    private static List<String> served(String path, int cut) throws Exception {
        // Asks the server directly, so the expectation follows its data and not a written list.
        List<String> titles = new ArrayList<String>();
        for (JsonElement b : api("GET", path, null).getAsJsonArray()) {
            String title = b.getAsJsonObject().get("title").getAsString();
            // With cut 20, "Le Phare aux deux chemins" (25 characters) becomes "Le Phare aux deux
            // ch..."; a title of exactly cut characters stays whole.
            titles.add(title.length() > cut ? title.substring(0, cut) + "..." : title);
        }
        return titles;
    }

    /**
     * Titles are read from the adapter's Book items rather than the child views, so cards not laid
     * out still count; without an adapter the list is empty.
     */
    private static List<String> grid(View screen) {
        GridView grid = (GridView) screen.findViewById(R.id.listBooks).findViewById(R.id.gridViewBooks);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            titles.add(((Book) grid.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    @Test
    public void homeShowsTheSlideshowAndFourRowsWithTheirCovers() throws Exception {
        View home = screen(home()).getView();
        // Each row asks for 10 books at most; the collections row for all
        assertTrue(asked.containsAll(Arrays.asList("book/news?limit=10", "book/sells?limit=10", "book/top?limit=10", "collection/all")));
        // News: newest first, titles cut to 20 characters
        assertEquals(Arrays.asList("La Nuit des signaux", "Le Marchand de brume", "Le Phare aux deux ch...",
                "La Sirène du quai", "Les Lanternes"), row(home, R.id.subgroupNews, R.id.bookSubgroupTitle));
        // The collection line is cut at 20 characters as well: "Les Chroniques du Phare" gives
        // "Les Chroniques du Ph...".
        assertEquals("Les Chroniques du Ph...", row(home, R.id.subgroupNews, R.id.bookSubgroupCollection).get(0));
        // The top and sells rows have no fixed expectation; their order is whatever the server
        // returns.
        assertEquals(served("book/top?limit=10", 20), row(home, R.id.subgroupTopBooks, R.id.bookSubgroupTitle));
        assertEquals(served("book/sells?limit=10", 20), row(home, R.id.subgroupTopSells, R.id.bookSubgroupTitle));
        assertEquals(Arrays.asList("Les Chroniques du Ph...", "Contes du Port"), row(home, R.id.subgroupCollections, R.id.bookSubgroupCollection));
        // On a collection card the title view holds the count of its books.
        assertEquals(Arrays.asList("2 livres", "3 livres"), row(home, R.id.subgroupCollections, R.id.bookSubgroupTitle));
    }

    @Test
    public void slideshowFlipsEveryFiveSecondsAndATapOpensTheBookInTheReader() throws Exception {
        MainActivity main = home();
        Slideshow slideshow = (Slideshow) screen(main).getView().findViewById(R.id.slideshowPage);
        ViewFlipper slider = (ViewFlipper) slideshow.findViewById(R.id.slider);
        // A ViewFlipper runs only in a visible window; Robolectric never tells the views that
        // their window shows, as the system does: done here for the flipper.
        slider.dispatchWindowVisibilityChanged(View.VISIBLE);
        // Steps the main looper in 50 ms slices, up to 5 s, until the first flip, so later timing
        // starts at a flip.
        int first = slider.getDisplayedChild();
        for (int ms = 0; ms <= 5000 && slider.getDisplayedChild() == first; ms += 50) ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        // Three slides, so the index wraps: from slide 2 the next is 0.
        int shown = (first + 1) % 3;
        assertEquals(shown, slider.getDisplayedChild());
        // 4900 ms after a flip is still before the next one.
        ShadowLooper.idleMainLooper(4900, TimeUnit.MILLISECONDS);
        assertEquals(shown, slider.getDisplayedChild());
        // 150 ms more puts the clock at 5050 ms past the flip, just beyond the 5 s period.
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        shown = (shown + 1) % 3;
        assertEquals(shown, slider.getDisplayedChild());

        // The private slideshowImages list is read by reflection; the image at the displayed
        // child's index gives the book the tap should open.
        Field images = Slideshow.class.getDeclaredField("slideshowImages");
        images.setAccessible(true);
        int bookId = ((SlideshowImage) ((List<?>) images.get(slideshow)).get(shown)).getBookId();
        slider.getCurrentView().performClick();
        Book book = (Book) reader(main).getSerializableExtra("book");
        assertEquals(bookId, book.getId());
        // The book handed to the reader must carry the server's title for that id, not just the
        // id.
        assertEquals(api("GET", "book/" + bookId, null).getAsJsonObject().get("title").getAsString(), book.getTitle());
    }

    @Test
    public void topListsShowTheirGridFromTheRowLinkAndTheDrawer() throws Exception {
        final MainActivity main = home();
        // The News row's link opens the grid without the drawer, which is why its entry below has
        // no menu item.
        screen(main).getView().findViewById(R.id.subgroupNews).findViewById(R.id.subgroupLink).performClick();
        // Each entry: the drawer item to tap (null for the one already open), the request path and
        // the header expected on the screen.
        Object[][] lists = {{null, "book/news", "Nouveautés"}, {DrawerDatas.Menu.TOP_BOOKS, "book/top", "Les mieux notés"},
                {DrawerDatas.Menu.TOP_SELLS, "book/sells", "Meilleures ventes"}};
        for (final Object[] list : lists) {
            if (list[0] != null) drawer(main, (DrawerDatas.Menu) list[0]);
            // Requiring the limit=20 request and the header keeps the previous list's grid from
            // satisfying the wait.
            waitFor(() -> screen(main) instanceof TopFragment && !grid(screen(main).getView()).isEmpty() && asked.contains(list[1] + "?limit=20")
                    && list[2].equals(text(screen(main).getView(), R.id.subgroupTitleListBooks)));
            // A cut of 1000 leaves every title whole, as the grid shows full titles.
            assertEquals(served(list[1] + "?limit=20", 1000), grid(screen(main).getView()));
        }
        // The catalogue holds 5 books, so a limit of 20 returns all 5.
        assertEquals(5, grid(screen(main).getView()).size());
    }

    @Test
    public void collectionsListOpensACollectionPageWhoseStarLikesIt() throws Exception {
        final MainActivity main = home();
        drawer(main, DrawerDatas.Menu.COLLECTIONS);
        waitFor(() -> screen(main) instanceof CollectionsFragment
                && ((GridView) screen(main).getView().findViewById(R.id.gridViewBooks)).getChildCount() == 2);
        View card = ((GridView) screen(main).getView().findViewById(R.id.gridViewBooks)).getChildAt(0);
        assertEquals(Arrays.asList("Les Chroniques du Phare", "Série", "2 livres"), Arrays.asList(text(card, R.id.layoutCollectionTitle),
                text(card, R.id.layoutTypeCollection), text(card, R.id.layoutInfosTitle)));

        card.findViewById(R.id.mainLayoutCollectionItem).performClick();
        // Looked up on the activity, not the fragment, as the star lives outside the page's view.
        final ImageView star = (ImageView) main.findViewById(R.id.rightStar);
        waitFor(() -> {
            if (!(screen(main) instanceof CollectionFragment)) return false;
            View page = screen(main).getView();
            // Waits for both row contents and requests, and for the star to have a listener, so a
            // tap cannot land before the page is wired.
            return ((LinearLayout) page.findViewById(R.id.subgroupScrollViewContent)).getChildCount() == 2
                    && ((ViewFlipper) page.findViewById(R.id.slider)).getChildCount() == 2
                    && grid(page).size() == 2 && star.hasOnClickListeners()
                    && asked.containsAll(Arrays.asList("collection/1/news", "collection/1/books?limit=20"));
        });
        assertEquals(Arrays.asList("Le Phare aux deux chemins", "La Nuit des signaux"), grid(screen(main).getView()));
        assertTrue(texts(main.findViewById(R.id.mainLinearLayout_top)).contains("Les Chroniques du Phare"));
        assertEquals(View.VISIBLE, star.getVisibility());
        // First pass: off, tap, on, server liked true; second pass undoes it. Drawables are
        // identified by the resource they were created from.
        for (final boolean liked : new boolean[] {true, false}) {
            assertEquals(liked, shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.global_icon_star_collection_off);
            star.performClick();
            assertEquals(liked, shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.global_icon_star_collection_on);
            // The server is polled because the like reaches it only after the tap's request
            // completes.
            waitFor(() -> api("GET", "collection/1", null).getAsJsonObject().get("liked").getAsBoolean() == liked);
        }
    }

    @Test
    public void bookPageShowsDetailsCommentsShareAndRead() throws Exception {
        final MainActivity main = home();
        View news = screen(main).getView().findViewById(R.id.subgroupNews).findViewById(R.id.subgroupScrollViewContent);
        ((LinearLayout) news).getChildAt(2).performClick(); // Le Phare aux deux chemins
        // Waits for the cover image as well, so the page has its book data before it is read.
        waitFor(() -> screen(main) instanceof BookFragment && ((ImageView) screen(main).getView().findViewById(R.id.layoutBookImage)).getDrawable() != null);
        View page = screen(main).getView();
        // The book opened from the News row has id 1, as the reader check at the end confirms.
        JsonObject book = api("GET", "book/1", null).getAsJsonObject();
        assertEquals("Le Phare aux deux chemins", text(page, R.id.layoutBookTitle));
        assertEquals("Les Chroniques du Phare", text(page, R.id.layoutBookCollectionTitle));
        // The bar shows half the server's rating: a rating of 8 expects 4, within 0.01.
        assertEquals(book.get("rating").getAsFloat() / 2, ((CustomRatingBar) page.findViewById(R.id.layoutBookRatingBar)).getRating(), 0.01);
        assertEquals(View.VISIBLE, page.findViewById(R.id.layoutBookIsBought).getVisibility());
        // Whitespace runs, line breaks included, are collapsed so only the words are compared.
        assertEquals("Résumé : Lina quitte le phare au petit matin. À vous de choisir sa route.",
                text(page, R.id.layoutABookDetails).replaceAll("\\s+", " ").trim());
        assertEquals("Scénario : Claire Marin / Dessin : Paul Roche", text(page, R.id.layoutBookCreatorsInfos));
        assertEquals("Format : lecture cinéma\nChapitres : 2", text(page, R.id.layoutBookOthersInfos).trim());

        // Comments popup: the server's comments, newest first
        String title = "Voir les commentaires (" + book.get("commentCount").getAsInt() + ")";
        assertEquals(title, text(page, R.id.layoutBookReadCommentsButton));
        page.findViewById(R.id.layoutBookReadCommentsButton).performClick();
        com.google.gson.JsonArray comments = api("GET", "book/1/comment", null).getAsJsonArray();
        final JsonObject newest = comments.get(0).getAsJsonObject();
        waitFor(() -> popup() != null && texts(popup().getContentView()).contains(newest.get("message").getAsString()));
        PopupWindow popup = popup();
        List<String> shown = texts(popup.getContentView());
        // The popup's first two texts are its title, then the newest comment's "pseudo - date"
        // header.
        assertEquals(Arrays.asList(title, newest.get("pseudo").getAsString() + " - " + newest.get("date").getAsString()), shown.subList(0, 2));
        // One title plus two texts per comment: with 3 comments, 7 texts.
        assertEquals(1 + 2 * comments.size(), shown.size());
        popup.getContentView().findViewById(R.id.globalPopupCloseButton).performClick();
        assertFalse(popup.isShowing());

        // Share: handed to the system with the book's name as subject
        page.findViewById(R.id.shareButtonFacebook).performClick();
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals("Les Chroniques du Phare - Le Phare aux deux chemins", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // Read: the reader opens with the book once the button's animation ends
        page.findViewById(R.id.layoutBookButtonRead).performClick();
        assertEquals(1, ((Book) reader(main).getSerializableExtra("book")).getId());
    }

    @Test
    public void bookPageLeftBeforeTheBookArrives() throws Exception {
        final MainActivity main = home();
        View news = screen(main).getView().findViewById(R.id.subgroupNews).findViewById(R.id.subgroupScrollViewContent);
        ((LinearLayout) news).getChildAt(2).performClick(); // Le Phare aux deux chemins
        // Runs the pending transaction so BookFragment is current before the book's answer can
        // arrive.
        main.getSupportFragmentManager().executePendingTransactions();
        assertTrue(screen(main) instanceof BookFragment);
        main.onBackPressed();
        // Once book/1 has been asked, idling the main looper runs the late answer after the user
        // has left; Home must still be the screen.
        waitFor(() -> asked.contains("book/1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen(main) instanceof HomeFragment);
    }

    @Test
    public void aCardRecycledForABookWithoutCommentsOpensNoComments() throws Exception {
        final MainActivity main = home();
        drawer(main, DrawerDatas.Menu.TOP_BOOKS);
        waitFor(() -> screen(main) instanceof TopFragment && grid(screen(main).getView()).size() == 5);
        GridView grid = (GridView) screen(main).getView().findViewById(R.id.listBooks).findViewById(R.id.gridViewBooks);
        // Each loop pass overwrites the index, so these end as the last book with comments and the
        // last without.
        int with = -1;
        int without = -1;
        for (int i = 0; i < 5; i++) {
            if (((Book) grid.getAdapter().getItem(i)).getCommentCount() > 0) with = i;
            else without = i;
        }
        // As on a scroll, the grid binds the card of a book with comments to one without
        View card = grid.getAdapter().getView(without, grid.getAdapter().getView(with, null, grid), grid);
        assertEquals("Aucun commentaire", text(card, R.id.layoutBookReadCommentsButton));
        card.findViewById(R.id.layoutBookReadCommentsButton).performClick();
        // Idling lets any popup posted by the tap appear before checking that none did.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(popup());
    }
}
