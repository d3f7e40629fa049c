package com.lanvavel.slidybook.activity.reader.classic;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.model.Book;
import com.lanvavel.slidybook.model.Vignette;
import com.lanvavel.slidybook.tools.api.v3.APIJsonRequest;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.global.Device;
import com.lanvavel.slidybook.view.DottedSeekBar;

import java.util.Arrays;
import java.util.Calendar;

/**
 * Reader screen. The pager holds one page per vignette plus an end page, and the seek bar's 0-100
 * progress maps to a vignette index.
 */
public class ReadBookActivity extends FragmentActivity implements SeekBar.OnSeekBarChangeListener {

	private static final int READER_BACK_BUTTON_MARGIN = 5;
	
	private static final int READER_SEEK_BAR_WIDTH = 70;
	private static final int READER_SEEK_BAR_MARGIN_BOTTOM = 5;
	private static final int READER_SEEK_BAR_MARGIN_TOP = 5;

	/**
	 * Tap thresholds: duration in milliseconds, movement in pixels.
	 */
	private static final int MAX_TOUCH_DURATION = 200;
	private static final int MAX_TOUCH_LENGTH = 10;
	
	private ReaderViewPager readerViewPager;

	private DottedSeekBar seekBar;

	private ImageButton readerBackImageButton;
	
	private LinearLayout readerInformationsLayout;
	private TextView readerChapterTextView;
	private TextView readerVignetteTextView;

	private Point startTouchPoint;
	private long startTouchTime;
	
	private Book book;

	private boolean actionsViewsDisplayed = true;
	
	
	/*
	 * Last updated user vignette id
	 * It is used to check if user have progressed. In this case "onPause()" will send the new
	 * 	vignette view's id to the server.
	 * Otherwise, it will do nothing.
	 */
	private int lastUpdatedVignetteId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.setContentView(R.layout.activity_read_book_view_pager);
		
		// Init Layout Components
		this.seekBar = (DottedSeekBar) findViewById(R.id.readerSeekBar);
		this.seekBar.setOnSeekBarChangeListener(this);

		
		// On recreation this is replaced by the book saved in onSaveInstanceState.
		book = (Book) getIntent().getSerializableExtra("book");

		this.readerInformationsLayout = (LinearLayout) findViewById(R.id.readerInformationsLayout);
		this.readerChapterTextView = (TextView) findViewById(R.id.readerChapterTextView);
		this.readerVignetteTextView = (TextView) findViewById(R.id.readerVignetteTextView);
		this.readerBackImageButton = (ImageButton) findViewById(R.id.readerBackImageButton);
		
		// Apply Seek Bar Width
		int seekBarWidth = Device.getScreenSize().x * READER_SEEK_BAR_WIDTH / 100;
		int seekBarMargin = (Device.getScreenSize().x - seekBarWidth) / 2;
		int seekBarMarginBottom = Device.getScreenSize().y * READER_SEEK_BAR_MARGIN_BOTTOM / 100;
		int seekBarMarginTop = Device.getScreenSize().y * READER_SEEK_BAR_MARGIN_TOP / 100;
		seekBar.setPadding(seekBarMargin, seekBarMarginTop, seekBarMargin, seekBarMarginBottom);
		
		// Register click handler "readerBackImageButton"
		readerBackImageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ReadBookActivity.this.onBackPressed();
			}
		});
		
		// The saved book must already carry its vignettes, because initInterface reads them.
		// lastUpdatedVignetteId is not restored and stays 0 here.
		if(savedInstanceState != null) {
			book = savedInstanceState.getParcelable("book");
			initInterface();
		}else{
			// On a fresh start the UI is built only after both requests have answered.
			getCurrentVignette();
		}
	}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putParcelable("book", book);

        super.onSaveInstanceState(savedInstanceState);
    }
	
	protected void loadVignettes() {
		new APIJsonRequest<Vignette[]>(Vignette[].class, "book/" + book.getId() + "/vignette", APIJsonRequest.Method.GET, new Response.Listener<Vignette[]>() {
			@Override
			public void onResponse(Vignette[] vignettes) {
				book.setVignettes(Arrays.asList(vignettes));

				initInterface();
			}
		}).send();
	}
	/*
	 * Fetches the user's current vignette id from the server, then loads the vignettes
	 */
	protected void getCurrentVignette() {
		new APIJsonRequest<Book>(Book.class, "book/" + book.getId(), APIJsonRequest.Method.GET, new Response.Listener<Book>() {
			@Override
			public void onResponse(Book book) {
				// The server's vignette is both the baseline for updatePlayerProgression and the
				// one the pager opens on, so a stale id in the intent's book is not reopened or
				// posted back.
				lastUpdatedVignetteId = book.getUserCurrentVignetteId();
				ReadBookActivity.this.book.setUserCurrentVignetteId(lastUpdatedVignetteId);
				loadVignettes();
			}
		}).send();
	}

	protected void initInterface() {
		PagerAdapter mPagerAdapter;

		// Adapter for ViewPager
		mPagerAdapter = new ReaderAdapter(super.getSupportFragmentManager(), book);

		this.readerViewPager = (ReaderViewPager) super.findViewById(R.id.viewpager);
		this.readerViewPager.setAdapter(mPagerAdapter);

		// An id with no matching vignette opens on position 0.
		this.setCurrentVignetteId(book.getUserCurrentVignetteId());
		// The page listener below is not registered yet for this jump, so the seek bar is set here.
		seekBar.setProgress(Math.round(readerViewPager.getCurrentItem() * 100.F / (book.getVignettes().size() - 1)));

		this.readerViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				/*
				 *  Update Seek Bar Progress
				 */

				int count = book.getVignettes().size();
				// Example: 11 vignettes, position 5 gives 50. The end page, where position equals
				// count, yields a value above 100.
				int progress = Math.round(position * 100.F / (count - 1));

				seekBar.setProgress(progress);


				/*
				 * Remember the current vignette as the user's progression
				 */
				if(position < book.getVignettes().size()) {
					Vignette vignette = book.getVignettes().get(position);
					book.setUserCurrentVignetteId(vignette.getId());
				}

			}

			@Override
			public void onPageScrollStateChanged(int state) {}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
		});	
	}
	/*
	 * Displays the vignette whose id is "vignetteId"
	 */
	public void setCurrentVignetteId(int vignetteId) {
		int position = 0;
		for(int i = 0; i < book.getVignettes().size(); i++) {
			Vignette vignette = book.getVignettes().get(i);

			if(vignette.getId() == vignetteId) {
				position = i;
				break;
			}
		}

		this.readerViewPager.setCurrentItem(position, false);
	}

	public void toggleActionsViews() {
		if(actionsViewsDisplayed) {
			this.seekBar.setVisibility(View.GONE);
			this.readerBackImageButton.setVisibility(View.GONE);
		}else{
			this.seekBar.setVisibility(View.VISIBLE);
			this.readerBackImageButton.setVisibility(View.VISIBLE);
		}

		this.actionsViewsDisplayed = this.actionsViewsDisplayed == true ?
				false : true;
	}
	/**
	 * Only observes touches and always passes them on, so pager swipes still work. A
	 * single-pointer touch under 200 ms and under 10 px toggles the controls.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		/* 
		 * Only used for single pointer touch action
		 */
		if(ev.getPointerCount() == 1) { // Single touch
			if(ev.getAction() == MotionEvent.ACTION_DOWN) {
				startTouchTime = Calendar.getInstance().getTimeInMillis();
				startTouchPoint = new Point((int) ev.getX(), (int) ev.getY());
			}else if(ev.getAction() == MotionEvent.ACTION_UP) {
				long stopTouchTime = Calendar.getInstance().getTimeInMillis();
				long touchDuration = stopTouchTime - startTouchTime;
				
				int x = (int) ev.getX();
				int y = (int) ev.getY();
				x = Math.abs(x - startTouchPoint.x);
				y = Math.abs(y - startTouchPoint.y);

				// Straight-line distance. Moving 6 by 8 gives exactly 10, which is not a tap
				// because the test is strict.
				double touchLength = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
				
				if(touchDuration < MAX_TOUCH_DURATION && touchLength < MAX_TOUCH_LENGTH) { // SHORT TOUCH
					/*
					 * Toggle reader actions views
					 */
					toggleActionsViews();
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		int count = book.getVignettes().size();
		int userTrackedProgress = seekBar.getProgress();
		// Inverse of onPageSelected: progress 50 with 11 vignettes gives index 5. Progress 100
		// gives count - 1, never the end page.
		userTrackedProgress = Math.round((count - 1) / 100.F * userTrackedProgress);

		// Also runs when onPageSelected sets progress, not only on drags.
		Vignette vignette = book.getVignettes().get(userTrackedProgress);

		this.readerChapterTextView.setText(
				String.format(getString(R.string.text_chapter), 
						vignette.getChapter().getNumber()));
        
        // Order is zero-based, so it is displayed plus one.
        this.readerVignetteTextView.setText(
        		String.format(getString(R.string.text_vignette), 
        				vignette.getOrder() + 1));
	} 

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		this.readerInformationsLayout.setVisibility(View.VISIBLE);
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// SET ViewPager Position to User Progress Bar
		int count = book.getVignettes().size();
		int userTrackedProgress = seekBar.getProgress();
		userTrackedProgress = Math.round((count - 1) / 100.F * userTrackedProgress);
		
		// Jumps without animation. The end page cannot be reached from the seek bar.
		this.readerViewPager.setCurrentItem(userTrackedProgress, false);  
		
		// INVISIBLE keeps the layout's space, unlike GONE.
		this.readerInformationsLayout.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Runs on every pause.
		updatePlayerProgression();
	}
	
	/*
	 * Update player progression on the server
	 * When the activity is paused, this function sends the user's current vignette id
	 * 	if it changed since it was fetched.
	 */
	public void updatePlayerProgression() {
		// lastUpdatedVignetteId is not updated after sending, so each later pause sends again
		// while the ids differ.
		if(lastUpdatedVignetteId != book.getUserCurrentVignetteId()) {
			// Update player progress data
			new APIJsonRequest<Void>("user/" + App.getCurrentUser().getId() + "/book/" + book.getId(), APIJsonRequest.Method.POST)
				.addParam("viewId", String.valueOf(book.getUserCurrentVignetteId())).send();
		}
	}
}
