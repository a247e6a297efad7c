/*
 * Builds a dialog of five NumberPickers set to the current time and keeps the day wheel's range
 * matched to the chosen year and month. On OK it dismisses and formats the five values into one
 * string for the caller; Cancel only dismisses.
 */
package com.xc.hdscreen.view.wheel;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.xc.hdscreen.amiko.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * A dialog with wheels for year, month, day, hour and minute, starting at the current time. OK
 * hands the choice to the DateChooseInterface as "yyyy-MM-dd-HH-mm".
 */
public class DateChooseWheelViewDialog {

    public interface DateChooseInterface {
        /** longTimeChecked: this dialog offers no long-time option, so it is always false. */
        void getDateTime(String time, boolean longTimeChecked);
    }

    private final Dialog dialog;
    private final NumberPicker year, month, day, hour, minute;

    public DateChooseWheelViewDialog(Context context, final DateChooseInterface listener) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_date_choose);
        Calendar now = Calendar.getInstance();
        int y = now.get(Calendar.YEAR);
        // The year wheel runs from ten years back up to the current year.
        year = picker(R.id.dialog_date_choose_year, y - 10, y, y);
        // The wheel shows months 1 to 12 while Calendar counts from 0, hence the + 1 here and the
        // - 1 when reading it back.
        month = picker(R.id.dialog_date_choose_month, 1, 12, now.get(Calendar.MONTH) + 1);
        // Starts with the length of the current month; the listener below updates it when the year
        // or month changes.
        day = picker(R.id.dialog_date_choose_day, 1, now.getActualMaximum(Calendar.DAY_OF_MONTH), now.get(Calendar.DAY_OF_MONTH));
        hour = picker(R.id.dialog_date_choose_hour, 0, 23, now.get(Calendar.HOUR_OF_DAY));
        minute = picker(R.id.dialog_date_choose_minute, 0, 59, now.get(Calendar.MINUTE));
        NumberPicker.OnValueChangeListener days = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                Calendar c = Calendar.getInstance();
                // Cleared first so leftover time fields do not affect the result; day 1 is valid
                // in every month. A February gives 29 in a leap year and 28 otherwise.
                c.clear();
                c.set(year.getValue(), month.getValue() - 1, 1);
                day.setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH));
            }
        };
        year.setOnValueChangedListener(days);
        month.setOnValueChangedListener(days);
        dialog.findViewById(R.id.dialog_date_choose_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.dialog_date_choose_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Fields are zero padded, the year to four digits and the rest to two, so month 3
                // and minute 7 appear as 03 and 07.
                listener.getDateTime(String.format(Locale.US, "%04d-%02d-%02d-%02d-%02d", year.getValue(),
                        month.getValue(), day.getValue(), hour.getValue(), minute.getValue()), false);
            }
        });
    }

    private NumberPicker picker(int id, int min, int max, int value) {
        NumberPicker p = (NumberPicker) dialog.findViewById(id);
        // The bounds are set before the value, so the starting value lies within the new range.
        p.setMinValue(min);
        p.setMaxValue(max);
        p.setValue(value);
        return p;
    }

    public void setDateDialogTitle(String title) {
        ((TextView) dialog.findViewById(R.id.dialog_date_choose_title)).setText(title);
    }

    public void showDateChooseDialog() {
        dialog.show();
    }
}
