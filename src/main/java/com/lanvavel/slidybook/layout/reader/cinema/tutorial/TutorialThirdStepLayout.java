/*
 * Last overlay of the cinema reader tutorial. Like the earlier steps, it inflates its layout,
 * fades the inner panel in to 0.83 opacity and enlarges the text on tablets; here it also adds a
 * margin. It listens for touches rather than clicks. The first touch fades the overlay out and has
 * the menu manager display the reader menu at once. When the fade completes, it ends the tutorial
 * through the TutorialManager.
 */
package com.lanvavel.slidybook.layout.reader.cinema.tutorial;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.activity.reader.cinema.TutorialManager;
import com.lanvavel.slidybook.tools.global.Device;
import com.lanvavel.slidybook.tools.helper.ResizerHelper;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.lang.ref.WeakReference;

public class TutorialThirdStepLayout extends LinearLayout {
	private LayoutInflater layoutInflater;

    /**
     * Weak link to the manager, read on the first touch and again when the fade ends.
     */
    private WeakReference<TutorialManager> tutorialManager;

    private boolean done = false;
	
	public TutorialThirdStepLayout(Context context, WeakReference<TutorialManager> tutorialManager){
		super(context);

        this.tutorialManager = tutorialManager;

		initView(context);
	}
	
	private void initView(Context context) {

		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		layoutInflater.inflate(R.layout.activity_read_book_cinema_tutorial_third, this, true);


		
		LinearLayout layout = (LinearLayout) findViewById(R.id.readBookCinemaThirdStepTutorialLayout);
		
		// Fades the panel in over 500 ms to 0.83, and setFillAfter keeps that opacity once the
		// animation is done.
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 0.83f);
	    alphaAnimation.setDuration(500); 
	    alphaAnimation.setFillAfter(true);
	    layout.startAnimation(alphaAnimation);
	    
	    if(Device.isTablet()){
	    	TextView tv = (TextView) findViewById(R.id.readBookCinemaThirdStepTutorialTextView);
	    	tv.setTextAppearance(context, android.R.style.TextAppearance_Large);
	    	
	    	// Tablets also get a margin on the text view, set through ResizerHelper.
	    	ResizerHelper.applyMargin(tv, 3, 0, 0, 0);
	    }

        // A touch listener fires on the first event, normally the press, instead of waiting for a
        // full click as the earlier steps do.
        layout.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Keeps later events of the same gesture, and any later touch, from repeating
                    // the fade, the menu display and endTutorial.
                    if(!done) {
                        done = true;

                        // Fades the whole overlay out over 300 ms, starting from its current
                        // alpha.
                        ObjectAnimator fadeInOut = ObjectAnimator.ofFloat(TutorialThirdStepLayout.this, "alpha", ViewHelper.getAlpha(TutorialThirdStepLayout.this), 0f);
                        fadeInOut.setDuration(300);
                        fadeInOut.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                // Ends the tutorial only once the fade has finished.
                                tutorialManager.get().endTutorial();
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {

                            }
                        });
                        fadeInOut.start();

                        // Shows the menu while the overlay is still fading out.
                        tutorialManager.get().getReadBookCinemaManager().getMenuManager().displayMenu();
                    }

                    // Returning false leaves every event unconsumed, so the view's own handling
                    // and its parents still receive it.
                    return false;
                }
            });
	}
	

}
