package com.lanvavel.slidybook.catalogue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.TestSupport;
import com.lanvavel.slidybook.activity.MainActivity;
import com.lanvavel.slidybook.activity.reader.cinema.ReadBookCinemaActivity;
import com.lanvavel.slidybook.fragment.HomeFragment;
import com.lanvavel.slidybook.fragment.template.BookFragment;
import com.lanvavel.slidybook.fragment.template.CollectionFragment;
import com.lanvavel.slidybook.fragment.template.CollectionsFragment;
import com.lanvavel.slidybook.fragment.template.TopFragment;
import com.lanvavel.slidybook.layout.drawer.DrawerDatas;
import com.lanvavel.slidybook.layout.slideshow.Slideshow;
import com.lanvavel.slidybook.layout.subgroup.SubGroupLayout;
import com.lanvavel.slidybook.model.Book;
import com.lanvavel.slidybook.model.Collection;
import com.lanvavel.slidybook.model.slideshow.SlideshowImage;
import com.lanvavel.slidybook.view.asynchronousimageview.AsynchronousImageView;
import com.lanvavel.slidybook.view.customratingbar.CustomRatingBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.lanvavel.slidybook.catalogue.Ui.all;
import static com.lanvavel.slidybook.catalogue.Ui.api;
import static com.lanvavel.slidybook.catalogue.Ui.screen;
import static com.lanvavel.slidybook.catalogue.Ui.texts;
import static com.lanvavel.slidybook.catalogue.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 13-17: Home, its slideshow, the top lists, the collections and the book page. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    /** Home fully loaded: three slides and the four rows, every cover shown. */
    private static MainActivity home() throws Exception {
        final MainActivity main = TestSupport.launch();
        waitFor(() -> {
            if (!(screen(main) instanceof HomeFragment)) return false;
            View home = screen(main).getView();
            // The flipper shows one slide at a time: the others are GONE
            ViewFlipper slider = (ViewFlipper) home.findViewById(R.id.slider);
            List<AsynchronousImageView> covers = all(home, AsynchronousImageView.class);
            for (int i = 0; i < slider.getChildCount(); i++) covers.add((AsynchronousImageView) slider.getChildAt(i));
            for (AsynchronousImageView cover : covers) if (cover.getDrawable() == null) return false;
            return slider.getChildCount() == 3 && covers.size() == 1 + 5 + 5 + 5 + 2 + 3;
        });
        return main;
    }

    private static List<String> row(View home, int id, int textId) {
        List<String> cards = new ArrayList<String>();
        LinearLayout content = (LinearLayout) home.findViewById(id).findViewById(R.id.subgroupScrollViewContent);
        for (int i = 0; i < content.getChildCount(); i++) {
            cards.add(((TextView) content.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return cards;
    }

    /** Titles as a card shows them (cut to 20) in the order of the server's answer. */
    private static List<String> served(String path, int cut) throws Exception {
        List<String> titles = new ArrayList<String>();
        for (JsonElement b : api("GET", path, null).getAsJsonArray()) {
            String title = b.getAsJsonObject().get("title").getAsString();
            titles.add(title.length() > cut ? title.substring(0, cut) + "..." : title);
        }
        return titles;
    }

    private static List<Book> grid(View screen) {
        GridView grid = (GridView) screen.findViewById(R.id.listBooks).findViewById(R.id.gridViewBooks);
        List<Book> books = new ArrayList<Book>();
        if (grid.getAdapter() != null) {
            for (int i = 0; i < grid.getAdapter().getCount(); i++) books.add((Book) grid.getAdapter().getItem(i));
        }
        return books;
    }

    private static List<String> titles(List<Book> books) {
        List<String> titles = new ArrayList<String>();
        for (Book b : books) titles.add(b.getTitle());
        return titles;
    }

    private static Book started(MainActivity main) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull("the reader was not started", intent);
        assertEquals(ReadBookCinemaActivity.class.getName(), intent.getComponent().getClassName());
        return (Book) intent.getSerializableExtra("book");
    }

    @Test
    public void homeShowsTheSlideshowAndFourRowsWithTheirCovers() throws Exception {
        MainActivity main = home();
        View home = screen(main).getView();

        assertEquals(3, ((ViewFlipper) home.findViewById(R.id.slider)).getChildCount());
        // News: newest first; titles cut to 20 characters
        assertEquals(Arrays.asList("La Nuit des signaux", "Le Marchand de brume", "Le Phare aux deux ch...",
                "La Sirène du quai", "Les Lanternes"), row(home, R.id.subgroupNews, R.id.bookSubgroupTitle));
        assertEquals("Les Chroniques du Ph...", row(home, R.id.subgroupNews, R.id.bookSubgroupCollection).get(0));
        assertEquals(served("book/top?limit=10", 20), row(home, R.id.subgroupTopBooks, R.id.bookSubgroupTitle));
        assertEquals(served("book/sells?limit=10", 20), row(home, R.id.subgroupTopSells, R.id.bookSubgroupTitle));
        assertEquals(Arrays.asList("Les Chroniques du Ph...", "Contes du Port"),
                row(home, R.id.subgroupCollections, R.id.bookSubgroupCollection));
        assertEquals(Arrays.asList("2 livres", "3 livres"), row(home, R.id.subgroupCollections, R.id.bookSubgroupTitle));
        assertEquals(Arrays.asList("Nouveautés", "Meilleures ventes", "Collections", "Les mieux notés"), titleBars(home));
        // The first news card shows the book's rating out of 5 (La Nuit des signaux)
        float rating = api("GET", "book/2", null).getAsJsonObject().get("rating").getAsFloat();
        LinearLayout news = (LinearLayout) home.findViewById(R.id.subgroupNews).findViewById(R.id.subgroupScrollViewContent);
        assertEquals(rating / 2, ((CustomRatingBar) news.getChildAt(0).findViewById(R.id.bookSubgroupRating)).getRating(), 0.01);
    }

    private static List<String> titleBars(View home) {
        List<String> titles = new ArrayList<String>();
        for (int id : new int[] {R.id.subgroupNews, R.id.subgroupTopSells, R.id.subgroupCollections, R.id.subgroupTopBooks}) {
            titles.add(((TextView) home.findViewById(id).findViewById(R.id.subgroupTitle)).getText().toString());
        }
        return titles;
    }

    @Test
    public void slideshowFlipsEveryFiveSecondsAndATapOpensTheBookInTheReader() throws Exception {
        MainActivity main = home();
        Slideshow slideshow = (Slideshow) screen(main).getView().findViewById(R.id.slideshowPage);
        ViewFlipper slider = (ViewFlipper) slideshow.findViewById(R.id.slider);
        // A ViewFlipper only runs in a visible window; Robolectric never tells the views that their
        // window is shown, as the system does when the activity shows: done here for the flipper.
        slider.dispatchWindowVisibilityChanged(View.VISIBLE);
        // Flipping runs from now on: wait for the next flip, then time one period
        int first = slider.getDisplayedChild();
        for (int ms = 0; ms <= 5000 && slider.getDisplayedChild() == first; ms += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        int shown = slider.getDisplayedChild();
        assertEquals((first + 1) % 3, shown);
        ShadowLooper.idleMainLooper(4900, TimeUnit.MILLISECONDS);
        assertEquals(shown, slider.getDisplayedChild());
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        shown = (shown + 1) % 3;
        assertEquals(shown, slider.getDisplayedChild());

        Field field = Slideshow.class.getDeclaredField("slideshowImages");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        int bookId = ((List<SlideshowImage>) field.get(slideshow)).get(shown).getBookId();
        slider.getCurrentView().performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Book book = started(main);
        assertEquals(bookId, book.getId());
        assertEquals(api("GET", "book/" + bookId, null).getAsJsonObject().get("title").getAsString(), book.getTitle());
    }

    @Test
    public void topListsShowTheirGridFromTheRowLinkAndTheDrawer() throws Exception {
        final MainActivity main = home();
        // News: the "see all" link of the Home row
        screen(main).getView().findViewById(R.id.subgroupNews).findViewById(R.id.subgroupLink).performClick();
        Object[][] lists = {
                {null, "book/news?limit=20", "Nouveautés"},
                {DrawerDatas.Menu.TOP_BOOKS, "book/top?limit=20", "Les mieux notés"},
                {DrawerDatas.Menu.TOP_SELLS, "book/sells?limit=20", "Meilleures ventes"}};
        for (Object[] list : lists) {
            if (list[0] != null) Ui.drawer(main, (DrawerDatas.Menu) list[0]);
            final String bar = (String) list[2];
            waitFor(() -> screen(main) instanceof TopFragment && !grid(screen(main).getView()).isEmpty()
                    && bar.equals(((TextView) screen(main).getView().findViewById(R.id.subgroupTitleListBooks)).getText().toString()));
            assertEquals(served((String) list[1], 1000), titles(grid(screen(main).getView())));
        }
        assertEquals(5, grid(screen(main).getView()).size());
    }

    @Test
    public void collectionsListOpensACollectionPageWhoseStarLikesIt() throws Exception {
        final MainActivity main = home();
        Ui.drawer(main, DrawerDatas.Menu.COLLECTIONS);
        waitFor(() -> {
            if (!(screen(main) instanceof CollectionsFragment)) return false;
            GridView g = (GridView) screen(main).getView().findViewById(R.id.listCollections).findViewById(R.id.gridViewBooks);
            return g.getAdapter() != null && g.getChildCount() == 2;
        });
        GridView collections = (GridView) screen(main).getView().findViewById(R.id.listCollections).findViewById(R.id.gridViewBooks);
        View card = collections.getChildAt(0);
        assertEquals("Les Chroniques du Phare", ((TextView) card.findViewById(R.id.layoutCollectionTitle)).getText().toString());
        assertEquals("2 livres", ((TextView) card.findViewById(R.id.layoutInfosTitle)).getText().toString());
        assertEquals("Série", ((TextView) card.findViewById(R.id.layoutTypeCollection)).getText().toString());

        card.findViewById(R.id.mainLayoutCollectionItem).performClick();
        final ImageView star = (ImageView) main.findViewById(R.id.rightStar);
        waitFor(() -> {
            if (!(screen(main) instanceof CollectionFragment)) return false;
            View page = screen(main).getView();
            LinearLayout news = (LinearLayout) page.findViewById(R.id.subgroup).findViewById(R.id.subgroupScrollViewContent);
            return news.getChildCount() == 2 && grid(page).size() == 2 && star.hasOnClickListeners()
                    && ((ViewFlipper) page.findViewById(R.id.slideshowCollection).findViewById(R.id.slider)).getChildCount() == 2;
        });
        View page = screen(main).getView();
        assertEquals(Arrays.asList("Le Phare aux deux chemins", "La Nuit des signaux"), titles(grid(page)));
        assertTrue(texts(main.findViewById(R.id.mainLinearLayout_top)).contains("Les Chroniques du Phare"));
        assertEquals(View.VISIBLE, star.getVisibility());
        assertEquals(R.drawable.global_icon_star_collection_off, shadowOf(star.getDrawable()).getCreatedFromResId());

        star.performClick();
        assertEquals(R.drawable.global_icon_star_collection_on, shadowOf(star.getDrawable()).getCreatedFromResId());
        waitFor(() -> api("GET", "collection/1", null).getAsJsonObject().get("liked").getAsBoolean());
        star.performClick();
        assertEquals(R.drawable.global_icon_star_collection_off, shadowOf(star.getDrawable()).getCreatedFromResId());
        waitFor(() -> !api("GET", "collection/1", null).getAsJsonObject().get("liked").getAsBoolean());
    }

    @Test
    public void bookPageShowsDetailsCommentsShareAndRead() throws Exception {
        final MainActivity main = home();
        LinearLayout news = (LinearLayout) screen(main).getView().findViewById(R.id.subgroupNews).findViewById(R.id.subgroupScrollViewContent);
        news.getChildAt(2).performClick(); // Le Phare aux deux chemins
        waitFor(() -> screen(main) instanceof BookFragment && ((ImageView) screen(main).getView().findViewById(R.id.layoutBookImage)).getDrawable() != null);
        View page = screen(main).getView();
        JsonObject served = api("GET", "book/1", null).getAsJsonObject();

        assertEquals("Le Phare aux deux chemins", ((TextView) page.findViewById(R.id.layoutBookTitle)).getText().toString());
        assertEquals("Les Chroniques du Phare", ((TextView) page.findViewById(R.id.layoutBookCollectionTitle)).getText().toString());
        assertEquals(served.get("rating").getAsFloat() / 2, ((CustomRatingBar) page.findViewById(R.id.layoutBookRatingBar)).getRating(), 0.01);
        assertEquals(View.VISIBLE, page.findViewById(R.id.layoutBookIsBought).getVisibility());
        assertEquals("Résumé : Lina quitte le phare au petit matin. À vous de choisir sa route.",
                ((TextView) page.findViewById(R.id.layoutABookDetails)).getText().toString().replaceAll("\\s+", " ").trim());
        assertEquals("Scénario : Claire Marin / Dessin : Paul Roche", ((TextView) page.findViewById(R.id.layoutBookCreatorsInfos)).getText().toString());
        assertEquals("Format : lecture cinéma\nChapitres : 2", ((TextView) page.findViewById(R.id.layoutBookOthersInfos)).getText().toString().trim());

        // Comments popup: the server's comments, newest first
        Button comments = (Button) page.findViewById(R.id.layoutBookReadCommentsButton);
        int count = served.get("commentCount").getAsInt();
        assertEquals("Voir les commentaires (" + count + ")", comments.getText().toString());
        comments.performClick();
        JsonArray list = api("GET", "book/1/comment", null).getAsJsonArray();
        final JsonObject newest = list.get(0).getAsJsonObject();
        waitFor(() -> Ui.popup() != null && texts(Ui.popup().getContentView()).contains(newest.get("message").getAsString()));
        PopupWindow popup = Ui.popup();
        List<String> shown = texts(popup.getContentView());
        assertEquals("Voir les commentaires (" + count + ")", shown.get(0));
        assertEquals(newest.get("pseudo").getAsString() + " - " + newest.get("date").getAsString(), shown.get(1));
        assertEquals(1 + 2 * list.size(), shown.size());
        popup.getContentView().findViewById(R.id.globalPopupCloseButton).performClick();
        assertFalse(popup.isShowing());

        // Share: the sign-in stand-in cannot build the dialog, the code shows its message
        page.findViewById(R.id.shareButtonFacebook).performClick();
        waitFor(() -> "Erreur de Facebook.".equals(ShadowToast.getTextOfLatestToast()));

        // Read: the reader opens with the book once the button's animation ends
        page.findViewById(R.id.layoutBookButtonRead).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(1, started(main).getId());
    }
}
