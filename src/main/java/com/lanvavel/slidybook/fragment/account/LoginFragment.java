/*
 * Shows the email-and-password login form and links to the create-account and forgot-password
 * screens. The login button hides the keyboard and runs validForm. validForm looks up both fields,
 * checks their lengths and calls login only when both pass. login sends the two values to
 * User.login. On success it disconnects every AuthHandler of MainActivity, refreshes the bottom
 * drawer adapter and opens HomeFragment. mailEditText and passwordEditText are set only in
 * validForm, so login relies on validForm having run first.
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
import com.lanvavel.slidybook.activity.MainActivity;
import com.lanvavel.slidybook.fragment.AbstractFragment;
import com.lanvavel.slidybook.fragment.HomeFragment;
import com.lanvavel.slidybook.model.User;
import com.lanvavel.slidybook.tools.api.APIResponse;
import com.lanvavel.slidybook.tools.auth.AuthHandler;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.global.GlobalDialog;
import com.lanvavel.slidybook.tools.helper.FormHelper;
import com.lanvavel.slidybook.tools.helper.ResizerHelper;
import com.lanvavel.slidybook.view.form.FormEditText;

public class LoginFragment extends AbstractFragment {

	/**
	 * Serves both as the outer padding of the layout and as the bottom margin of the form block.
	 */
	public static final int LOGIN_ACCOUNT_LAYOUT_MARGIN_BOTTOM      = 3;
	/**
	 * Inner padding of the form block.
	 */
	public static final int LOGIN_ACCOUNT_PADDING                   = 6;

	/**
	 * Vue principale
	 */
	LinearLayout linearLayoutLogin;

	/**
	 * Champ contenant le login
	 */
	FormEditText mailEditText;

	/**
	 * Champ contenant le password
	 */
	FormEditText passwordEditText;

	/**
	 * {@inheritDoc}
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		linearLayoutLogin = (LinearLayout) inflater.inflate(R.layout.activity_login_account, container, false);
		ResizerHelper.applyPadding(linearLayoutLogin, LOGIN_ACCOUNT_LAYOUT_MARGIN_BOTTOM);

		LinearLayout createAccountFormLinearLayout  = (LinearLayout) linearLayoutLogin.findViewById(R.id.loginAccountFormLinearLayout);
		ResizerHelper.applyPadding(createAccountFormLinearLayout, LOGIN_ACCOUNT_PADDING);
		ResizerHelper.applyMargin(createAccountFormLinearLayout, 0, 0, 0, LOGIN_ACCOUNT_LAYOUT_MARGIN_BOTTOM);
 
		Button loginAcccountButton = (Button) linearLayoutLogin.findViewById(R.id.loginAccountButton);
		loginAcccountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).hideSoftKeyboard();
        		validForm();
			}
		});
		
		Button createAccountButton = (Button) linearLayoutLogin.findViewById(R.id.createAccountButton);
		createAccountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Puts a CreateAccountFragment in realtabcontent and pushes it onto the back stack
				// under "createaccount", so the back key returns to this form.
				CreateAccountFragment createAccountFragment = new CreateAccountFragment();
				FragmentTransaction fragmentTransaction = App.getFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.realtabcontent, createAccountFragment,"createaccount");
				fragmentTransaction.addToBackStack("createaccount");
				fragmentTransaction.commit();
			}
		});
		
		Button forgotAccountButton = (Button) linearLayoutLogin.findViewById(R.id.forgotAccountButton);
		forgotAccountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the recovery screen the same way, under the "forgotaccount" tag, so the
				// back key returns to this form.
				ForgotAccountFragment forgotAccountFragment = new ForgotAccountFragment();
		 		FragmentTransaction fragmentTransaction = App.getFragmentManager().beginTransaction();
		 		fragmentTransaction.replace(R.id.realtabcontent, forgotAccountFragment,"forgotaccount");
		 		fragmentTransaction.addToBackStack("forgotaccount");
		 		fragmentTransaction.commit();
			}
		});
		
		return linearLayoutLogin;
	}

	/**
	 * Vérifie les valeurs rentrées par l'utilisateur
	 */
	public void validForm() {
		// These lookups assign the fields that login reads afterwards.
		mailEditText = (FormEditText) linearLayoutLogin.findViewById(R.id.loginAccountMailEditText);
		passwordEditText = (FormEditText) linearLayoutLogin.findViewById(R.id.loginAccountPasswordEditText);
		
		boolean valid = true;
		if (valid && FormHelper.validateLength(mailEditText, true)) {
			valid = true;
		}
		else {
			valid = false;
		}

		// Because valid && short-circuits, the password length is checked only when the mail check
		// passed. With an empty mail field, the password field is never checked.
		if (valid && FormHelper.validateLength(passwordEditText, true)) {
			valid = true;
		}
		else {
			valid = false;
		}

		if (valid) {
			login();
		}
	}

	/**
	 * Connecte l'utilisateur à son compte
	 */
	public void login() {
		User.login(mailEditText.getText().toString(), passwordEditText.getText().toString(), new User.OnLoginUser() {
			public void onSuccess() {
				// Every AuthHandler held by the current MainActivity is disconnected before the
				// home screen opens.
				for(AuthHandler ah : ((MainActivity)App.getCurrentActivity()).Auths) {
					ah.disconnect();
				}
				
				// Redraws the bottom drawer so its entries reflect the new session.
				App.getDrawerAdapterBottom().notifyDataSetChanged();
				
				 HomeFragment homeFrag = new HomeFragment();
		 		FragmentTransaction fragmentTransaction = App.getFragmentManager().beginTransaction();
		 		// HomeFragment replaces the content and is pushed onto the back stack under the
		 		// "myaccount" tag.
		 		fragmentTransaction.replace(R.id.realtabcontent, homeFrag,"myaccount");
		 		fragmentTransaction.addToBackStack("myaccount");
		 		fragmentTransaction.commit();
			}

			@Override
			public void onFail(APIResponse response) {
				// Shows the server's status message in a dialog only when a response exists; a
				// null response gives no feedback.
				if (response != null) {
					GlobalDialog.showMessage(App.getCurrentActivity(), response.getStatusMessage());
				}
			}
		});
	}
	
	@Override
	protected String getScreenName() {
		return "Connexion";
	}

}
