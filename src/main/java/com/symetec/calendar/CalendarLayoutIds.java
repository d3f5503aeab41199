/*
 * Holds Android layout resource identifiers as int constants; the adapters pass calendar_date to
 * View.inflate for each day cell and calendar_page for each month page.
 */
package com.symetec.calendar;

/**
 * Contains commonly used layout ids.
 *
 */
public final class CalendarLayoutIds {
    /**
     * Each value has to equal the identifier the packaged resources give that layout, or inflating
     * by it fails or loads another layout.
     */
    public static final int notification_action = 2131296289;
    public static final int notification_action_tombstone = 2131296290;
    public static final int notification_template_custom_big = 2131296291;
    public static final int notification_template_icon_group = 2131296292;
    public static final int notification_template_part_chronometer = 2131296293;
    public static final int notification_template_part_time = 2131296294;

    public static final int calendar_date = 2131296262;
    public static final int calendar_layout = 2131296263;
    public static final int calendar_page = 2131296264;
}
