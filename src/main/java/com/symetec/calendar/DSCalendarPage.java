/*
 * A month grid whose cells come from a CalendarDayAdapter built on the shared pager model.
 * setModel must run before setYearMonth or refresh, since both use the adapter it creates.
 */
package com.symetec.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import com.symetec.calendar.adapter.CalendarDayAdapter;
import com.symetec.calendar.adapter.CalendarPagerAdapter;

/**
 * One month of the calendar: a week a row, seven day cells from CalendarDayAdapter.
 */
public class DSCalendarPage extends GridView
{
    private CalendarDayAdapter dayAdapter;

    public DSCalendarPage(Context context)
    {
        super(context);
    }

    public DSCalendarPage(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setModel(CalendarPagerAdapter model)
    {
        // Each call builds a new adapter and replaces the previous one.
        dayAdapter = new CalendarDayAdapter(getContext(), model);
        setAdapter(dayAdapter);
    }

    public void setYearMonth(int year, int month)
    {
        dayAdapter.setYearMonth(year, month);
    }

    public void refresh()
    {
        dayAdapter.notifyDataSetChanged();
    }
}
