// Stand-in for betterpickers' com.codetroopers.betterpickers.radialtimepicker.RadialTimePickerDialogFragment:
// the served 3.1.0 is built on the pre-AndroidX support library, which is not served, so it cannot
// load. This one is an androidx DialogFragment over the framework's TimePickerDialog, keeping the
// start time, the 24-hour setting and the done/cancel texts.
package com.codetroopers.betterpickers.radialtimepicker;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class RadialTimePickerDialogFragment extends DialogFragment {

    /** Called with the picked time when the user presses done. */
    public interface OnTimeSetListener {
        void onTimeSet(RadialTimePickerDialogFragment dialog, int hourOfDay, int minute);
    }

    private OnTimeSetListener callback;
    private int initialHourOfDay;
    private int initialMinute;
    private Boolean is24HourMode;
    private String doneText;
    private String cancelText;

    public RadialTimePickerDialogFragment() {
        Calendar now = Calendar.getInstance();
        initialHourOfDay = now.get(Calendar.HOUR_OF_DAY);
        initialMinute = now.get(Calendar.MINUTE);
    }

    public RadialTimePickerDialogFragment setOnTimeSetListener(OnTimeSetListener callback) {
        this.callback = callback;
        return this;
    }

    public RadialTimePickerDialogFragment setStartTime(int hourOfDay, int minute) {
        initialHourOfDay = hourOfDay;
        initialMinute = minute;
        return this;
    }

    /** Shows 24 hours instead of the device's choice. */
    public RadialTimePickerDialogFragment setForced24hFormat() {
        is24HourMode = true;
        return this;
    }

    public RadialTimePickerDialogFragment setDoneText(String text) {
        doneText = text;
        return this;
    }

    public RadialTimePickerDialogFragment setCancelText(String text) {
        cancelText = text;
        return this;
    }

    /**
     * Not applied: the framework's time picker has no time limits, so the stand-in refuses no
     * time; the caller checks the picked time against the present itself.
     */
    public RadialTimePickerDialogFragment setPastMinutesLimit(Integer minutes) {
        return this;
    }

    /** Not applied; see setPastMinutesLimit. */
    public RadialTimePickerDialogFragment setValidateDateTime(Calendar dateTime) {
        return this;
    }

    /**
     * Not applied: the style is the library's bp* colour set for its own radial view, which the
     * framework's time picker does not read, so the dialog uses the activity's time picker theme.
     */
    public RadialTimePickerDialogFragment setThemeCustom(int styleResId) {
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        boolean is24 = is24HourMode != null ? is24HourMode : DateFormat.is24HourFormat(requireContext());
        TimePickerDialog dialog = new TimePickerDialog(requireContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                if (callback != null) {
                    callback.onTimeSet(RadialTimePickerDialogFragment.this, hourOfDay, minute);
                }
            }
        }, initialHourOfDay, initialMinute, is24);
        // TimePickerDialog answers its own buttons: positive reports the time, negative cancels.
        if (doneText != null) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, doneText, dialog);
        }
        if (cancelText != null) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelText, dialog);
        }
        return dialog;
    }
}
