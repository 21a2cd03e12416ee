/*
 * Opens a date picker on today's date and hands the picked date, formatted, to the parent
 * fragment.
 */
package com.prinorix.ui.utils;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Date picker dialog for form date fields. The picked date goes, as MM/dd/yyyy, to the parent
 * fragment when it implements OnDateSelectedListener.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public interface OnDateSelectedListener {
        void onDateSelected(@NonNull String date);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based and are passed through unchanged, as the dialog expects.
        return new DatePickerDialog(getActivity(), this, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // When the dialog's parent does not implement the listener, the picked date is dropped.
        if (getParentFragment() instanceof OnDateSelectedListener) {
            final Calendar calendar = Calendar.getInstance();
            // The month stays zero-based here; "MM" prints it one-based, so month 0 gives "01".
            calendar.set(year, month, dayOfMonth);
            ((OnDateSelectedListener) getParentFragment()).onDateSelected(DateFormat.format("MM/dd/yyyy", calendar).toString());
        }
    }
}
