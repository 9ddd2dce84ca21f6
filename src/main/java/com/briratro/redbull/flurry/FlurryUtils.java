/*
 * Builds analytics event names by joining enum constant names with underscores; for example,
 * logEvent(SETTINGS, PSETTINGS, OPEN) sends SETTINGS_PSETTINGS_OPEN.
 */
package com.briratro.redbull.flurry;

import com.flurry.android.FlurryAgent;

/**
 * Logs analytics events named after where they happen: "SECTION_PAGE" or "SECTION_PAGE_AREA".
 */
public class FlurryUtils {

    /**
     * Constant names become part of the reported event names, so renaming a constant changes what
     * is reported.
     */
    public enum Section {
        CMENU, MMENU, PROMPT, SETTINGS, WIFI_MSG
    }

    public enum Page {
        DEVICE_ADMIN, DVIR, PDATA, PDATA_LOGOUT, PDATA_OFFDUTY, PSETTINGS, STATUS_CHANGE, STREF, TUTORIAL, VTU
    }

    public enum Area {
        CANCELLED, FIRED, OFF, ON, OPEN, SUBMIT, TRIGGERED, TUTORIAL_GO
    }

    public static void logEvent(Section section, Page page, Area area) {
        FlurryAgent.logEvent(section.name() + "_" + page.name() + "_" + area.name());
    }

    public static void logEvent(Section section, Page page) {
        FlurryAgent.logEvent(section.name() + "_" + page.name());
    }
}
