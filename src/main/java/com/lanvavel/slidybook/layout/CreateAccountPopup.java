package com.lanvavel.slidybook.layout;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.activity.MainActivity;
import com.lanvavel.slidybook.layout.drawer.DrawerDatas;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.global.Device;
import com.lanvavel.slidybook.tools.helper.ResizerHelper;

/**
 * Popup proposant à un utilisateur invité de créer son compte. It is shown over the grey overlay
 * of MainActivity and registered in App, so Back or opening the drawer closes it.
 */
public class CreateAccountPopup {

	/**
	 * Largeur de la popup en pourcentage de l'écran, pour les Smartphones et pour les Tablettes.
	 */
	public final int CREATE_ACCOUNT_POPUP_WIDTH_PERCENTAGE_SMARTPHONE = 80;
	public final int CREATE_ACCOUNT_POPUP_WIDTH_PERCENTAGE_TABLET = 50;

	/**
	 * Décalage du contenu de la popup, horizontal et vertical.
	 */
	public final int CREATE_ACCOUNT_POPUP_HORIZONTAL_PADDING = 3;
	public final int CREATE_ACCOUNT_POPUP_VERTICAL_PADDING = 9;

	private Context context;

	public CreateAccountPopup(Context context) {
		this.context = context;
	}

	/**
	 * Affiche la popup au centre de l'écran de la vue donnée. The popup needs the view's window, so
	 * it is shown once the view is attached: HomeFragment calls this from onCreateView, before its
	 * view is added to the screen.
	 */
	public void showAt(final View view) {
		view.post(new Runnable() {
			@Override
			public void run() {
				show(view);
			}
		});
	}

	private void show(View view) {
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.global_popup, null);

		final PopupWindow popupWindow = new PopupWindow(popupView,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		if (Device.isTablet()) {
			popupWindow.setWidth(Device.getWidthOfScreenPercentage(CREATE_ACCOUNT_POPUP_WIDTH_PERCENTAGE_TABLET));
		} else {
			popupWindow.setWidth(Device.getWidthOfScreenPercentage(CREATE_ACCOUNT_POPUP_WIDTH_PERCENTAGE_SMARTPHONE));
		}

		LinearLayout popupContainer = (LinearLayout) popupView.findViewById(R.id.globalPopupContainerLayout);

		LinearLayout popupCreateAccount = (LinearLayout) layoutInflater.inflate(R.layout.popup_create_account, null);
		popupContainer.addView(popupCreateAccount);
		ResizerHelper.applyPadding(popupCreateAccount,
				CREATE_ACCOUNT_POPUP_HORIZONTAL_PADDING,
				CREATE_ACCOUNT_POPUP_VERTICAL_PADDING,
				CREATE_ACCOUNT_POPUP_HORIZONTAL_PADDING,
				CREATE_ACCOUNT_POPUP_VERTICAL_PADDING);

		popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
		App.setCurrentPopupWindow(popupWindow);

		// Nuance le fond global.
		((MainActivity) App.getCurrentActivity()).displayOverlay();

		// Bouton pour fermer la popup.
		ImageButton popupCloseButton = (ImageButton) popupView.findViewById(R.id.globalPopupCloseButton);
		popupCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) App.getCurrentActivity()).hideOverlay();
				popupWindow.dismiss();
			}
		});

		// Opens the account screen as the drawer's Account item does. For a guest it is the
		// screen offering account creation, login or Facebook.
		Button createButton = (Button) popupCreateAccount.findViewById(R.id.createAccountPopupCreateButton);
		createButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) App.getCurrentActivity()).hideOverlay();
				popupWindow.dismiss();

				DrawerDatas.callback(App.getCurrentActivity(), DrawerDatas.Menu.ACCOUNT);
			}
		});

		Button laterButton = (Button) popupCreateAccount.findViewById(R.id.createAccountPopupLaterButton);
		laterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) App.getCurrentActivity()).hideOverlay();
				popupWindow.dismiss();
			}
		});
	}
}
