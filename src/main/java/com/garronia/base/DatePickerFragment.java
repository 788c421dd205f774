/*
 * Dialog fragment that opens a date picker preset from the year, month and day arguments. The
 * chosen date goes to the listener set beforehand.
 */
package com.garronia.base;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class DatePickerFragment extends DialogFragment {

    private int year;
    private int month;
    private int day;

    DatePickerDialog.OnDateSetListener listener;

    public void setOnDateSetListener(DatePickerDialog.OnDateSetListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), listener, year, month, day);
    }

    /**
     * The preset is read as soon as arguments are set. A missing key reads as 0, and month is
     * passed to the picker unchanged, so it is zero-based.
     */
    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);

        year = bundle.getInt("year");
        month = bundle.getInt("month");
        day = bundle.getInt("day");
    }
}
