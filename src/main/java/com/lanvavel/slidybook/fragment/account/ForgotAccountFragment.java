/*
 * Shows a password-recovery form and sends a recovery request for the address typed in.
 * onCreateView inflates and pads the layout, keeps its views in fields and wires two buttons.
 * Cancel opens the login screen, and send runs validForm. validForm checks the address and only
 * then calls sendRecoveryMail, whose callback swaps the form for a result message. Every method
 * reads the view fields, so they all rely on onCreateView having run first.
 */
package com.lanvavel.slidybook.fragment.account;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.fragment.AbstractFragment;
import com.lanvavel.slidybook.model.User;
import com.lanvavel.slidybook.tools.api.APIResponse;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.helper.FormHelper;
import com.lanvavel.slidybook.tools.helper.ResizerHelper;
import com.lanvavel.slidybook.view.form.FormEditText;
import com.lanvavel.slidybook.view.form.FormTextView;

public class ForgotAccountFragment extends AbstractFragment {

	/**
	 * Used twice in onCreateView: as the padding of the whole layout and as the bottom margin of
	 * the form block.
	 */
	public static final int FORGOT_ACCOUNT_LAYOUT_MARGIN_BOTTOM      = 3;
	/**
	 * Inner padding of the form block, passed to ResizerHelper.applyPadding.
	 */
	public static final int FORGOT_ACCOUNT_PADDING                   = 6;

	/**
	 * Vue principale
	 */
	LinearLayout linearLayoutForgot;

	/**
	 * Champ contenant le login
	 */
	FormEditText mailEditText;

	/**
	 * Label contenant le résultat
	 */
	FormTextView resultFormTextView;

	/**
	 * Label contenant l'email
	 */
	FormTextView formTitleEmail;

	/**
	 * Bouton annulation 
	 */
	Button cancelForgotAccountButton;

	/**
	 * Bouton validation
	 */
	Button sendForgotAccountButton;

	/**
	 * {@inheritDoc}
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		linearLayoutForgot = (LinearLayout) inflater.inflate(R.layout.activity_forgot_account, container, false);
		// The outer padding reuses the bottom-margin constant, so both spacings change together if
		// it is edited.
		ResizerHelper.applyPadding(linearLayoutForgot, FORGOT_ACCOUNT_LAYOUT_MARGIN_BOTTOM);

		LinearLayout forgotAccountFormLinearLayout  = (LinearLayout) linearLayoutForgot.findViewById(R.id.forgotAccountFormLinearLayout);
		ResizerHelper.applyPadding(forgotAccountFormLinearLayout, FORGOT_ACCOUNT_PADDING);
		ResizerHelper.applyMargin(forgotAccountFormLinearLayout, 0, 0, 0, FORGOT_ACCOUNT_LAYOUT_MARGIN_BOTTOM);

		mailEditText         = (FormEditText)  linearLayoutForgot.findViewById(R.id.forgotAccountMailEditText);
		resultFormTextView   = (FormTextView) linearLayoutForgot.findViewById(R.id.resultFormTextView);
		formTitleEmail       = (FormTextView)  linearLayoutForgot.findViewById(R.id.formTitleEmail);

		// The result label stays hidden until a recovery request answers, in either onSuccess or
		// onFail.
		resultFormTextView.setVisibility(View.GONE);
		cancelForgotAccountButton = (Button) linearLayoutForgot.findViewById(R.id.cancelForgotAccountButton);
		cancelForgotAccountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel puts a new LoginFragment in the realtabcontent container and pushes the
				// change onto the back stack under "login", so the back key returns to this form.
				LoginFragment loginFragment = new LoginFragment();
		 		FragmentTransaction fragmentTransaction = App.getFragmentManager().beginTransaction();
		 		fragmentTransaction.replace(R.id.realtabcontent, loginFragment,"login");
		 		fragmentTransaction.addToBackStack("login");
		 		fragmentTransaction.commit();
			}
		});
		sendForgotAccountButton = (Button) linearLayoutForgot.findViewById(R.id.sendForgotAccountButton);
		sendForgotAccountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sending only starts validation; the request goes out from validForm when the
				// address passes.
				validForm();
			}
		});

		return linearLayoutForgot;
	}

	/**
	 * Envoi le lien de récupération à l'utilisateur
	 */
	public void sendRecoveryMail() {
		// The address is read when the call is made, and both callbacks write to the view fields
		// captured by this fragment.
		User.recoverPassword(mailEditText.getText().toString(), new User.OnRecoverPassword() {
			@Override
			public void onSuccess() {
				// On success the input, its title and the send button are hidden, so only the
				// green message and the cancel button remain. Cancel is relabelled as a back
				// button but still opens the login screen.
				resultFormTextView.setTextColor(Color.GREEN);
				mailEditText.setVisibility(View.GONE);
				resultFormTextView.setText(App.getContext().getResources().getString(R.string.text_recover_password_success));
				formTitleEmail.setVisibility(View.GONE);
				cancelForgotAccountButton.setText(App.getContext().getResources().getString(R.string.btn_back));
				sendForgotAccountButton.setVisibility(View.GONE);
				resultFormTextView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onFail(APIResponse response) {	
				// On failure the field and the send button stay visible so the user can correct
				// the address and send again. The text colour is not set here, so the label keeps
				// its current colour.
				resultFormTextView.setText(App.getContext().getResources().getString(R.string.text_recover_password_error));
				resultFormTextView.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Vérifie les valeurs rentrées par l'utilisateur
	 */
	public void validForm() {
		// Finds the same view that onCreateView already stored in the field.
		mailEditText         = (FormEditText) linearLayoutForgot.findViewById(R.id.forgotAccountMailEditText);

		boolean valid = true;
		// valid starts true, so the outcome depends only on the two helper checks. Because of
		// short-circuit evaluation, validateEmail runs only when validateLength returns true.
		if (valid && FormHelper.validateLength(mailEditText, true) && FormHelper.validateEmail(mailEditText, true)) {
			valid = true;
		}
		else {
			valid = false;
		}

		if (valid) {
			sendRecoveryMail();
		}
	}

	@Override
	protected String getScreenName() {
		// Fixed screen label returned for the AbstractFragment contract.
		return "Compte Oublié";
	}

}
