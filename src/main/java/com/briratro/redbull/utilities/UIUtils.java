/*
 * Static helpers for Android screens. They lock the orientation to its current value and later
 * hand it back to the sensor, convert dp to pixels, show a text dialog fragment, hide the
 * keyboard, and format dates, times, time zones and driver status labels. Another group reads and
 * writes login flags and packet counters in the default SharedPreferences. The getters, setters
 * and resets share those keys. resetCount logs and broadcasts before it clears both counters. The
 * class holds no state of its own beyond the preference key constants.
 */
package com.briratro.redbull.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.briratro.redbull.ClassConstants;
import com.briratro.redbull.R;
import com.briratro.redbull.eventbus.EventBusCodes;
import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.model.DriverTimezone;
import com.briratro.redbull.ui.settings.diagnostic.GetCorruptPacketPercentageUseCase;
import com.briratro.redbull.utilities.ui.SettingsTextDialogFragment;

import de.greenrobot.event.EventBus;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.springframework.util.StringUtils;

public class UIUtils {

    /**
     * Public keys for the two packet counters in the default shared preferences; the getters
     * return 0 while a key is absent, which is also the state the reset methods leave behind.
     */
    public static final String HOS_DATA_CORRUPT_PACKET_COUNT = "HosDataPersistence.CORRUPT_PACKET_COUNT";
    public static final String HOS_DATA_GOOD_PACKET_COUNT = "HosDataPersistence.CORRUPT_GOOD_COUNT";

    private static final String TOKEN_AUTHORIZED = "TOKEN_AUTHORIZED";
    private static final String SHOW_EULA = "SHOW_EULA";
    /**
     * Accepts an hour 1 to 12 without a leading zero, a colon, two minute digits 00 to 59,
     * optional whitespace and am or pm in any case; "7:05 PM" matches, "07:05pm" and "13:00 am" do
     * not.
     */
    private static final String TIME12HOURS_PATTERN = "(1[012]|[1-9]):[0-5][0-9](\\s)?(?i)(am|pm)";

    /**
     * The transformation is set after the typeface so the field shows masked characters in the
     * default font.
     */
    public static void fixPasswordTextViewFont(TextView txtPassword) {
        txtPassword.setTypeface(Typeface.DEFAULT);
        txtPassword.setTransformationMethod(new PasswordTransformationMethod());
    }

    /**
     * Pins the activity to the orientation it currently shows: landscape at rotation 0 or 90
     * becomes landscape, other landscape rotations become reverse landscape, portrait at rotation
     * 90 or 180 becomes reverse portrait, anything else portrait. A null activity is ignored;
     * unlockScreenOrientation undoes the pin.
     */
    public static void lockScreenOrientation(Activity activity) {
        if (activity != null) {
            final int orientation = activity.getResources().getConfiguration().orientation;
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
            } else { // any other orientation is treated as portrait
                if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        }
    }

    public static void unlockScreenOrientation(Activity activity) {
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    /**
     * Scales by the physical horizontal density against the 160 dpi baseline, e.g. 10 dp at an
     * xdpi of 320 gives round(10 * 2.0) = 20 px. A null context or a negative dp returns 0.
     */
    public static int dpToPx(Context context, int dp) {
        int result = 0;

        if (context != null && dp >= 0) {
            final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            final float dpi = displayMetrics.xdpi;

            result = Math.round(dp * (dpi / 160.0f));
        }

        return result;
    }

    /**
     * Any fragment found under the lookup tag is removed in the same transaction that shows the
     * new dialog, and the transaction goes on the back stack so a back press pops it. A null
     * manager does nothing.
     */
    public static void showEditTextDialogFragment(FragmentManager fragmentManager, String title, String value, String placeholder) {

        if (fragmentManager != null) {
            final FragmentTransaction ft = fragmentManager.beginTransaction();
            final Fragment prev = fragmentManager.findFragmentByTag("SettingsTextDialogFragment.SETTINGS_TEXT_DIALOG_FRAGMENT_TAG");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            final SettingsTextDialogFragment newFragment = SettingsTextDialogFragment.newInstance(title, value, placeholder);

            newFragment.show(ft, "dialog");
        }
    }

    /**
     * Works out the physical diagonal in inches from pixels divided by dpi, e.g. 1200 x 1920 px at
     * 320 dpi gives 3.75 and 6.0 inches, a diagonal of about 7.1, so tablet. Six inches or more
     * counts as a tablet; any exception, such as a null context, yields false.
     */
    public static boolean isTablet(Context context) {
        boolean bTablet = false;
        try {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            float screenWidth = dm.widthPixels / dm.xdpi;
            float screenHeight = dm.heightPixels / dm.ydpi;
            double size = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));
            if (size >= 6) {
                bTablet = true;
            }
        } catch (Throwable t) {
        }
        return bTablet;
    }

    public static boolean isTokenAuthorized(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true, so a device that never stored the flag is treated as authorized.
        boolean isTokenAuthorized = sharedPref.getBoolean(TOKEN_AUTHORIZED, true);

        return isTokenAuthorized;

    }

    public static void setTokenAuthorized(boolean isAuthorized, Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(TOKEN_AUTHORIZED, isAuthorized);
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    /**
     * Writes false to the SHOW_EULA key, after which isFirstTimeLogin returns false.
     */
    public static void updateFirstLoginSharedPreferences(Context context) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(SHOW_EULA, false);
        editor.commit();
    }

    public static boolean isFirstTimeLogin(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // True until updateFirstLoginSharedPreferences has run, because the missing key defaults
        // to true.
        boolean firstLogin = sharedPref.getBoolean(SHOW_EULA, true);

        return firstLogin;
    }

    public static int getCorruptPacketCount(Context context) {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPref.getInt(HOS_DATA_CORRUPT_PACKET_COUNT, 0);
    }

    /**
     * Returns the result of commit, false if the write did not reach storage.
     */
    public static boolean setCorruptPacketCount(int data, Context context) {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor edit = sharedPref.edit();

        edit.putInt(HOS_DATA_CORRUPT_PACKET_COUNT, data);

        return edit.commit();
    }

    /**
     * Removing the key rather than writing 0 still makes getCorruptPacketCount return 0.
     */
    public static boolean resetCorruptPacketCount(Context context) {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor edit = sharedPref.edit();

        edit.remove(HOS_DATA_CORRUPT_PACKET_COUNT);

        return edit.commit();
    }

    public static int getGoodPacketCount(Context context) {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPref.getInt(HOS_DATA_GOOD_PACKET_COUNT, 0);
    }

    public static boolean setGoodPacketCount(int data, Context context) {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor edit = sharedPref.edit();

        edit.putInt(HOS_DATA_GOOD_PACKET_COUNT, data);

        return edit.commit();
    }

    public static boolean resetGoodPacketCount(Context context) {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor edit = sharedPref.edit();

        edit.remove(HOS_DATA_GOOD_PACKET_COUNT);

        return edit.commit();
    }

    /**
     * Subscribers receive the update event before the counters are cleared. The && short-circuits,
     * so if clearing the good count fails the corrupt count is left as it was and false is
     * returned.
     */
    public static boolean resetCount(Context context) {
        GetCorruptPacketPercentageUseCase.logCorruptPacketInfo(FMLogger.getInstance()); // log this before resetting the counts
        EventBus.getDefault().post(new EventBusCodes(EventBusCodes.UPDATE_CORRUPTED_PACKET_COUNT)); // notify subscribers that the packet counts are reset

        return resetGoodPacketCount(context) && resetCorruptPacketCount(context);
    }

    /**
     * Parses any ISO 8601 date-time and converts it to UTC; the instant, and so the millis given
     * to formatDateTime, is unchanged. Null or blank input returns null, while malformed text
     * makes the Joda parser throw.
     */
    public static String formatDateString(Context context, String dateTimeInput) {
        String dateTimeString = null;

        if (StringUtils.hasText(dateTimeInput)) {
            DateTimeFormatter parser = ISODateTimeFormat.dateTimeParser();

            DateTime dateTime = parser.parseDateTime(dateTimeInput).withZone(DateTimeZone.UTC);

            dateTimeString = formatDateTime(context, dateTime);
        }

        return dateTimeString;
    }

    /**
     * Shows only the date part, rendered by the platform in the device's locale and time zone; a
     * null context or date returns null.
     */
    public static String formatDateTime(Context context, DateTime dateTime) {
        String formattedDateTime = null;

        if (context != null && dateTime != null) {
            formattedDateTime = DateUtils.formatDateTime(context, dateTime.getMillis(), DateUtils.FORMAT_SHOW_DATE);
        }

        return formattedDateTime;
    }

    /**
     * Same behaviour as formatDateTime, including null for a null context or date.
     */
    public static String formatDate(Context context, DateTime date) {
        String formattedDateTime = null;

        if (context != null && date != null) {
            formattedDateTime = DateUtils.formatDateTime(context, date.getMillis(), DateUtils.FORMAT_SHOW_DATE);
        }

        return formattedDateTime;
    }

    /**
     * Returns the hour in 24-hour form when getHours is true, otherwise the minutes, or -1 for
     * null or non-matching text. For example, "7:05pm" gives 19 or 5, and "12:30 am" gives 0 or
     * 30.
     */
    public static int formattedTimeToIntParts(String time, boolean getHours) {
        int timePart = -1;

        if (time != null) {

            Pattern pattern = Pattern.compile(TIME12HOURS_PATTERN);
            Matcher matcher = pattern.matcher(time);

            if (matcher.matches()) {
                // Safe to index because the match guarantees exactly one colon with digits on both
                // sides.
                String[] splittedHour = time.split(":");
                int hour = Integer.parseInt(splittedHour[0]);
                // The pattern allows an optional space before am/pm, so "7:05pm" leaves "05pm"
                // here. Only the first two characters, always the minutes, are parsed.
                String[] minute = splittedHour[1].split(" ");
                int minutes = Integer.parseInt(minute[0].substring(0, 2));

                if (getHours) {
                    // The am check looks at the whole lowercased string, and the regex guarantees
                    // the only letters present are the am or pm suffix.
                    boolean isAm = time.toLowerCase().contains("am");
                    if (isAm) {
                        if (hour == 12) {
                            hour = 0;
                        }
                    } else if (hour != 12) {
                        hour = hour + 12;
                    }

                    timePart = hour;
                } else {

                    timePart = minutes;
                }
            }
        }

        return timePart;
    }

    /**
     * Converts a 24-hour time to 12-hour text and returns null for out-of-range input. For
     * example, (0, 5) gives "12:05 AM", (12, 0) gives "12:00 PM" and (13, 30) gives "1:30 PM".
     * With amPm false the suffix is dropped, so morning and afternoon times read alike.
     */
    public static String formatTime(int hours, int minutes, boolean amPm) {
        String formattedTime = null;

        // Values - AM/PM    0:00 - 11:59    12:00 - 23:59
        if (hours >= 0 && hours <= 23 && minutes >= 0 && minutes <= 59) {
            int newHour = hours;
            String timeSet = "";
            // Hours 13 to 23 lose 12, hour 0 becomes 12 AM, and hour 12 stays 12 but is PM; 1 to
            // 11 are AM unchanged.
            if (hours > 12) {
                newHour = hours - 12;
                timeSet = "PM";
            } else if (hours == 0) {
                newHour = hours + 12;
                timeSet = "AM";
            } else if (hours == 12) {
                timeSet = "PM";
            } else {
                timeSet = "AM";
            }

            String formattedMinute;

            // Minutes are zero-padded to two digits, while the hour is never padded, matching the
            // form formattedTimeToIntParts accepts.
            if (minutes < 10)
                formattedMinute = "0" + minutes;
            else
                formattedMinute = String.valueOf(minutes);

            StringBuilder aTime = new StringBuilder().append(newHour).append(':').append(formattedMinute);
            if (amPm) {
                aTime.append(" ").append(timeSet);
            }

            formattedTime = aTime.toString();
        }

        return formattedTime;
    }

    /**
     * Plays the shake_animation resource on the view; a null context or view does nothing.
     */
    public static void showShakeAnimation(Context context, View viewElement) {
        if (context != null && viewElement != null) {
            Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake_animation);
            viewElement.startAnimation(shake); // starts animation
        }
    }

    /**
     * Hides the soft keyboard only when some view has focus and is attached to a window, since
     * hideSoftInputFromWindow needs that window token. It behaves the same as hideSoftKeyboard.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity != null) {
            if (activity.getCurrentFocus() != null && activity.getCurrentFocus().getWindowToken() != null) {
                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    /**
     * Appends the localized DST on or off label to the zone's display text; neither argument is
     * null-checked.
     */
    public static String getTimeZoneDisplay(Context context, DriverTimezone timeZone) {

        return timeZone.isDst() ? timeZone.getTimezoneDisplay() + " " + context.getString(R.string.dst_on) : timeZone.getTimezoneDisplay() + " " + context.getString(R.string.dst_off);
    }

    /**
     * Maps a driver status code to its localized label; the diagnostic code and any code not
     * listed give an empty string.
     */
    public static String statusCodeToString(Context context, int statusCode) {

        String strStatus = "";

        switch (statusCode) {
            case ClassConstants.STATUS_CODE_OFF_DUTY:
                strStatus = context.getString(R.string.driver_status_off_duty);
                break;

            case ClassConstants.STATUS_CODE_ON_DUTY_NOT_DRIVING:
                strStatus = context.getString(R.string.driver_status_on_duty);
                break;

            case ClassConstants.STATUS_CODE_DRIVING:
                strStatus = context.getString(R.string.driver_status_driving);
                break;

            case ClassConstants.STATUS_CODE_SLEEPER_BERTH:
                strStatus = context.getString(R.string.driver_status_sleeper_berth);
                break;

            case ClassConstants.STATUS_CODE_DIAGNOSTIC:
                strStatus = "";
                break;
            case ClassConstants.STATUS_CODE_OFF_DUTY_WAITING_TIME:
                strStatus = context.getString(R.string.driver_status_off_duty_waiting_time);
                break;
        }

        return strStatus;
    }

    public static void hideSoftKeyboard(Activity activity) {
        if (activity != null) {
            View currentFocus = activity.getCurrentFocus();

            if (currentFocus != null && currentFocus.getWindowToken() != null) {
                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        }
    }
}
