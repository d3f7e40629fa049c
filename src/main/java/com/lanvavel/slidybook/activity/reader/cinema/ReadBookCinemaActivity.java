/*
 * Runs a cinema-style book reader that fetches the book's chapter and page structure from the API
 * and restores reading progress. It then downloads the current page, loads its image from the
 * bitmap memory cache or from storage, and animates a pan and zoom onto the page's current view.
 * When that animation ends it adds the view's overlay images (displayables) and starts its sounds.
 * All reading state lives in the ReadBookCinemaManager's model (book, chapters, current
 * chapter/page/view indices, last animated positions and scales, displayable list), which this
 * activity and the manager's sub-managers share. Calls run in a fixed order: onCreate stores the
 * intent's book, then loadBook, initSeekBarWithData, restoreProgress, displayPage, downloadPage,
 * loadImage, getImageSize, startReading, displayView. cleanActivity saves progress online and
 * frees bitmaps, caches and music when the reader is left through back or the end page.
 */
package com.lanvavel.slidybook.activity.reader.cinema;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.activity.AbstractActivity;
import com.lanvavel.slidybook.layout.OverlayLayout;
import com.lanvavel.slidybook.model.Book;
import com.lanvavel.slidybook.model.Chapter;
import com.lanvavel.slidybook.model.global.Config;
import com.lanvavel.slidybook.model.reader.cinema.Displayable;
import com.lanvavel.slidybook.model.reader.cinema.Page;
import com.lanvavel.slidybook.model.reader.cinema.Soundv3;
import com.lanvavel.slidybook.model.reader.cinema.View;
import com.lanvavel.slidybook.tools.LruCacheHelper;
import com.lanvavel.slidybook.tools.MemoryHelper;
import com.lanvavel.slidybook.tools.api.v3.APIErrorListener;
import com.lanvavel.slidybook.tools.api.v3.APIJsonRequest;
import com.lanvavel.slidybook.tools.api.v3.ApiError;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.global.DataManager;
import com.lanvavel.slidybook.tools.global.Device;
import com.lanvavel.slidybook.tools.helper.file.FileHelper;
import com.lanvavel.slidybook.tools.image.BitmapUtils;
import com.lanvavel.slidybook.tools.sound.SoundManager;
import com.lanvavel.slidybook.view.CinemaImageView;
import com.lanvavel.slidybook.view.customseekbar.CustomSeekBar;
import com.lanvavel.slidybook.view.customseekbar.OnCustomSeekBarListener;
import com.google.gson.Gson;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.PropertyValuesHolder;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ReadBookCinemaActivity extends AbstractActivity {

    /**
     * Built in onCreate after the views are looked up; nearly every method reads the model or a
     * sub-manager through it, so none of them can run before onCreate.
     */
    private ReadBookCinemaManager readBookCinemaManager;

    /**
     * Shows the page bitmap; displayView animates its x, y, scaleX and scaleY to frame the current
     * view.
     */
    private CinemaImageView readBookCinemaImageView;

    /**
     * Progress is a percentage of all pages (0 to 100); chapter starts are drawn as dots placed by
     * initSeekBarWithData.
     */
    private CustomSeekBar readBookCinemaCustomSeekBar;

    /**
     * Used only as the starting interpolator of the pre-Honeycomb animation set.
     */
    private LinearInterpolator linearInterpolator = new LinearInterpolator();

    /**
     * Shows chapter and page numbers while the seek bar is dragged; updateInformationsLayout
     * decides its visibility.
     */
    private LinearLayout readBookCinemaInformationsLayout;

    private TextView readBookCinemaChapterTextView;

    private TextView readBookCinemaPageTextView;

    /**
     * Made visible by displayErrorLoading and hidden again at the start of every displayView.
     */
    private ImageView readBookCinemaErrorImageView;

    // Layout
    private RelativeLayout readBookCinemaMainLayout;
    /**
     * Invalidated on every frame of the viewport animation so the resized scroll view is redrawn.
     */
    private FrameLayout readBookCinemaFrameLayout;
    /**
     * Serves as the viewport: its size and top-left margins are animated to the on-screen
     * rectangle of the current view, and every touch on it is consumed so the user cannot scroll
     * it.
     */
    private ScrollView readBookCinemaScrollView;

    // Tutorial
    private OverlayLayout tutorialOverlayLayout;

    // Menu
    private ImageButton soundButton;

    /**
     * Only logs; resources are released in cleanActivity, not here.
     */
    @Override
    protected void onDestroy() {
        Log.d("MEMORY", "Activity destroyed");
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected String getScreenName() {
        return "Lecture";
    }

    /**
     * Sound is switched off while the activity is in the background and switched back on in
     * onResume, through the shared SoundManager singleton.
     */
    @Override
    protected void onPause() {
        SoundManager.getInstance().disableSound();
        super.onPause();
    }

    @Override
    protected void onResume() {
        SoundManager.getInstance().enableSound();
        super.onResume();
    }

    /**
     * Recomputes the framing for the new screen size with newPage false. The displayables already
     * shown are kept, and if the current view index is 1 the next pages are prefetched again.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        readBookCinemaManager.getMenuManager().initInterfaceAfterOrientationChange();

        displayView(false);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_read_book_cinema);

        // UI
        readBookCinemaImageView = (CinemaImageView) findViewById(R.id.readBookCinemaImageView);
        readBookCinemaFrameLayout = (FrameLayout) findViewById(R.id.readBookCinemaFrameLayout);
        readBookCinemaScrollView = (ScrollView) findViewById(R.id.readBookCinemaScrollView);
        readBookCinemaCustomSeekBar = (CustomSeekBar) findViewById(R.id.readBookCinemaCustomSeekBar);
        soundButton = (ImageButton) findViewById(R.id.readBookCinemaMenuSoundButton);
        readBookCinemaInformationsLayout = (LinearLayout) findViewById(R.id.readBookCinemaInformationsLayout);
        readBookCinemaChapterTextView = (TextView) findViewById(R.id.readBookCinemaChapterTextView);
        readBookCinemaPageTextView = (TextView) findViewById(R.id.readBookCinemaPageTextView);
        readBookCinemaErrorImageView = (ImageView) findViewById(R.id.readBookCinemaErrorImageView);
        readBookCinemaMainLayout = (RelativeLayout) findViewById(R.id.readBookCinemaMainLayout);

        // Set Listeners
        readBookCinemaCustomSeekBar.setOnCustomEventListener(new OnCustomSeekBarListener() {

            @Override
            public void onChange(final float progress) {
                // Snaps a released drag to the nearest page boundary. With 8 pages,
                // percentagePerPage is 12.5; a release at 30 gives 30 / 12.5 = 2.4, rounds to 2
                // and snaps to 25. The navigation manager then receives the snapped value read
                // back from the bar. The page count comes from initSeekBarWithData.
                float percentagePerPage = 100f / readBookCinemaManager.getReadBookCinemaModel().getPageCount();
                float roundProgress = ((Math.round(progress / percentagePerPage)) * percentagePerPage);
                readBookCinemaCustomSeekBar.setProgress(roundProgress);
                readBookCinemaManager.getNavigationManager().updateNavigationWithProgress(readBookCinemaCustomSeekBar.getProgress());
            }

            @Override
            public void onMotion(final float progress) {
                // While dragging, the layout is forced visible and its texts follow the finger's
                // progress.
                readBookCinemaInformationsLayout.setVisibility(android.view.View.VISIBLE);
                updateInformationsLayout(progress, true);
            }
        });

        // The manager receives this activity so its sub-managers can call back into it.
        readBookCinemaManager = new ReadBookCinemaManager(this);
        // The book from the intent is used here for its id, which builds the request URL. The
        // response replaces it in loadBook.
        readBookCinemaManager.getReadBookCinemaModel().setBook((Book) getIntent().getSerializableExtra("book"));
        // The image view gets the same manager, so it works on the same model as this activity.
        readBookCinemaImageView.setReadBookCinemaManager(readBookCinemaManager);

        // Progression
        boolean reset = getIntent().getBooleanExtra("reset", false);
        // The reset request is handed to the progress manager before loadBook, so it is in place
        // when restoreProgress runs in the response.
        if (reset) {
            readBookCinemaManager.getProgressManager().setReset(true);
        }

        // Load Book
        loadBook();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        // Stores the model as a Parcelable under "readBookCinemaModel" before the base class saves
        // its own state.
        savedInstanceState.putParcelable("readBookCinemaModel", readBookCinemaManager.getReadBookCinemaModel());
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Shows a blocking progress dialog and requests book/{id}/cinema with GET. Both the success
     * and the error listener dismiss the dialog first. On error only the error image is shown and
     * nothing is displayed.
     */
    private void loadBook() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.common_loading_in_progress));
        progressDialog.show();

        APIJsonRequest<Book> request = new APIJsonRequest<Book>(Book.class,
                        "book/" + readBookCinemaManager.getReadBookCinemaModel().getBook().getId() + "/cinema",
                        APIJsonRequest.Method.GET, new Response.Listener<Book>() {

            @Override
            public void onResponse(final Book book) {
                progressDialog.dismiss();
                // Replaces the intent's book with the full response, which carries the chapters
                // and pages that the seek bar and navigation read.
                readBookCinemaManager.getReadBookCinemaModel().setBook(book);

                // Runs before restoring progress because it sets the model's page count, which
                // updateSeekBarWithData and the seek bar's snapping divide by.
                initSeekBarWithData();
                // Success and failure both go on to displayPage; on failure the page shown is
                // whatever position the model already holds.
                readBookCinemaManager.getProgressManager().restoreProgress(new ProgressManager.OnProgressManagerListener() {

                    @Override
                    public void onSuccess() {
                        displayPage();
                    }

                    @Override
                    public void onFail() {
                        displayPage();
                    }
                });
            }
        }, new APIErrorListener() {

            @Override
            public void onError(final ApiError error) {
                progressDialog.dismiss();
                displayErrorLoading();
            }
        });
        // The loading message is read from the resources of App's current activity, and the
        // request is sent only after it is set.
        request.setLoadingMessage(App.getCurrentActivity().getResources().getString(R.string.common_loading_in_progress)).send();
    }

    /**
     * Does nothing when there is no current page. A cache miss falls back to decoding
     * data/books/{bookId}/images/{image} from storage. If neither source yields a bitmap, the
     * error image is shown instead of starting the reading.
     */
    private void loadImage() {
        Page page = readBookCinemaManager.getReadBookCinemaModel().getCurrentPage();

        if (page != null) {
            Bitmap bitmap = LruCacheHelper.getInstance().getBitmapFromMemCache(page.getImage());

            if (bitmap == null) {
                // Image non presente dans le cache de bitmap
                // alors on la récupère sur le device et on décode le bitmap, c'est chiant
                String imagePath = FileHelper.getPath("data/books/" + readBookCinemaManager.getReadBookCinemaModel().getBook().getId() + "/images/", page.getImage());
                bitmap = BitmapFactory.decodeFile(imagePath);
                Log.d("PERF", "Problème de performance, récupération de l'image de la page depuis le stockage puis décodage du bitmap");
            }

            if (bitmap != null) {
                // Texture Hardware Limitation
                int maxTextureSize = Device.getMaxTextureSize();
                Log.d("OPENGL", "bitmap.getWidth() :" + bitmap.getWidth());
                Log.d("OPENGL", "bitmap.getHeight() :" + bitmap.getHeight());
                Log.d("OPENGL", "maxTextureSize : " + maxTextureSize);
                // A max texture size of 0 skips the check. Otherwise the bitmap is shrunk so its
                // longer side fits while keeping its aspect ratio: for a 4096x3000 bitmap and a
                // limit of 2048, ratioX is 0.5 and ratioY is about 0.68, so the ratio 0.5 gives
                // 2048x1500.
                if ((maxTextureSize != 0) && ((bitmap.getWidth() > maxTextureSize) || (bitmap.getHeight() > maxTextureSize))) {
                    Log.d("OPENGL", "Redimensionnement du bitmap car texture trop grande.");
                    float ratioX = maxTextureSize / (float) bitmap.getWidth();
                    float ratioY = maxTextureSize / (float) bitmap.getHeight();
                    float ratio = Math.min(ratioX, ratioY);

                    int newWidth = (int) (bitmap.getWidth() * ratio);
                    int newHeight = (int) (bitmap.getHeight() * ratio);

                    bitmap = BitmapUtils.resizeBitmap(bitmap, newWidth, newHeight);

                    // L'image de la page est trop grande, on la redimensionne, c'est
                    // toujours super couteux mais c'est pas si mal comparé à ce que c'était = plantage
                    Log.d("PERF", "Problème de performance, image de la page trop grande, redimensionnement de celle-ci.");
                }
                else {
                    Log.d("OPENGL", "Pas de redimensionnement du bitmap.");
                }

                // FIN Texture Hardware Limitation

                readBookCinemaImageView.setImageBitmap(bitmap);
                // Must run after any resize so that imageScale converts the pixels of the bitmap
                // actually displayed into page units.
                getImageSize(bitmap);
                startReading();
            }
            else {
                Log.d("ReadBookCinemaActivity", "Impossible d'afficher l'image de la page.");
                Log.d("LOL", "Problème DL image de fond.");
                displayErrorLoading();
            }

        }
    }

    /**
     * Despite its name, returns nothing and stores a scale in the model: page units per bitmap
     * pixel, using the smaller of the two axes. A page declared 2048x1536 whose bitmap was shrunk
     * to 1024x768 gives 2.0. displayView multiplies the view scale by this value, and
     * addDisplayable divides by it.
     */
    private void getImageSize(final Bitmap bitmap) {
        Page page = readBookCinemaManager.getReadBookCinemaModel().getCurrentPage();
        if (page != null) {
            float widthRatio = page.getWidth() / (float) bitmap.getWidth();
            float heightRatio = page.getHeight() / (float) bitmap.getHeight();
            // Math.min keeps the whole bitmap inside the page's declared size when the two aspect
            // ratios differ slightly.
            readBookCinemaManager.getReadBookCinemaModel().setImageScale(Math.min(widthRatio, heightRatio));
            Log.d("BUG", "imageScale : " + readBookCinemaManager.getReadBookCinemaModel().getImageScale());
        }
    }

    /**
     * Empties the list of displayable ImageViews left from the previous page, moves the seek bar
     * to the current page, then animates to the first framing with newPage true.
     */
    private void startReading() {
        readBookCinemaManager.getReadBookCinemaModel().getDisplayables().clear();
        updateSeekBarWithData();
        displayView(true);
    }

    /**
     * Starts the tutorial only when it was never completed and none is running, and only on the
     * first page (order 0) of the first chapter (order 0). Then it refreshes the page labels and
     * downloads the current page. loadImage runs from the completion callback, so the image is
     * read only after its files are present.
     */
    public void displayPage() {
        // Check tuto affiché ou first time.
        if (!DataManager.getBoolean("readBookCinemaTutorial", false) && !readBookCinemaManager.getTutorialManager().isTutorialInProgress()
                        && (readBookCinemaManager.getReadBookCinemaModel().getCurrentPage() != null)
                        && (readBookCinemaManager.getReadBookCinemaModel().getCurrentPage().getOrder() == 0)
                        && (readBookCinemaManager.getReadBookCinemaModel().getCurrentChapter().getOrder() == 0)) {
            readBookCinemaManager.getTutorialManager().startTutorial();
        }

        Log.d("WORKFLOW", "displaypage");
        Log.d("CINEMADEBUG", "displayPage");
        // Passes display false, so the text is refreshed without forcing the information layout
        // visible.
        updateInformationsLayout(readBookCinemaCustomSeekBar.getProgress(), false);

        readBookCinemaImageView.requestLayout();
        Page currentPage = readBookCinemaManager.getReadBookCinemaModel().getCurrentPage();
        if (currentPage != null) {
            // The book id is stamped on the page before it goes to the download manager.
            currentPage.setBookId(readBookCinemaManager.getReadBookCinemaModel().getBook().getId());
            // The second argument is true here and false in toggleSound, where only sounds are
            // fetched again; the third follows the model's sound setting.
            readBookCinemaManager.getDownloadManager().downloadPage(currentPage, true, readBookCinemaManager.getReadBookCinemaModel().isSoundEnabled(),
                            new OnDownloadManagerListener() {

                @Override
                public void onDownloadComplete() {
                    loadImage();
                }

                @Override
                public void onDownloadError() {
                    Log.d("LOL", "Problème DL page et displayables.");
                    displayErrorLoading();
                }
            });
        }
        else {
            Log.d("LOL", "Problème page == null");
            displayErrorLoading();
        }

    }

    /**
     * Prefetches up to three following pages in the background unless Config.SHITTY_DEVICE is set.
     * Null entries are skipped, and both outcomes are only logged, so a failed prefetch just means
     * displayPage downloads that page later.
     */
    public void downloadNextPages() {
        if (!Config.SHITTY_DEVICE) {
            Page[] nextPages = readBookCinemaManager.getReadBookCinemaModel().getNextPages(3);

            if (nextPages.length > 0) {
                for (Page nextPage : nextPages) {
                    if (nextPage != null) {
                        nextPage.setBookId(readBookCinemaManager.getReadBookCinemaModel().getBook().getId());
                        readBookCinemaManager.getDownloadManager().downloadPageInBackground(nextPage,
                                        true,
                                        readBookCinemaManager.getReadBookCinemaModel().isSoundEnabled(),
                                        new OnDownloadManagerListener() {

                            @Override
                            public void onDownloadComplete() {
                                Log.d("NEXTPAGE", "Next page downloaded !!!");
                            }

                            @Override
                            public void onDownloadError() {
                                Log.d("NEXTPAGE", "ERROR, FUCK !!!");

                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Clears the page image, shows the error image and raises the model's pageError flag; the next
     * displayView hides the error image again.
     */
    private void displayErrorLoading() {
        readBookCinemaImageView.setImageDrawable(null);
        readBookCinemaErrorImageView.setVisibility(android.view.View.VISIBLE);
        readBookCinemaManager.getReadBookCinemaModel().setPageError(true);
    }

    /**
     * Music that the new view does not list is stopped first, so a sound shared between
     * consecutive views is not cut. Each listed sound is then started with its own loop flag and
     * begin delay.
     */
    private void launchSounds(final View view) {
        List<Soundv3> sounds = view.getSounds();
        SoundManager.getInstance().stopAllMusicsNotInList(sounds);

        for (Soundv3 sound : sounds) {
            SoundManager.getInstance().playMusicWithDelay(sound.getFilename(), sound.isLoop(), sound.getBegin());
        }
    }

    /**
     * The annotation covers the framework animation calls, which run only in the branch where
     * SDK_INT is at least Honeycomb.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void displayView(final boolean newPage) {
        Log.d("CINEMADEBUG", "displayView");
        readBookCinemaErrorImageView.setVisibility(android.view.View.GONE);
        // Animations still running on displayables are cleared before the framing changes.
        readBookCinemaManager.getDisplayableManager().clearAnimations();

        // A new page drops the previous displayables and saves progress offline. Any other call,
        // such as a view change within the page or a re-layout after rotation, starts the
        // three-page prefetch when the current view index is 1.
        if (newPage) {
            readBookCinemaManager.getReadBookCinemaModel().getDisplayables().clear();

            // Enregistre la progression.
            readBookCinemaManager.getProgressManager().saveOfflineProgress();
        } else {
            if (readBookCinemaManager.getReadBookCinemaModel().getCurrentViewIndex() == 1) {
                // On lance le téléchargement des 3 pages suivantes.
                downloadNextPages();
            }
        }

        final Page page = readBookCinemaManager.getReadBookCinemaModel().getCurrentPage();
        if (page != null) {
            final View view;

            // A page without views gets a full-page view in percent units (origin 0,0, size
            // 100x100), so the whole page is framed.
            if (page.getViews().size() == 0) {
                view = new View();
                view.setX(0);
                view.setY(0);
                view.setWidth(100);
                view.setHeight(100);
            }
            else {
                view = readBookCinemaManager.getReadBookCinemaModel().getCurrentView();
            }

            // CALCULS AVANT ANIMATION IMAGE
            float widthRatio = Device.getScreenSize().x / (page.getWidth() / 100f * view.getWidth());
            float heightRatio = Device.getScreenSize().y / (page.getHeight() / 100f * view.getHeight());
            final float scale = Math.min(widthRatio, heightRatio);

            // The same formula as above, so ratioScrollView always equals scale.
            float widthRatioScrollView = Device.getScreenSize().x / (page.getWidth() / 100f * view.getWidth());
            float heightRatioScrollView = Device.getScreenSize().y / (page.getHeight() / 100f * view.getHeight());
            float ratioScrollView = Math.min(widthRatioScrollView, heightRatioScrollView);

            // Continuing the example, the viewport is 1080x1620 pixels, placed at x = 0 and y =
            // (1920 - 1620) / 2 = 150, so the view is letterboxed in the centre of the screen.
            final float scrollViewWidth = (page.getWidth() / 100f * view.getWidth()) * ratioScrollView;
            final float scrollViewHeight = (page.getHeight() / 100f * view.getHeight()) * ratioScrollView;

            final float scrollViewXPosition = (Device.getScreenSize().x - scrollViewWidth) / 2;
            final float scrollViewYPosition = (Device.getScreenSize().y - scrollViewHeight) / 2;

            // Returning true consumes every touch, so the scroll view never scrolls on its own;
            // the listener is set again on each call.
            readBookCinemaScrollView.setOnTouchListener(new android.view.View.OnTouchListener() {

                @Override
                public boolean onTouch(final android.view.View v, final MotionEvent event) {
                    return true;
                }
            });

            // END CALCULS AVANT ANIMATION IMAGE

            final float xPosition = -(view.getX() / 100f * page.getWidth()) * scale;
            final float yPosition = -(view.getY() / 100f * page.getHeight()) * scale;

            //
            // Animation View lecture.
            //
            // On utilise une nouvelle librairie car les méthodes d'animations ne sont dispo qu'à partir d'API 11.

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                // A pivot at the top-left makes scaleX/scaleY grow the image from its origin,
                // which the x/y targets above assume.
                ViewHelper.setPivotX(readBookCinemaImageView, 0);
                ViewHelper.setPivotY(readBookCinemaImageView, 0);

                AnimatorSet set = new AnimatorSet();
                set.setInterpolator(linearInterpolator);

                // StructureAnimation for ScrollView width, height & margin
                PropertyValuesHolder pvhW =
                                PropertyValuesHolder.ofInt("width", (int) readBookCinemaManager.getReadBookCinemaModel().getCurrentScrollViewWidth(), (int) scrollViewWidth);
                // The four values start from the model's last target and end at the new viewport.
                // The update listener reads them by name and applies "translationX"/"translationY"
                // as left and top margins, not as translations.
                PropertyValuesHolder pvhH =
                                PropertyValuesHolder.ofInt("height", (int) readBookCinemaManager.getReadBookCinemaModel().getCurrentScrollViewHeight(), (int) scrollViewHeight);
                // margin is added by two property: translationX and translationY
                PropertyValuesHolder pvhMX =
                                PropertyValuesHolder.ofInt("translationX", readBookCinemaManager.getReadBookCinemaModel().getCurrentScrollViewXPosition(), (int) scrollViewXPosition);
                PropertyValuesHolder pvhMY =
                                PropertyValuesHolder.ofInt("translationY", readBookCinemaManager.getReadBookCinemaModel().getCurrentScrollViewYPosition(), (int) scrollViewYPosition);

                // Create animator objet for ScrollView
                ObjectAnimator animScrollViewLayoutView = ObjectAnimator.ofPropertyValuesHolder(readBookCinemaScrollView, pvhW, pvhH, pvhMX, pvhMY);

                // Custom Animation for ScrollView
                animScrollViewLayoutView.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    // On every frame, the animated integers are written into the scroll view's
                    // RelativeLayout params. The casts work because the holders were built with
                    // ofInt.
                    @Override
                    public void onAnimationUpdate(final ValueAnimator animation) {
                        int width = (Integer) animation.getAnimatedValue("width");
                        int height = (Integer) animation.getAnimatedValue("height");
                        int xPosition = (Integer) animation.getAnimatedValue("translationX");
                        int yPosition = (Integer) animation.getAnimatedValue("translationY");

                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) readBookCinemaScrollView.getLayoutParams();
                        lp.width = width;
                        lp.height = height;
                        lp.setMargins(xPosition, yPosition, 0, 0);

                        readBookCinemaScrollView.setLayoutParams(lp);
                        readBookCinemaScrollView.requestLayout();

                        // Forces the parent frame to redraw so the shrinking or growing viewport
                        // leaves no stale pixels.
                        readBookCinemaFrameLayout.invalidate();
                    }
                });

                List<Animator> animations = new ArrayList<Animator>();
                // Each image animation starts from the target stored by the previous call. The
                // image scale is imageScale times scale, because bitmap pixels times imageScale
                // gives page units, and page units times scale gives screen pixels.
                animations.add(ObjectAnimator.ofFloat(readBookCinemaImageView, "x", readBookCinemaManager.getReadBookCinemaModel().getCurrentXPosition(), xPosition));
                animations.add(ObjectAnimator.ofFloat(readBookCinemaImageView, "y", readBookCinemaManager.getReadBookCinemaModel().getCurrentYPosition(), yPosition));
                animations.add(ObjectAnimator.ofFloat(readBookCinemaImageView, "scaleX", readBookCinemaManager.getReadBookCinemaModel().getCurrentScale(), readBookCinemaManager
                                .getReadBookCinemaModel().getImageScale()
                                * scale));
                animations.add(ObjectAnimator.ofFloat(readBookCinemaImageView, "scaleY", readBookCinemaManager.getReadBookCinemaModel().getCurrentScale(), readBookCinemaManager
                                .getReadBookCinemaModel().getImageScale()
                                * scale));
                animations.add(animScrollViewLayoutView);

                set.playTogether(animations);

                // Image and viewport animations run together for 500 ms.
                set.setDuration(500).start();
                set.setInterpolator(new LinearInterpolator());

                // The targets are stored right after start, not at the end, so a displayView that
                // arrives mid-animation starts its animators from this target rather than from the
                // on-screen value.
                readBookCinemaManager.getReadBookCinemaModel().setCurrentXPosition(xPosition);
                readBookCinemaManager.getReadBookCinemaModel().setCurrentYPosition(yPosition);
                readBookCinemaManager.getReadBookCinemaModel().setCurrentScale(readBookCinemaManager.getReadBookCinemaModel().getImageScale() * scale);
                readBookCinemaManager.getReadBookCinemaModel().setCurrentScrollViewWidth(scrollViewWidth);
                readBookCinemaManager.getReadBookCinemaModel().setCurrentScrollViewHeight(scrollViewHeight);
                readBookCinemaManager.getReadBookCinemaModel().setCurrentScrollViewXPosition((int) scrollViewXPosition);
                readBookCinemaManager.getReadBookCinemaModel().setCurrentScrollViewYPosition((int) scrollViewYPosition);

                // The listener is attached after start but before the first frame runs on the UI
                // thread. Displayables and sounds arrive only when the framing ends; a cancel only
                // clears the in-progress flag.
                set.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(final Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(final Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        addDisplayables(view.getDisplayables());
                        if (readBookCinemaManager.getReadBookCinemaModel().isSoundEnabled()) {
                            launchSounds(view);
                        }
                        readBookCinemaManager.getReadBookCinemaModel().setAnimationInProgress(false);
                    }

                    @Override
                    public void onAnimationCancel(final Animator animation) {
                        readBookCinemaManager.getReadBookCinemaModel().setAnimationInProgress(false);
                    }
                });
            }
            else {
                // Mirrors the branch above with the framework animation classes and the same
                // targets, stored state and end behaviour.
                readBookCinemaImageView.setPivotX(0);
                readBookCinemaImageView.setPivotY(0);
                android.animation.AnimatorSet set = new android.animation.AnimatorSet();
                // This branch starts with an accelerate-decelerate curve where the other starts
                // linear.
                set.setInterpolator(new AccelerateDecelerateInterpolator());

                // StructureAnimation for ScrollView width, height & margin
                android.animation.PropertyValuesHolder pvhW =
                                android.animation.PropertyValuesHolder.ofInt("width", (int) readBookCinemaManager.getReadBookCinemaModel().getCurrentScrollViewWidth(), (int) scrollViewWidth);
                android.animation.PropertyValuesHolder pvhH =
                                android.animation.PropertyValuesHolder.ofInt("height", (int) readBookCinemaManager.getReadBookCinemaModel().getCurrentScrollViewHeight(), (int) scrollViewHeight);
                // margin is added by two property: translationX and translationY
                android.animation.PropertyValuesHolder pvhMX =
                                android.animation.PropertyValuesHolder.ofInt("translationX", readBookCinemaManager.getReadBookCinemaModel().getCurrentScrollViewXPosition(), (int) scrollViewXPosition);
                android.animation.PropertyValuesHolder pvhMY =
                                android.animation.PropertyValuesHolder.ofInt("translationY", readBookCinemaManager.getReadBookCinemaModel().getCurrentScrollViewYPosition(), (int) scrollViewYPosition);

                // Create animator objet for ScrollView
                android.animation.ObjectAnimator animScrollViewLayoutView = android.animation.ObjectAnimator.ofPropertyValuesHolder(readBookCinemaScrollView, pvhW, pvhH, pvhMX, pvhMY);

                // Custom Animation for ScrollView
                animScrollViewLayoutView.addUpdateListener(new android.animation.ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(final android.animation.ValueAnimator animation) {

                        // Same per-frame application of width, height and margins as in the
                        // pre-Honeycomb listener.
                        int width = (Integer) animation.getAnimatedValue("width");
                        int height = (Integer) animation.getAnimatedValue("height");
                        int xPosition = (Integer) animation.getAnimatedValue("translationX");
                        int yPosition = (Integer) animation.getAnimatedValue("translationY");

                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) readBookCinemaScrollView.getLayoutParams();
                        lp.width = width;
                        lp.height = height;
                        lp.setMargins(xPosition, yPosition, 0, 0);

                        readBookCinemaScrollView.setLayoutParams(lp);
                        readBookCinemaScrollView.requestLayout();

                        readBookCinemaFrameLayout.invalidate();
                    }
                });

                List<android.animation.Animator> animations = new ArrayList<android.animation.Animator>();
                animations.add(android.animation.ObjectAnimator.ofFloat(readBookCinemaImageView, "x", readBookCinemaManager.getReadBookCinemaModel().getCurrentXPosition(), xPosition));
                animations.add(android.animation.ObjectAnimator.ofFloat(readBookCinemaImageView, "y", readBookCinemaManager.getReadBookCinemaModel().getCurrentYPosition(), yPosition));
                animations.add(android.animation.ObjectAnimator.ofFloat(readBookCinemaImageView, "scaleX", readBookCinemaManager.getReadBookCinemaModel().getCurrentScale(), readBookCinemaManager
                                .getReadBookCinemaModel().getImageScale()
                                * scale));
                animations.add(android.animation.ObjectAnimator.ofFloat(readBookCinemaImageView, "scaleY", readBookCinemaManager.getReadBookCinemaModel().getCurrentScale(), readBookCinemaManager
                                .getReadBookCinemaModel().getImageScale()
                                * scale));
                animations.add(animScrollViewLayoutView);

                set.playTogether(animations);

                // Same 500 ms combined run as the pre-Honeycomb branch.
                set.setDuration(500).start();
                set.setInterpolator(new LinearInterpolator());

                // Stored immediately for the same reason as in the other branch.
                readBookCinemaManager.getReadBookCinemaModel().setCurrentXPosition(xPosition);
                readBookCinemaManager.getReadBookCinemaModel().setCurrentYPosition(yPosition);
                readBookCinemaManager.getReadBookCinemaModel().setCurrentScale(readBookCinemaManager.getReadBookCinemaModel().getImageScale() * scale);
                readBookCinemaManager.getReadBookCinemaModel().setCurrentScrollViewWidth(scrollViewWidth);
                readBookCinemaManager.getReadBookCinemaModel().setCurrentScrollViewHeight(scrollViewHeight);
                readBookCinemaManager.getReadBookCinemaModel().setCurrentScrollViewXPosition((int) scrollViewXPosition);
                readBookCinemaManager.getReadBookCinemaModel().setCurrentScrollViewYPosition((int) scrollViewYPosition);

                set.addListener(new android.animation.Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(final android.animation.Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(final android.animation.Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(final android.animation.Animator animation) {
                        // The view captured when the animation was built is used, so its
                        // displayables and sounds are the ones added even if the model has moved
                        // on.
                        addDisplayables(view.getDisplayables());
                        if (readBookCinemaManager.getReadBookCinemaModel().isSoundEnabled()) {
                            launchSounds(view);
                        }
                        readBookCinemaManager.getReadBookCinemaModel().setAnimationInProgress(false);
                    }

                    @Override
                    public void onAnimationCancel(final android.animation.Animator animation) {
                        readBookCinemaManager.getReadBookCinemaModel().setAnimationInProgress(false);
                    }
                });
            }
            //
            // END Animation View lecture.
            //
        }
    }

    /**
     * A null list is ignored; each entry is handed to addDisplayable in list order.
     */
    private void addDisplayables(final List<Displayable> displayables) {
        if (displayables != null) {
            for (int i = 0; i < displayables.size(); i++) {
                Displayable displayable = displayables.get(i);
                addDisplayable(displayable);
            }
        }
    }

    /**
     * Skips a displayable whose id already belongs to an ImageView in the model's list, comparing
     * against the Displayable kept in each view's tag, so repeated calls for the same view add
     * nothing twice. The bitmap comes from the memory cache or from storage, as in loadImage.
     * Nothing is added when there is no current page or no bitmap.
     */
    private void addDisplayable(final Displayable displayable) {
        boolean displayed = false;
        for (int i = 0; i < readBookCinemaManager.getReadBookCinemaModel().getDisplayables().size(); i++) {
            ImageView imageView = readBookCinemaManager.getReadBookCinemaModel().getDisplayables().get(i);
            Displayable imageViewDisplayable = (Displayable) imageView.getTag();
            if (imageViewDisplayable.getId() == displayable.getId()) {
                displayed = true;
            }
        }

        if (!displayed) {
            final Page page = readBookCinemaManager.getReadBookCinemaModel().getCurrentPage();

            if (page != null) {
                ImageView displayableImageView = new ImageView(this);
                // The current page's id is written onto the displayable before it is tagged.
                displayable.setPageId(page.getId());

                displayableImageView.setTag(displayable);
                Bitmap bitmap = LruCacheHelper.getInstance().getBitmapFromMemCache(displayable.getImage());

                if (bitmap == null) {
                    // Image non présente dans le cache de bitmap
                    // alors on la récupère sur le device et on décode le bitmap, c'est chiant
                    String imagePath = FileHelper.getPath("data/books/" + readBookCinemaManager.getReadBookCinemaModel().getBook().getId() + "/images/", displayable.getImage());
                    bitmap = BitmapFactory.decodeFile(imagePath);
                    Log.d("PERF", "Problème de performance, récupération de l'image du displayable depuis le stockage puis décodage du bitmap");
                }

                if (bitmap != null) {
                    // Sizes are percentages of the page converted to bitmap pixels: 10% of a
                    // 2000-unit page is 200 units, and with imageScale 2 the bitmap becomes 100
                    // pixels wide. Only when both sizes are positive does the ImageView receive a
                    // bitmap.
                    if ((displayable.getWidth() > 0) && (displayable.getHeight() > 0)) {

                    displayableImageView.setImageBitmap(BitmapUtils.resizeBitmap(bitmap,
                                    (int) ((displayable.getWidth() / 100f) * page.getWidth() / readBookCinemaManager.getReadBookCinemaModel().getImageScale()),
                                    (int) ((displayable.getHeight() / 100f) * page.getHeight() / readBookCinemaManager.getReadBookCinemaModel().getImageScale())));
                    }

                    View view = readBookCinemaManager.getReadBookCinemaModel().getCurrentView();

                    if (view != null) {
                        // Only displayables that belong to the current view reach the displayable
                        // manager; a page framed by the synthetic full-page view has no current
                        // view, so none are added.
                        if (displayable.getViewId() == readBookCinemaManager.getReadBookCinemaModel().getCurrentView().getId())

                        {
                            readBookCinemaManager.getDisplayableManager().addDisplayable(displayableImageView);
                        }
                    }
                }
            }

        }
    }

    /**
     * Both numbers being 0 means no page matched the progress, for example at 100%, whose index
     * equals the page count; the layout is then hidden. Otherwise the layout is made visible only
     * when display is true. The chapter label is hidden for books with at most one chapter, and
     * both labels are formatted from string resources.
     */
    public void updateInformationsLayout(final float progress, final boolean display) {
        ReadBookCinemaInformations readBookCinemaInformations = getInformationsWithProgress(progress);

        if ((readBookCinemaInformations.chapterNumber == 0) && (readBookCinemaInformations.pageNumber == 0)) {
            if (readBookCinemaManager.getReadBookCinemaModel().getBook().isBought()) {
                readBookCinemaInformationsLayout.setVisibility(android.view.View.INVISIBLE);
            }
            else {
                readBookCinemaInformationsLayout.setVisibility(android.view.View.INVISIBLE);
            }
        }
        else {
            if (display) {
                readBookCinemaInformationsLayout.setVisibility(android.view.View.VISIBLE);
            }

            if (readBookCinemaManager.getReadBookCinemaModel().getChapters().size() <= 1) {
                readBookCinemaChapterTextView.setVisibility(android.view.View.GONE);
            }

            readBookCinemaChapterTextView.setText(String.format(getString(R.string.text_chapter), readBookCinemaInformations.chapterNumber));
            readBookCinemaPageTextView.setText(String.format(getString(R.string.text_page), readBookCinemaInformations.pageNumber));
        }
    }

    /**
     * Converts a percentage to a page index and walks the pages of all chapters in order. With 8
     * pages, 37.5% gives index 3; the fourth page overall is found, so pageNumber is 4 and
     * chapterNumber is that page's chapter number. With no match, both fields stay 0.
     */
    private ReadBookCinemaInformations getInformationsWithProgress(final float progress) {
        ReadBookCinemaInformations readBookCinemaInformations = new ReadBookCinemaInformations();
        int pageNumber = Math.round((progress / 100f) * readBookCinemaManager.getReadBookCinemaModel().getPageCount());
        int pageCount = 0;
        for (Chapter chapter : readBookCinemaManager.getReadBookCinemaModel().getChapters()) {
            for (Page page : chapter.getPages()) {
                if (pageCount == pageNumber) {
                    readBookCinemaInformations.chapterNumber = chapter.getNumber();
                    readBookCinemaInformations.pageNumber = pageCount + 1;
                    return readBookCinemaInformations;
                }
                pageCount++;
            }
        }
        return readBookCinemaInformations;

    }

    /**
     * The first pass counts pages, treating null page lists as empty, and counts chapters. The
     * second pass records the percentage at which each chapter's first page sits. Chapters of 3
     * and 5 pages give 8 pages and dots at 0 and 37.5. A chapter without pages gets no dot, and
     * its unused slot stays 0 at the end of the array.
     */
    private void initSeekBarWithData() {
        int countPages = 0;
        int countChapters = 0;

        for (Chapter chapter : readBookCinemaManager.getReadBookCinemaModel().getChapters()) {
            if (chapter.getPages() != null) {
                countPages += chapter.getPages().size();
            }
            countChapters++;
        }

        float[] chaptersPositions = new float[countChapters];

        int position = 0, chapterIndex = 0;
        for (Chapter chapter : readBookCinemaManager.getReadBookCinemaModel().getChapters()) {
            boolean chapterFirstPage = true;
            for (Page page : chapter.getPages()) {
                if (chapterFirstPage) {
                    float chapterPosition = (position * 100f) / (countPages);
                    chaptersPositions[chapterIndex] = chapterPosition;
                    chapterIndex++;
                    chapterFirstPage = false;
                }
                position++;
            }
        }

        Log.d("SEEKBAR", "setDotsPositions");

        readBookCinemaCustomSeekBar.setDotsPositions(chaptersPositions);
        // The page count is stored before updateSeekBarWithData, because that method divides by
        // it.
        readBookCinemaManager.getReadBookCinemaModel().setPageCount(countPages);
        updateSeekBarWithData();
    }

    /**
     * Turns the current chapter and page indices into a percentage. With chapters of 3 and 5 pages
     * and the reader on chapter index 1, page index 2, five pages come before it, giving 5 * 100 /
     * 8 = 62.5.
     */
    private void updateSeekBarWithData() {
        int chapterIndex = 0;
        int pageIndex = 0;
        int pageCount = 0;

        // Counts the pages before the current one; all pages if it is not found.
        chapters:
        for (Chapter chapter : readBookCinemaManager.getReadBookCinemaModel().getChapters()) {
            for (Page page : chapter.getPages()) {
                if ((chapterIndex == readBookCinemaManager.getReadBookCinemaModel().getCurrentChapterIndex())
                                && (pageIndex == readBookCinemaManager.getReadBookCinemaModel().getCurrentPageIndex())) {
                    break chapters;
                }
                pageCount++;
                pageIndex++;
            }
            pageIndex = 0;
            chapterIndex++;
        }

        float newProgress = (pageCount * 100f) / (readBookCinemaManager.getReadBookCinemaModel().getPageCount());
        Log.d("SEEKBAR", "setProgress : " + newProgress);
        readBookCinemaCustomSeekBar.setProgress(newProgress);
        // Labels are refreshed from the value the bar actually holds, without forcing the layout
        // visible.
        updateInformationsLayout(readBookCinemaCustomSeekBar.getProgress(), false);
    }

    @Override
    public void onBackPressed() {
        // The base class handles back first; cleanActivity then saves progress and frees memory.
        super.onBackPressed();
        cleanActivity();
    }

    /**
     * Saves progress online, releases the page bitmap and marks the image view as recycled, cleans
     * the model, clears the image loader and LRU caches and stops all music. The model is cleaned
     * here, so any value the caller needs from it must be read before this call, as displayEndPage
     * does.
     */
    public void cleanActivity() {
        // Enregistre la progression.
        readBookCinemaManager.getProgressManager().saveOnlineProgress();

        // Clean bitmap.
        MemoryHelper.cleanBitmap(readBookCinemaImageView);
        readBookCinemaImageView.setRecycled(true);

        // Clean main objects.
        readBookCinemaManager.getReadBookCinemaModel().clean();

        // Clean Caches.
        ImageLoader.getInstance().clearMemoryCache();
        SoundManager.getInstance().stopAllMusics();
        LruCacheHelper.getInstance().clean();

    }

    /**
     * Flips the model's sound flag, swaps the button icon, persists the choice under
     * "soundEnabled" and tells SoundManager. When sound is enabled, the current page is downloaded
     * again for its sounds only. In this class launchSounds runs only when a framing animation
     * ends, so sounds start with the next view.
     */
    public void toggleSound() {
        if (readBookCinemaManager.getReadBookCinemaModel().isSoundEnabled()) {
            readBookCinemaManager.getReadBookCinemaModel().setSoundEnabled(false);
            soundButton.setImageResource(R.drawable.reader_sound_disabled);
            DataManager.addBoolean("soundEnabled", false);
            SoundManager.getInstance().disableSound();
        }
        else {
            readBookCinemaManager.getReadBookCinemaModel().setSoundEnabled(true);
            soundButton.setImageResource(R.drawable.reader_sound_enabled);
            DataManager.addBoolean("soundEnabled", true);
            SoundManager.getInstance().enableSound();

            Page currentPage = readBookCinemaManager.getReadBookCinemaModel().getCurrentPage();
            readBookCinemaManager.getDownloadManager().downloadPage(currentPage, false, true, new OnDownloadManagerListener() {

                @Override
                public void onDownloadComplete() {
                }

                @Override
                public void onDownloadError() {
                    Log.d("LOL", "Problème DL son.");
                    // Plutôt un warning qu'une erreur dans ce cas.
                    displayErrorLoading();
                }
            });
        }
    }

    public void displayEndPage() {
        // Opens the end screen without a transition animation, passing the book, its rating and a
        // mode. The mode is END_BOOK for a bought book and BUY_BOOK otherwise. The extras are read
        // before cleanActivity cleans the model, and the activity then finishes.
        Intent intent = new Intent(this, EndBookActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("book", (Serializable) readBookCinemaManager.getReadBookCinemaModel().getBook());
        intent.putExtra("rating", readBookCinemaManager.getReadBookCinemaModel().getBook().getRating());
        Log.d("BOUGHT", new Gson().toJson(readBookCinemaManager.getReadBookCinemaModel().getBook()));
        if (readBookCinemaManager.getReadBookCinemaModel().getBook().isBought()) {
            intent.putExtra("mode", EndBookActivity.Mode.END_BOOK);
        }
        else {
            intent.putExtra("mode", EndBookActivity.Mode.BUY_BOOK);
        }

        startActivity(intent);

        cleanActivity();
        finish();
    }

    public CinemaImageView getReadBookCinemaImageView() {
        return readBookCinemaImageView;
    }

    public FrameLayout getReadBookCinemaFrameLayout() {
        return readBookCinemaFrameLayout;
    }

    public RelativeLayout getReadBookCinemaMainLayout() {
        return readBookCinemaMainLayout;
    }

    /**
     * Null until setTutorialOverlayLayout is called; this class never assigns it itself.
     */
    public OverlayLayout getTutorialOverlayLayout() {
        return tutorialOverlayLayout;
    }

    public void setTutorialOverlayLayout(final OverlayLayout tutorialOverlayLayout) {
        this.tutorialOverlayLayout = tutorialOverlayLayout;
    }

    /**
     * Returns the root view of the window that holds the content frame, not the content frame
     * itself.
     */
    public android.view.View getContentView() {
        return findViewById(android.R.id.content).getRootView();
    }

    // OBJECTS

    private class ReadBookCinemaInformations {

        /**
         * Filled by getInformationsWithProgress: the chapter's own number and the 1-based page
         * position across the whole book, or both 0 when nothing matched.
         */
        public int chapterNumber;
        public int pageNumber;
    }

}
