/*
 * Fetches a list of slideshow images from the API, adds one tappable downloaded picture per entry
 * to a ViewFlipper, and rotates them every five seconds with sliding animations. A caller must
 * call one of the init methods after construction. That call inflates the layout, wires the arrow
 * buttons and starts the request, whose response fills the flipper and then calls initAutoSlide.
 * The arrow buttons move one slide through slideLeft or slideRight, which share the
 * animationInProgress flag with setupListener so that a tap during a running transition is
 * ignored. Tapping a picture loads its book and opens the cinema reader.
 */
package com.lanvavel.slidybook.layout.slideshow;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.android.volley.Response;
import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.activity.reader.cinema.ReadBookCinemaActivity;
import com.lanvavel.slidybook.model.Book;
import com.lanvavel.slidybook.model.slideshow.SlideshowImage;
import com.lanvavel.slidybook.tools.api.v3.APIErrorListener;
import com.lanvavel.slidybook.tools.api.v3.APIJsonRequest;
import com.lanvavel.slidybook.tools.api.v3.ApiError;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.global.Device;
import com.lanvavel.slidybook.tools.global.GlobalDialog;
import com.lanvavel.slidybook.tools.helper.ButtonHelper;
import com.lanvavel.slidybook.tools.helper.ResizerHelper;
import com.lanvavel.slidybook.view.asynchronousimageview.AsynchronousImageView;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class Slideshow extends RelativeLayout {

    /**
     * Holds one image view per fetched slide, in the order the API returned them.
     */
    private ViewFlipper slider;
    /**
     * True from the start to the end of the current in-animation; slideLeft and slideRight read it
     * to drop taps while a slide is moving.
     */
    private boolean animationInProgress = false;
    private Context context;
    /**
     * Stays null until the request succeeds, and initAutoSlide treats null the same as an empty
     * list.
     */
    List<SlideshowImage> slideshowImages;


    private TypeSlide typeSlider;
    private int idTypeSlider;

    public Slideshow(Context context) {
        super(context);
        // Kept for init, which needs it to reach the layout inflater.
        this.context=context;

    }

    public Slideshow(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
    }

    /**
     * Shows random slides by delegating with RANDOM and an id of 0; initSlideshow uses the id only
     * for COLLECTION.
     */
    public void init() {

        this.typeSlider = TypeSlide.RANDOM;
        this.idTypeSlider = 0;

        this.init(this.typeSlider, this.idTypeSlider);
    }

    public void init(TypeSlide typeSlide, int idTypeSlider) {
        this.typeSlider = typeSlide;
        this.idTypeSlider = idTypeSlider;

        // Each call inflates the slideshow layout into this view again, so init is meant to run
        // once per instance.
        LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View slideshow = layoutInflater.inflate(R.layout.slideshow, this, true);

        this.slider = (ViewFlipper) slideshow.findViewById(R.id.slider);
        ImageButton sliderLeftButton = (ImageButton) slideshow.findViewById(R.id.sliderLeftButton);
        ImageButton sliderRightButton = (ImageButton) slideshow.findViewById(R.id.sliderRightButton);

        sliderLeftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                slideLeft();
                // initAutoSlide reloads the right-to-left animations, so after a left tap the
                // automatic flips go forward again.
                initAutoSlide();
            }
        });

        sliderRightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                slideRight();
                initAutoSlide();
            }
        });

        ButtonHelper.addTouchEffect(sliderLeftButton);
        ButtonHelper.addTouchEffect(sliderRightButton);

        ResizerHelper.applyPadding(sliderLeftButton,10);
        ResizerHelper.applyPadding(sliderRightButton,10);

        initSlideshow();

    }

    private void initSlideshow(){

        // Only COLLECTION appends the id: COLLECTION with id 12 gives "slideshow/collection/12",
        // while RANDOM gives "slideshow/random" whatever the id.
        String url = "slideshow/"+((typeSlider == TypeSlide.COLLECTION) ? typeSlider.getApi()+"/"+idTypeSlider : typeSlider.getApi());

        APIJsonRequest<SlideshowImage[]> req = new APIJsonRequest<SlideshowImage[]>(SlideshowImage[].class, url, APIJsonRequest.Method.GET, new Response.Listener<SlideshowImage[]>() {
            @Override
            public void onResponse(SlideshowImage[] apiSlideshowImages) {
                slideshowImages = Arrays.asList(apiSlideshowImages);

                for(final SlideshowImage slideshowImage : apiSlideshowImages) {

                    AsynchronousImageView imageView = new AsynchronousImageView(App.getContext(), null);
                    // Each slide is as wide as the screen, and its height is that width divided by
                    // the fixed ratio and rounded; a 1080 px wide screen gives 1080 / 2.4694533 ≈
                    // 437.3, so 437 px.
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Device.getScreenSize().x, Math.round(Device.getScreenSize().x / 2.4694533f));

                    imageView.setLayoutParams(lp);
                    Log.d("IMAGEDL", "http://www.storyshelf.example/static/img/slideshow/ipad/" + slideshowImage.getImg());
                    imageView.setImageUrl("http://www.storyshelf.example/static/img/slideshow/ipad/" + slideshowImage.getImg());
                    imageView.setFormat(Bitmap.CompressFormat.JPEG);
                    imageView.startDownload();
                    imageView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The book is fetched only when the slide is tapped, using the book id
                            // stored with the slide, so the reader gets the server's current book
                            // data.
                            APIJsonRequest<Book> req = new APIJsonRequest<Book>(Book.class, "book/" + slideshowImage.getBookId(), APIJsonRequest.Method.GET, new Response.Listener<Book>() {
                                @Override
                                public void onResponse(Book book) {
                                    Intent intent = new Intent(App.getCurrentActivity(), ReadBookCinemaActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    // The reader activity finds the book under the "book" extra;
                                    // FLAG_ACTIVITY_NO_ANIMATION suppresses the activity
                                    // transition.
                                    intent.putExtra("book", (Serializable) book);
                                    App.getCurrentActivity().startActivity(intent);
                                }
                            }, new APIErrorListener() {
                                @Override
                                public void onError(ApiError error) {
                                    GlobalDialog.showMessage(
                                            App.getCurrentActivity(),
                                            getResources().getString(R.string.text_problem_book_display)
                                    );
                                }
                            });
                            req.send();

                        }
                    });

                    slider.addView(imageView);

                }


                // Called only after every view has been added, so initAutoSlide sees the final
                // slide count.
                initAutoSlide();
            }
        });
        req.send();

    }

    /**
     * Hides the whole widget when no slides arrived, and starts timed rotation only when there are
     * at least two. With exactly one slide the widget stays visible but never flips. With an empty
     * list the view is hidden and the second block is skipped.
     */
    public void initAutoSlide() {

        if (slideshowImages == null || slideshowImages.size() == 0) {
            this.setVisibility(GONE);
        }

        if (slideshowImages != null && slideshowImages.size() > 1) {
            slider.setAutoStart(true);
            // 5000 ms between automatic flips.
            slider.setFlipInterval(5000);
            slider.setInAnimation(AnimationUtils.loadAnimation(App.getContext(), R.anim.slide_in_right));
            slider.setOutAnimation(AnimationUtils.loadAnimation(App.getContext(), R.anim.slide_out_left));
            // Must follow setInAnimation because loadAnimation returns a new Animation object each
            // time, and the listener has to sit on the one now installed.
            setupListener();
            slider.startFlipping();
        }

    }

    public void slideRight() {
        if (!this.animationInProgress) {
            // Stopping before showNext and starting again afterwards restarts the timer, so the
            // next automatic flip comes a full interval after the tap.
            this.slider.stopFlipping();
            this.slider.setInAnimation(AnimationUtils.loadAnimation(App.getContext(), R.anim.slide_in_right));
            this.slider.setOutAnimation(AnimationUtils.loadAnimation(App.getContext(), R.anim.slide_out_left));
            this.setupListener();
            this.slider.showNext();
            this.slider.startFlipping();
        }
    }

    /**
     * Mirrors slideRight: it installs the left-to-right animations and shows the previous slide,
     * wrapping from the first slide to the last.
     */
    public void slideLeft() {
        if (!this.animationInProgress) {
            this.slider.stopFlipping();
            this.slider.setInAnimation(AnimationUtils.loadAnimation(App.getContext(), R.anim.slide_in_left));
            this.slider.setOutAnimation(AnimationUtils.loadAnimation(App.getContext(), R.anim.slide_out_right));
            this.setupListener();
            this.slider.showPrevious();
            this.slider.startFlipping();
        }
    }

    /**
     * Only the in-animation gets a listener, so animationInProgress follows the incoming slide's
     * animation.
     */
    public void setupListener() {
        this.slider.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                animationInProgress = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {
                animationInProgress = true;
            }
        });
    }

    /**
     * Selects which slideshow endpoint is requested; the api string becomes the path segment after
     * "slideshow/".
     */
    public static enum TypeSlide {

        AUTHOR("author"),
        COLLECTION("collection"),
        CATEGORY("category"),
        RANDOM("random");

        private String api;

        TypeSlide(String api) {
            this.api = api;
        }

        public String getApi() {
            return api;
        }

    }

}
