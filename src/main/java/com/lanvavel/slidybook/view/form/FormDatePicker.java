/*
 * Turns a text field into a date field. The soft keyboard is disabled, and focus or a click opens
 * a DatePickerDialog seeded with the stored year, month and day. When the user confirms, the
 * listener stores the chosen date back into those fields and writes it as day/month/year text. The
 * three fields start at zero, and init swaps in today's date only while all three are still zero,
 * so setters called before attach keep their preset date.
 */
package com.lanvavel.slidybook.view.form;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;

import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.helper.ResizerHelper;

import java.util.Calendar;

public class FormDatePicker extends EditText {

    public final int FORM_DATE_PICKER_WIDTH = 83;
    public final float FORM_DATE_PICKER_RATIO = 0.17f;
    public final int FORM_DATE_PICKER_MARGIN_BOTTOM = 5;

    static final int DATE_DIALOG_ID = 999;
    /**
     * All three at zero means no date has been set yet; init then fills in today.
     */
    private int year = 0;
    /**
     * Zero-based like Calendar.MONTH, so January is 0, which is the form DatePickerDialog takes.
     */
    private int month = 0;
    private int day = 0;

    public FormDatePicker(Context context) {
        super(context);
    }

    public FormDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FormDatePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        init();
    }

    public void init() {
        this.setBackgroundResource(R.drawable.global_rounded_edit_text);
        ResizerHelper.applyMargin(this, 0, 0, 0, FORM_DATE_PICKER_MARGIN_BOTTOM);

        // Permet de desactiver le clavier
        this.setInputType(InputType.TYPE_NULL);

        this.setClickable(true);
        // Opening on focus lets the first tap, which in touch mode only gives the field focus,
        // still show the picker; the keyboard is hidden here too in case it was already up.
        this.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    InputMethodManager imm = (InputMethodManager) App.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindowToken(), 0);
                    displayDatePicker();
                }
            }
        });

        // Covers later taps, when the field already has focus and no focus change fires.
        this.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                displayDatePicker();
            }
        });

        Calendar calendar = Calendar.getInstance();
        // Only an all-zero date is replaced, and init runs on every attach, so a chosen or preset
        // date survives reattaching.
        if(day == 0 && month == 0 && year == 0) {
            day = calendar.get(Calendar.DAY_OF_MONTH);
            month = calendar.get(Calendar.MONTH);
            year = calendar.get(Calendar.YEAR);
        }

        this.setTextColor(Color.parseColor("#a4a4a4"));
    }

    private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {

        public void onDateSet(DatePicker view, int selectedYear,
                              int selectedMonth, int selectedDay) {
            // The picker's own values are stored, so the next dialog reopens on the last chosen
            // date.
            year = view.getYear();
            month = view.getMonth();
            day = view.getDayOfMonth();
            // month + 1 turns the zero-based month into the calendar number; day 5 with month 0
            // shows 05/01 followed by the four-digit year.
            setText(String.format("%02d", day) + "/" + String.format("%02d", month + 1) + "/" + String.format("%04d", year));
        }
    };

    protected void displayDatePicker() {
        Log.d("FormDatePicker", "displayDatePicker");
        Log.d("DATEPICKER", "year : " + year);
        Log.d("DATEPICKER", "month : " + month);
        Log.d("DATEPICKER", "day : " + day);
        // The dialog is built on App's current activity rather than this view's context and starts
        // on the stored date.
        DatePickerDialog datePickerDialog = new DatePickerDialog(App.getCurrentActivity(), datePickerListener, year, month, day);

        datePickerDialog.show();
    }

    public int getYear() {
        return year;
    }

    /**
     * The setters only seed the next dialog; they do not change the displayed text.
     */
    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }
}
