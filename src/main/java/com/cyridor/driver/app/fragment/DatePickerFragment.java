/*
 * Shows a platform date picker preselected from an optional millisecond time. It passes the chosen
 * day on, in milliseconds, as the local time of 23:59:59 on that day. newInstance puts the time
 * into the arguments, onCreateDialog reads it back, and onDateSet builds the result. setListener
 * has to be called first, or the choice is dropped.
 */
package com.cyridor.driver.app.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    private DateSetListener listener;

    public interface DateSetListener {
        void onDateSelected(long time);
    }

    public static DatePickerFragment newInstance(Long date) {
        DatePickerFragment f = new DatePickerFragment();
        Bundle args = new Bundle();
        // With no date the key stays absent, so getLong yields 0 and the dialog opens on today.
        if (date != null) {
            args.putLong("time", date.longValue());
        }
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        Long time = Long.valueOf(getArguments().getLong("time"));
        if (time != null && time.longValue() > 0) {
            calendar.setTimeInMillis(time.longValue());
        }
        // Fields 1, 2 and 5 are Calendar.YEAR, MONTH and DAY_OF_MONTH; the month is zero-based, as
        // the dialog expects.
        return new DatePickerDialog(getActivity(), this, calendar.get(1), calendar.get(2), calendar.get(5));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // The selected day counts up to its last second
        GregorianCalendar date = new GregorianCalendar();
        date.set(year, monthOfYear, dayOfMonth, 23, 59, 59);
        if (this.listener != null) {
            this.listener.onDateSelected(date.getTimeInMillis());
        }
    }

    public void setListener(DateSetListener listener) {
        this.listener = listener;
    }
}
