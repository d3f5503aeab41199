package app.device;

import java.util.Arrays;

/**
 * Collects one channel's day from the recorder's hourly search data, one entry a minute: a
 * non-zero code in the first buffer marks a recorded minute, in the second an event minute. The
 * minutes come back as segments, a flat array of [start, end) minute pairs of the day.
 */
public class ScheduleBuilder
{
    private final boolean[] recorded = new boolean[24 * 60];
    private final boolean[] events = new boolean[24 * 60];

    public void parseHour(int hour, char[] first, char[] second)
    {
        if (hour < 0 || hour >= 24)
        {
            return;
        }
        for (int m = 0; m < 60; m++)
        {
            recorded[hour * 60 + m] = first != null && m < first.length && first[m] != 0;
            events[hour * 60 + m] = second != null && m < second.length && second[m] != 0;
        }
    }

    public int[] getRecordSegments()
    {
        return toSegments(recorded);
    }

    public int[] getEventSegments()
    {
        return toSegments(events);
    }

    private static int[] toSegments(boolean[] minutes)
    {
        int[] result = new int[minutes.length + 1];
        int count = 0;
        for (int m = 0; m < minutes.length; m++)
        {
            if (minutes[m] && (m == 0 || !minutes[m - 1]))
            {
                result[count++] = m;
            }
            if (minutes[m] && (m == minutes.length - 1 || !minutes[m + 1]))
            {
                result[count++] = m + 1;
            }
        }
        return Arrays.copyOf(result, count);
    }
}
