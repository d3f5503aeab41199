/*
 * Shows a modal date and time picker whose calendar marks days using event flags that DraManager
 * fills for the current profile, and reports the choice through DateTimeCallback. The constructor
 * locks the activity to portrait, builds and shows the dialog at once and loads flags for the
 * starting month; every month change reloads them through the same dayFlags array. OK passes the
 * picked date, time and that day's event count to the callback but leaves the dialog open, Cancel
 * reports onCancelled, and the owner calls dismiss to close it and release the portrait lock.
 */
package com.lanvolio.standalone.scene.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.view.View;
import android.widget.TimePicker;

import app.config.GlobalVars;
import app.config.Localizer;
import app.diagnostics.Converter;

import com.symetec.calendar.DSCalendarView;
import com.emw.arnix.R;
import com.lanvolio.standalone.dra.DraManager;

import java.util.Calendar;

public class CalendarDialog {

    private DateTimeCallback callback;
    private DraManager draManager;

    private AlertDialog dialog;
    private DSCalendarView calendarView;
    private TimePicker timePicker;

    /**
     * Per-day flags filled by DraManager.loadMonth and handed to the calendar; one array is reused
     * for every month.
     */
    private int[] dayFlags = new int[32];

    public CalendarDialog(Activity activity, int[] defaultDateTime, DateTimeCallback callback) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        draManager = DraManager.getInstance();
        this.callback = callback;

        // now and defaultDateTime use the layout submitSelection builds: year, month, day, hour
        // and minute at indexes 0 to 4.
        final int[] now = Converter.toDateFields(System.currentTimeMillis());
        if (defaultDateTime == null) {  // if no default
            defaultDateTime = now;
        }
        int minYear = activity.getResources().getInteger(R.integer.calendar_min_year);
        int minMonth = activity.getResources().getInteger(R.integer.calendar_min_month);
        int minDate = activity.getResources().getInteger(R.integer.calendar_min_date);

        View layout = View.inflate(activity, R.layout.popup_calendar, null);
        calendarView = layout.findViewById(R.id.datepicker);
        calendarView.setMinDate(minYear, minMonth, minDate);
        // The selectable range runs from the date in the calendar_min_* resources to the same day
        // and month ten years after today.
        calendarView.setMaxDate(now[0] + 10, now[1], now[2]);
        calendarView.setToday(defaultDateTime[0], defaultDateTime[1], defaultDateTime[2]);
        calendarView.reload();
        calendarView.setOnCalendarListener(new DateChangeListener());

        timePicker = layout.findViewById(R.id.timepicker);
        // setHour and setMinute exist only from API 23 (M); older devices use setCurrentHour and
        // setCurrentMinute.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            timePicker.setCurrentHour(defaultDateTime[3]);
            timePicker.setCurrentMinute(defaultDateTime[4]);
        } else {
            timePicker.setHour(defaultDateTime[3]);
            timePicker.setMinute(defaultDateTime[4]);
        }

        loadMonthData(defaultDateTime[0], defaultDateTime[1]);

        // Cancel closes the dialog itself and reports onCancelled; setCancelable(false) keeps back
        // presses and outside taps from closing it with no callback.
        dialog = new AlertDialog.Builder(activity)
                .setView(layout)
                .setPositiveButton(Localizer.translate("l10n_okay"), null)
                .setNegativeButton(Localizer.translate("l10n_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (CalendarDialog.this.callback != null) {
                            CalendarDialog.this.callback.onCancelled();
                        }
                    }
                })
                .setCancelable(false)
                .show();

        // The builder gives OK no listener and its click handler is replaced after show, because
        // AlertDialog would otherwise close itself on OK; the dialog stays open until dismiss is
        // called.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitSelection();
            }
        });
    }

    public void dismiss(Activity activity) {
        if (dialog != null) {
            dialog.dismiss();
        }
        // Restores a user-controlled orientation; the references are dropped so the closed dialog
        // no longer holds the views, the manager or the callback.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        draManager = null;
        dialog = null;
        callback = null;
        calendarView = null;
        timePicker = null;
        // don't call onCancelled()
    }

    private class DateChangeListener implements DSCalendarView.OnCalendarListener {

        @Override
        public void onMonthChanged(int year, int month) {
            loadMonthData(year, month);
        }

        @Override
        public void onDateSelected(int year, int month, int day) {
        }
    }

    private void loadMonthData(int year, int month) {
        // Flags are zeroed first so marks from the previously shown month cannot survive into the
        // new one.
        for (int i = 0; i < dayFlags.length; i++) {
            dayFlags[i] = 0;
        }
        draManager.loadMonth(GlobalVars.getCurrentProfile(), year, month, dayFlags);
        calendarView.setEvents(year, month, dayFlags);
    }

    private void submitSelection() {
        // Only indexes 0 to 4 are filled; value[5] stays 0.
        int[] value = new int[6];

        Calendar selectedDate = calendarView.getSelectedDate();
        value[0] = selectedDate.get(Calendar.YEAR);
        value[1] = selectedDate.get(Calendar.MONTH) + 1;    // Calendar.MONTH(0 ~ 11)
        value[2] = selectedDate.get(Calendar.DATE);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            value[3] = timePicker.getCurrentHour();
            value[4] = timePicker.getCurrentMinute();
        } else {
            value[3] = timePicker.getHour();
            value[4] = timePicker.getMinute();
        }
        // Looked up with the one-based month just computed, matching the form used by setToday
        // and setEvents.
        int eventState = calendarView.getEventCount(value[0], value[1], value[2]);
        if (callback != null) {
            callback.onDateTimeSelected(value, eventState);
        }
    }

    /**
     * Implemented by the dialog's owner; dateTime has the layout of value in submitSelection.
     */
    public interface DateTimeCallback {
        void onCancelled();
        void onDateTimeSelected(int[] dateTime, int eventState);
    }
}
