/*
 * Second overlay of the cinema reader tutorial, built the same way as the first step. It inflates
 * its layout, fades the inner panel in to 0.83 opacity and reacts to a tap only once. The tap
 * fades the overlay out over 300 ms and moves the reader back through the navigation manager. When
 * the fade ends, it asks the TutorialManager for the third step.
 */
package com.lanvavel.slidybook.layout.reader.cinema.tutorial;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.activity.reader.cinema.TutorialManager;
import com.lanvavel.slidybook.tools.global.Device;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.lang.ref.WeakReference;

public class TutorialSecondStepLayout extends LinearLayout {
	private LayoutInflater layoutInflater;

    private boolean done = false;
	
    /**
     * Weak link back to the manager; it is dereferenced on tap and again when the fade ends.
     */
    private WeakReference<TutorialManager> tutorialManager;

	public TutorialSecondStepLayout(Context context, WeakReference<TutorialManager> tutorialManager){
		super(context);

        this.tutorialManager = tutorialManager;
        
		initView(context);
	}
	
	private void initView(Context context) {

		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		layoutInflater.inflate(R.layout.activity_read_book_cinema_tutorial_second, this, true);


		
		LinearLayout layout = (LinearLayout) findViewById(R.id.readBookCinemaSecondStepTutorialLayout);
		
		// Fades in over 500 ms to 0.83, and setFillAfter holds that value so the panel stays
		// translucent.
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 0.83f);
	    alphaAnimation.setDuration(500); 
	    alphaAnimation.setFillAfter(true);
	    layout.startAnimation(alphaAnimation);
	    
	    // On tablets the text switches to the platform's large text style.
	    if(Device.isTablet()){
	    	TextView tv = (TextView) findViewById(R.id.readBookCinemaSecondStepTutorialTextView);
	    	tv.setTextAppearance(context, android.R.style.TextAppearance_Large);
	    }

        layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops a second tap during the fade from calling previous() and
                // tutorialThirdStep() again.
                if(!done) {
                    done = true;

                    // Fades the whole overlay from its current alpha to 0.
                    ObjectAnimator fadeInOut = ObjectAnimator.ofFloat(TutorialSecondStepLayout.this, "alpha", ViewHelper.getAlpha(TutorialSecondStepLayout.this), 0f);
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
                            // Runs only after the 300 ms fade has finished.
                            tutorialManager.get().tutorialThirdStep();
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }
                    });
                    fadeInOut.start();

                    // Called immediately, without waiting for the fade, so the navigation and the
                    // fade run at the same time.
                    tutorialManager.get().getReadBookCinemaManager().getNavigationManager().previous();
                }
            }
        });

    }
	
}
