/*
 * Inflates its layout into itself and drives a ViewPager with a CalendarPagerAdapter model. A page
 * change updates the title and reports the month, and the arrows step the current item. The
 * model's date selection comes back through onDateSelected and is passed to the listener.
 * setMinDate, setMaxDate and setToday set the model; reload then installs the model as the pager's
 * adapter and jumps to its today page. darkTheme is read only in the constructor, so it must be
 * set before the view is created.
 */
package com.symetec.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.symetec.calendar.adapter.CalendarPagerAdapter;

import java.util.Calendar;

/**
 * A month calendar with paging: the title shows the month, the arrows and a swipe turn the page,
 * and days with records are marked from the counts given to setEvents.
 */
public class DSCalendarView extends LinearLayout implements CalendarPagerAdapter.OnDateSelectedListener
{
    /**
     * Months are 1 to 12 in both calls; onMonthChanged adds 1 to Calendar's zero-based month.
     */
    public interface OnCalendarListener
    {
        void onMonthChanged(int year, int month);
        void onDateSelected(int year, int month, int day);
    }

    /** Picks the dark set of the day colours and selectors. */
    public static boolean darkTheme = false;

    private final CalendarPagerAdapter model;
    private final ViewPager viewPager;
    private final TextView titleText;
    private OnCalendarListener listener = null;

    public DSCalendarView(Context context)
    {
        this(context, null);
    }

    public DSCalendarView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOrientation(VERTICAL);
        // The layout is attached to this view, so the findViewById calls below find its children.
        inflate(context, CalendarLayoutIds.calendar_layout, this);

        // The model gets this view as its date-selection listener.
        model = new CalendarPagerAdapter(context, this);
        titleText = findViewById(CalendarViewIds.calendar_title_text);
        viewPager = findViewById(CalendarViewIds.calendar_viewpager);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                Calendar month = model.getPageCalendar(position);
                // A page with no calendar changes neither the title nor the listener.
                if (month == null)
                {
                    return;
                }
                showTitle(month);
                if (listener != null)
                {
                    listener.onMonthChanged(month.get(Calendar.YEAR), month.get(Calendar.MONTH) + 1);
                }
            }
        });

        ImageButton prevButton = findViewById(CalendarViewIds.calendar_prev_btn);
        // darkTheme is read only here, at construction, so changing it later does not affect
        // existing views.
        prevButton.setImageResource(darkTheme ? CalendarResourceIds.calendar_prev_button_white
                : CalendarResourceIds.calendar_prev_button_black);
        prevButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // ViewPager clamps the index, so on the first page this click stays on the same
                // page.
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
            }
        });
        ImageButton nextButton = findViewById(CalendarViewIds.calendar_next_btn);
        nextButton.setImageResource(darkTheme ? CalendarResourceIds.calendar_next_button_white
                : CalendarResourceIds.calendar_next_button_black);
        nextButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            }
        });
    }

    private void showTitle(Calendar month)
    {
        // The format receives the year and the 1-based month, so Calendar month 2 is shown as 3.
        titleText.setText(getContext().getString(CalendarStringIds.calendar_format,
                month.get(Calendar.YEAR), month.get(Calendar.MONTH) + 1));
    }

    /** The first day that can be picked. */
    public void setMinDate(int year, int month, int day)
    {
        model.setMinDate(year, month, day);
    }

    /** The last day that can be picked. */
    public void setMaxDate(int year, int month, int day)
    {
        model.setMaxDate(year, month, day);
    }

    /** The day shown and selected first. */
    public void setToday(int year, int month, int day)
    {
        model.setToday(year, month, day);
    }

    /** Builds the pages for the range and shows the first day's month. */
    public void reload()
    {
        // The position is taken from the model first; the jump happens without animation, and the
        // title is set here directly.
        int position = model.getTodayPosition();
        viewPager.setAdapter(model);
        viewPager.setCurrentItem(position, false);
        Calendar month = model.getPageCalendar(position);
        if (month != null)
        {
            showTitle(month);
        }
    }

    public void setOnCalendarListener(OnCalendarListener listener)
    {
        this.listener = listener;
    }

    /** Record counts by day of the given month (index 1 to 31). */
    public void setEvents(int year, int month, int[] countsByDay)
    {
        // The model is then notified so the pager can redraw its pages with the new counts.
        model.setEventDays(year, month, countsByDay);
        model.notifyDataSetChanged();
    }

    public Calendar getSelectedDate()
    {
        return model.getSelectedDate();
    }

    public int getEventCount(int year, int month, int day)
    {
        return model.getEventCount(year, month, day);
    }

    /**
     * The model calls this; it is passed on only when a listener is set.
     */
    @Override
    public void onDateSelected(int year, int month, int day)
    {
        if (listener != null)
        {
            listener.onDateSelected(year, month, day);
        }
    }
}
