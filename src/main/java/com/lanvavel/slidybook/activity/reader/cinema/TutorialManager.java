/*
 * Runs a three-step overlay tutorial on top of the cinema reader's main layout. startTutorial adds
 * a dimmed overlay and shows the first step. tutorialSecondStep and tutorialThirdStep each remove
 * the previous step's layout before adding theirs, so they must be called in order. endTutorial
 * removes the last step, records that the tutorial was seen and fades the overlay out.
 * tutorialInProgress is true from startTutorial until that fade finishes.
 */
package com.lanvavel.slidybook.activity.reader.cinema;

import android.widget.LinearLayout;

import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.layout.OverlayLayout;
import com.lanvavel.slidybook.layout.reader.cinema.tutorial.TutorialFirstStepLayout;
import com.lanvavel.slidybook.layout.reader.cinema.tutorial.TutorialSecondStepLayout;
import com.lanvavel.slidybook.layout.reader.cinema.tutorial.TutorialThirdStepLayout;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.global.DataManager;
import com.lanvavel.slidybook.tools.global.Device;
import com.lanvavel.slidybook.tools.helper.ResizerHelper;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.lang.ref.WeakReference;

public class TutorialManager
{

    private ReadBookCinemaManager readBookCinemaManager;

    /**
     * Package-private, so classes in this package can read or set it directly; it stays true
     * during the 300 ms fade-out and only turns false when the animation ends.
     */
    boolean                       tutorialInProgress          = false;

    private TutorialFirstStepLayout tutorialFirstStepLayout;
    private TutorialSecondStepLayout tutorialSecondStepLayout;
    private TutorialThirdStepLayout  tutorialThirdStepLayout;

    public TutorialManager(ReadBookCinemaManager readBookCinemaManager)
    {
        this.readBookCinemaManager = readBookCinemaManager;
    }

    public void startTutorial()
    {
        tutorialInProgress = true;

        // The overlay is stored on the activity rather than here, so endTutorial reads it back
        // from the activity to animate and remove it.
        readBookCinemaManager.getReadBookCinemaActivity().setTutorialOverlayLayout(new OverlayLayout(App.getContext()));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        readBookCinemaManager.getReadBookCinemaActivity().getReadBookCinemaMainLayout().addView(readBookCinemaManager.getReadBookCinemaActivity().getTutorialOverlayLayout(), layoutParams);
        readBookCinemaManager.getReadBookCinemaActivity().getTutorialOverlayLayout().applyOpacity();

        tutorialFirstStep();

    }

    public void tutorialFirstStep()
    {
        // Each step layout gets a weak reference to this manager instead of a strong one, so the
        // view alone does not keep the manager alive.
        tutorialFirstStepLayout = new TutorialFirstStepLayout(App.getContext(), new WeakReference<TutorialManager>(this));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        readBookCinemaManager.getReadBookCinemaActivity().getReadBookCinemaMainLayout().addView(tutorialFirstStepLayout, layoutParams);

        // The lookup searches the whole main layout after the step was added, so the id must
        // belong to this step's own content; later steps remove the previous step first, so only
        // the current step can match.
        LinearLayout readBookCinemaFirstStepTutorialLayout = (LinearLayout) readBookCinemaManager.getReadBookCinemaActivity().getReadBookCinemaMainLayout().findViewById(R.id.readBookCinemaFirstStepTutorialLayout);
        // The inner panel is sized to 30% of screen width by the full screen height, then padded
        // with 3 as ResizerHelper interprets it.
        ResizerHelper._resizeComponant(readBookCinemaFirstStepTutorialLayout, Device.getWidthOfScreenPercentage(30), Device.getHeightOfScreenPercentage(100));
        ResizerHelper.applyPadding(readBookCinemaFirstStepTutorialLayout, 3);
    }

    public void tutorialSecondStep()
    {
        // Removing the first step before adding the second keeps a single step layout on screen;
        // this relies on tutorialFirstStep having run, since that is the only place the field is
        // set.
        readBookCinemaManager.getReadBookCinemaActivity().getReadBookCinemaMainLayout().removeView(tutorialFirstStepLayout);
        tutorialSecondStepLayout = new TutorialSecondStepLayout(App.getContext(), new WeakReference<TutorialManager>(this));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        readBookCinemaManager.getReadBookCinemaActivity().getReadBookCinemaMainLayout().addView(tutorialSecondStepLayout, layoutParams);

        LinearLayout readBookCinemaSecondStepTutorialLayout = (LinearLayout) readBookCinemaManager.getReadBookCinemaActivity().getReadBookCinemaMainLayout().findViewById(R.id.readBookCinemaSecondStepTutorialLayout);
        ResizerHelper._resizeComponant(readBookCinemaSecondStepTutorialLayout, Device.getWidthOfScreenPercentage(30), Device.getHeightOfScreenPercentage(100));
        ResizerHelper.applyPadding(readBookCinemaSecondStepTutorialLayout, 3);
    }

    public void tutorialThirdStep()
    {
        readBookCinemaManager.getReadBookCinemaActivity().getReadBookCinemaMainLayout().removeView(tutorialSecondStepLayout);
        tutorialThirdStepLayout = new TutorialThirdStepLayout(App.getContext(), new WeakReference<TutorialManager>(this));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        readBookCinemaManager.getReadBookCinemaActivity().getReadBookCinemaMainLayout().addView(tutorialThirdStepLayout, layoutParams);

        // Unlike the first two steps, the third panel keeps its layout-defined size and only gets
        // padding.
        LinearLayout readBookCinemaThirdStepTutorialLayout = (LinearLayout) readBookCinemaManager.getReadBookCinemaActivity().getReadBookCinemaMainLayout().findViewById(R.id.readBookCinemaThirdStepTutorialLayout);
        ResizerHelper.applyPadding(readBookCinemaThirdStepTutorialLayout, 3);

    }

    public void endTutorial()
    {
        // The completion flag is saved before any view work, so the tutorial counts as seen even
        // if the fade never finishes.
        DataManager.addBoolean("readBookCinemaTutorial", true);

        readBookCinemaManager.getReadBookCinemaActivity().getReadBookCinemaMainLayout().removeView(tutorialThirdStepLayout);

        // Fade out the overlay, then remove it
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(readBookCinemaManager.getReadBookCinemaActivity().getTutorialOverlayLayout(),
                                                               "alpha",
                                                               ViewHelper.getAlpha(readBookCinemaManager.getReadBookCinemaActivity().getTutorialOverlayLayout()),
                                                               0);
        // Starting from the overlay's current alpha rather than a fixed 1 avoids a visible jump;
        // 300 ms is the whole fade.
        objectAnimator.setDuration(300);
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation)
            {

            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                // Removal and clearing the flag wait for the fade to end, because the view must
                // stay attached while its alpha animates; until then isTutorialInProgress keeps
                // returning true.
                readBookCinemaManager.getReadBookCinemaActivity().getReadBookCinemaMainLayout().removeView(readBookCinemaManager.getReadBookCinemaActivity().getTutorialOverlayLayout());
                tutorialInProgress = false;

            }

            @Override
            public void onAnimationCancel(Animator animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {

            }
        });
        objectAnimator.start();

    }

    public ReadBookCinemaManager getReadBookCinemaManager() {
        return readBookCinemaManager;
    }

    public void setTutorialInProgress(boolean tutorialInProgress) {
        this.tutorialInProgress = tutorialInProgress;
    }

    public boolean isTutorialInProgress() {
        return tutorialInProgress;
    }

}
