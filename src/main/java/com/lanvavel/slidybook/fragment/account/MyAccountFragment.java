/*
 * Offers logged-out users three ways in: create an account, log in, or use the Facebook login
 * button. The create and login buttons each place a new fragment in realtabcontent and push it
 * onto the back stack. The Facebook button gets its read permissions from
 * FacebookHandler.PERMISSIONS. onDestroyView releases the drawables of the inflated layout and
 * clears the field that holds it.
 */
package com.lanvavel.slidybook.fragment.account;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.fragment.AbstractFragment;
import com.lanvavel.slidybook.tools.MemoryHelper;
import com.lanvavel.slidybook.tools.auth.FacebookHandler;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.helper.ResizerHelper;
import com.facebook.widget.LoginButton;

public class MyAccountFragment extends AbstractFragment {

	/**
	 * Vue principale
	 */
	LinearLayout linearLayoutMyAccount;

	/**
	 * Padding applied to the root layout; it is an instance constant here, unlike the static
	 * constants of the other account screens.
	 */
	public final int MY_ACCOUNT_LAYOUT_MARGIN                 = 3;

	/**
	 * {@inheritDoc}
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		linearLayoutMyAccount = (LinearLayout) inflater.inflate(R.layout.activity_my_account, container, false);
		ResizerHelper.applyPadding(linearLayoutMyAccount, MY_ACCOUNT_LAYOUT_MARGIN);
		
		Button createAccountButton = (Button) linearLayoutMyAccount.findViewById(R.id.myAccountCreateAccountButton);
		Button loginButton = (Button) linearLayoutMyAccount.findViewById(R.id.myAccountLoginButton);
		LinearLayout buttonsLayout = (LinearLayout) linearLayoutMyAccount.findViewById(R.id.myAccountButtonsLayout);
		
		createAccountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CreateAccountFragment createAccountFragment = new CreateAccountFragment();
				FragmentTransaction fragmentTransaction = App.getFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.realtabcontent, createAccountFragment,"createaccount");
				fragmentTransaction.addToBackStack("createaccount");
				fragmentTransaction.commit();
			}
		});
		
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same navigation as the login button elsewhere: the back key from the login
				// screen returns here.
				LoginFragment loginFragment = new LoginFragment();
				FragmentTransaction fragmentTransaction = App.getFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.realtabcontent, loginFragment,"login");
				fragmentTransaction.addToBackStack("login");
				fragmentTransaction.commit();
			}
		});
		
		
		// The Facebook button is looked up inside the buttons layout, not from the root view.
		LoginButton mainRegistrationPopupFacebook = (LoginButton) buttonsLayout.findViewById(R.id.mainRegistrationPopupFacebook);
        // Read permissions must be set before the user presses the button, so they are applied
        // during view creation.
        mainRegistrationPopupFacebook.setReadPermissions(FacebookHandler.PERMISSIONS);
        // Equal small values in the second and fourth positions, and zero in the first and third.
        ResizerHelper.applyMargin(mainRegistrationPopupFacebook, 0, 2, 0, 2);
		
		return linearLayoutMyAccount;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Drawables are unbound while the layout is still referenced. The field is nulled
		// afterwards and is only set again when onCreateView runs again.
		MemoryHelper.unbindDrawables(linearLayoutMyAccount);
		linearLayoutMyAccount = null;
	}

	@Override
	protected String getScreenName() {
		return "Mon Compte Non Connecté";
	}

}
