/*
 * Supplies the day cells of one month page to its AdapterView. setYearMonth works out how many
 * leading cells belong to the previous month and rounds the total up to whole weeks; getView turns
 * each position into a real year, month and day. Each cell asks the shared CalendarPagerAdapter
 * whether its date is enabled, selected or has events, and styles its text and selector from that
 * and DSCalendarView.darkTheme. Only enabled cells of the shown month keep their date as the view
 * tag, which the pager's click listener reads.
 */
package com.symetec.calendar.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.symetec.calendar.CalendarLayoutIds;
import com.symetec.calendar.CalendarResourceIds;
import com.symetec.calendar.CalendarViewIds;
import com.symetec.calendar.DSCalendarView;

import java.util.Calendar;

/**
 * 일 목록에 대한 모델.
 */
public class CalendarDayAdapter extends BaseAdapter {

    private Context context;
    private CalendarPagerAdapter pageAdapter;
    private int year, month;
    /**
     * Zero until setYearMonth runs, so getCount reports no cells before then.
     */
    private int prevMonthDays = 0, firstWeekday = 0, daysInMonth = 0, cellCount = 0;

    public CalendarDayAdapter(Context ctx, CalendarPagerAdapter pageAdapter) {
        this.context = ctx;
        this.pageAdapter = pageAdapter;
    }

    /**
     * Event days get the event text colors, others the date colors; the two-argument
     * getColorStateList exists from API 23, older releases use the one-argument form.
     */
    @SuppressLint("ResourceType")
    private ColorStateList getTextColor(int eventCount) {
        if (eventCount > 0) {
            if (Build.VERSION.SDK_INT < 23) {
                //noinspection deprecation
                return context.getResources().getColorStateList(DSCalendarView.darkTheme ? CalendarResourceIds.calendar_event_text_color_dark : CalendarResourceIds.calendar_event_text_color_bright);
            } else {
                return context.getResources().getColorStateList(DSCalendarView.darkTheme ? CalendarResourceIds.calendar_event_text_color_dark : CalendarResourceIds.calendar_event_text_color_bright, null);
            }
        } else {
            if (Build.VERSION.SDK_INT < 23) {
                //noinspection deprecation
                return context.getResources().getColorStateList(DSCalendarView.darkTheme ? CalendarResourceIds.calendar_date_text_color_dark : CalendarResourceIds.calendar_date_text_color_bright);
            } else {
                return context.getResources().getColorStateList(DSCalendarView.darkTheme ? CalendarResourceIds.calendar_date_text_color_dark : CalendarResourceIds.calendar_date_text_color_bright, null);
            }
        }
    }

    public void setYearMonth(int year, int month) {
        this.year = year;
        this.month = month;

        Calendar cal = Calendar.getInstance();
        // Calendar months are 0-based, so month - 2 is the previous month; the default lenient
        // Calendar rolls January's -1 back to December of the prior year.
        cal.set(year, month - 2, 1);
        this.prevMonthDays = cal.getActualMaximum(Calendar.DATE);
        cal.set(year, month - 1, 1);
        // DAY_OF_WEEK counts Sunday as 1, so firstWeekday is the number of leading cells in a
        // Sunday-first row that belong to the previous month.
        this.firstWeekday = cal.get(Calendar.DAY_OF_WEEK) - 1;
        this.daysInMonth = cal.getActualMaximum(Calendar.DATE);
        // A month starting on Wednesday (firstWeekday 3) with 31 days needs ceil(34 / 7) = 5 rows,
        // so 35 cells.
        this.cellCount = (int)Math.ceil((this.firstWeekday + this.daysInMonth) / 7.0f) * 7;
    }

    @Override
    public int getCount() {
        return cellCount;
    }

    @Override
    public Object getItem(int position) {
        // Day number relative to the shown month, out of range on spill cells: with firstWeekday
        // 3, position 0 gives -2 and position 34 gives 32.
        return position - firstWeekday + 1;
    }

    @Override
    public long getItemId(int position) {
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, position - firstWeekday + 1);
        return cal.getTimeInMillis();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, CalendarLayoutIds.calendar_date, null);
        }

        // year holds year, month and day; normalizeDate rewrites it in place so spill cells get
        // their real date.
        int[] year = {this.year, this.month, (int)getItem(position)};
        this.normalizeDate(year);

        // Spill days from neighbouring months are never active, so they stay disabled even inside
        // the allowed range.
        final boolean bActive = year[0] == this.year && year[1] == this.month;

        final boolean dateEnabled = pageAdapter.isDateEnabled(year[0], year[1], year[2]);
        final boolean selected = pageAdapter.isSelectedDate(year[0], year[1], year[2]);
        final int eventCount = pageAdapter.getEventCount(year[0], year[1], year[2]);
        View selectorView = convertView.findViewById(CalendarViewIds.calendar_selector);
        TextView dateText = convertView.findViewById(CalendarViewIds.calendar_date_text);

        dateText.setText(String.valueOf(year[2]));
        dateText.setTextColor(getTextColor(eventCount));
        dateText.setEnabled(bActive && dateEnabled);
        dateText.setSelected(selected);


        selectorView.setBackgroundResource(getSelectorBackground(eventCount));
        selectorView.setEnabled(bActive && dateEnabled);
        selectorView.setSelected(selected);

        // The tag is the click handoff: PageItemClickListener ignores null tags, so only these
        // cells can be selected. Setting null matters because recycled views keep their old tag.
        if (bActive && dateEnabled) {
            convertView.setTag(year);
        } else {
            convertView.setTag(null);
        }
        return convertView;
    }

    /**
     * Shifts by at most one month: day -2 with a 30-day previous month becomes 28 of month - 1,
     * day 32 of a 31-day month becomes 1 of month + 1, and month 0 or 13 then wraps the year.
     * Spill never exceeds six cells, so one shift suffices.
     */
    private void normalizeDate(int[] date) {
        if (date[2] < 1) {
            date[2] += this.prevMonthDays;
            date[1] -= 1;
        } else if (date[2] > this.daysInMonth) {
            date[2] -= this.daysInMonth;
            date[1] += 1;
        }

        if (date[1] < 1) {
            date[1] = 12;
            date[0] -= 1;
        } else if (date[1] > 12) {
            date[1] = 1;
            date[0] += 1;
        }
    }

    private int getSelectorBackground(int eventCount) {
        if (eventCount > 0) {
            return DSCalendarView.darkTheme ? CalendarResourceIds.calendar_selector_event_dark : CalendarResourceIds.calendar_selector_event_bright;
        } else {
            return DSCalendarView.darkTheme ? CalendarResourceIds.calendar_selector_idle_dark : CalendarResourceIds.calendar_selector_idle_bright;
        }
    }
}
