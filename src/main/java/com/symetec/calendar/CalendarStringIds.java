package com.symetec.calendar;

/**
 * Contains commonly used string ids.
 */
public final class CalendarStringIds {

    public static final int calendar_format = 2131492865;

    public static final int status_bar_notification_info_overflow = 2131492895;
}
