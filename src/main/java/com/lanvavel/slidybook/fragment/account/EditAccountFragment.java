/*
 * Edits the current user's personal details. onCreateView looks up the six fields, applies padding
 * and margins, and wires the save button to validForm and the switch button to a LoginFragment.
 * fillFormWithData then copies the user's name, address and birth date into the fields. validForm
 * checks each field in order, stopping at the first failure, and sends the values to
 * User.saveProfile, rebuilding the date picker's day, month and year into a year-month-day string;
 * the result is reported in a dialog. onDestroyView releases the layout's drawables and drops the
 * layout reference.
 */
package com.lanvavel.slidybook.fragment.account;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.fragment.AbstractFragment;
import com.lanvavel.slidybook.model.User;
import com.lanvavel.slidybook.tools.MemoryHelper;
import com.lanvavel.slidybook.tools.api.APIResponse;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.global.GlobalDialog;
import com.lanvavel.slidybook.tools.helper.FormHelper;
import com.lanvavel.slidybook.tools.helper.ResizerHelper;
import com.lanvavel.slidybook.tools.helper.font.FontHelper;
import com.lanvavel.slidybook.view.form.FormDatePicker;
import com.lanvavel.slidybook.view.form.FormEditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Personal details form. It is filled from App.getCurrentUser() and saved through User.saveProfile.
 */
public class EditAccountFragment extends AbstractFragment {
	
	/**
	 * Layout du fragment.
	 */
	LinearLayout linearLayoutEditAccount;
	
	/**
	 * Instance constants rather than static ones; all three are passed to ResizerHelper as padding
	 * or margin amounts.
	 */
	public final int EDIT_ACCOUNT_MARGIN_ELEMENTS = 3;
	public final int EDIT_ACCOUNT_PADDING = 3;
	public final int EDIT_ACCOUNT_LAYOUT_MARGIN_BOTTOM = 3;
	
	private FormEditText lastNameEditText;
	private FormEditText firstNameEditText;
	private FormDatePicker birthdateEditText;
	private FormEditText addressEditText;
	private FormEditText zipCodeEditText;
	private FormEditText accountCityEditText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With retention off, the fragment is rebuilt on a configuration change, and onCreateView
		// refills the form from App.getCurrentUser().
		this.setRetainInstance(false);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Inflate le layout.
		linearLayoutEditAccount = (LinearLayout) inflater.inflate(
				R.layout.activity_edit_account,
				container, false);
		
		// The fields are kept so fillFormWithData can write into them; validForm looks up the same
		// ids again.
		lastNameEditText = (FormEditText) linearLayoutEditAccount.findViewById(R.id.editAccountLastNameEditText);
		firstNameEditText = (FormEditText) linearLayoutEditAccount.findViewById(R.id.editAccountFirstNameEditText);
		addressEditText = (FormEditText) linearLayoutEditAccount.findViewById(R.id.editAccountAddressEditText);
		zipCodeEditText = (FormEditText) linearLayoutEditAccount.findViewById(R.id.editAccountZipCodeEditText);
		accountCityEditText = (FormEditText) linearLayoutEditAccount.findViewById(R.id.editAccountCityEditText);
		birthdateEditText = (FormDatePicker) linearLayoutEditAccount.findViewById(R.id.editAccountBirthdateEditText);
		
		ResizerHelper.applyPadding(linearLayoutEditAccount, EDIT_ACCOUNT_PADDING);
		
		LinearLayout editAccountFormLinearLayout = (LinearLayout) linearLayoutEditAccount.findViewById(R.id.editAccountFormLinearLayout);		
		ResizerHelper.applyPadding(editAccountFormLinearLayout, EDIT_ACCOUNT_PADDING);		
		ResizerHelper.applyMargin(editAccountFormLinearLayout, 0, 0, 0, EDIT_ACCOUNT_LAYOUT_MARGIN_BOTTOM);
		
		Button createAcccountButton = (Button) linearLayoutEditAccount.findViewById(R.id.editAccountButton);	
		createAcccountButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				validForm();
			}
		});
		
		Button switchAcccountButton = (Button) linearLayoutEditAccount.findViewById(R.id.switchAccountButton);	
		switchAcccountButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Opens the login screen on top of this one with the back-stack name login, so
				// back returns here.
				final LoginFragment login_fragment = new LoginFragment();
				FragmentTransaction fragmentTransaction = App.getFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.realtabcontent, login_fragment, "login");
				fragmentTransaction.addToBackStack("login");
				fragmentTransaction.commit();
			}
		});
		
		TextView editAccountCodeTextView = (TextView) linearLayoutEditAccount.findViewById(R.id.editAccountCodeTextView);
		ResizerHelper.applyMargin(editAccountCodeTextView, 0, 0, 0, EDIT_ACCOUNT_MARGIN_ELEMENTS);
		FontHelper.applyFont(editAccountCodeTextView, FontHelper.FontType.PT_SANS_NARROW);
		
		LinearLayout editAccountFormLinearLayout2 = (LinearLayout) linearLayoutEditAccount.findViewById(R.id.editAccountFormLinearLayout2);		
		ResizerHelper.applyPadding(editAccountFormLinearLayout2, EDIT_ACCOUNT_PADDING);		
		ResizerHelper.applyMargin(editAccountFormLinearLayout2, 0, 0, 0, EDIT_ACCOUNT_LAYOUT_MARGIN_BOTTOM);
		
		// Must come after the field lookups above, since it writes into those fields.
		fillFormWithData();
		
		return linearLayoutEditAccount;
	}
	
	@SuppressLint("SimpleDateFormat")
	private void fillFormWithData() {
		// The text fields take the stored values directly; only the birth date needs parsing.
		lastNameEditText.setText(App.getCurrentUser().getLastName());
		firstNameEditText.setText(App.getCurrentUser().getFirstName());
		addressEditText.setText(App.getCurrentUser().getAddress());
		zipCodeEditText.setText(App.getCurrentUser().getZipCode());
		accountCityEditText.setText(App.getCurrentUser().getCity());
		
		try {
			// Strict parsing makes an impossible day, such as day 30 of month 2, throw a
			// ParseException instead of rolling into the next month. The catch below then leaves
			// the date picker unset.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			df.setLenient(false);
			
			// Si la date n'est pas celle par defaut.
			if (!App.getCurrentUser().getBirthDate().equals("0000-00-00")) {
				Date date = df.parse(App.getCurrentUser().getBirthDate());

				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				
				int theDay = cal.get(Calendar.DAY_OF_MONTH);
				// Calendar.MONTH counts from zero, so March gives 2. The text adds one and shows
				// 03, while setMonth receives the zero-based 2, which validForm later turns back
				// into 03.
				int theMonth = cal.get(Calendar.MONTH);
				int theYear = cal.get(Calendar.YEAR);
				// The visible text puts the day first, then the month, each with two digits, then
				// a four-digit year. This is the reverse of the stored order.
				birthdateEditText.setText(
						String.format("%s-%s-%s",
								String.format("%02d", theDay), String.format("%02d", theMonth + 1), String.format("%04d", theYear)));
				birthdateEditText.setDay(theDay);
				birthdateEditText.setMonth(theMonth);
				birthdateEditText.setYear(theYear);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The locals shadow the fields of the same names and look up the same ids in
	 * linearLayoutEditAccount. This method must therefore run after onCreateView and before
	 * onDestroyView clears that layout.
	 */
	public void validForm() {
		// On recupere les EditText.
    	FormEditText lastNameEditText = (FormEditText) linearLayoutEditAccount.findViewById(R.id.editAccountLastNameEditText);
		FormEditText firstNameEditText = (FormEditText) linearLayoutEditAccount.findViewById(R.id.editAccountFirstNameEditText);
		FormEditText addressEditText = (FormEditText) linearLayoutEditAccount.findViewById(R.id.editAccountAddressEditText);
		FormEditText zipCodeEditText = (FormEditText) linearLayoutEditAccount.findViewById(R.id.editAccountZipCodeEditText);
		FormEditText accountCityEditText = (FormEditText) linearLayoutEditAccount.findViewById(R.id.editAccountCityEditText);
		final FormDatePicker birthdateEditText = (FormDatePicker) linearLayoutEditAccount.findViewById(R.id.editAccountBirthdateEditText);

		// On verifie le nom.
		boolean valid = FormHelper.validateLength(lastNameEditText, true);
		
		// On verifie le prénom.
		if (valid && FormHelper.validateLength(firstNameEditText, true)) {
			valid = true;
		} else {
			valid = false;
		}
		
		// On verifie l'adresse.
		if (valid && FormHelper.validateLength(addressEditText, true)) {
			valid = true;
		} else {
			valid = false;
		}
		
		// On verifie le code postal.
		if (valid && FormHelper.validateLength(zipCodeEditText, true)) {
			valid = true;
		} else {
			valid = false;
		}
		
		// On verifie la ville.
		if (valid && FormHelper.validateLength(accountCityEditText, true)) {
			valid = true;
		} else {
			valid = false;
		}

		// On verifie la date de naissance.
		if (valid && FormHelper.validateDate(birthdateEditText, true)) {
			valid = true;
		} else {
			valid = false;
		}

		// Si le formulaire est valide, alors on contacte le serveur.
		if (valid) {
			// The birth date is rebuilt in the yyyy-MM-dd order that fillFormWithData parses, so a
			// saved value reads back as the same day, month and year. The padding matters: a year
			// 987 is sent as 0987, month index 8 as 09 and day 4 as 04.
			User.saveProfile(lastNameEditText.getText().toString(), 
					firstNameEditText.getText().toString(),
					addressEditText.getText().toString(),
					zipCodeEditText.getText().toString(), 
					accountCityEditText.getText().toString(), 
					String.format("%04d", birthdateEditText.getYear()) + "-" + String.format("%02d", (birthdateEditText.getMonth() + 1)) + "-" + String.format("%02d", birthdateEditText.getDay()),
					new User.OnAccountAction() {
						
						@Override
						public void onSuccess() {
							// Success only shows a confirmation; the form stays open with the
							// entered values.
							GlobalDialog.showMessage(App.getCurrentActivity(), App.getContext().getResources().getString(R.string.text_account_datas_updated));
						}
						
						@Override
						public void onFail(APIResponse apiResponse) {
							// User.saveProfile has shown the message of a null response.
							if (apiResponse != null)
								GlobalDialog.showMessage(App.getCurrentActivity(), apiResponse.getStatusMessage());
						}
					}
			);
		}
			
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drawables are unbound before the reference is nulled, so a later onCreateView must
		// inflate a fresh layout before validForm can run.
		MemoryHelper.unbindDrawables(linearLayoutEditAccount);
		linearLayoutEditAccount = null;
	}
	
	@Override
	protected String getScreenName() {
		// Name this screen gives to AbstractFragment.
		return "Infos Persos";
	}
	
}
