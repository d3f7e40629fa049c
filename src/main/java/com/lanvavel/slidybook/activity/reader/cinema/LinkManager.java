package com.lanvavel.slidybook.activity.reader.cinema;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.Response;
import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.layout.OverlayLayout;
import com.lanvavel.slidybook.model.Link;
import com.lanvavel.slidybook.model.reader.cinema.View;
import com.lanvavel.slidybook.tools.api.v3.APIJsonRequest;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.global.Device;
import com.lanvavel.slidybook.tools.helper.ResizerHelper;
import com.lanvavel.slidybook.view.form.LinkButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Decides what follows the current view from its links: an end link goes to the end page, a direct
 * link jumps to its destination page, otherwise a popup shows the question (parent id 0) and its
 * sorted answers.
 */
public class LinkManager {

    private Link currentLink = null;
    private List<String> colors = new ArrayList<>();
    private boolean overlayDisplayed = false;
    private OverlayLayout overlayLayout;
    private PopupWindow popupWindow;

    private final int LINK_MANAGER_LAYOUT_POPUP_PADDING = 5;
    private final int LINK_MANAGER_LAYOUT_MARGIN = 3;
    private final int LINK_MANAGER_LAYOUT_POPUP_WIDTH_TABLET = 50;
    private final int LINK_MANAGER_LAYOUT_POPUP_WIDTH_SMARTPHONE = 90;

    private ReadBookCinemaManager readBookCinemaManager;

    /**
     * Constructeur commun du link manager.
     * @param readBookCinemaManager Le cinemaManager.
     */
    public LinkManager(ReadBookCinemaManager readBookCinemaManager) {

        // The order of these colors matches the order of the sorted answers: the first answer gets
        // the first color.
        this.readBookCinemaManager = readBookCinemaManager;

        // On ajoute les couleurs.
        colors.add("#e72b4e");
        colors.add("#e9bc47");
        colors.add("#985c90");
        colors.add("#2bb6b3");

    }

    /**
     * Permet de regarder si ce sont les derniers liens de l'histoire.
     * @return Renvoie vrai si un lien de fin a été trouvé, faux sinon.
     */
    public boolean checkLastLinks() {

        View view = readBookCinemaManager.getReadBookCinemaModel().getCurrentView();

        if (view != null && view.getLinks() != null && view.getLinks().size() > 0) {

            for (Link link : view.getLinks()) {

                // The first link with a non-zero last flag sends the reader to the end page and
                // stops the search.
                if (link.getLast() == 0) {

                    continue;

                }

                // On redirige sur la page de fin.
                readBookCinemaManager.getNavigationManager().goToEndPage();

                return true;

            }

        }

        return false;

    }

    /**
     * Permet de regarder si il existe des liens directs.
     * @return Renvoie vrai si un lien direct a été trouvé, faux sinon.
     */
    public boolean checkDirectLinks() {

        View view = readBookCinemaManager.getReadBookCinemaModel().getCurrentView();

        Link foundLink = null;

        if (view != null && view.getLinks() != null && view.getLinks().size() > 0) {

            for (Link link : view.getLinks()) {

                // Only the first link with a non-zero direct flag is followed. Any later direct
                // links are ignored.
                if (link.getDirect() == 0) {

                    continue;

                }

                Log.d("LinkManager", "Lien de fin détecté.");

                foundLink = link;


                break;

            }

        }

        if (foundLink != null) {

            // On redirige sur la page suivante.
            readBookCinemaManager.getReadBookCinemaModel().setPageId(foundLink.getDestPageId());
            // The view index is reset so the destination page starts at its first view.
            readBookCinemaManager.getReadBookCinemaModel().setCurrentViewIndex(0);
            return true;

        }

        return false;

    }

    /**
     * Permet de regarder si les liens existent bien.
     * @return Renvoie vrai si les liens existent bien, faux sinon.
     */
    public boolean checkLinks() {

        View view = readBookCinemaManager.getReadBookCinemaModel().getCurrentView();

        if (view != null && view.getLinks() != null && view.getLinks().size() > 0) {

            // On récupère la question (lien de parent 0).
            for (Link link : view.getLinks()) {

                // If several links have parent id 0, the last one in the list becomes the
                // question. currentLink is only assigned here, never cleared.
                if (link.getParentLinkId() == 0) {

                    // On affecte la question à la variable.
                    currentLink = link;

                }

            }

        }

        // S'il n'y a pas de question ou de réponses associées, on n'affiche rien.
        return currentLink != null && getAnswers().size() != 0;

    }

    /**
     * Permet de récupérer les réponses d'une question.
     * @return Renvoie les réponses de la question.
     */
    private List<Link> getAnswers() {

        // Returns an empty list when the view has no links. The result is ordered by
        // Link.LinkComparator, and that order also decides which color each answer gets.
        List<Link> answers = new ArrayList<>();
        View view = readBookCinemaManager.getReadBookCinemaModel().getCurrentView();

        if (view != null && view.getLinks() != null && view.getLinks().size() > 0) {

            // On charge les réponses.
            for (Link link : view.getLinks()) {

                // Requires currentLink to be non-null. Answers are the links of the current view
                // whose parent id equals the current link's id.
                if (link.getParentLinkId() == currentLink.getId()) {

                    answers.add(link);

                }

            }

        }

        // On effectue un tri sur les réponses.
        Collections.sort(answers, new Link.LinkComparator());

        return answers;

    }

    /**
     * Cette méthode permet d'afficher la popup des liens.
     */
    public void displayLinksPopup() {

        // Si la popup est déjà affiché, on l'arrête.
        if (popupWindow != null) {

            // A follow-up question calls this method again. Dismissing the previous window keeps
            // popups from stacking, and the overlay is not added twice because displayOverlay()
            // checks its flag.
            popupWindow.dismiss();

        }

        Log.d("LINK", "displayLinksPopup");

        // On initialise le layout des liens.
        LayoutInflater layoutInflater = LayoutInflater.from(App.getContext());

        // On récupère le layout de la popup.
        android.view.View popupView = layoutInflater.inflate(R.layout.global_popup, null);

        // On crée la popup.
        popupWindow = new PopupWindow(popupView, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

        // On initialise le bouton de fermeture de la popup.
        ImageButton popupCloseButton = (ImageButton) popupView.findViewById(R.id.globalPopupCloseButton);

        // On ajoute l'évènement au bouton de fermeture.
        popupCloseButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // Closing by hand also clears the animation-in-progress flag, through
                // endLinksPopup().
                endLinksPopup();
            }
        });

        int linkPageHeight = Math.round(Math.min(Device.getScreenSize().x, Device.getScreenSize().y) / 10.0F);

        LinearLayout popupContainer = (LinearLayout) popupView.findViewById(R.id.globalPopupContainerLayout);

        LinearLayout popupLinks = (LinearLayout) layoutInflater.inflate(R.layout.activity_read_book_cinema_links_popup, null);

        popupContainer.addView(popupLinks);

        TextView popupLinksQuestionTextView = (TextView) popupLinks.findViewById(R.id.popupLinksQuestionTextView);
        popupLinksQuestionTextView.setText(currentLink.getPopupTitle());

        int width = Device.getScreenSize().x < Device.getScreenSize().y ? Device.getScreenSize().x : Device.getScreenSize().y;

        if (Device.isTablet()) {

            // On applique un format adapté.
            popupLinksQuestionTextView.setTextAppearance(App.getContext(), android.R.style.TextAppearance_Medium);

        }
        else {

            // On applique un format adapté.
            popupLinksQuestionTextView.setTextAppearance(App.getContext(), android.R.style.TextAppearance_Small);

        }

        // On change la couleur du texte.
        popupLinksQuestionTextView.setTextColor(Color.BLACK);

        ResizerHelper.applyPadding(popupLinks, LINK_MANAGER_LAYOUT_POPUP_PADDING, 10, LINK_MANAGER_LAYOUT_POPUP_PADDING, LINK_MANAGER_LAYOUT_POPUP_PADDING);
        ResizerHelper.applyMargin(popupLinksQuestionTextView, 0, 0, 0, LINK_MANAGER_LAYOUT_MARGIN);

        // On récupère les réponses.
        List<Link> links = getAnswers();

        // On récupère le layout contenant les réponses.
        final LinearLayout popupLinksAnswersLinearLayout = (LinearLayout) popupLinks.findViewById(R.id.popupLinksAnswersLinearLayout);

        // On parcourt les réponses.
        for (int i = 0; i < links.size(); i++) {

            // On récupère la réponse courante.
            final Link link = links.get(i);

            // On récupère la couleur de la réponse, gris par défaut.
            String color = "#cccccc";
            // Only the first four answers get a distinct color. For example, the fifth answer (i =
            // 4) falls back to gray #cccccc.
            if (colors != null && i < colors.size()) {
                color = colors.get(i);
            }

            // On initialise le bouton de la réponse.
            final LinkButton linkButton = new LinkButton(App.getContext());
            linkButton.setText(link.getPopupText());

            // On applique le background de la réponse.
            linkButton.setBackgroundResource(R.drawable.global_rounded);
            // This cast only holds while R.drawable.global_rounded is a shape drawable, which
            // loads as a GradientDrawable. mutate() gives this button its own state, so its
            // color is not shared with the other answers.
            final GradientDrawable drawable = (GradientDrawable) linkButton.getBackground().mutate();
            drawable.setColor(Color.parseColor(color));

            // On set le tag du bouton avec le lien.
            linkButton.setTag(link);

            // On ajoute le bouton au parent.
            popupLinksAnswersLinearLayout.addView(linkButton);

            // On ajoute un évènement au clic.
            linkButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    answerSelected(v);
                }
            });

        }

        // On affiche la popup.
        popupWindow.showAtLocation(readBookCinemaManager.getReadBookCinemaActivity().getReadBookCinemaFrameLayout(), Gravity.CENTER, 0, 0);

        // On installe l'overlay.
        displayOverlay();

    }

    /**
     * Cette méthode permet de fermer la popup des liens.
     */
    public void endLinksPopup() {

        // Si la popup est déjà affiché, on l'arrête.
        if (popupWindow != null) {

            // Can be called when no popup was ever shown: both the dismiss and the overlay removal
            // check their state first.
            popupWindow.dismiss();

        }

        // On désactive l'overlay.
        hideOverlay();

        // On indique que l'animation n'est plus en cours.
        readBookCinemaManager.getReadBookCinemaModel().setAnimationInProgress(false);

    }

    /**
     * Cette méthode déclenche une action lorsque l'utilisateur clique sur une réponse.
     * @param v La vue du bouton.
     */
    public void answerSelected(android.view.View v) {

        // On récupère le bouton contenant le lien.
        final LinkButton linkButton = (LinkButton) v;

        // On récupère le lien contenu dans le bouton.
        final Link link = (Link) linkButton.getTag();

        // On définit le lien courant.
        currentLink = link;

        // On crée la requête.
        APIJsonRequest<Object> request = new APIJsonRequest<>(Object.class, "user/" + App.getCurrentUser().getId() + "/link", APIJsonRequest.Method.POST, new Response.Listener<Object>() {
            // Runs once the server has accepted the choice. getAnswers() now returns the children
            // of the chosen answer, because currentLink was switched to that answer before the
            // request was sent.
            @Override
            public void onResponse(Object response) {

                // On vérifie si le lien menait à la dernière page.
                if (link.getLast() == 1) {

                    // An end link takes priority: the reader goes to the end page even if this
                    // answer has follow-up answers.
                    readBookCinemaManager.getNavigationManager().goToEndPage();
                    return;

                }

                // On récupère les réponses.
                List<Link> links = getAnswers();

                // On vérifie si le lien amène à d'autres réponses.
                if (links != null && links.size() != 0) {

                    // On affiche une autre question.
                    displayLinksPopup();

                } else {

                    // On ferme la popup.
                    endLinksPopup();

                    // On redirige vers la page suivante.
                    readBookCinemaManager.getReadBookCinemaModel().setPageId(link.getDestPageId());
                    // The page id must be set before displayPage() so the destination page is the
                    // one shown. endLinksPopup() has already cleared the animation flag.
                    readBookCinemaManager.getReadBookCinemaActivity().displayPage();

                }

            }
        });

        // On ajoute le lien à la requête.
        request.addParam("linkId", String.valueOf(link.getId()));

        // On envoie la requête.
        request.send();

    }

    /**
     * Cette méthode permet d'afficher l'overlay.
     */
    public void displayOverlay() {

        // On vérifie s'il n'est pas déjà affiché.
        if (!overlayDisplayed) {

            // On initialise le layout.
            overlayLayout = new OverlayLayout(App.getContext());

            // On définit la mise en page.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Device.getScreenSize().x, Device.getScreenSize().y);

            // On ajoute l'overlay.
            readBookCinemaManager.getReadBookCinemaActivity().getReadBookCinemaFrameLayout().addView(overlayLayout, layoutParams);

            // On attribut une opacité au layout.
            overlayLayout.applyOpacity();

            // This flag keeps repeated calls from adding a second overlay to the frame layout.
            overlayDisplayed = true;

        }

    }

    /**
     * Cette méthode permet de cacher l'overlay.
     */
    public void hideOverlay() {

        // On vérifie s'il est bien affiché.
        if (overlayDisplayed) {

            // On retire l'opacité.
            overlayLayout.removeOpacity();

            // On retire l'overlay.
            readBookCinemaManager.getReadBookCinemaActivity().getReadBookCinemaFrameLayout().removeView(overlayLayout);

            // After this reset, a later displayOverlay() call creates a new OverlayLayout instead
            // of reusing the removed one.
            overlayDisplayed = false;

        }

    }

}
