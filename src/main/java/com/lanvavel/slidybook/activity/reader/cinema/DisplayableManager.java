/*
 * Places, animates and later releases the image views of a cinema page's overlay items.
 * addDisplayable reads the Displayable held in the view's tag and turns its percentage geometry
 * into pixel offsets relative to the current view. It then schedules the view to join the frame
 * layout after the item's begin delay and runs a fade-in with a short bob. When that animation
 * ends or is cancelled, the view leaves the layout and is added to the model's displayables list.
 * Pending handlers and animator sets are tracked in three lists so that clearAnimations can stop
 * everything when the view changes.
 */
package com.lanvavel.slidybook.activity.reader.cinema;

import android.os.Handler;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lanvavel.slidybook.model.reader.cinema.Displayable;
import com.lanvavel.slidybook.model.reader.cinema.Page;
import com.lanvavel.slidybook.model.reader.cinema.View;
import com.lanvavel.slidybook.tools.global.Device;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.util.concurrent.CopyOnWriteArrayList;

public class DisplayableManager {

	/**
	 * Sets built by addDisplayable whose delayed start has not fired yet; onAnimationStart moves
	 * each one to animationsInProgress. CopyOnWriteArrayList lets listener callbacks remove
	 * entries while clearAnimations is iterating the same list.
	 */
	private CopyOnWriteArrayList<AnimatorSet> animationsNotStarted;
	private CopyOnWriteArrayList<AnimatorSet> animationsInProgress;
	/**
	 * Handlers carrying the delayed add-and-start runnable, kept so that clearAnimations can drop
	 * their pending callbacks.
	 */
	private CopyOnWriteArrayList<Handler> handlerInProgress; 
	private ReadBookCinemaManager readBookCinemaManager;
	
	public DisplayableManager(ReadBookCinemaManager readBookCinemaManager) {
		this.animationsNotStarted = new CopyOnWriteArrayList<AnimatorSet>();
		this.animationsInProgress = new CopyOnWriteArrayList<AnimatorSet>();
		this.handlerInProgress = new CopyOnWriteArrayList<Handler>();
		this.readBookCinemaManager = readBookCinemaManager;
	}
	
	public void addDisplayable(final ImageView displayableImageView) {
		
		// Displayable associé à l'ImageView
		final Displayable displayable = (Displayable) displayableImageView.getTag();
		
		// The view's tag must hold a Displayable; a null tag fails here.
		Log.d("DisplayableManager", "displayable.getId() : " + displayable.getId());

		// Page courante : impossibile d'ajouter le displayable si la page n'est pas chargée
		final Page page = this.readBookCinemaManager.getReadBookCinemaModel().getCurrentPage();
		// With no current page, nothing is placed, scheduled or tracked.
		if(page != null) {
			
			final View view = page.getViews().get(this.readBookCinemaManager.getReadBookCinemaModel().getCurrentViewIndex());
						
			// Placement de l'imageView en fonction de la view
			float translationX = (((displayable.getX() - view.getX())/100f) * page.getWidth()*this.readBookCinemaManager.getReadBookCinemaModel().getCurrentScale())/this.readBookCinemaManager.getReadBookCinemaModel().getImageScale();
			// Same formula as the X offset above, using Y and height: percent distance from the
			// view's origin, times page size, times current zoom, divided by image scale. For
			// example, y 30, view y 10, height 2000, current scale 1.5 and image scale 2 give
			// 0.2*2000*1.5/2 = 300 px.
			float translationY = (((displayable.getY() - view.getY())/100f) * page.getHeight()*this.readBookCinemaManager.getReadBookCinemaModel().getCurrentScale())/this.readBookCinemaManager.getReadBookCinemaModel().getImageScale();
	
			// Redimensionnement de l'ImageView
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int)(((displayable.getWidth()/100f) *  page.getWidth())/readBookCinemaManager.getReadBookCinemaModel().getImageScale()), (int)(((displayable.getHeight()/100f) *  page.getHeight())/readBookCinemaManager.getReadBookCinemaModel().getImageScale()));
			// The layout size leaves out the current zoom; scaleX and scaleY below apply it,
			// growing from the top-left pivot.
			displayableImageView.setLayoutParams(layoutParams);
	
			// A top-left pivot keeps the scaled view's corner on the translated point that the
			// offsets were computed for.
			ViewHelper.setPivotX(displayableImageView, 0f);
			ViewHelper.setPivotY(displayableImageView, 0f);
			
			AnimatorSet posImageSet = new AnimatorSet();
			posImageSet.playTogether(
					ObjectAnimator.ofFloat(displayableImageView, "translationX", new float[] { translationX, translationX }),
					ObjectAnimator.ofFloat(displayableImageView, "translationY", new float[] { translationY, translationY }),
					ObjectAnimator.ofFloat(displayableImageView, "scaleX", new float[] { 1f,this.readBookCinemaManager.getReadBookCinemaModel().getCurrentScale() }),
					ObjectAnimator.ofFloat(displayableImageView, "scaleY", new float[] { 1f,this.readBookCinemaManager.getReadBookCinemaModel().getCurrentScale() })
					);
			
			// Zero duration applies the end values at once: the view is translated and jumps from
			// scale 1 to the current scale.
			posImageSet.setDuration(0).start();
			
			// Animation displayable
			int pixel = 0;
			// The bob distance comes from Device's 1-percent helper, based on height in portrait
			// and on width otherwise.
			if(Device.isOrientationPortrait()) {
				pixel = Device.getHeightOfScreenPercentage(1);
			}
			else {
				pixel = Device.getWidthOfScreenPercentage(1);
			}
			
			// Animation
			ObjectAnimator fadeIn = ObjectAnimator.ofFloat(displayableImageView, "alpha", new float[] { 0f, 1f});
            ObjectAnimator movementImage = ObjectAnimator.ofFloat(displayableImageView, "translationY", new float[] { translationY, translationY - pixel});
            // One reversed repeat moves the view up by pixel and back, so it ends at translationY
            // again.
            movementImage.setRepeatCount(1);
            movementImage.setRepeatMode(ObjectAnimator.REVERSE);

			final AnimatorSet displayableAnimatorSet = new AnimatorSet();
			displayableAnimatorSet.playTogether(movementImage,fadeIn);
			
			// Ajout au FrameLayout avec un handler pour le begin
            Handler mHandler = new Handler();
            // The delay is the item's begin value in ms; the view is not in the layout, and so not
            // visible, until this runs.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                	
                    // Ajout au layout de l'ImageView
                	readBookCinemaManager.getReadBookCinemaActivity().getReadBookCinemaFrameLayout().addView(displayableImageView);
                    displayableImageView.requestLayout();	
                    
                    // The 500 ms applies to each child animation, so the reversed movement lasts
                    // 1000 ms and the set ends after 1 s while the fade finishes at 500 ms.
                    displayableAnimatorSet.setDuration(500).start();

                }
            }, displayable.getBegin());

            // Ajout du handler à la liste pour l'arrêter lors du changement de vue
            this.handlerInProgress.add(mHandler);				
			this.animationsNotStarted.add(displayableAnimatorSet);
			
			displayableAnimatorSet.addListener(new Animator.AnimatorListener() {
				
				@Override
				public void onAnimationStart(Animator arg0) {
					// These list moves let clearAnimations tell cancellable running sets apart
					// from sets that have not started yet.
					animationsNotStarted.remove(displayableAnimatorSet);
					animationsInProgress.add(displayableAnimatorSet);
				}
				
				@Override
				public void onAnimationRepeat(Animator arg0) {
					
				}
				
				@Override
				public void onAnimationEnd(Animator arg0) {
					// A cancel is followed by an end: the cancel has already handed the view back.
					if(!animationsInProgress.contains(displayableAnimatorSet)) {
						return;
					}
					readBookCinemaManager.getReadBookCinemaActivity().getReadBookCinemaFrameLayout().removeView(displayableImageView);
					readBookCinemaManager.getReadBookCinemaActivity().getReadBookCinemaFrameLayout().requestLayout();					
					readBookCinemaManager.getReadBookCinemaModel().getDisplayables().add(displayableImageView);
					readBookCinemaManager.getReadBookCinemaActivity().getReadBookCinemaImageView().requestLayout();
					
					animationsInProgress.remove(displayableAnimatorSet);

				}
				
				@Override
				public void onAnimationCancel(Animator arg0) {
					
					// Removing the set from animationsInProgress here makes the end callback that
					// follows a cancel return early, so the view is handed back only once.
					readBookCinemaManager.getReadBookCinemaActivity().getReadBookCinemaFrameLayout().removeView(displayableImageView);
					readBookCinemaManager.getReadBookCinemaActivity().getReadBookCinemaFrameLayout().requestLayout();					
					readBookCinemaManager.getReadBookCinemaModel().getDisplayables().add(displayableImageView);
					readBookCinemaManager.getReadBookCinemaActivity().getReadBookCinemaImageView().requestLayout();
					
					animationsInProgress.remove(displayableAnimatorSet);
					
				}
			});
		}
	}

	public void clearAnimations() {
		
		// Handlers are cleared first, so no view that has not yet been added can be added after
		// the clear.
		for(Handler handler : this.handlerInProgress) {
			handler.removeCallbacksAndMessages(null);
		}
		
		for(AnimatorSet animatorSet : this.animationsInProgress) {
			// Each cancel runs onAnimationCancel, which hands the view back and removes the entry
			// from the list being iterated.
			animatorSet.cancel();
		}
		
		for(AnimatorSet animatorSet : this.animationsNotStarted) {
			// Starting at zero duration before cancelling lets the set's start and cancel
			// listeners run, which add its view to the model's displayables list.
			animatorSet.setDuration(0).start();
			animatorSet.cancel();
		}
		
		int countAnimation = animationsNotStarted.size();
		
		Log.d("CACA", "non débuté : " + countAnimation);
		// All three lists are emptied so the next view starts with no tracked work.
		this.animationsNotStarted.clear();
		this.animationsInProgress.clear();
		this.handlerInProgress.clear();
	}
}
