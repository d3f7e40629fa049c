package com.lanvavel.slidybook.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.fragment.SearchFragment;
import com.lanvavel.slidybook.fragment.account.CreateAccountFragment;
import com.lanvavel.slidybook.fragment.account.LoginFragment;
import com.lanvavel.slidybook.layout.OverlayLayout;
import com.lanvavel.slidybook.layout.drawer.DrawerAdapter;
import com.lanvavel.slidybook.layout.drawer.DrawerDatas;
import com.lanvavel.slidybook.model.User;
import com.lanvavel.slidybook.model.global.Config;
import com.lanvavel.slidybook.push.RegisterDeviceTask;
import com.lanvavel.slidybook.tools.api.APIResponse;
import com.lanvavel.slidybook.tools.auth.AuthHandler;
import com.lanvavel.slidybook.tools.auth.FacebookHandler;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.global.DataManager;
import com.lanvavel.slidybook.tools.global.Device;
import com.lanvavel.slidybook.tools.global.GlobalDialog;
import com.lanvavel.slidybook.tools.helper.ResizerHelper;
import com.lanvavel.slidybook.view.form.FormButton;
import com.facebook.widget.LoginButton;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.mobileapptracker.MobileAppTracker;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Cette classe est l'activité principale de l'application. C'est dans cette
 * classe que les fragments vont être chargés.
 */
public class MainActivity extends FragmentActivity {

	/**
	 * Padding de la vue de défilement principale.
	 */
	public static final int MAIN_SCROLL_VIEW_PADDING = 3;

	/**
	 * TabHost principale de l'application.
	 */
	private TabHost tHost;

	/*
	 * Gestion du drawer
	 */

	/**
	 * Layout du menu de gauche (drawer).
	 */
	private DrawerLayout mDrawerLayout;

	/**
	 * Layout du contenu du menu de gauche.
	 */
	private RelativeLayout leftMenuLayout;

	/**
	 * ListView du drawer (partie haute).
	 */
	private ListView leftMenuContent;

	/**
	 * ListView du drawer (partie basse).
	 */
	private ListView leftMenuContentBottom;

	/**
	 * balise input du menu de gauche (recherche).
	 */
	private EditText leftMenuSearch;
	/**
	 * Bouton d'ouverture du menu de gauche.
	 */
	private ImageView leftMenuButton;

	/**
	 * RelativeLayout contenant le logo.
	 */
	private RelativeLayout logoLinearLayout;

	/**
	 * RelativeLayout de la barre du haut.
	 */
	private RelativeLayout mainLinearLayout_top;

	/**
	 * ImageView contenant l'icone étoile
	 */
	private ImageView rightStar;

	/**
	 * ImageView correspondant au logo de l'application dans la barre du haut.
	 */
	private ImageView logoImageView;

	/**
	 * Variable contenant la frame du layout principal grisée quand un menu ou
	 * une roulette s'affiche à l'écran par exemple.
	 */
	private OverlayLayout overlay;

	/**
	 * ImageView correspondant au bouton back dans l'action bar.
	 */
	private ImageView leftMenuButtonBack;

	/**
	 * Constantes pour le nombre de pixels de décalage du logo par rapport au
	 * haut de l'écran.
	 */
	public final int MAIN_LOGO_HEIGHT = 6;

	/**
	 * Constantes pour le nombre de pixels de décalage du système de tab par
	 * rapport au haut de l'écran.
	 */
	public final int MAIN_TABS_HEIGHT = 6;

	/**
	 * Constantes pour le nombre vertical de pixels de décalage du contenu de la
	 * popup de l'inscription.
	 */
	public final int MAIN_LAYOUT_POPUP_VERTICAL_PADDING = 9;

	/**
	 * Constantes pour le nombre horizontal de pixels de décalage du contenu de
	 * la popup de l'inscription.
	 */
	public final int MAIN_LAYOUT_POPUP_HORIZONTAL_PADDING = 3;

	/**
	 * Constante pour la largeur de la popup de connexion pour les Smartphones.
	 */
	public final int MAIN_LAYOUT_POPUP_WIDTH_PERCENTAGE_SMARTPHONE = 80;

	/**
	 * Constante pour la largeur de la popup de connexion pour les Tablettes.
	 */
	public final int MAIN_LAYOUT_POPUP_WIDTH_PERCENTAGE_TABLET = 50;

	/**
	 * Compteur du nombre de changement d'activité, affiche une popup
	 * d'inscription périodiquement.
	 */
	public static int MAIN_TAB_CHANGED_COUNT = 0;

	/**
	 * Tableau de DrawerDatas contenant les éléments du menu du bas.
	 */
	private DrawerDatas.Menu[] menuItemsBottom;

	/**
	 * Tableau de DrawerDatas contenant les éléments du menu du haut.
	 */
	private DrawerDatas.Menu[] menuItems;

	/**
	 * Assigned in onCreate. onResume calls measureSession on it, which relies on onCreate always
	 * running before onResume.
	 */
	public MobileAppTracker mobileAppTracker = null;

	public MainActivity() {
	}

	/**
	 * Registers this instance as the current activity again on every resume, not only at creation.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		App.setCurrentActivity(this);

		mobileAppTracker.measureSession();

		// Every lifecycle callback of this activity is forwarded to each AuthHandler, in list
		// order.
		for (AuthHandler ah : Auths) {
			ah.onResume();
		}
	}

	/**
	 * Every handler receives every result, whatever its request code.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		for (AuthHandler ah : Auths) {
			ah.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Session handlers fed this activity's callbacks. The Facebook handler is added in onCreate,
	 * but handlers only get onCreate later, in initAppUI.
	 */
	public ArrayList<AuthHandler> Auths = new ArrayList<>();

	/**
	 * Cette méthode est la première à être démarré lors du lancement de
	 * l'application. C'est elle qui récupère les sessions, qui charge le menu
	 * et qui contrôle la première page que l'utilisateur verra.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main2);

		/*
		 * Enregistre l'activité principale comme étant celle en cours.
		 */
		App.setCurrentActivity(this);

		/*
		 * Transmet le fragmentManager de la classe principale à la classe
		 * App pour l'y enregistrer.
		 */
		App.setFragmentManager(getSupportFragmentManager());

		/*
		 * Ajoute le gestionnaire de session.
		 */
		Auths.add(FacebookHandler.getInstance());

		logoLinearLayout = (RelativeLayout) findViewById(R.id.logoLinearLayout);

		mainLinearLayout_top = (RelativeLayout) findViewById(R.id.mainLinearLayout_top);

		rightStar = (ImageView) mainLinearLayout_top
				.findViewById(R.id.rightStar);

		logoImageView = (ImageView) findViewById(R.id.logoImageView);
		// The logo bar is 1.5 times the logo drawable's intrinsic height, truncated. A 41 px
		// drawable gives a 61 px bar. The image view must have a drawable.
		int logoLinearLayoutHeight = (int) (logoImageView.getDrawable()
				.getIntrinsicHeight() * 1.5F);
		ResizerHelper._resizeComponant(logoLinearLayout, ViewGroup.LayoutParams.MATCH_PARENT,
				logoLinearLayoutHeight);

		ImageView btnBack = (ImageView) mainLinearLayout_top
				.findViewById(R.id.leftMenuButtonBack);

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		leftMenuSearch = (EditText) findViewById(R.id.leftMenuSearch);

		leftMenuButton = (ImageView) findViewById(R.id.leftMenuButton);

		leftMenuButtonBack = (ImageView) findViewById(R.id.leftMenuButtonBack);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.leftMenu);

		leftMenuLayout = (RelativeLayout) findViewById(R.id.leftMenuLayout);

		leftMenuContent = (ListView) findViewById(R.id.leftMenuContent);

		leftMenuContentBottom = (ListView) findViewById(R.id.leftMenuContentBottom);

		// Blank or whitespace-only input is cleared and no search runs. Otherwise the untrimmed
		// text is searched.
		leftMenuSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int id, KeyEvent event) {
				TextView txtview = v;
				if (txtview.getText().toString().trim().equals("")) {
					txtview.setText("");
				} else {
					FragmentTransaction ft = App.getFragmentManager()
							.beginTransaction();
					SearchFragment searchFragment = new SearchFragment();
					searchFragment.setSearchWord(txtview.getText().toString());
					mDrawerLayout.closeDrawers();
					// The search replaces the tab content and is pushed on the back stack, so Back
					// returns to the previous page.
					ft.replace(R.id.realtabcontent, searchFragment,
							SearchFragment.class.toString());
					ft.addToBackStack(SearchFragment.class.toString());
					ft.commit();
				}
				// Returning false leaves the event unconsumed, so the editor's default action
				// handling still runs.
				return false;
			}
		});

		mDrawerLayout.setScrimColor(getResources().getColor(
				R.color.drawer_shadow));

		if (mDrawerLayout.isDrawerOpen(leftMenuLayout)) {
			mDrawerLayout.closeDrawer(leftMenuLayout);
		} else {
			mDrawerLayout.closeDrawer(leftMenuLayout);
		}

		// Drawer width is a fraction of the screen width. For 1080 px that is 830 px on a phone
		// (divided by 1.3) and 490 px on a tablet (divided by 2.2).
		int width = (int) (getResources().getDisplayMetrics().widthPixels / 1.3F);

		if (Device.isTablet()) {
			width = (int) (getResources().getDisplayMetrics().widthPixels / 2.2F);
		}
		ViewGroup.LayoutParams params = leftMenuLayout.getLayoutParams();
		params.width = width;
		leftMenuLayout.setLayoutParams(params);

		/*
		 * Chargement du menu du bas avec le contenu.
		 */
		menuItemsBottom = DrawerDatas.getBottomMenu();

		/*
		 * Chargement du menu du haut avec le contenu.
		 */
		menuItems = DrawerDatas.getMenu();

		if (Device.isTablet()) {
			// Tablets get 15 px gaps between drawer rows; phones keep the layout's divider height.
			leftMenuContent.setDividerHeight(15);
			leftMenuContentBottom.setDividerHeight(15);
		}
		
		// The adapters live in App so the login and guest-account callbacks below can refresh
		// them.
		App.setDrawerAdapterTop(new DrawerAdapter(MainActivity.this, menuItems));
		App.setDrawerAdapterBottom(new DrawerAdapter(MainActivity.this,
				menuItemsBottom));

		leftMenuContent.setAdapter(App.getDrawerAdapterTop());
		leftMenuContentBottom.setAdapter(App.getDrawerAdapterBottom());

		// One animation instance is shared by both lists. Each click replaces its listener, so
		// only the last click's action runs when it ends.
		final Animation animScale = AnimationUtils.loadAnimation(
				App.getContext(), R.anim.scale);

		leftMenuContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(final AdapterView<?> parent,
							final View view, final int position, long id) {

						animScale.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
								;
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
								;
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								// The menu action waits for the scale animation to end, so the
								// click feedback plays first.
								DrawerDatas.callback(MainActivity.this,
										((DrawerDatas.Menu) parent
												.getItemAtPosition(position)));
								mDrawerLayout.setFocusable(true);
								mDrawerLayout.closeDrawers();
								hideSoftKeyboard();
								leftMenuButton
										.setBackgroundResource(R.drawable.menu_buttons_off);
							}
						});
						view.startAnimation(animScale);
					}
				});

		leftMenuContentBottom
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(final AdapterView<?> parent,
							final View view, final int position, long id) {

						animScale.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
								;
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
								;
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								DrawerDatas.callback(MainActivity.this,
										((DrawerDatas.Menu) parent
												.getItemAtPosition(position)));
								mDrawerLayout.closeDrawers();
								hideSoftKeyboard();
							}
						});
						view.startAnimation(animScale);
					}
				});

		// Toggles the drawer and sets the button image at once. The drawer listener sets it again
		// when the open or close completes.
		leftMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDrawerLayout.isDrawerOpen(leftMenuLayout)) {
					leftMenuButton
							.setBackgroundResource(R.drawable.menu_buttons_off);
					mDrawerLayout.closeDrawer(leftMenuLayout);
					hideSoftKeyboard();
				} else {
					leftMenuButton
							.setBackgroundResource(R.drawable.menu_buttons_on);
					mDrawerLayout.openDrawer(leftMenuLayout);
					hideSoftKeyboard();
				}
			}
		});

		// Keeps the button image and keyboard in step when the drawer is opened or closed by a
		// swipe as well as by the button.
		mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

			@Override
			public void onDrawerStateChanged(int newState) {
				;
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				;
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				// Opening the drawer dismisses a popup and its grey overlay, but only when the
				// overlay is visible and a popup is registered.
				if (overlay != null && overlay.isVisible()
						&& App.getCurrentPopupWindow() != null) {
					hideOverlay();
					App.getCurrentPopupWindow().dismiss();
					// Clears the shared popup reference so a later Back or drawer open does not
					// dismiss it again.
					App.setCurrentPopupWindow(null);
				}
				leftMenuButton
						.setBackgroundResource(R.drawable.menu_buttons_on);
				hideSoftKeyboard();
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				leftMenuButton
						.setBackgroundResource(R.drawable.menu_buttons_off);
				hideSoftKeyboard();
			}
		});

		LinearLayout mainLinearLayout = (LinearLayout) findViewById(R.id.mainLinearLayout);
		// Runs after setContentView, so the layout's background is already loaded and can be set
		// to tile.
		fixBackgroundRepeat(mainLinearLayout);

		mobileAppTracker = MobileAppTracker.getInstance();
		mobileAppTracker.setReferralSources(this);

		mobileAppTracker.setDebugMode(false);

		String email = DataManager.getString("email");
		String password = DataManager.getString("password");
		// The presence of both saved values marks the tracker user as existing; the values
		// themselves are not checked.
		if (email != null && password != null) {
			mobileAppTracker.setExistingUser(true);
		}

		// getAdvertisingIdInfo must not be called on the main thread, so the lookup runs on its
		// own thread.
		new Thread(new Runnable() {
			public void run() {
				AdvertisingIdClient.Info adInfo = null;

				try {
					adInfo = AdvertisingIdClient
							.getAdvertisingIdInfo(getApplicationContext());
					mobileAppTracker.setGoogleAdvertisingId(adInfo.getId(),
							adInfo.isLimitAdTrackingEnabled());
				} catch (IOException e) {
				} catch (GooglePlayServicesNotAvailableException e) {
				} catch (GooglePlayServicesRepairableException e) {
				}
			}
		}).start();

		// With no user in App, the saved credentials are tried first, and a guest account is
		// created if there are none or login fails. If a user is already set (the activity is
		// created again, e.g. on rotation), the UI is built at once.
		if (App.getCurrentUser() == null) {
			Log.d("AUTOLOGIN", "Utilisateur non connecté.");

			String savedEmail = DataManager.getString("email");
			String savedPassword = DataManager.getString("password");
			DataManager.getString("origin");

			if (savedEmail != null && savedPassword != null) {
				// login with stored credentials

				User.login(savedEmail, savedPassword, new User.OnLoginUser() {

					@Override
					public void onSuccess() {
						Log.d("AUTOLOGIN",
								"Connexion automatique effectuée avec succès.");

						// Refreshes the bottom drawer list now that a user is logged in, before
						// the UI is drawn.
						App.getDrawerAdapterBottom().notifyDataSetChanged();
						
						// Register Device REST API called here to warn that a user successfully login
						new RegisterDeviceTask().execute();

						initAppUI(savedInstanceState);
					}

					@Override
					public void onFail(APIResponse response) {
						Log.d("AUTOLOGIN",
								"Impossible de connecter l'utilisateur automatiquement.");

						// A null response shows no message. Either way a guest account is created
						// next.
						if (response != null) {
							GlobalDialog.showMessage(
									App.getCurrentActivity(),
									response.getStatusMessage());
						}

						createGuestAccount(savedInstanceState); 
					}
				});
			} else {
				createGuestAccount(savedInstanceState);
			}
		} else {
			initAppUI(savedInstanceState);
		}
	}

	/**
	 * Rebuilds the bottom menu from DrawerDatas and pushes it into the shared adapter. Call this
	 * after anything that changes what that menu lists.
	 */
	public void changeBottomDrawerMenu() {
		menuItemsBottom = DrawerDatas.getBottomMenu();
		App.getDrawerAdapterBottom().setMenu(menuItemsBottom);
		App.getDrawerAdapterBottom().notifyDataSetChanged();
	}

	/**
	 * Affiche l'image "Etoile", active si la page en cours est sauvegardée.
	 * 
	 * @return L'image qui a été changée. Null si l'étoile n'existe pas.
	 */
	public ImageView setRightStar(int rightStarVisibility, boolean isSaved) {
		// Returns null and changes nothing when the star view was not found. rightStarVisibility
		// takes the View visibility constants.
		ImageView result = null;
		if (rightStar == null) {
			result = null;
		} else {
			if (isSaved) {
				rightStar.setImageResource(R.drawable.global_icon_star_collection_on);
			} else {
				rightStar.setImageResource(R.drawable.global_icon_star_collection_off);
			}
			rightStar.setVisibility(rightStarVisibility);
			result = rightStar;
		}

		return result;
	}

	/**
	 * Runs once a session exists. Auth handlers get onCreate only now, then the home page loads,
	 * then the overlay is bound.
	 */
	public void initAppUI(Bundle savedInstanceState) {
		for (AuthHandler ah : Auths) {
			ah.onCreate(savedInstanceState);
		}

		Log.i("UI", "Start drawing ! ");

		DrawerDatas.callback(this, DrawerDatas.Menu.HOME);

		// overlay stays null until this runs, and displayOverlay and hideOverlay dereference it.
		overlay = ((OverlayLayout) findViewById(R.id.overlay));

		overlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("Overlay", "touch !");
				hideOverlay();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open popup and its overlay. It navigates only when no popup is
		// open.
		if (overlay != null && overlay.isVisible() && App.getCurrentPopupWindow() != null) {
			hideOverlay();
			App.getCurrentPopupWindow().dismiss();
			App.setCurrentPopupWindow(null);
		} else {
			FragmentManager fragManager = getSupportFragmentManager();
			// With a single back stack entry, Back finishes the activity and exits the process.
			if (fragManager.getBackStackEntryCount() == 1) {
				finish();
				System.exit(0);
			}
			super.onBackPressed();
		}
	}

	/**
	 * Envoie la requête au serveur pour créer un compte guest puis appel le
	 * callback et l'initUi()
	 * 
	 * @param savedInstanceState
	 */
	private void createGuestAccount(final Bundle savedInstanceState) {
		// On success the UI is built. On failure initAppUI is never called.
		User.createGuestAccount(new User.OnCreateAccount() {

			@Override
			public void onSuccess() {
				Log.d("AUTOLOGIN", "Compte guest créé avec succès.");
				App.getDrawerAdapterBottom().notifyDataSetChanged();
		        
				// Register Device REST API called here to warn that a user successfully create account
				new RegisterDeviceTask().execute();
				
				initAppUI(savedInstanceState);
			}

			@Override
			public void onFail(APIResponse response) {
				if (response != null)
					Log.d("AUTOLOGIN", response.getData().toString());
				Log.d("AUTOLOGIN",
						"OMG, ceci ne devrait jamais arriver. Le login a échoué ainsi que la creation d'un compte temporaire sachant que la connexion est disponible et le serveur accessible.");
			}
		});
	}

	public void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		try {
			// getCurrentFocus returns null when no view has focus. The resulting exception is
			// caught, so the call then does nothing.
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		} catch (NullPointerException e) {
			if (Config.DEV_MODE) {
				Log.e("Err", e.getMessage());
			}
		}
	}

	/**
	 * Récupère le layout contenant le logo et l'étoile
	 * 
	 * @return Le layout principal
	 */
	public RelativeLayout getTopBar() {
		return mainLinearLayout_top;
	}

	/**
	 * Change le titre de la barre du haut par l'élément en paramètre.
	 * 
	 * @param newTitle
	 */
	public void changeTopBarTitle(View newTitle) {
		// Removes any previous temporary title first, so the bar holds at most one view tagged
		// temporary_topbar.
		resetTopBarTitle();
		logoImageView.setVisibility(View.GONE);
		// This tag is how resetTopBarTitle finds and removes the view.
		newTitle.setTag("temporary_topbar");
		mainLinearLayout_top.addView(newTitle);
	}

	/**
	 * Remet les valeurs par défaut de la barre du haut (nom du label, image de
	 * fond et visibilité de l'image de gauche).
	 */
	public void resetTopBarTitle() {
		// The logo is shown and the star hidden on every call. The background and back button are
		// reset only when a temporary title was present.
		logoImageView.setVisibility(View.VISIBLE);
		setRightStar(View.GONE, false);

		View toRemove = mainLinearLayout_top
				.findViewWithTag("temporary_topbar");
		if (toRemove != null) {
			mainLinearLayout_top
					.setBackgroundResource(R.color.topbar_background_color);
			mainLinearLayout_top.removeView(toRemove);
			leftMenuButtonBack.setVisibility(View.GONE);
		}

	}

	/**
	 * Permet de répéter l'image de fond pour un élément complet.
	 * 
	 * @param view
	 *            La vue pour laquelle l'image doit être répétée.
	 */
	public void fixBackgroundRepeat(View view) {
		Drawable bg = view.getBackground();
		if (bg != null) {
			if (bg instanceof BitmapDrawable) {
				BitmapDrawable bmp = (BitmapDrawable) bg;
				// mutate gives this view its own drawable state, so the tile mode does not spread
				// to other drawables loaded from the same resource.
				bmp.mutate();
				bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			}
		}
	}

	/**
	 * Action d'afficher la couche d'opacité grise sur l'activité.
	 * 
	 */
	public void displayOverlay() {
		overlay.applyOpacity();
	}

	/**
	 * Action d'enlever la couche d'opacité grise sur l'activité.
	 * 
	 */
	public void hideOverlay() {
		overlay.removeOpacity();
	}

	/**
	 * Cette fonction propose une popup pour s'inscrire ou pour se connecter
	 * tous les 5 changements d'Activité.
	 */
	@SuppressWarnings("unused")
	private void popupRegistration() {
		// Shows the popup on the 5th, 10th, 15th change and so on. A count of 0 never shows it.
		if (MAIN_TAB_CHANGED_COUNT != 0) {
			if (MAIN_TAB_CHANGED_COUNT % 5 == 0) {
				openRegistrationPopup();
			}
		}
	}

	/**
	 * Cette fonction ouvre la popup d'inscription.
	 */
	private void openRegistrationPopup() {

		LayoutInflater layoutInflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.global_popup, null);

		final PopupWindow popupWindow = new PopupWindow(popupView,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// The popup takes 50 percent of the screen width on tablets and 80 percent on phones.
		if (Device.isTablet()) {
			popupWindow.setWidth(Device
					.getWidthOfScreenPercentage(MAIN_LAYOUT_POPUP_WIDTH_PERCENTAGE_TABLET));
		} else {
			popupWindow.setWidth(Device
					.getWidthOfScreenPercentage(MAIN_LAYOUT_POPUP_WIDTH_PERCENTAGE_SMARTPHONE));
		}

		LinearLayout popupContainer = (LinearLayout) popupView
				.findViewById(R.id.globalPopupContainerLayout);

		LinearLayout popupRegistration = (LinearLayout) layoutInflater.inflate(
				R.layout.activity_main_registration_popup, null);
		popupContainer.addView(popupRegistration);
		ResizerHelper.applyPadding(popupRegistration,
				MAIN_LAYOUT_POPUP_HORIZONTAL_PADDING,
				MAIN_LAYOUT_POPUP_VERTICAL_PADDING,
				MAIN_LAYOUT_POPUP_HORIZONTAL_PADDING,
				MAIN_LAYOUT_POPUP_VERTICAL_PADDING);

		// The popup is shown, and its buttons wired, only while a current activity exists and is
		// not finishing.
		if (App.getCurrentActivity() != null
				&& !App.getCurrentActivity().isFinishing()) {
			FrameLayout container = (FrameLayout) App.getCurrentActivity()
					.findViewById(R.id.container);
			popupWindow.showAtLocation(container, Gravity.CENTER, 0, 0);

			// Nuance le fond global gris-rouge.
			displayOverlay();

			// Bouton pour fermer la popup.
			ImageButton popupCloseButton = (ImageButton) popupView
					.findViewById(R.id.globalPopupCloseButton);
			popupCloseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Retire la couche grise globale.
					((MainActivity) App.getCurrentActivity()).hideOverlay();
					popupWindow.dismiss();
				}
			});

			FormButton mainRegistrationPopupCreateAccount = (FormButton) popupRegistration
					.findViewById(R.id.mainRegistrationPopupCreateAccount);
			mainRegistrationPopupCreateAccount
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							((MainActivity) App.getCurrentActivity())
									.hideOverlay();
							popupWindow.dismiss();

							CreateAccountFragment createAccountFragment = new CreateAccountFragment();
							FragmentTransaction ft = App.getFragmentManager()
									.beginTransaction();
							// Unlike the search, these replacements are not added to the back
							// stack.
							ft.replace(R.id.realtabcontent,
									createAccountFragment, "createaccount");
							ft.commit();
						}
					});

			FormButton mainRegistrationPopupLogin = (FormButton) popupRegistration
					.findViewById(R.id.mainRegistrationPopupLogin);
			mainRegistrationPopupLogin
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							((MainActivity) App.getCurrentActivity())
									.hideOverlay();
							popupWindow.dismiss();

							LoginFragment fragment = new LoginFragment();
							FragmentTransaction ft = App.getFragmentManager()
									.beginTransaction();
							ft.replace(R.id.realtabcontent, fragment, "login");
							ft.commit();
						}
					});

			LoginButton mainRegistrationPopupFacebook = (LoginButton) popupRegistration
					.findViewById(R.id.mainRegistrationPopupFacebook);

			mainRegistrationPopupFacebook.setReadPermissions(FacebookHandler.PERMISSIONS);
			mainRegistrationPopupFacebook
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							popupWindow.dismiss();
						}
					});
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		for (AuthHandler ah : Auths) {
			ah.onPause();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		for (AuthHandler ah : Auths) {
			ah.onDestroy();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		for (AuthHandler ah : Auths) {
			ah.onSaveInstanceState(outState);
		}
	}
}
