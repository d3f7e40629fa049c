package com.lanvavel.slidybook.activity.reader.cinema;

import com.android.volley.Response;
import com.lanvavel.slidybook.model.Chapter;
import com.lanvavel.slidybook.model.reader.cinema.Page;
import com.lanvavel.slidybook.model.reader.cinema.UserEndPage;
import com.lanvavel.slidybook.tools.api.v3.APIJsonRequest;
import com.lanvavel.slidybook.tools.global.App;

/**
 * Moves the model's chapter, page and view indexes forward or back, then asks the activity to
 * display the result.
 */
public class NavigationManager {

    private ReadBookCinemaManager readBookCinemaManager;

    public NavigationManager(ReadBookCinemaManager readBookCinemaManager) {
        super();

        this.readBookCinemaManager = readBookCinemaManager;
    }

    /**
     * The order of checks matters: last links stop navigation, direct links jump, choice links
     * open a popup, and only then do the indexes advance. Nothing happens when no page is loaded.
     */
    public void next() {
        Page page = readBookCinemaManager.getReadBookCinemaModel().getCurrentPage();

        // On vérifie qu'une page est chargée.
        if (page != null) {

            // On vérifie si les liens sont actifs.
            if (!readBookCinemaManager.getLinkManager().checkLastLinks()) {

                // On vérifie si l'utilisateur doit être redirigé vers une nouvelle page.
                if (readBookCinemaManager.getLinkManager().checkDirectLinks()) {
                    readBookCinemaManager.getReadBookCinemaActivity().displayPage();
                } else {

                    // On vérifie s'il doit choisir où aller.
                    if (readBookCinemaManager.getLinkManager().checkLinks()) {
                        readBookCinemaManager.getLinkManager().displayLinksPopup();
                    } else {

                        // Il n'a pas de liens, on passe donc à la vue suivante.

                        // On vérifie si les vues suivant de cette page se trouve avant le dernier.
                        if (readBookCinemaManager.getReadBookCinemaModel().getCurrentViewIndex() < (page.getViews().size() - 1) && !readBookCinemaManager.getReadBookCinemaModel().isPageError()) {
                            // A page in error skips its remaining views and moves on to the next
                            // page.
                            readBookCinemaManager.getReadBookCinemaModel().setCurrentViewIndex(readBookCinemaManager.getReadBookCinemaModel().getCurrentViewIndex() + 1);
                            readBookCinemaManager.getReadBookCinemaActivity().displayView(false);

                            // On vérifie si cette page suivant se trouve avant la dernière.
                        } else if (readBookCinemaManager.getReadBookCinemaModel().getCurrentPageIndex() < (readBookCinemaManager.getReadBookCinemaModel().getCurrentChapter().getPages().size() - 1)) {
                            readBookCinemaManager.getReadBookCinemaModel().setCurrentPageIndex(readBookCinemaManager.getReadBookCinemaModel().getCurrentPageIndex() + 1);

                            // On modifie l'index de la vue sur 0.
                            readBookCinemaManager.getReadBookCinemaModel().setCurrentViewIndex(0);

                            readBookCinemaManager.getReadBookCinemaActivity().displayPage();

                            // On vérifie si ce chapitre suivant se trouve avant le dernier.
                        } else if (readBookCinemaManager.getReadBookCinemaModel().getCurrentChapterIndex() < (readBookCinemaManager.getReadBookCinemaModel().getChapters().size() - 1)) {
                            readBookCinemaManager.getReadBookCinemaModel().setCurrentChapterIndex(readBookCinemaManager.getReadBookCinemaModel().getCurrentChapterIndex() + 1);

                            // On modifie l'index de la page sur 0.
                            readBookCinemaManager.getReadBookCinemaModel().setCurrentPageIndex(0);

                            // On modifie l'index de la vue sur 0.
                            readBookCinemaManager.getReadBookCinemaModel().setCurrentViewIndex(0);

                            readBookCinemaManager.getReadBookCinemaActivity().displayPage();

                            // Si on a terminé de lire le livre, on affiche une page de fin.
                        } else {
                            // On indique que l'animation est terminé.
                            readBookCinemaManager.getReadBookCinemaModel().setAnimationInProgress(false);

                            // On affiche la page finale par défaut.
                            readBookCinemaManager.getReadBookCinemaActivity().displayEndPage();
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks back one step. It recurses while the landing page has a source page, so it skips such
     * pages; each call lowers an index. At the first view of the first page of the first chapter,
     * only the animation flag is cleared.
     */
    public void previous() {

        // On vérifie que l'on a pas atteint la première vue.
        if (readBookCinemaManager.getReadBookCinemaModel().getCurrentViewIndex() > 0 && !readBookCinemaManager.getReadBookCinemaModel().isPageError()) {
            readBookCinemaManager.getReadBookCinemaModel().setCurrentViewIndex(readBookCinemaManager.getReadBookCinemaModel().getCurrentViewIndex() - 1);

            // On vérifie que this view precedente est autorisée à être jouée (peut-être que l'on vient d'une autre page).
            if (!checkNavigation()) {
                previous();

                // Sinon on affiche la vue.
            } else {
                readBookCinemaManager.getReadBookCinemaActivity().displayView(false);
            }

            // On vérifie que l'on a pas atteint la première page.
        } else if (readBookCinemaManager.getReadBookCinemaModel().getCurrentPageIndex() > 0) {
            readBookCinemaManager.getReadBookCinemaModel().setCurrentPageIndex(readBookCinemaManager.getReadBookCinemaModel().getCurrentPageIndex() - 1);

            Page pageTmp = readBookCinemaManager.getReadBookCinemaModel().getCurrentPage();

            int viewToDisplay = 0;

            // Lands on the last view of the previous page, so 4 views give index 3. An empty or
            // null view list gives 0.
            if (pageTmp != null && pageTmp.getViews() != null && pageTmp.getViews().size() > 1) {
                viewToDisplay = pageTmp.getViews().size() - 1;
            }

            readBookCinemaManager.getReadBookCinemaModel().setCurrentViewIndex(viewToDisplay);

            // On vérifie que this page precedente est autorisée à être jouée (peut-être que l'on vient d'une autre page).
            if (!checkNavigation()) {
                previous();

                // Sinon on affiche la page.
            } else {
                readBookCinemaManager.getReadBookCinemaActivity().displayPage();
            }

            // On vérifie que l'on a pas atteint le premier chapitre.
        } else if (readBookCinemaManager.getReadBookCinemaModel().getCurrentChapterIndex() > 0) {
            readBookCinemaManager.getReadBookCinemaModel().setCurrentChapterIndex(readBookCinemaManager.getReadBookCinemaModel().getCurrentChapterIndex() - 1);

            Chapter chapterTmp = readBookCinemaManager.getReadBookCinemaModel().getCurrentChapter();

            int pageToDisplay = 0;

            // Lands on the last page of the previous chapter, then on that page's last view.
            if (chapterTmp != null && chapterTmp.getPages() != null && chapterTmp.getPages().size() > 1) {
                pageToDisplay = chapterTmp.getPages().size() - 1;
            }

            readBookCinemaManager.getReadBookCinemaModel().setCurrentPageIndex(pageToDisplay);

            Page pageTmp = readBookCinemaManager.getReadBookCinemaModel().getCurrentPage();

            int viewToDisplay = 0;

            if (pageTmp != null && pageTmp.getViews() != null && pageTmp.getViews().size() > 1) {
                viewToDisplay = pageTmp.getViews().size() - 1;
            }

            readBookCinemaManager.getReadBookCinemaModel().setCurrentViewIndex(viewToDisplay);

            // On vérifie que this page precedente est autorisée à être jouée (peut-être que l'on vient d'une autre page).
            if (!checkNavigation()) {
                previous();

                // Sinon on affiche la page.
            } else {
                readBookCinemaManager.getReadBookCinemaActivity().displayPage();
            }

            // On arrête l'animation.
        } else {
            readBookCinemaManager.getReadBookCinemaModel().setAnimationInProgress(false);
        }
    }

    /**
     * Asks the API for the user's end page of this book. On a response it closes the links popup
     * and displays that page id. No error listener is given here.
     */
    public void goToEndPage() {
        APIJsonRequest<UserEndPage> request = new APIJsonRequest<UserEndPage>(UserEndPage.class,
                "user/" + App.getCurrentUser().getId() + "/book/" + readBookCinemaManager.getReadBookCinemaModel().getBook().getId() + "/end",
                APIJsonRequest.Method.GET,
                new Response.Listener<UserEndPage>() {
                    @Override
                    public void onResponse(UserEndPage endPage) {

                        // On cache le popup des liens.
                        readBookCinemaManager.getLinkManager().endLinksPopup();

                        // On met à jour l'id de la page actuel.
                        readBookCinemaManager.getReadBookCinemaModel().setPageId(endPage.getEndPageId());

                        // On affiche directement cette page, sans rien charger du livre.
                        readBookCinemaManager.getReadBookCinemaActivity().displayPage();
                    }
                });

        request.send();
    }

    /**
     * Progress is a percentage; 100 or more shows the end page. Otherwise it becomes a page number
     * across all chapters in order. With 120 pages, 42.5 gives round(51.0) = 51, the 52nd page. An
     * index equal to the page count, such as round(119.64) = 120, matches no page and leaves the
     * position unchanged.
     */
    public void updateNavigationWithProgress(float progress) {
        if(progress >= 100.0f) {
            readBookCinemaManager.getReadBookCinemaActivity().displayEndPage();

        } else {
            int progressIndex = Math.round((progress / 100.0f) * readBookCinemaManager.getReadBookCinemaModel().getPageCount());
            int currentIndex = 0;

            int chapterIndex = 0;
            int pageIndex = 0;

            for (Chapter chapter : readBookCinemaManager.getReadBookCinemaModel().getChapters()) {

                pageIndex = 0;

                for (Page page : chapter.getPages()) {

                    if (currentIndex == progressIndex) {
                        readBookCinemaManager.getReadBookCinemaModel().setCurrentChapterIndex(chapterIndex);
                        readBookCinemaManager.getReadBookCinemaModel().setCurrentPageIndex(pageIndex);
                        readBookCinemaManager.getReadBookCinemaModel().setCurrentViewIndex(0);

                        // On vérifie que cette page est autorisée à être jouée (peut-être que l'on vient d'une autre page).
                        if (!checkNavigation()) {
                            // If the landing page has a source page, previous() steps back from
                            // its first view to an earlier allowed page.
                            previous();

                            // Sinon on affiche la page.
                        } else {
                            readBookCinemaManager.getReadBookCinemaActivity().displayPage();
                        }

                        return;
                    }

                    currentIndex++;
                    pageIndex++;
                }

                chapterIndex++;
            }
        }
    }

    /**
     * False only when the current page has a non-zero source page id. A null page counts as
     * allowed.
     */
    public boolean checkNavigation() {
        boolean continueRead = true;

        Page page = readBookCinemaManager.getReadBookCinemaModel().getCurrentPage();

        // On vérifie que la page n'a pas de page source.
        if (page != null && page.getSourcePageId() != 0) {
            continueRead = false;
        }

        return continueRead;
    }
}
