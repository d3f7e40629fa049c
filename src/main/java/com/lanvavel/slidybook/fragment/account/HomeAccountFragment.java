/*
 * Builds the account home screen: a custom top bar, a greeting and a grid of tiles. Each tile
 * either navigates or shows a short notice. onCreateView swaps the parent MainActivity's top-bar
 * title for an inflated bar that shows the account icon and title. It hides tiles by user type and
 * enlarges them on tablets. Navigation goes through one shared scale animation. A click stores the
 * target in menuClicked, and the end of the animation hands that value with parent to
 * DrawerDatas.callback. So the move to another screen happens only once the animation has
 * finished.
 */
package com.lanvavel.slidybook.fragment.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.activity.MainActivity;
import com.lanvavel.slidybook.fragment.AbstractFragment;
import com.lanvavel.slidybook.layout.drawer.DrawerDatas;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.global.Device;
import com.lanvavel.slidybook.tools.helper.ResizerHelper;
import com.lanvavel.slidybook.tools.helper.font.FontHelper;

public class HomeAccountFragment extends AbstractFragment { 

	/**
	 * Vue principale
	 */
	RelativeLayout linearLayoutHomeAccount;	

	/**
	 * Dernier menu cliqué
	 */
	private DrawerDatas.Menu menuClicked;

	/**
	 * Barre supérieure personnalisée
	 */
	protected LinearLayout customTopBar;

	/**
	 * Logo qui va dans la customTopBar
	 */
	protected ImageView customIcon;

	/**
	 * Titre de la customTopBar
	 */
	protected TextView customTitle;

	/**
	 * Barre supérieure de l'activité parente
	 */
	protected RelativeLayout parentTopBar;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		linearLayoutHomeAccount = (RelativeLayout) inflater.inflate(R.layout.activity_account_home, container, false);
		ResizerHelper.applyPadding(linearLayoutHomeAccount, 3);

		/*
		 * Top bar
		 */
		parent = (MainActivity) App.getCurrentActivity();
		// parent comes from App.getCurrentActivity() cast to MainActivity, so the cast throws if
		// the current activity is of another type.
		parentTopBar = parent.getTopBar();

		customTopBar = (LinearLayout) inflater.inflate(R.layout.fragment_template_top_bar, container, false);

		customTitle = (TextView) customTopBar.findViewById(R.id.templateTopBarTitle);
		FontHelper.applyFont(customTitle, FontHelper.FontType.PT_SANS_NARROW);
		customIcon = (ImageView) customTopBar.findViewById(R.id.templateTopBarLogo);

		// The custom bar must be handed to the parent before its icon and title are filled in
		// below. Those calls change views the parent now shows.
		parent.changeTopBarTitle(customTopBar);

		parentTopBar.setBackgroundResource(R.color.menu_item_background_grey);
		customIcon.setImageResource(R.drawable.menu_account);
		customTitle.setText(parent.getResources().getString(R.string.title_menu_top_account));

		/*
		 * Page
		 */
		RelativeLayout buttonMyInformations = (RelativeLayout) linearLayoutHomeAccount.findViewById(R.id.buttonMyInformations);
		RelativeLayout buttonMyBooks = (RelativeLayout) linearLayoutHomeAccount.findViewById(R.id.buttonMyBooks);
		RelativeLayout buttonMyBadges = (RelativeLayout) linearLayoutHomeAccount.findViewById(R.id.buttonMyBadges);
		RelativeLayout buttonMyFriends = (RelativeLayout) linearLayoutHomeAccount.findViewById(R.id.buttonMyFriends);
		RelativeLayout buttonMyParams = (RelativeLayout) linearLayoutHomeAccount.findViewById(R.id.buttonMyParams);
		
		// Badges and friends are hidden for every user, whatever the guest check below decides.
		buttonMyBadges.setVisibility(View.GONE);
		buttonMyFriends.setVisibility(View.GONE);

		// A guest also loses the informations and params tiles, so only the My Books tile is left.
		// Badges and friends are hidden again here, with no change in effect.
		if(App.getCurrentUser().isGuest()) {
			buttonMyBadges.setVisibility(View.GONE);
			buttonMyParams.setVisibility(View.GONE);
			buttonMyFriends.setVisibility(View.GONE);
			buttonMyInformations.setVisibility(View.GONE);
		}
		
		TextView myInfosTitle = (TextView) linearLayoutHomeAccount.findViewById(R.id.myInfosTitle);
		TextView myBooksTitle = (TextView) linearLayoutHomeAccount.findViewById(R.id.myBooksTitle);
		TextView myBadgesTitle = (TextView) linearLayoutHomeAccount.findViewById(R.id.myBadgesTitle);
		TextView myFriendsTitle = (TextView) linearLayoutHomeAccount.findViewById(R.id.myFriendsTitle);
		TextView myParamsTitle = (TextView) linearLayoutHomeAccount.findViewById(R.id.myParamsTitle);

		TextView titleMyHomeAccount = (TextView) linearLayoutHomeAccount.findViewById(R.id.titleMyHomeAccount);

		/*
		 * Adapt menu to tablet
		 */
		if (Device.isTablet()) {
			// Rectangle
			int w                        = (int) (Device.getScreenSize().x / 3f - 50);
			int h                        = (int) (w * 1.2f);

			// Sizes
			buttonMyInformations.getLayoutParams().width = w;
			// These sizes are written straight into the existing layout params and are not applied
			// through setLayoutParams.
			buttonMyInformations.getLayoutParams().height = h;
			buttonMyBooks.getLayoutParams().width = w;
			buttonMyBooks.getLayoutParams().height = h;
			buttonMyBadges.getLayoutParams().width = w;
			buttonMyBadges.getLayoutParams().height = h;
			buttonMyFriends.getLayoutParams().width = w;
			buttonMyFriends.getLayoutParams().height = h;
			buttonMyParams.getLayoutParams().width = w;
			buttonMyParams.getLayoutParams().height = h;
		}

		/*
		 * Text font
		 */
		FontHelper.applyFont(myInfosTitle, FontHelper.FontType.PT_SANS_NARROW);
		FontHelper.applyFont(myBooksTitle, FontHelper.FontType.PT_SANS_NARROW);
		FontHelper.applyFont(myBadgesTitle, FontHelper.FontType.PT_SANS_NARROW);
		FontHelper.applyFont(myFriendsTitle, FontHelper.FontType.PT_SANS_NARROW);
		FontHelper.applyFont(myParamsTitle, FontHelper.FontType.PT_SANS_NARROW);
		FontHelper.applyFont(titleMyHomeAccount, FontHelper.FontType.PT_SANS_NARROW);

		// The three navigating tiles share one animation object, so the end callback reads
		// whatever menuClicked holds at that moment. If two tiles are clicked quickly, the one
		// stored last is opened.
		final Animation animScale = AnimationUtils.loadAnimation(App.getContext(), R.anim.scale);
		animScale.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Navigation is deferred to the end of the animation, so the scale effect plays on
				// the tile before the screen changes.
				DrawerDatas.callback(parent, menuClicked);
			}
		});

		/**
		 * Mes informations
		 */
		buttonMyInformations.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				menuClicked = DrawerDatas.Menu.EDIT_ACCOUNT;
				v.startAnimation(animScale);
			}
		});

		/**
		 * Mes livres
		 */
		buttonMyBooks.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				menuClicked = DrawerDatas.Menu.MY_BOOKS;
				v.startAnimation(animScale);
			}
		});

		/**
		 * Mes badges
		 */
		buttonMyBadges.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// Shows an "available soon" toast instead of navigating; the friends tile below
				// does the same.
				Toast.makeText(parent.getApplicationContext(), getResources().getString(R.string.title_available_soon), Toast.LENGTH_SHORT).show();
			}
		});

		/**
		 * Mes amis
		 */
		buttonMyFriends.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				Toast.makeText(parent.getApplicationContext(), getResources().getString(R.string.title_available_soon), Toast.LENGTH_SHORT).show();
			}
		});

		/**
		 * Mes parametres
		 */
		buttonMyParams.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// The params tile leads to the SUPPORT drawer entry rather than a settings entry.
				menuClicked = DrawerDatas.Menu.SUPPORT;
				v.startAnimation(animScale);
			}
		});

		// A guest gets the plain greeting. Other users get the greeting, a space and their first
		// name, or their mail address when the first name equals the empty string.
		if(App.getCurrentUser().isGuest()) {
			titleMyHomeAccount.setText(getResources().getString(R.string.common_hello));
		} else {
			String helloGuy = getResources().getString(R.string.common_hello) + " ";
			if(!App.getCurrentUser().getFirstName().equals("")) {
				helloGuy += App.getCurrentUser().getFirstName();
			} else {
				helloGuy += App.getCurrentUser().getMail();
			}
			titleMyHomeAccount.setText(helloGuy);
		}
		
		return linearLayoutHomeAccount;
	}

	@Override
	protected String getScreenName() {
		return "Accueil";
	}

}
