package com.lanvavel.slidybook.activity.reader.cinema;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.tools.global.DataManager;
import com.lanvavel.slidybook.tools.global.Device;
import com.lanvavel.slidybook.tools.helper.ButtonHelper;
import com.lanvavel.slidybook.tools.helper.ResizerHelper;
import com.lanvavel.slidybook.view.customseekbar.CustomSeekBar;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

/**
 * Drives the cinema reader's overlay menu and the next, previous and menu touch areas. It keeps
 * menuDisplayed in step with which menu parts are clickable.
 */
public class MenuManager {

    /**
     * Flips as soon as displayMenu or hideMenu is called, before the 300 ms fades finish, so the
     * touch listeners already see the new state during a fade.
     */
    private boolean menuDisplayed = false;

    private ReadBookCinemaManager readBookCinemaManager;

    private View contentView;
    private Button menuViewButton;
    private FrameLayout readBookCinemaMenuFrameLayout;
    private LinearLayout readBookCinemaMenuOverlayLinearLayout;
    private ImageButton exitButton;
    private ImageButton soundButton;
    private Button nextViewButton;
    private Button previousViewButton;
    private Button readBookCinemaMenuExitButtonArea;
    private Button readBookCinemaMenuSoundButtonArea;

    /**
     * Percentages of screen width and height used by initInterfaceAfterOrientationChange. Next and
     * previous each cover half the width. The arrow height and the settings height add up to 100.
     */
    public static int READ_BOOK_CINEMA_PREVIOUS_BUTTON_WIDTH_PERCENTAGE = 50;
    public static int READ_BOOK_CINEMA_PREVIOUS_BUTTON_HEIGHT_PERCENTAGE = 85;
    public static int READ_BOOK_CINEMA_NEXT_BUTTON_WIDTH_PERCENTAGE = 50;
    public static int READ_BOOK_CINEMA_NEXT_BUTTON_HEIGHT_PERCENTAGE = 85;
    public static int READ_BOOK_CINEMA_SETTINGS_BUTTON_WIDTH_PERCENTAGE = 100;
    public static int READ_BOOK_CINEMA_SETTINGS_BUTTON_HEIGHT_PERCENTAGE = 15;
    public static int READ_BOOK_CINEMA_EXIT_BUTTON_MARGIN = 3;
    public static int READ_BOOK_CINEMA_SOUND_BUTTON_MARGIN = 3;

    private LinearLayout readBookCinemaInformationsLayout;
    private CustomSeekBar readBookCinemaCustomSeekBar;

    public MenuManager(ReadBookCinemaManager readBookCinemaManager) {
        super();

        this.readBookCinemaManager = readBookCinemaManager;
        contentView = readBookCinemaManager.getReadBookCinemaActivity().getContentView();

        menuViewButton = (Button) contentView.findViewById(R.id.readBookCinemaMenuViewButton);
        readBookCinemaMenuFrameLayout = (FrameLayout) contentView.findViewById(R.id.readBookCinemaMenuFrameLayout);
        readBookCinemaMenuOverlayLinearLayout = (LinearLayout) contentView.findViewById(R.id.readBookCinemaMenuOverlayLinearLayout);
        exitButton = (ImageButton) contentView.findViewById(R.id.readBookCinemaMenuExitButton);
        soundButton = (ImageButton) contentView.findViewById(R.id.readBookCinemaMenuSoundButton);
        nextViewButton = (Button) contentView.findViewById(R.id.readBookCinemaNextViewButton);
        previousViewButton = (Button) contentView.findViewById(R.id.readBookCinemaPreviousViewButton);
        readBookCinemaMenuExitButtonArea = (Button) contentView.findViewById(R.id.readBookCinemaMenuExitButtonArea);
        readBookCinemaMenuSoundButtonArea = (Button) contentView.findViewById(R.id.readBookCinemaMenuSoundButtonArea);
        readBookCinemaInformationsLayout = (LinearLayout) contentView.findViewById(R.id.readBookCinemaInformationsLayout);
        readBookCinemaCustomSeekBar = (CustomSeekBar) contentView.findViewById(R.id.readBookCinemaCustomSeekBar);

        // Chargement des préférénces de l'utilisateurs.
        readBookCinemaManager.getReadBookCinemaModel().setSoundEnabled(DataManager.getBoolean("soundEnabled", true));

        // initActions must run before initInterface, and both need every view found above.
        // findViewById returns null for a missing id, and the listener setup would then throw
        // NullPointerException.
        initActions();
        initInterface();
    }

    private void initActions() {
        // Acts only on ACTION_UP and only when no animation is running. The flag is set before
        // next() so a second tap cannot start another step. In next() only the end-of-book branch
        // clears it again.
        nextViewButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // On vérifie si aucune animation est en cours et que l'utilisateur a lever son
                // doigt (ce qui est essentiel pour ne pas passer 2 fois cette condition et
                // provoquer ainsi un bug).
                if (!readBookCinemaManager.getReadBookCinemaModel().isAnimationInProgress() && event.getAction() == MotionEvent.ACTION_UP) {
                    Log.d("CINEMADEBUG", "onTouch -> displayNextView");

                    // On vérifie si le menu est affiché.
                    if (menuDisplayed) {

                        // On cache le menu.
                        hideMenu();
                    }

                    // On indique qu'une animation est en cours.
                    readBookCinemaManager.getReadBookCinemaModel().setAnimationInProgress(true);

                    readBookCinemaManager.getNavigationManager().next();

                }
                // Returning false leaves the event unconsumed, so the button's own touch handling
                // still runs after this listener.
                return false;
            }
        });


        // Mirrors the next button, calling previous() instead. previous() clears the flag itself
        // only when it is already at the very first view.
        previousViewButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // On vérifie si aucune animation est en cours et que l'utilisateur a lever son
                // doigt (ce qui est essentiel pour ne pas passer 2 fois cette condition et
                // provoquer ainsi un bug).
                if (!readBookCinemaManager.getReadBookCinemaModel().isAnimationInProgress()&& event.getAction() == MotionEvent.ACTION_UP) {

                    // On vérifie si le menu est affiché.
                    if (menuDisplayed) {

                        // On cache le menu.
                        hideMenu();
                    }

                    // On indique qu'une animation est en cours.
                    readBookCinemaManager.getReadBookCinemaModel().setAnimationInProgress(true);

                    readBookCinemaManager.getNavigationManager().previous();

                }
                return false;
            }
        });

        // This strip can only open the menu. Closing goes through the menu frame or the two corner
        // areas.
        menuViewButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // On vérifie si l'utilisateur a lever son doigt (ce qui est essentiel pour ne pas
                // passer 2 fois cette condition et provoquer ainsi un bug).
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    // On vérifie si le menu est affiché.
                    if (!menuDisplayed) {
                        displayMenu();
                    }
                }
                return false;
            }
        });

        // The corner area toggles the menu. The exit button inside it only gets clicks while the
        // menu is shown, because only displayMenu makes it clickable.
        readBookCinemaMenuExitButtonArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // On vérifie si l'utilisateur a lever son doigt (ce qui est essentiel pour ne pas
                // passer 2 fois cette condition et provoquer ainsi un bug).
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    // On vérifie si le menu est affiché.
                    if (menuDisplayed) {

                        // On cache le menu.
                        hideMenu();
                    } else {
                        displayMenu();
                    }
                }
                return false;
            }
        });

        readBookCinemaMenuSoundButtonArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // On vérifie si l'utilisateur a lever son doigt (ce qui est essentiel pour ne pas
                // passer 2 fois cette condition et provoquer ainsi un bug).
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    // On vérifie si le menu est affiché.
                    if (menuDisplayed) {

                        // On cache le menu.
                        hideMenu();
                    } else {
                        displayMenu();
                    }
                }
                return false;
            }
        });

        // A tap on the open menu frame closes it. The frame is clickable only between displayMenu
        // and hideMenu.
        readBookCinemaMenuFrameLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // On vérifie si l'utilisateur a lever son doigt (ce qui est essentiel pour ne pas
                // passer 2 fois cette condition et provoquer ainsi un bug).
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    // On vérifie si le menu est affiché.
                    if (menuDisplayed) {

                        // On cache le menu.
                        hideMenu();
                    }
                }
                return false;
            }
        });

        // cleanActivity runs before finish so the activity's own teardown happens first.
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                readBookCinemaManager.getReadBookCinemaActivity().cleanActivity();
                readBookCinemaManager.getReadBookCinemaActivity().finish();
            }
        });

        soundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                readBookCinemaManager.getReadBookCinemaActivity().toggleSound();
            }
        });
    }

    /**
     * The two corner areas are squares of 30% of the screen width in portrait and 30% of the
     * height in landscape. On a 1080 px wide portrait screen that is 324×324. They are sized only
     * here, not in initInterfaceAfterOrientationChange.
     */
    private void initInterface() {
        Button readBookCinemaMenuExitButtonArea = (Button) contentView.findViewById(R.id.readBookCinemaMenuExitButtonArea);
        Button readBookCinemaMenuSoundButtonArea = (Button) contentView.findViewById(R.id.readBookCinemaMenuSoundButtonArea);

        // The margin arguments are passed in the same order to ResizerHelper.applyMargin. The exit
        // button gets the first two and the sound button the middle two, so they sit on opposite
        // sides.
        ResizerHelper.applyMargin(exitButton, READ_BOOK_CINEMA_EXIT_BUTTON_MARGIN, READ_BOOK_CINEMA_EXIT_BUTTON_MARGIN, 0, 0);
        ButtonHelper.addTouchEffect(exitButton);

        ResizerHelper.applyMargin(soundButton, 0, READ_BOOK_CINEMA_SOUND_BUTTON_MARGIN, READ_BOOK_CINEMA_SOUND_BUTTON_MARGIN, 0);
        ButtonHelper.addTouchEffect(soundButton);

        ResizerHelper.applyMargin(readBookCinemaInformationsLayout, 0, 0, 0, 3);

        // Calls the rotation sizing here too, so the first layout matches what a later rotation
        // recomputes.
        initInterfaceAfterOrientationChange();

        if (Device.isOrientationPortrait()) {
            ResizerHelper._resizeComponant(readBookCinemaMenuExitButtonArea, Device.getWidthOfScreenPercentage(30), Device.getWidthOfScreenPercentage(30));
            ResizerHelper._resizeComponant(readBookCinemaMenuSoundButtonArea, Device.getWidthOfScreenPercentage(30), Device.getWidthOfScreenPercentage(30));
        } else {
            ResizerHelper._resizeComponant(readBookCinemaMenuExitButtonArea, Device.getHeightOfScreenPercentage(30), Device.getHeightOfScreenPercentage(30));
            ResizerHelper._resizeComponant(readBookCinemaMenuSoundButtonArea, Device.getHeightOfScreenPercentage(30), Device.getHeightOfScreenPercentage(30));
        }

        // The icon follows the sound setting that the constructor loaded from the saved
        // preference. This must run after that load.
        if (!readBookCinemaManager.getReadBookCinemaModel().isSoundEnabled()) {
            soundButton.setImageResource(R.drawable.reader_sound_disabled);
        } else {
            soundButton.setImageResource(R.drawable.reader_sound_enabled);
        }
    }

    /**
     * Recomputes sizes from the current screen dimensions; call it after each orientation change.
     * If the helpers return that share of width and height, a 1080×1920 screen gives each arrow
     * 540×1632 and the settings strip 1080×288. The 85% arrows plus the 15% strip fill the full
     * height.
     */
    public void initInterfaceAfterOrientationChange() {

        // Resize de la flèche suivant.
        ResizerHelper._resizeComponant(nextViewButton, Device.getWidthOfScreenPercentage(READ_BOOK_CINEMA_NEXT_BUTTON_WIDTH_PERCENTAGE), Device.getHeightOfScreenPercentage(READ_BOOK_CINEMA_NEXT_BUTTON_HEIGHT_PERCENTAGE));

        // Resize de la flèche précédent.
        ResizerHelper._resizeComponant(previousViewButton, Device.getWidthOfScreenPercentage(READ_BOOK_CINEMA_PREVIOUS_BUTTON_WIDTH_PERCENTAGE), Device.getHeightOfScreenPercentage(READ_BOOK_CINEMA_PREVIOUS_BUTTON_HEIGHT_PERCENTAGE));

        // Resize du bouton réglage.
        ResizerHelper._resizeComponant(menuViewButton, Device.getWidthOfScreenPercentage(READ_BOOK_CINEMA_SETTINGS_BUTTON_WIDTH_PERCENTAGE), Device.getHeightOfScreenPercentage(READ_BOOK_CINEMA_SETTINGS_BUTTON_HEIGHT_PERCENTAGE));

        // Resize du menu settings.
        ResizerHelper._resizeComponant(readBookCinemaMenuFrameLayout, ViewGroup.LayoutParams.MATCH_PARENT, Device.getHeightOfScreenPercentage(READ_BOOK_CINEMA_SETTINGS_BUTTON_HEIGHT_PERCENTAGE));
    }

    /**
     * State and clickability switch at once. Then every part fades in over 300 ms, starting from
     * alpha 0 each call: the frame to 1, the others to 0.9.
     */
    public void displayMenu() {
        menuDisplayed = true;

        readBookCinemaMenuFrameLayout.setVisibility(View.VISIBLE);
        menuViewButton.setVisibility(View.GONE);
        menuViewButton.setClickable(false);
        readBookCinemaMenuFrameLayout.setVisibility(View.VISIBLE);
        readBookCinemaMenuFrameLayout.setClickable(true);
        exitButton.setVisibility(View.VISIBLE);
        exitButton.setClickable(true);
        soundButton.setVisibility(View.VISIBLE);
        soundButton.setClickable(true);
        readBookCinemaInformationsLayout.setVisibility(View.VISIBLE);
        readBookCinemaInformationsLayout.setClickable(true);

        // The seek bar takes taps only while the menu is shown.
        readBookCinemaCustomSeekBar.setClickable(true);

        // On lance l'animation d'apparition.
        ObjectAnimator readBookCinemaMenuOverlayLinearLayoutAnimation = ObjectAnimator.ofFloat(readBookCinemaMenuOverlayLinearLayout, "alpha", 0f, .9f);
        readBookCinemaMenuOverlayLinearLayoutAnimation.setDuration(300);
        readBookCinemaMenuOverlayLinearLayoutAnimation.start();

        // On lance l'animation d'apparition.
        ObjectAnimator readBookCinemaMenuFrameLayoutAnimation = ObjectAnimator.ofFloat(readBookCinemaMenuFrameLayout, "alpha", 0f, 1f);
        readBookCinemaMenuFrameLayoutAnimation.setDuration(300);
        readBookCinemaMenuFrameLayoutAnimation.start();

        // On lance l'animation d'apparition.
        ObjectAnimator exitButtonAnimation = ObjectAnimator.ofFloat(exitButton, "alpha", 0f, .9f);
        exitButtonAnimation.setDuration(300);
        exitButtonAnimation.start();

        // On lance l'animation d'apparition.
        ObjectAnimator soundButtonAnimation = ObjectAnimator.ofFloat(soundButton, "alpha", 0f, .9f);
        soundButtonAnimation.setDuration(300);
        soundButtonAnimation.start();

        // On lance l'animation d'apparition.
        ObjectAnimator readBookCinemaInformationsLayoutAnimation = ObjectAnimator.ofFloat(readBookCinemaInformationsLayout, "alpha", 0f, .9f);
        readBookCinemaInformationsLayoutAnimation.setDuration(300);
        readBookCinemaInformationsLayoutAnimation.start();
    }

    /**
     * Clickability is dropped at once so taps during the fade-out fall through. The parts stay
     * visible until the overlay fade ends.
     */
    public void hideMenu() {
        menuDisplayed = false;

        readBookCinemaMenuFrameLayout.setClickable(false);
        exitButton.setClickable(false);
        soundButton.setClickable(false);
        readBookCinemaInformationsLayout.setClickable(false);

        menuViewButton.setVisibility(View.VISIBLE);
        menuViewButton.setClickable(true);

        readBookCinemaCustomSeekBar.setClickable(false);

        // On lance l'animation de disparition.
        ObjectAnimator readBookCinemaMenuOverlayLinearLayoutAnimation = ObjectAnimator.ofFloat(readBookCinemaMenuOverlayLinearLayout, "alpha", .9f, 0f);
        readBookCinemaMenuOverlayLinearLayoutAnimation.setDuration(300);

        // Only the overlay animation carries the listener. All fades last 300 ms, so its end marks
        // the end of the hide.
        readBookCinemaMenuOverlayLinearLayoutAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // A menu shown again before this fade ends keeps its parts.
                if (menuDisplayed) {
                    return;
                }
                // The frame becomes INVISIBLE and keeps its layout space. The buttons and the
                // information layout become GONE.
                readBookCinemaMenuFrameLayout.setVisibility(View.INVISIBLE);
                exitButton.setVisibility(View.GONE);
                soundButton.setVisibility(View.GONE);
                readBookCinemaInformationsLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        readBookCinemaMenuOverlayLinearLayoutAnimation.start();

        // On lance l'animation de disparition.
        ObjectAnimator readBookCinemaMenuFrameLayoutAnimation = ObjectAnimator.ofFloat(readBookCinemaMenuFrameLayout, "alpha", 1f, 0f);
        readBookCinemaMenuFrameLayoutAnimation.setDuration(300);
        readBookCinemaMenuFrameLayoutAnimation.start();

        // On lance l'animation de disparition.
        ObjectAnimator exitButtonAnimation = ObjectAnimator.ofFloat(exitButton, "alpha", .9f, 0f);
        exitButtonAnimation.setDuration(300);
        exitButtonAnimation.start();

        // On lance l'animation de disparition.
        ObjectAnimator soundButtonAnimation = ObjectAnimator.ofFloat(soundButton, "alpha", .9f, 0f);
        soundButtonAnimation.setDuration(300);
        soundButtonAnimation.start();

        // On lance l'animation de disparition.
        ObjectAnimator readBookCinemaInformationsLayoutAnimation = ObjectAnimator.ofFloat(readBookCinemaInformationsLayout, "alpha", .9f, 0f);
        readBookCinemaInformationsLayoutAnimation.setDuration(300);
        readBookCinemaInformationsLayoutAnimation.start();
    }
}
