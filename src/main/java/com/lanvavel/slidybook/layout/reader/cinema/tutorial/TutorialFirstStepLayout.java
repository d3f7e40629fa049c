/*
 * First overlay of the cinema reader tutorial. It inflates its own layout and fades the inner
 * panel in to 0.83 opacity. On the first tap it fades itself out and moves the reader forward
 * through the TutorialManager's navigation manager, then asks the manager for the second step once
 * the fade ends. A done flag makes the tap act only once.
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

public class TutorialFirstStepLayout extends LinearLayout {
	private LayoutInflater layoutInflater;

    private boolean done = false;

    /**
     * Held weakly; get() is called at tap time and again when the fade ends.
     */
    private WeakReference<TutorialManager> tutorialManager;
	
	public TutorialFirstStepLayout(Context context, WeakReference<TutorialManager> tutorialManager){
		super(context);

        this.tutorialManager = tutorialManager;
        
		initView(context);
	}
	
	private void initView(Context context) {

		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Inflated into this LinearLayout, so the new views become its children and the
		// findViewById calls below search them.
		layoutInflater.inflate(R.layout.activity_read_book_cinema_tutorial_first, this, true);


		
		LinearLayout layout = (LinearLayout) findViewById(R.id.readBookCinemaFirstStepTutorialLayout);
		
		// Fades the panel from invisible to 0.83 over 500 ms, and setFillAfter keeps it at 0.83
		// once the animation stops.
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 0.83f);
	    alphaAnimation.setDuration(500); 
	    alphaAnimation.setFillAfter(true);
	    layout.startAnimation(alphaAnimation);
	    
	    // On tablets the text uses the platform's large text style.
	    if(Device.isTablet()){
	    	TextView tv = (TextView) findViewById(R.id.readBookCinemaFirstStepTutorialTextView);
	    	tv.setTextAppearance(context, android.R.style.TextAppearance_Large);
	    }

        layout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without this check, a tap during the 300 ms fade-out would move the reader
                    // again and start step two twice.
                    if(!done) {
                        done = true;

                        // Animates this whole overlay, not just the panel, from its current alpha
                        // to 0; the alpha is read through ViewHelper to match the nineoldandroids
                        // animator.
                        ObjectAnimator fadeInOut = ObjectAnimator.ofFloat(TutorialFirstStepLayout.this, "alpha", ViewHelper.getAlpha(TutorialFirstStepLayout.this), 0f);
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
                                // The second step starts only after the fade completes.
                                tutorialManager.get().tutorialSecondStep();
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {

                            }
                        });
                        fadeInOut.start();

                        // Runs right after start(), so the reader moves while the overlay is still
                        // fading out.
                        tutorialManager.get().getReadBookCinemaManager().getNavigationManager().next();
                    }
                }
            });
	}
	

}
