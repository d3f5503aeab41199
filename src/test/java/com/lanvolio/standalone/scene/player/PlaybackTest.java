package com.lanvolio.standalone.scene.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TimePicker;


import com.emw.arnix.R;
import com.lanvolio.standalone.view.TimelineView;
import com.symetec.calendar.DSCalendarPage;
import com.symetec.calendar.DSCalendarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Calendar;

import start.AppHost;
import support.TestApp;
import support.Ui;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
    /**
     * Returns {year, month, day} for n days before now, with the month made 1-based by adding 1 to
     * Calendar.MONTH so the array can be compared with the int[] tags on the calendar's day cells.
     */
    private static int[] daysBack(int n)
    {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -n);
        return new int[] {c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE)};
    }

    private static DSCalendarView openCalendar(AppHost host)
    {
        Ui.inScene(host, R.id.calendar_btn).performClick();
        host.run(500);
        return host.dialog().findViewById(R.id.datepicker);
    }

    /** Picks a day on the calendar (paging back to its month), then the time, then OK. */
    private static void pick(AppHost host, DSCalendarView calendar, int[] day, int hour)
    {
        int[] today = daysBack(0);
        // Precondition: the day lies in this month or the previous one, since at most one page
        // back is taken before the search.
        if (day[1] != today[1])
        {
            calendar.findViewById(com.symetec.calendar.CalendarViewIds.calendar_prev_btn).performClick();
            host.run(500);
        }
        ViewGroup pager = calendar.findViewById(com.symetec.calendar.CalendarViewIds.calendar_viewpager);
        boolean picked = false;
        // Searches every page in the calendar's pager and every cell in each page for the cell
        // whose tag equals the day, then clicks it through the page's item click with its adapter
        // position.
        for (int p = 0; p < pager.getChildCount() && !picked; p++)
        {
            DSCalendarPage page = (DSCalendarPage) pager.getChildAt(p);
            for (int i = 0; i < page.getChildCount() && !picked; i++)
            {
                int[] tag = (int[]) page.getChildAt(i).getTag();
                if (tag != null && Arrays.equals(tag, day))
                {
                    page.performItemClick(page.getChildAt(i), page.getFirstVisiblePosition() + i, 0);
                    picked = true;
                }
            }
        }
        assertTrue("day shown", picked);
        // Minutes are set to 0; the positive button submits, and 2000 ms covers the record search
        // and the start of playback.
        TimePicker time = host.dialog().findViewById(R.id.timepicker);
        time.setHour(hour);
        time.setMinute(0);
        ((android.app.AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(2000);
    }

    /**
     * Depth-first search of the view tree that returns the first ListView met, or null when there
     * is none.
     */
    private static ListView findList(View view)
    {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void calendarMarksRecordedDaysAndPlaysTheChosenTime()
    {
        AppHost host = TestApp.withDevices(TestApp.newFolder(), TestApp.shopDevice());
        host.run(1500);
        DSCalendarView calendar = openCalendar(host);
        int[] yesterday = daysBack(1);
        // The month-paging checks run only when yesterday lies in the current month, the month the
        // calendar opens on.
        if (yesterday[1] == daysBack(0)[1])
        {
            assertEquals(1, calendar.getEventCount(yesterday[0], yesterday[1], yesterday[2]));
            // Paging to the previous month shows no event for this date, and paging forward again
            // brings back the count of one.
            calendar.findViewById(com.symetec.calendar.CalendarViewIds.calendar_prev_btn).performClick();
            host.run(300);
            assertEquals(0, calendar.getEventCount(yesterday[0], yesterday[1], yesterday[2]));
            calendar.findViewById(com.symetec.calendar.CalendarViewIds.calendar_next_btn).performClick();
            host.run(300);
            assertEquals(1, calendar.getEventCount(yesterday[0], yesterday[1], yesterday[2]));
        }

        pick(host, calendar, yesterday, 9);

        // A successful pick closes the dialog.
        assertEquals(null, host.dialog());
        assertEquals(9, LiveViewTest.shownHour(host, 9));
        TimelineView timeline = (TimelineView) Ui.inScene(host, R.id.timeline_view);
        int[] fields = new int[6];
        timeline.getTimeFields(fields);
        assertEquals(9, fields[3]);
        // records is read by reflection as a SparseArray of int arrays, and the entry under key 0
        // must match these four values exactly.
        Object records = ReflectionHelpers.getField(timeline, "records");
        assertArrayEquals(new int[] {480, 751, 840, 901}, ((android.util.SparseArray<int[]>) records).get(0));
    }

    @Test
    public void aDayWithoutRecordsKeepsTheDialogAndSeveralRecordsAskWhichOne()
    {
        AppHost host = TestApp.withDevices(TestApp.newFolder(), TestApp.shopDevice());
        host.run(1500);
        DSCalendarView calendar = openCalendar(host);
        int[] empty = daysBack(3);
        int[] two = daysBack(2);
        assertEquals(0, calendar.getEventCount(empty[0], empty[1], empty[2]));

        // Picking an empty day shows a toast and leaves the date dialog open, which the negative
        // button then dismisses.
        pick(host, calendar, empty, 9);
        assertEquals("No record data on this day.", ShadowToast.getTextOfLatestToast());
        assertNotNull(host.dialog());

        ((android.app.AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run(1000);
        calendar = openCalendar(host);
        pick(host, calendar, two, 9);
        // Two records on the day open a second dialog with a list, which findList locates inside
        // the dialog's decor view.
        Dialog picker = host.dialog();
        ListView records = findList(picker.getWindow().getDecorView());
        assertEquals(2, records.getAdapter().getCount());
        Ui.tapItem(host, records, "Record 2");
        host.run(2000);

        assertEquals(null, host.dialog());
        assertEquals(9, LiveViewTest.shownHour(host, 9));
    }

    @Test
    public void speedScrubEndOfDataAndBackToLive()
    {
        AppHost host = TestApp.withDevices(TestApp.newFolder(), TestApp.shopDevice());
        host.run(1500);
        pick(host, openCalendar(host), daysBack(1), 14);
        android.widget.SeekBar slider = (android.widget.SeekBar) Ui.inScene(host, R.id.playrate_slider);
        android.widget.TextView toast = (android.widget.TextView) Ui.inScene(host, R.id.toast_text);

        // Pause puts the slider at 8, the position it also returns to at the end of data, and the
        // toast shows the pause symbol.
        Ui.option(host, "Pause");
        assertEquals(8, slider.getProgress());
        assertEquals("\u275a\u275a", toast.getText().toString());
        // Progress 13 is expected to show x4.0 in the toast.
        slider.setProgress(13);
        assertEquals("x4.0", toast.getText().toString());

        TimelineView timeline = (TimelineView) Ui.inScene(host, R.id.timeline_view);
        int[] before = new int[6];
        timeline.getTimeFields(before);
        long t = android.os.SystemClock.uptimeMillis();
        float y = timeline.getHeight() / 2f, x = timeline.getWidth() / 2f;
        // A drag to the right by a sixth of the timeline's width moves the shown time earlier,
        // compared in minutes as hour * 60 + minute.
        timeline.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        timeline.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, x + timeline.getWidth() / 6f, y, 0));
        timeline.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, x + timeline.getWidth() / 6f, y, 0));
        host.run(1000);
        int[] after = new int[6];
        timeline.getTimeFields(after);
        assertTrue(after[3] * 60 + after[4] < before[3] * 60 + before[4]);

        // Fast forward sets the slider to 16; four pumps of 60 then run past the end of the day's
        // data, which resets the slider to 8 and shows the end-of-data toast.
        Ui.option(host, "Fast forward");
        assertEquals(16, slider.getProgress());
        for (int i = 0; i < 4; i++)
        {
            standin.dra.RecorderStandIn.get().pumpOnce(60);   // a minute of play at x32 each
            host.run(200);
        }
        assertEquals(8, slider.getProgress());
        assertEquals("End of the recorded data.", ShadowToast.getTextOfLatestToast());

        // The live button leaves playback, after which the OSD hour is back to the current clock
        // hour.
        Ui.inScene(host, R.id.live_btn).performClick();
        host.run(1500);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        assertEquals(hour, LiveViewTest.shownHour(host, hour));
    }
}
