/*
 * Holds Android view identifiers as int constants for findViewById lookups inside inflated
 * layouts; CalendarDayAdapter finds calendar_selector and calendar_date_text in each day cell this
 * way.
 */
package com.symetec.calendar;

/**
 * Commonly used view/int constants.
 *
 */
public final class CalendarViewIds {

    /**
     * Each id has to match the one given to the view in its layout; findViewById returns null for
     * an id the inflated tree lacks, so a mismatch surfaces later as a NullPointerException where
     * the view is used.
     */
    public static final int calendar_next_btn = 2131165210;
    public static final int calendar_sun = 2131165214;
    public static final int calendar_title_text = 2131165216;
    public static final int calendar_mon = 2131165209;
    public static final int calendar_prev_btn = 2131165211;
    public static final int calendar_viewpager = 2131165218;

    public static final int calendar_tue = 2131165217;
    public static final int calendar_wed = 2131165219;
    public static final int calendar_thu = 2131165215;
    public static final int calendar_fri = 2131165205;
    public static final int calendar_sat = 2131165212;
    /**
     * In the calendar_date layout calendar_date_text must name a TextView and calendar_selector
     * any View, because getView assigns the first to a TextView and sets a background resource on
     * the second.
     */
    public static final int calendar_date_text = 2131165204;
    public static final int calendar_selector = 2131165213;

    public static final int notification_background = 2131165288;

    public static final int icon = 2131165253;
    public static final int right_icon = 2131165326;
    public static final int text = 2131165351;
    public static final int text2 = 2131165352;


    public static final int right_side = 2131165327;
    public static final int line1 = 2131165266;
    public static final int line3 = 2131165267;


    public static final int notification_main_column = 2131165289;

    public static final int action_container = 2131165184;

    public static final int action_divider = 2131165185;
    public static final int action_image = 2131165186;

    public static final int action_text = 2131165187;
    public static final int actions = 2131165188;

    public static final int notification_main_column_container = 2131165290;
    public static final int time = 2131165355;
    public static final int title = 2131165358;

    public static final int normal = 2131165287;

    public static final int italic = 2131165261;
    public static final int forever = 2131165250;
    public static final int chronometer = 2131165226;
    public static final int split_line = 2131165342;
    public static final int blocking = 2131165198;
    public static final int async = 2131165195;
    public static final int tag_transition_group = 2131165348;
    public static final int tag_unhandled_key_event_manager = 2131165349;
    public static final int tag_unhandled_key_listeners = 2131165350;
    public static final int icon_group = 2131165254;
    public static final int info = 2131165259;
}
