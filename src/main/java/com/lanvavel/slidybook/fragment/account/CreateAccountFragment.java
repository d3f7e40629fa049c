/*
 * Runs the account sign-up form. It lays out the form with padding and margins, then validForm
 * checks the fields in order and asks User.createAccount to register them. On success the
 * registration is reported to TrackingManager, and the same mail and password are used for an
 * automatic User.login. Once logged in, every AuthHandler of MainActivity is disconnected, the
 * bottom drawer is refreshed and HomeFragment replaces this screen. A server refusal of the
 * sign-up is shown in a dialog and logged, while a failed automatic login is ignored.
 */
package com.lanvavel.slidybook.fragment.account;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.activity.MainActivity;
import com.lanvavel.slidybook.fragment.AbstractFragment;
import com.lanvavel.slidybook.fragment.HomeFragment;
import com.lanvavel.slidybook.model.User;
import com.lanvavel.slidybook.tools.TrackingManager;
import com.lanvavel.slidybook.tools.api.APIResponse;
import com.lanvavel.slidybook.tools.auth.AuthHandler;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.global.GlobalDialog;
import com.lanvavel.slidybook.tools.helper.FormHelper;
import com.lanvavel.slidybook.tools.helper.ResizerHelper;
import com.lanvavel.slidybook.view.form.FormEditText;

public class CreateAccountFragment extends AbstractFragment {
	
	/**
	 * Layout du fragment.
	 */
	LinearLayout linearLayoutCreateAccount;
	
	/**
	 * Both values are passed through ResizerHelper. The padding value is shared by the outer
	 * layout and the inner form layout, so changing it changes both.
	 */
	public static final int CREATE_ACCOUNT_LAYOUT_MARGIN_BOTTOM = 3;
	public static final int CREATE_ACCOUNT_PADDING = 3;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Inflate le layout.
		linearLayoutCreateAccount = (LinearLayout) inflater.inflate(
				R.layout.activity_create_account,
				container, false);
		
		// Padding goes on the root and again on the inner form, so the form is inset twice. Only
		// the inner form gets the extra bottom margin.
		ResizerHelper.applyPadding(linearLayoutCreateAccount, CREATE_ACCOUNT_PADDING);
		
		LinearLayout createAccountFormLinearLayout = (LinearLayout) linearLayoutCreateAccount.findViewById(R.id.createAccountFormLinearLayout);		
		ResizerHelper.applyPadding(createAccountFormLinearLayout, CREATE_ACCOUNT_PADDING);		
		ResizerHelper.applyMargin(createAccountFormLinearLayout, 0, 0, 0, CREATE_ACCOUNT_LAYOUT_MARGIN_BOTTOM);
		
		Button createAcccountButton = (Button) linearLayoutCreateAccount.findViewById(R.id.createAccountButton);	
		createAcccountButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				validForm();
			}
		});
		
		return linearLayoutCreateAccount;
	}
	
	/**
	 * Must run while the view exists: getView() supplies the window token for hiding the keyboard,
	 * and the fields are looked up in linearLayoutCreateAccount.
	 */
	public void validForm() {
    	// Cache le clavier virtuel.
    	InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    	
		// On recupere les EditText.
    	final FormEditText mailEditText = (FormEditText) linearLayoutCreateAccount.findViewById(R.id.createAccountMailEditText);
    	final FormEditText pseudoEditText = (FormEditText) linearLayoutCreateAccount.findViewById(R.id.createAccountPseudoEditText);
		final FormEditText passwordEditText = (FormEditText) linearLayoutCreateAccount.findViewById(R.id.createAccountPasswordEditText);
		final FormEditText passwordConfirmationEditText = (FormEditText) linearLayoutCreateAccount.findViewById(R.id.createAccountPasswordConfirmationEditText);

		// Each check runs only while valid is still true, because && short-circuits, so the
		// FormHelper calls after the first failing field are skipped. For example, a bad mail
		// means the pseudo and password fields never go through a validator.
		boolean valid = true;
		
		// On verifie le mail.
		if (valid && FormHelper.validateEmail(mailEditText, true)) {
			valid = true;
		} else {
			valid = false;
		}
		
		// On verifie le pseudo.
		if (valid && FormHelper.validateLength(pseudoEditText, true)) {
			valid = true;
		} else {
			valid = false;
		}
		
		// On verifie le mot de passe.
		if (valid && FormHelper.validateLength(passwordEditText, true)) {
			valid = true;
		} else {
			valid = false;
		}
		
		// On verifie la confirmation du mot de passe.
		if (valid && FormHelper.validateLength(passwordConfirmationEditText, true)) {
			valid = true;
		} else {
			valid = false;
		}
		
		// On verifie que les deux champs de mots de passe soient identiques.
		if (valid && FormHelper.validatePassword(passwordEditText, passwordConfirmationEditText, true)) {
			valid = true;
		} else {
			valid = false;
		}

		// Si le formulaire est valide, alors on contacte le serveur.
		if (valid) {
			// The confirmation is sent too, so the server receives both password fields as typed.
			User.createAccount(mailEditText.getText().toString(), pseudoEditText.getText().toString(), passwordEditText.getText().toString(), passwordConfirmationEditText.getText().toString(), new User.OnCreateAccount() {
					
				@Override
				public void onSuccess() {

					// The callbacks read the fields again when they run, so they use the field
					// contents at that moment, not a copy taken when the form was submitted.
					TrackingManager.reportRegistration(mailEditText.getText().toString(), pseudoEditText.getText().toString(), CreateAccountFragment.this.getActivity());
					
					// login auto
					User.login(mailEditText.getText().toString(), passwordEditText.getText().toString(), new User.OnLoginUser() {
				
						@Override
						public void onSuccess() {											
							// on déconnecte tous les AuthHandler de l'application
							for (AuthHandler ah : ((MainActivity)App.getCurrentActivity()).Auths) {
								// Runs for each handler in MainActivity.Auths, which again
								// requires the current activity to be a MainActivity.
								ah.disconnect();
							}
							
							// The bottom drawer adapter is told its data changed, so the drawer
							// redraws after the login.
							App.getDrawerAdapterBottom().notifyDataSetChanged();

							final Fragment home_fragment = new HomeFragment();
							FragmentTransaction fragmentTransaction = App.getFragmentManager().beginTransaction();
							// HomeFragment replaces the content under the tag home and is pushed
							// on the back stack, so back returns to this form.
							fragmentTransaction.replace(R.id.realtabcontent, home_fragment, "home");
							fragmentTransaction.addToBackStack("home");
							fragmentTransaction.commit();

						}
						
						// A failed automatic login does nothing: the account exists, but the user
						// stays on this form with no message.
						@Override
						public void onFail(APIResponse apiResponse) {
						}
					});// end login auto
				
				}
				
				@Override
				public void onFail(APIResponse apiResponse) {
					// The same server status message is shown to the user and logged. A null
					// response has nothing more to show: User.createAccount has shown the message.
					if (apiResponse == null) return;
					GlobalDialog.showMessage(App.getCurrentActivity(), apiResponse.getStatusMessage());
					Log.d("ERREUR INSCRIPTION", apiResponse.getStatusMessage());
				}
			});
		}
			
	}
	
	@Override
	protected String getScreenName() {
		return "Création de Compte";
	}
	
}
