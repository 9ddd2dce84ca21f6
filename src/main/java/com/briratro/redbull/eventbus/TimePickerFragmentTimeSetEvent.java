/*
 * Immutable event carrying the chosen hour and minute with the title of the setting they belong
 * to, so a subscriber serving several time settings can pick out its own.
 */
package com.briratro.redbull.eventbus;

/**
 * Posted by utilities.ui.TimePickerFragment when a time is set: the title of the setting it was
 * opened for and the chosen hour and minute.
 */
public class TimePickerFragmentTimeSetEvent {

    private final String title;
    private final int hour;
    private final int minute;

    public TimePickerFragmentTimeSetEvent(String title, int hour, int minute) {
        this.title = title;
        this.hour = hour;
        this.minute = minute;
    }

    public String getTitle() {
        return title;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }
}
