/*
 * Backs a ViewPager with one page per month from the minimum to the maximum date, both inclusive,
 * and holds the state all pages share: today, the selection, the allowed range and one month of
 * event counts. instantiateItem inflates a DSCalendarPage, points it back at this adapter and sets
 * its month; its day cells then query isDateEnabled, isSelectedDate and getEventCount. A click on
 * an enabled cell stores the selection, refreshes that page and reports the date to
 * OnDateSelectedListener. pageCount is computed only by getTodayPosition, so that call must come
 * before the pager reads getCount.
 */
package com.symetec.calendar.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.viewpager.widget.PagerAdapter;

import com.symetec.calendar.CalendarLayoutIds;
import com.symetec.calendar.DSCalendarPage;

import java.util.Calendar;

/**
 * ViewPager adapter 모델.
 */
public class CalendarPagerAdapter extends PagerAdapter {

    private Context context;
    private OnDateSelectedListener listener;
    private PageItemClickListener itemClickListener;
    /**
     * Dates are kept as year, 1-based month and day; zero marks today and the selection as not yet
     * set.
     */
    private int todayYear = 0, todayMonth = 0, todayDay = 0;
    private int selectedYear = 0, selectedMonth = 0, selectedDay = 0;
    /**
     * The default range spans 2001 through 2100, which is 1200 monthly pages.
     */
    private int minYear = 2001, minMonth = 1, minDay = 1;
    private int maxYear = 2100, maxMonth = 12, maxDay = 31;
    private int eventYear = 0, eventMonth = 0;
    private int pageCount = 0;
    /**
     * Indexed directly by day number for the month eventYear and eventMonth name.
     */
    private int[] eventCounts;

    public CalendarPagerAdapter(Context ctx, OnDateSelectedListener listener) {
        this.context = ctx;
        this.listener = listener;
        this.itemClickListener = new PageItemClickListener();
    }



    /**
     * Calendar months are 0-based, hence month - 1; hour and smaller fields keep the current time
     * of day.
     */
    private Calendar createCalendar(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.set(year, month - 1, day);
        return cal;
    }

    /**
     * Passing through a lenient Calendar normalises out-of-range input: day 30 of month 2 in a
     * non-leap year is stored as month 3, day 2.
     */
    public void setMaxDate(int year, int month, int day) {
        Calendar max = createCalendar(year, month, day);
        maxYear = max.get(Calendar.YEAR);
        maxMonth = max.get(Calendar.MONTH) + 1;
        maxDay = max.get(Calendar.DATE);
    }

    public void setMinDate(int year, int month, int day) {
        Calendar min = createCalendar(year, month, day);
        minYear = min.get(Calendar.YEAR);
        minMonth = min.get(Calendar.MONTH) + 1;
        minDay = min.get(Calendar.DATE);
    }

    public void setToday(int year, int month, int day) {
        Calendar today = createCalendar(year, month, day);
        todayYear = today.get(Calendar.YEAR);
        todayMonth = today.get(Calendar.MONTH) + 1;
        todayDay = today.get(Calendar.DATE);

        // Today becomes the selection only while nothing is selected, so later calls move today
        // without dropping a user's pick.
        if (selectedYear == 0) {
            selectedYear = todayYear;
            selectedMonth = todayMonth;
            selectedDay = todayDay;
        }
    }

    /**
     * Walks months in page order, from minMonth in the first year to maxMonth in the last; with
     * the default range position 13 gives {2002, 2}. Returns null past the last page.
     */
    private int[] getPageYearMonth(int position) {
        int index = 0;
        for (int year = minYear; year <= maxYear; ++year) {
            int startMonth = (year == minYear) ? minMonth : 1;
            int endMonth = (year == maxYear) ? maxMonth : 12;
            for (int month = startMonth; month <= endMonth; ++month, ++index) {
                if (position == index) {
                    return new int[] {year, month};
                }
            }
        }

        return null;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes ViewPager drop and rebuild every page on notifyDataSetChanged, so
        // new selection, range or event data reach pages already shown.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public Calendar getPageCalendar(int position) {
        int index = 0;
        for (int year = minYear; year <= maxYear; ++year) {
            int startMonth = (year == minYear) ? minMonth : 1;
            int endMonth = (year == maxYear) ? maxMonth : 12;
            for (int month = startMonth; month <= endMonth; ++month, ++index) {
                if (index == position) {
                    Calendar cal = Calendar.getInstance();
                    cal.set(year, month - 1, 1);
                    return cal;
                }
            }
        }

        return null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        int[] yearMonth = getPageYearMonth(position);
        // A position beyond the range falls back to today's month.
        if (yearMonth == null) {
            yearMonth = new int[] {todayYear, todayMonth};
        }

        DSCalendarPage page = (DSCalendarPage)View.inflate(context, CalendarLayoutIds.calendar_page, null);
        page.setModel(this);
        page.setYearMonth(yearMonth[0], yearMonth[1]);
        page.setOnItemClickListener(this.itemClickListener);
        page.refresh();
        container.addView(page);
        return page;
    }

    public Calendar getSelectedDate() {
        Calendar cal = Calendar.getInstance();
        cal.set(selectedYear, selectedMonth - 1, selectedDay);
        return cal;
    }

    public int getTodayPosition() {
        // Recounts pageCount over the whole range as a side effect; if today's month lies outside
        // the range, position stays 0, the first page.
        pageCount = 0;
        int position = pageCount;
        for (int year = minYear; year <= maxYear; ++year) {
            int startMonth = (year == minYear) ? minMonth : 1;
            int endMonth = (year == maxYear) ? maxMonth : 12;
            for (int month = startMonth; month <= endMonth; ++month, ++pageCount) {
                if (year == todayYear && month == todayMonth) {
                    position = pageCount;
                }
            }
        }

        return position;
    }

    public boolean isDateEnabled(int year, int month, int day) {
        // Bounds are inclusive; month and day are compared only in the boundary years, so with the
        // minimum at day 15 of month 3, any date in a later year passes.
        if (year < minYear || year > maxYear) {
            return false;
        }

        if (year == minYear) {
            if (month < minMonth) {
                return false;
            }
            if (month == minMonth && day < minDay) {
                return false;
            }
        }

        if (year == maxYear) {
            if (month > maxMonth) {
                return false;
            }
            if (month == maxMonth && day > maxDay) {
                return false;
            }
        }

        return true;
    }

    public boolean isSelectedDate(int year, int month, int day) {
        return year == selectedYear && month == selectedMonth && day == selectedDay;
    }

    public Calendar getTodayDate() {
        Calendar selected = Calendar.getInstance();
        selected.set(todayYear, todayMonth - 1, todayDay);
        return selected;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    public void setEventDays(int eventYear, int eventMonth, int[] eventCounts) {
        this.eventYear = eventYear;
        this.eventMonth = eventMonth;
        this.eventCounts = eventCounts;
    }

    public int getEventCount(int year, int month, int day) {
        // Until setEventDays runs eventYear is 0, so any year but 0 returns before eventCounts is
        // read; for the event month the array must be longer than the largest day asked for.
        if (eventYear != year) {
            return 0;
        }
        if (eventMonth != month) {
            return 0;
        }
        return eventCounts[day];
    }

    /**
     * ViewPager의 현재 페이지 항목 클릭 리스너
     */
    private class PageItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // isDateEnabled is checked again on the tagged date before the selection changes, then
            // the clicked page is refreshed and the listener told.
            int[] tag = (int[])view.getTag();
            if (tag == null) {
                return;
            }

            if (isDateEnabled(tag[0], tag[1], tag[2])) {
                selectedYear = tag[0];
                selectedMonth = tag[1];
                selectedDay = tag[2];
                ((DSCalendarPage)adapterView).refresh();
                listener.onDateSelected(selectedYear, selectedMonth, selectedDay);
            }
        }
    }

    /**
     * 날짜(일) 선택시 콜백 인터페이스
     */
    public interface OnDateSelectedListener {
        void onDateSelected(int year, int month, int day);
    }
}
