/*
 * Sends login screen analytics events, each tagged with a loginType parameter of DRIVER or
 * CODRIVER fixed at construction. The button event is sent on every call. The two start-typing
 * events are guarded by per-instance flags, so each fires once per instance, and a new instance
 * can report them again.
 */
package com.briratro.redbull.flurry;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Analytics events of one login screen, the driver's or the co-driver's. Each screen instance
 * reports the start of typing in a field once.
 */
public class FlurryEventsLogin {

    private static final String EVENT_LOGIN_BUTTON_CLICKED = "LOGIN_BUTTON_CLICKED";
    private static final String EVENT_USERNAME_START_TYPING = "LOGIN_USERNAME_START_TYPING";
    private static final String EVENT_PASSWORD_START_TYPING = "LOGIN_PASSWORD_START_TYPING";
    private static final String PARAM_LOGIN_TYPE = "loginType";

    private final String loginType;
    private boolean usernameTypingLogged = false;
    private boolean passwordTypingLogged = false;

    public FlurryEventsLogin(boolean isCoDriver) {
        loginType = isCoDriver ? "CODRIVER" : "DRIVER";
    }

    public void logLoginButtonClicked() {
        logEvent(EVENT_LOGIN_BUTTON_CLICKED);
    }

    public void logUsernameEditTextStartTyping() {
        // The flag is set before logging, so later keystrokes in the username field return without
        // sending anything.
        if (!usernameTypingLogged) {
            usernameTypingLogged = true;
            logEvent(EVENT_USERNAME_START_TYPING);
        }
    }

    public void logPasswordEditTextStartTyping() {
        if (!passwordTypingLogged) {
            passwordTypingLogged = true;
            logEvent(EVENT_PASSWORD_START_TYPING);
        }
    }

    private void logEvent(String eventId) {
        // A fresh map is built for each event, and its single entry carries the loginType value.
        Map<String, String> params = new HashMap<String, String>();
        params.put(PARAM_LOGIN_TYPE, loginType);
        FlurryAgent.logEvent(eventId, params);
    }
}
