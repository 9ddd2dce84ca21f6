/*
 * Immutable event pairing a setting's title with the text confirmed for it, so subscribers can
 * tell settings apart by the title.
 */
package com.briratro.redbull.eventbus;

/**
 * Posted when the settings text dialog is confirmed: the title of the setting and the text entered.
 */
public class SettingsTextDialogEvent {

    private final String title;
    private final String value;

    public SettingsTextDialogEvent(String title, String value) {
        this.title = title;
        this.value = value;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }
}
