// Stand-in for betterpickers' com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment:
// the served 3.1.0 is built on the pre-AndroidX support library, which is not served, so it cannot
// load. This one is an androidx DialogFragment over the framework's DatePickerDialog, starting at
// today and keeping the date range (both ends inclusive).
package com.codetroopers.betterpickers.calendardatepicker;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class CalendarDatePickerDialogFragment extends DialogFragment {

    /** Called with the picked date when the user sets it. */
    public interface OnDateSetListener {
        void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth);
    }

    private OnDateSetListener callback;
    private MonthAdapter.CalendarDay minDate;
    private MonthAdapter.CalendarDay maxDate;

    public CalendarDatePickerDialogFragment() {
    }

    public CalendarDatePickerDialogFragment setOnDateSetListener(OnDateSetListener listener) {
        callback = listener;
        return this;
    }

    /** The days that can be picked, both inclusive; null leaves that end open. */
    public CalendarDatePickerDialogFragment setDateRange(MonthAdapter.CalendarDay startDate, MonthAdapter.CalendarDay endDate) {
        minDate = startDate;
        maxDate = endDate;
        return this;
    }

    /**
     * Not applied: the style is the library's bp* colour set for its own calendar view, which the
     * framework's date picker does not read, so the dialog uses the activity's date picker theme.
     */
    public CalendarDatePickerDialogFragment setThemeCustom(int styleResId) {
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar today = Calendar.getInstance();
        // The picker always opens at today; the stub keeps no preselected date, as the library's
        // setPreselectedDate would.
        DatePickerDialog dialog = new DatePickerDialog(requireContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                if (callback != null) {
                    callback.onDateSet(CalendarDatePickerDialogFragment.this, year, month, dayOfMonth);
                }
            }
        }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        if (minDate != null) {
            dialog.getDatePicker().setMinDate(millis(minDate, true));
        }
        if (maxDate != null) {
            dialog.getDatePicker().setMaxDate(millis(maxDate, false));
        }
        return dialog;
    }

    /** The first (start true) or last millisecond of the day. */
    private static long millis(MonthAdapter.CalendarDay day, boolean start) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(day.year, day.month, day.day);
        if (!start) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            calendar.add(Calendar.MILLISECOND, -1);
        }
        return calendar.getTimeInMillis();
    }
}
