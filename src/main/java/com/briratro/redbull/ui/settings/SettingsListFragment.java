/*
 * Builds the driver settings rows from the active driver's configuration and regulation, and
 * writes edits back. retrieveSettings puts the rows together from the create helpers, which also
 * store localized titles in fields. saveSettings later matches an edited row's title against those
 * fields to decide what to update, so edits only route correctly after the rows have been built. A
 * rule set change is not saved directly: it is posted as a RuleSetChangedEvent, and the matching
 * main-thread handler saves it, clears the driver's notifications, reapplies the regulation and
 * refreshes the list.
 */
package com.briratro.redbull.ui.settings;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import com.briratro.redbull.R;
import com.briratro.redbull.bluetooth.BoxConnector;
import com.briratro.redbull.database.HosNotificationDbService;
import com.briratro.redbull.eventbus.EventBusCodes;
import com.briratro.redbull.eventbus.RuleSetChangedEvent;
import com.briratro.redbull.model.DriverConfiguration;
import com.briratro.redbull.model.DriverConfigurationDetail;
import com.briratro.redbull.model.DriverTimezone;
import com.briratro.redbull.model.MultipleItem;
import com.briratro.redbull.model.SettingsItem;
import com.briratro.redbull.model.SettingsMultipleItem;
import com.briratro.redbull.model.roles.ActiveDrivers;
import com.briratro.redbull.ruleset.RuleTypes;
import com.briratro.redbull.utilities.DateUtils;
import com.briratro.redbull.utilities.UIUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class SettingsListFragment extends AbstractSettingsListFragment {
    public static String SETTINGS_LIST_FRAGMENT_TAG = "SettingsListFragment.SETTINGS_LIST_FRAGMENT_TAG";
    /**
     * Option ids for the VTU sync row, which saveSettings receives back as a string; any id other
     * than 0 is read as enabled.
     */
    private static final int VTU_SYNC_DISABLED = 0;
    private static final int VTU_SYNC_ENABLED = 1;
    private static final int ERROR_DIALOG_ID = 1;
    /**
     * These titles are set only inside the create methods and stay null until then, so
     * saveSettings cannot match them before the list is built.
     */
    private String ruleCycleTitle;
    private String commodityTitle;
    private String vtuEnabledTitle;
    private String startTimeTitle;

    @Override
    public void onCreate(final Bundle aSavedState) {
        super.onCreate(aSavedState);
        // Without this flag the framework does not call onCreateOptionsMenu, and menu_settings
        // would never be inflated.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_settings, menu);
    }

    @Override
    protected ArrayList<SettingsItem> retrieveSettings() {
        // With no configuration, an empty list is returned and no rows are shown.
        DriverConfiguration driverConfiguration = ActiveDrivers.getInstance().getDriverConfiguration();
        final ArrayList<SettingsItem> items = new ArrayList<SettingsItem>();
        if (driverConfiguration != null) {
            DriverConfigurationDetail driverConfigurationDetail = driverConfiguration.getConfiguration();
            final String dotNumber = String.valueOf(driverConfigurationDetail.getUsDotNumber());
            final String carrierName = driverConfigurationDetail.getCarrierName();
            final String carrierHomeTerminal = driverConfigurationDetail.getCarrierHomeTerminal();
            final String businessName = driverConfigurationDetail.getBusinessName();
            final String businessAddress = driverConfigurationDetail.getBusinessAddress();
            String ruleSet = ActiveDrivers.getInstance().getDriverRegulation().getTitle();
            String timezone = "";
            // Only the first timezone entry is displayed; a null or empty timezone list leaves the
            // row blank.
            if (driverConfiguration.getTimezones() != null && driverConfiguration.getTimezones().size() > 0 && driverConfiguration.getTimezones().get(0) != null) {
                timezone = UIUtils.getTimeZoneDisplay(getActivity(), (DriverTimezone) driverConfiguration.getTimezones().get(0));
            }

            // The last argument lines up with the readOnly parameter passed in
            // createStartTimeItem, so these text rows are built read-only, unlike the commodity
            // row.
            items.add(new SettingsItem(getString(R.string.settings_rule_set), ruleSet, SettingsItem.PreferenceType.SETTINGS_TYPE_TEXT, (getString(R.string.word_none)), true));

            items.add(new SettingsItem(getString(R.string.settings_us_dot_number), dotNumber, SettingsItem.PreferenceType.SETTINGS_TYPE_TEXT, (getString(R.string.word_none)), true));
            items.add(new SettingsItem(getString(R.string.settings_carrier_name), carrierName, SettingsItem.PreferenceType.SETTINGS_TYPE_TEXT, (getString(R.string.word_none)), true));
            items.add(new SettingsItem(getString(R.string.settings_carrier_home_terminal), carrierHomeTerminal, SettingsItem.PreferenceType.SETTINGS_TYPE_TEXT, (getString(R.string.word_none)), true));
            boolean readOnlyStartTime = false;
            // Canada rule sets add the two business rows between the terminal and timezone rows
            // and lock the start time; for other countries the start time stays editable.
            if (ActiveDrivers.getInstance().getDriverRegulation().getRuleCountry() == RuleTypes.RuleCountry.CANADA) {
                items.add(createBusinessNameItem(businessName));
                items.add(createBusinessAddressItem(businessAddress));
                readOnlyStartTime = true;
            }
            items.add(new SettingsItem(getString(R.string.settings_timezone), timezone, SettingsItem.PreferenceType.SETTINGS_TYPE_TEXT, (getString(R.string.word_none)), true));
            int ruleCycle = ActiveDrivers.getInstance().getDriverRegulation().getRuleCycle();
            // A cycle of zero or less adds no cycle row at all.
            if (ruleCycle > 0) {
                items.add(createRuleCycleItem(ruleCycle));
            }
            // Start time, commodity and VTU rows are always last, in this order, whenever a
            // configuration exists.
            items.add(createStartTimeItem(driverConfigurationDetail.getStartHour(), driverConfigurationDetail.getStartMin(), readOnlyStartTime));
            items.add(createCommodityItem(driverConfigurationDetail.getCommodity()));

            items.add(createVTUPreference());

        }
        return items;
    }

    public SettingsItem createBusinessNameItem(String businessName) {
        return new SettingsItem(getString(R.string.settings_business_name), businessName,
                SettingsItem.PreferenceType.SETTINGS_TYPE_TEXT, (getString(R.string.word_none)), true);
    }

    public SettingsItem createBusinessAddressItem(String businessAddress) {
        return new SettingsItem(getString(R.string.settings_business_address), businessAddress,
                SettingsItem.PreferenceType.SETTINGS_TYPE_TEXT, (getString(R.string.word_none)), true);
    }

    /**
     * Generates the start time item which is a settings item but with the added values
     * of time
     */
    public SettingsItem createStartTimeItem(final int startHour, final int startMin, boolean readOnly) {
        // Recorded so saveSettings can recognize this row by its title.
        startTimeTitle = getString(R.string.settings_start_time);

        // The row shows a formatted time, but the raw hour and minute are also stored on the item
        // for the time picker.
        SettingsItem startTime = new SettingsItem(startTimeTitle,
                UIUtils.formatTime(startHour, startMin, true),
                SettingsItem.PreferenceType.SETTINGS_TYPE_TIME_PICKER, "", readOnly);
        startTime.setHour(startHour);
        startTime.setMinute(startMin);
        return startTime;
    }

    /**
     * Generates the commodity item which is a settings item but with the added values
     * of commodity
     */
    public SettingsItem createCommodityItem(final String commodity) {
        commodityTitle = getString(R.string.settings_commodity);
        return new SettingsItem(commodityTitle,
                commodity, SettingsItem.PreferenceType.SETTINGS_TYPE_TEXT, (getString(R.string.word_none)), false);
    }

    /**
     * Generates the read-only rule cycle item
     */
    public SettingsMultipleItem createRuleCycleItem(final int ruleCycle) {
        ruleCycleTitle = getString(R.string.settings_rule_set_cycle);
        // Built with false and then forced read-only, so the cycle row can never be edited from
        // this list.
        SettingsMultipleItem item = new SettingsMultipleItem(getRuleCycleText(ruleCycle),
                ruleCycleTitle, (String.valueOf(ruleCycle)), "", false, ruleCycle);
        item.setReadOnly(true);
        return item;
    }

    private String getRuleCycleText(int ruleCycle) {
        final String text;
        // Each known cycle maps to its own label, for example 7 gives settings_7days, while any
        // other value such as 3 shows settings_cycle_invalid.
        switch (ruleCycle) {
            case 1:
                text = getString(R.string.settings_cycle1);
                break;
            case 2:
                text = getString(R.string.settings_cycle2);
                break;
            case 7:
                text = getString(R.string.settings_7days);
                break;
            case 8:
                text = getString(R.string.settings_8days);
                break;
            default:
                text = getString(R.string.settings_cycle_invalid);
                break;
        }
        return text;
    }

    /**
     * Generates the rule set item with the selectable rule set options
     */
    public SettingsMultipleItem createRuleSetItem(final int ruleSet) {
        // The option ids below come back to saveSettings as the id string, where they are parsed
        // into the RuleSetChangedEvent.
        String ruleSetTitle = ActiveDrivers.getInstance().getDriverRegulation().getTitle();

        SettingsMultipleItem item = new SettingsMultipleItem(ruleSetTitle,
                getString(R.string.settings_rule_set), ruleSetTitle, "", false, ruleSet);

        item.addOption("National", 1);
        item.addOption("National Oilfield", 2);
        item.addOption("Texas", 4);
        item.addOption("Texas Oilfield", 5);
        item.addOption("Passenger", 6);
        item.addOption("National No 30", 7);
        item.addOption("California Property", 8);
        item.addOption("California Passenger", 9);
        item.addOption("Canada South", 10);
        item.addOption("Canada North", 11);
        item.addOption("Canada Oilwell", 12);

        return item;
    }

    public SettingsMultipleItem createVTUPreference() {
        // The stored boolean is turned into the same 1/0 ids that the options use, so the current
        // value matches one of the options.
        final int settingValue = BoxConnector.isVtuSyncEnabled(getActivity()) ? VTU_SYNC_ENABLED : VTU_SYNC_DISABLED;
        final String enabledText = settingValue == VTU_SYNC_ENABLED ? getString(R.string.word_enabled) : getString(R.string.word_disabled);
        vtuEnabledTitle = getString(R.string.settings_vtu_title);
        SettingsMultipleItem vtuItem = new SettingsMultipleItem(enabledText,
                vtuEnabledTitle, getString(R.string.settings_vtu_subtitle), "", false, settingValue);
        // Setup multiple options object
        final ArrayList<MultipleItem> options = new ArrayList<MultipleItem>();
        options.add(new MultipleItem(getString(R.string.word_enabled), VTU_SYNC_ENABLED));
        options.add(new MultipleItem(getString(R.string.word_disabled), VTU_SYNC_DISABLED));
        // The id of the option the user picks is what saveSettings receives and compares against
        // VTU_SYNC_DISABLED.
        vtuItem.setMultipleOptions(options);
        return vtuItem;
    }

    @Override
    protected void saveSettings(final String title, final String summary, final String id) {

        // The rule set row is matched by its resource string, not by a stored field. The new rule
        // set is only posted as an event here; saving happens in the handler. A non-numeric id
        // makes Integer.valueOf throw NumberFormatException.
        if (title.equals(getString(R.string.settings_rule_set))) {
            EventBus.getDefault().post(new RuleSetChangedEvent(Integer.valueOf(id)));
        } else if (title.equals(vtuEnabledTitle)) {
            // For example, id "1" enables sync and id "0" disables it.
            boolean enabled = Integer.parseInt(id) != VTU_SYNC_DISABLED;
            BoxConnector.setVTUSyncEnabled(enabled, getActivity());
        } else {
            DriverConfiguration driverConfiguration = ActiveDrivers.getInstance().getDriverConfiguration();
            if (driverConfiguration != null) {
                DriverConfigurationDetail driverConfigurationDetail = driverConfiguration.getConfiguration();
                if (driverConfigurationDetail != null) {
                    // Cycle, commodity and start time update the detail. Any other title changes
                    // nothing, but the configuration is still saved below.
                    if (title.equals(ruleCycleTitle)) {
                        int iSummary = Integer.parseInt(id);
                        driverConfigurationDetail.setRuleCycle(iSummary);
                    } else if (title.equals(commodityTitle)) {
                        driverConfigurationDetail.setCommodity(id);
                    } else if (title.equals(startTimeTitle)) {
                        // The id is parsed as 12-hour text with an AM/PM marker, for example
                        // "07:30 PM" gives hour 19 and minute 30, and both values are stored.
                        final DateTimeFormatter parser = DateTimeFormat.forPattern("hh:mm a");
                        LocalTime localTime = DateUtils.localTimeParse(id, parser);
                        assert localTime != null;
                        driverConfigurationDetail.setStartHour(localTime.getHourOfDay());
                        driverConfigurationDetail.setStartMin(localTime.getMinuteOfHour());

                    }

                    ActiveDrivers.getInstance().saveDriverConfiguration(driverConfiguration, false, true);
                }
            }

        }

    }


    public void onEventMainThread(RuleSetChangedEvent aEvent) {
        DriverConfiguration dc = ActiveDrivers.getInstance().getDriverConfiguration();
        // When the event carries the rule set already configured, nothing is saved and only the
        // list is refreshed.
        if (dc.getConfiguration().getRuleSet() != aEvent.getRuleSet()) {
            dc.getConfiguration().setRuleSet(aEvent.getRuleSet());
            // The new rule set is saved first. The driver's stored notifications are then deleted
            // and the regulation reapplied, so rows rebuilt by updateList read the new regulation.
            ActiveDrivers.getInstance().saveDriverConfiguration(dc, false, true);
            HosNotificationDbService.getInstance().deleteAllNotificationsForDriver(ActiveDrivers.getInstance().getDriverId(false));
            ActiveDrivers.getInstance().setRegulation(false);
        }
        updateList();
    }

    public void onEventMainThread(EventBusCodes aEvent) {
        // Other event codes are ignored. A successful configuration fetch reapplies the regulation
        // and rebuilds the rows.
        if (aEvent.getTaskIdentifier() == EventBusCodes.GET_DRIVER_CONFIG_SUCCESS) {
            ActiveDrivers.getInstance().setRegulation(false);
            updateList();
        }
    }
}
