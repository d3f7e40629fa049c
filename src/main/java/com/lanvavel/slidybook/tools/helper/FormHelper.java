/*
 * Validates form fields one rule per method, each returning whether the input passed and, when
 * displayError is true, showing a matching localized message in a dialog on the current activity.
 */
package com.lanvavel.slidybook.tools.helper;

import android.util.Patterns;
import android.widget.EditText;

import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.global.GlobalDialog;
import com.lanvavel.slidybook.view.form.FormDatePicker;

import java.util.Calendar;

public class FormHelper {
    public static boolean validateLength(EditText editText, boolean displayError) {
        if (editText.getText().toString().length() == 0) {
            if(displayError)
                GlobalDialog.showMessage(App.getCurrentActivity(), App.getInstance().getResources().getString(R.string.text_form_fill_form));
            return false;
        }
        return true;
    }

    public static boolean validateEmail(EditText editText, boolean displayError) {
        // An empty field fails here with the fill-form message instead of the email one, so at
        // most one dialog appears per call.
        if (!validateLength(editText, displayError))
            return false;
        boolean matches = Patterns.EMAIL_ADDRESS.matcher(editText.getText().toString()).matches();
        if(displayError) {
            if(!matches) {
                GlobalDialog.showMessage(App.getCurrentActivity(), App.getInstance().getResources().getString(R.string.text_form_email_error));
            }
        }
        return matches;
    }

    public static boolean validatePassword(EditText mPassword, EditText mConfirmPassword, boolean displayError) {
        // Only an exact, case-sensitive match of the two texts passes, and two empty fields also
        // count as matching.
        if (mPassword.getText().toString().compareTo(mConfirmPassword.getText().toString()) == 0) {
            return true;
        }
        if(displayError)
            GlobalDialog.showMessage(App.getCurrentActivity(), App.getInstance().getResources().getString(R.string.text_form_password_error));
        return false;
    }

    public static boolean validateDate(FormDatePicker mBirthday, boolean displayError) {
        boolean valid = true;
        if (mBirthday.getDay() < 0 || mBirthday.getDay() > 31)
            valid = false;
        // Months are accepted in 0 to 11, the zero-based range Calendar uses, while days are
        // checked against 0 to 31 alone, whatever the month.
        if (mBirthday.getMonth() < 0 || mBirthday.getMonth() > 11)
            valid = false;
        Calendar calendar = Calendar.getInstance();

        // Years run from 1900 up to the current calendar year inclusive, so any date in the
        // current year passes this check.
        if (mBirthday.getYear() < 1900 || mBirthday.getYear() > calendar.get(Calendar.YEAR))
            valid = false;
        if(!valid) {
            if(displayError)
                GlobalDialog.showMessage(App.getCurrentActivity(), App.getInstance().getResources().getString(R.string.text_form_date_error));
        }
        return valid;
    }
}
