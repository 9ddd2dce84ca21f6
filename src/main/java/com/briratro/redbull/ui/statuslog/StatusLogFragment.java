/*
 * Shows one day of the active driver's status log as a list of status changes or as a graph, with
 * per-day totals, for a date the user chooses. The selected date and the list-or-graph mode live
 * in a parcelable state holder that is saved and restored across recreation. The step buttons and
 * StatusLogDateChangedEvent change that date and call updateStatusLogCurrentDate, which starts
 * GetStatusChangesTask. The task works out the day's bounds in the driver's timezone, runs
 * GetStatusChanges off the main thread, and hands the result to updateStatusChanges, which refills
 * the list, graph, totals and visibility. Event handlers registered in onResume switch between
 * list and graph, save remark edits through UpdateStatusRemarkTask, and reload when the driver
 * status changes.
 */
package com.briratro.redbull.ui.statuslog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briratro.redbull.ClassConstants;
import com.briratro.redbull.R;
import com.briratro.redbull.RedbullApplication;
import com.briratro.redbull.eventbus.ActionBarNavigationItemSelectedEvent;
import com.briratro.redbull.eventbus.EventBusCodes;
import com.briratro.redbull.eventbus.RemarkChangedEvent;
import com.briratro.redbull.eventbus.StatusLogDateChangedEvent;
import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.model.Driver;
import com.briratro.redbull.model.DriverManager;
import com.briratro.redbull.model.DriverTimezone;
import com.briratro.redbull.model.StatusChange;
import com.briratro.redbull.model.roles.ActiveDrivers;
import com.briratro.redbull.model.roles.DriverUser;
import com.briratro.redbull.ruleset.RuleTypes;
import com.briratro.redbull.ui.RedbullFragment;
import com.briratro.redbull.ui.control.CtrlHosGraph;
import com.briratro.redbull.utilities.DateTimeStepper;
import com.briratro.redbull.utilities.DateUtils;
import com.briratro.redbull.utilities.UIUtils;
import com.briratro.redbull.utilities.ui.CalendarPickerViewDialogFragment;
import com.google.android.gms.maps.model.LatLng;

import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.util.StringUtils;

public class StatusLogFragment extends RedbullFragment {
	public static final String STATUS_LOG_FRAGMENT_TAG = "StatusLogFragment.StatusLogFragment";

	/**
	 * Bundle key for stateHolder; onSaveInstanceState writes it and onCreate reads it back.
	 */
	private final String STATE_HOLDER_KEY = "StatusLogFragmentStateHolder.STATE_HOLDER_KEY";

	/**
	 * Set to USA in onCreate and replaced by the regulation's country when a regulation exists; it
	 * picks labels, the distance format and the cycle-total rules, and is passed to
	 * GetStatusChanges.
	 */
	private RuleTypes.RuleCountry ruleCountry;
	/**
	 * Assigned only in initDates, and only when a driver is active; GetStatusChangesTask reads its
	 * timezone name to find the day's bounds.
	 */
	private DriverTimezone driverTimezone;

	private TextView onDutyTextView;
	private TextView drivingTextView;
	private TextView offDutyTextView;
	private TextView sleeperBerthTextView;
	private TextView distanceTextView;
	private TextView sevenDaysTotalTextView;
	/**
	 * Label text is replaced in setupViews for Canada, and visibility is toggled together with the
	 * value in checkIfCycleValuesShouldBeDisplayed.
	 */
	private TextView sevenDaysTotalTextViewLabel;
	private TextView eightDaysTotalTextView;
	private TextView eightDaysTotalTextViewLabel;
	private TextView statusLogDateTextView;
	
	private TextView drivingOnDutyTextView;
	private TextView driverTextView;
	private TextView scheduleNumberTextView;
	private TextView scheduleLabelTextView;
	private TextView statusLogEmptyListView;

	private ListView listView;
	private LinearLayout llHosGraph;
	private CtrlHosGraph ctrlHosGraph;
	
	private StatusAdapter statusAdapter;
	/**
	 * Backing list for StatusAdapter. setupViews starts it empty so getCount returns 0 before the
	 * first load, and updateStatusChanges swaps in a new list, then notifies the adapter.
	 */
	private List<StatusChange> statusChangesInListView;
	/**
	 * Row the user tapped last; the remark dialog is seeded from it, and UpdateStatusRemarkTask
	 * and displayChangeStatusCodeDialog change it in place.
	 */
	private StatusChange selectedStatus;

	private DriverManager driverManager;

	/**
	 * Built in initDates over startDate..endDate and used by both step buttons to move the
	 * selected date by one day.
	 */
	private DateTimeStepper stepper;
	private StatusLogFragmentStateHolder stateHolder;

	/**
	 * Earliest day that can be picked; the calendar picker gets its millis, and
	 * updateStepDownButton disables stepping down once the selected date reaches its local date.
	 */
	private DateTime startDate;
	/**
	 * Always reset to 23:59:59 today by initDates; it is the latest pickable day and disables
	 * stepping up once it is reached.
	 */
	private DateTime endDate;
	
	private Button stepUpDateButton;
	private Button stepDownDateButton;

	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only posts the unauthorized code; creation carries on, so later code must still handle a
		// missing driver or regulation.
		if (ActiveDrivers.getInstance().getDriver() == null || ActiveDrivers.getInstance().getDriverRegulation() == null)
			EventBus.getDefault().post(new EventBusCodes(EventBusCodes.API_CALL_UNAUTHORIZED));

		driverManager = DriverManager.getInstance();
		
		// Created here once; lockForGetStatus shows it and unlockForGetStatus dismisses it for
		// every load.
		createProgressDialog();
		
		// A fresh holder on first creation; after recreation the restored holder keeps the
		// selected date and whether the list or the graph was showing.
		if (savedInstanceState == null)
			stateHolder = new StatusLogFragmentStateHolder();
		else
			stateHolder = savedInstanceState.getParcelable(STATE_HOLDER_KEY);

		setHasOptionsMenu(false);

		ruleCountry = RuleTypes.RuleCountry.USA;
		if (ActiveDrivers.getInstance().getDriverRegulation() != null) {
			ruleCountry = ActiveDrivers.getInstance().getDriverRegulation().getRuleCountry();
		}
		// Date bounds must exist before any view setup or load, because the step buttons, the
		// picker and the step-button checks read startDate, endDate and stepper.
		initDates();
	}
	
	private void initDates() {
		// With no driver nothing is set here, so startDate, endDate, stepper and driverTimezone
		// stay null.
		if (ActiveDrivers.getInstance().getDriver() != null) {
			driverTimezone = driverManager.getSelectedTimezone(ActiveDrivers.getInstance().getDriver().getId());
			Driver driver = ActiveDrivers.getInstance().getDriverInfo();
			if (driver != null) {
				startDate = new DateTime().minusMonths(6);
			}
			// When getDriverInfo returns null, startDate is still null on the first call and
			// endDate is also null, so the range becomes today 00:00:00 to 23:59:59 and both step
			// buttons end up disabled. A six-month start keeps the current time of day, but only
			// its local date is compared later.
			if (startDate == null)
				if (endDate == null)
					startDate = new DateTime().withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0);
				else
					startDate = endDate.withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0);
			
			// Set after startDate so that the else branch above sees the endDate of a previous
			// call, not today's new value.
			endDate = new DateTime().withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59);
			stepper = new DateTimeStepper(startDate, endDate);			
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// onResume runs on every return to the fragment; the check stops a second registration,
		// which EventBus would reject.
		if (!EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().register(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stored before calling super so the holder goes into the same bundle the framework saves.
		outState.putParcelable(STATE_HOLDER_KEY, stateHolder);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.status_log_fragment, container, false);

		// Without a driver the views stay unbound, and onViewCreated skips
		// updateStatusLogCurrentDate.
		if (ActiveDrivers.getInstance().getDriver() != null) {
			setupViews(rootView);
		} else {
			FMLogger.getInstance().error("No driver when setting up status log views");
		}

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// This field is set only by setupViews, so a null value means no driver was active and the
		// first load is skipped.
		if (statusLogDateTextView != null)
			updateStatusLogCurrentDate();
	}

	private void setupViews(View rootView) {
		onDutyTextView = (TextView) rootView.findViewById(R.id.statusLogOnDutyTextView);
		onDutyTextView.setTypeface(RedbullApplication.getRobotoLight());
		drivingTextView = (TextView) rootView.findViewById(R.id.statusLogDrivingTextView);
		drivingTextView.setTypeface(RedbullApplication.getRobotoLight());
		offDutyTextView = (TextView) rootView.findViewById(R.id.statusLogOffDutyTextView);
		offDutyTextView.setTypeface(RedbullApplication.getRobotoLight());
		sleeperBerthTextView = (TextView) rootView.findViewById(R.id.statusLogSleeperBerthTextView);
		sleeperBerthTextView.setTypeface(RedbullApplication.getRobotoLight());
		distanceTextView = (TextView) rootView.findViewById(R.id.statusLogDistanceTextView);
		distanceTextView.setTypeface(RedbullApplication.getRobotoLight());
		statusLogEmptyListView = (TextView) rootView.findViewById(R.id.statusLogEmptyListView);
		statusLogEmptyListView.setTypeface(RedbullApplication.getRobotoLight());

		sevenDaysTotalTextView = (TextView) rootView.findViewById(R.id.statusLog7DaysTextView);
		sevenDaysTotalTextView.setTypeface(RedbullApplication.getRobotoLight());
		sevenDaysTotalTextViewLabel = (TextView) rootView.findViewById(R.id.statusLog7DaysLabelTextView);
		eightDaysTotalTextView = (TextView) rootView.findViewById(R.id.statusLog8DaysTextView);
		eightDaysTotalTextView.setTypeface(RedbullApplication.getRobotoLight());
		eightDaysTotalTextViewLabel = (TextView) rootView.findViewById(R.id.statusLog8DaysLabelTextView);
		
		drivingOnDutyTextView = (TextView) rootView.findViewById(R.id.statusLogDrivingOnDutyTextView);
		drivingOnDutyTextView.setTypeface(RedbullApplication.getRobotoLight());
		driverTextView = (TextView) rootView.findViewById(R.id.statusLogDriverTextView);
		driverTextView.setTypeface(RedbullApplication.getRobotoLight());
		scheduleNumberTextView = (TextView) rootView.findViewById(R.id.statusLogScheduleTextView);
		scheduleNumberTextView.setTypeface(RedbullApplication.getRobotoLight());
		scheduleLabelTextView = (TextView) rootView.findViewById(R.id.statusLogScheduleLabelTextView);
		scheduleLabelTextView.setTypeface(RedbullApplication.getRobotoLight());
		
		// When ruleCountry is null, the label falls back to USA. Otherwise ruleCountry is used.
		setRuleCycleLabel(ruleCountry == null ? 
				RuleTypes.RuleCountry.USA :
				ruleCountry);

		
		// Canadian drivers on cycle 1 see the two cycle labels; any other Canadian cycle sees
		// on-duty used and remaining labels. ruleCountry can only be CANADA when a regulation was
		// present in onCreate, so getDriverRegulation is expected to be non-null here.
		if(ruleCountry == RuleTypes.RuleCountry.CANADA) {
			if(ActiveDrivers.getInstance().getDriverRegulation().getRuleCycle() == 1) {
				TextView eightDaysCycle = (TextView)rootView.findViewById(R.id.statusLog8DaysLabelTextView);
				eightDaysCycle.setText(getString(R.string.settings_cycle2));
				TextView sevenDaysCycle = (TextView)rootView.findViewById(R.id.statusLog7DaysLabelTextView);
				sevenDaysCycle.setText(getString(R.string.settings_cycle1));
			} else {
				TextView eightDaysCycle = (TextView)rootView.findViewById(R.id.statusLog8DaysLabelTextView);
				eightDaysCycle.setText(getString(R.string.status_log_od_used));
				TextView sevenDaysCycle = (TextView)rootView.findViewById(R.id.statusLog7DaysLabelTextView);
				sevenDaysCycle.setText(getString(R.string.status_log_od_remaining));
			}
		}		

		// Sets the starting visibility of the cycle totals from the restored or default selected
		// date, before any data loads.
		checkIfCycleValuesShouldBeDisplayed();

		setupStepUpDateButton(rootView);
		setupStepDownDateButton(rootView);
		
		TextView distanceLabelTextView = (TextView)rootView.findViewById(R.id.statusLogDistanceLabelTextView);
		// The label matches updateSummaryData: Canada shows kilometres and miles, every other
		// country shows miles only.
		if (ruleCountry == RuleTypes.RuleCountry.CANADA) {
			distanceLabelTextView.setText(Html.fromHtml(getString(R.string.status_log_distance)));
		}
		else {
			distanceLabelTextView.setText(Html.fromHtml(getString(R.string.status_log_mileage)));
		}

		TextView drivingOnDutyTextView = (TextView) rootView.findViewById(R.id.statusLogDrivingOnDutyLabelTextView);
		drivingOnDutyTextView.setText(Html.fromHtml(getString(R.string.status_log_driving_on_duty)));

		listView = (ListView)rootView.findViewById(R.id.hos_log_statuslist);
		// The list sits inside a scrolling parent. On ACTION_DOWN the parent is told to stop
		// intercepting so the list can scroll itself, and on ACTION_UP interception is allowed
		// again. The event is then passed to the list's own handler, and returning true marks it
		// consumed.
		listView.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();

				switch (action) {
					case MotionEvent.ACTION_DOWN:	// Disallow Scroll View to intercept touch events.
						v.getParent().requestDisallowInterceptTouchEvent(true);
						break;
					case MotionEvent.ACTION_UP:		// Allow Scroll View to intercept touch events.
						v.getParent().requestDisallowInterceptTouchEvent(false);
						break;
				}
				v.onTouchEvent(event);	// Handle ListView touch events.
				return true;
			}
		});

		// The adapter reads the statusChangesInListView field on every call, so later
		// reassignments of that field are picked up after notifyDataSetChanged.
		statusAdapter = new StatusAdapter();
		statusChangesInListView = new ArrayList<StatusChange>();
		listView.setAdapter(statusAdapter);
		listView.setOnItemClickListener(logRowOnClickListener);
		listView.setFocusable(true);

		llHosGraph = (LinearLayout)rootView.findViewById(R.id.hos_log_graph_area);
		ctrlHosGraph = (CtrlHosGraph)rootView.findViewById(R.id.hos_log_graph);

		// Done last, because a non-null statusLogDateTextView is what tells onViewCreated that
		// setup finished.
		setupStatusLogDateTextView(rootView);
	}

	private void setupStatusLogDateTextView(View rootView) {
		statusLogDateTextView = (TextView) rootView.findViewById(R.id.statusLogDateTextView);
		statusLogDateTextView.setTypeface(RedbullApplication.getRobotoLight());
		statusLogDateTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCalendarPickerViewDialog();
			}
		});
	}
	
	private void setupStepDownDateButton(View rootView) {
		stepDownDateButton = (Button) rootView.findViewById(R.id.statusLogMinusDateButton);
		stepDownDateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The stepper was built with startDate and endDate; the new date is stored first
				// so the following reload queries that day.
				DateTime steppedDownDate = stepper.stepDownDayWithCurrentDateTime(stateHolder.getSelectedDate());
				stateHolder.setSelectedDate(steppedDownDate);
				updateStatusLogCurrentDate();
			}
		});
	}

	private void setupStepUpDateButton(View rootView) {
		stepUpDateButton = (Button) rootView.findViewById(R.id.statusLogPlusDateButton);
		stepUpDateButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Same flow as stepping down: store the next day in the holder, then show it and
			// reload.
			DateTime steppedUpDate = stepper.stepUpDayWithCurrentDateTime(stateHolder.getSelectedDate());
			stateHolder.setSelectedDate(steppedUpDate);
				updateStatusLogCurrentDate();
			}
		});
	}

	private AdapterView.OnItemClickListener logRowOnClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// position comes from the ListView, which asked the adapter for
			// statusChangesInListView.size() rows, so it indexes that same list.
			selectedStatus = statusChangesInListView.get(position);
			if (selectedStatus != null)
				showRemarkDialogFragment();
		}
	};

	// =========================================================
	// Methods
	// =========================================================
	private void checkIfCycleValuesShouldBeDisplayed() {
		// Only Canadian cycle 2 hides the cycle totals, and only for dates before the start of
		// today; today and later dates show them. Because of short-circuit evaluation, the
		// regulation is only read when ruleCountry is CANADA.
		if (ruleCountry == RuleTypes.RuleCountry.CANADA && ActiveDrivers.getInstance().getDriverRegulation().getRuleCycle() == 2) {
			if (stateHolder.getSelectedDate().isBefore(new DateTime().withTimeAtStartOfDay())) {
				sevenDaysTotalTextView.setVisibility(View.INVISIBLE);
				eightDaysTotalTextView.setVisibility(View.INVISIBLE);
				sevenDaysTotalTextViewLabel.setVisibility(View.INVISIBLE);
				eightDaysTotalTextViewLabel.setVisibility(View.INVISIBLE);
			} else {
				sevenDaysTotalTextView.setVisibility(View.VISIBLE);
				eightDaysTotalTextView.setVisibility(View.VISIBLE);
				sevenDaysTotalTextViewLabel.setVisibility(View.VISIBLE);
				eightDaysTotalTextViewLabel.setVisibility(View.VISIBLE);
			}
		} else {
			sevenDaysTotalTextView.setVisibility(View.VISIBLE);
			eightDaysTotalTextView.setVisibility(View.VISIBLE);
			sevenDaysTotalTextViewLabel.setVisibility(View.VISIBLE);
			eightDaysTotalTextViewLabel.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Driving plus on-duty is shown as one combined duration; for example, on-duty 2 h and driving
	 * 5 h show as 7 h in drivingOnDutyTextView.
	 */
	private void updateSummaryData(long onDutyToday, long drivingToday, long offDutyToday, long sleeperBerthToday, double distanceToday, long sevenDaysTotal, long eightDaysTotal) {
		onDutyTextView.setText(DateUtils.getDurationInShortString(onDutyToday));
		drivingTextView.setText(DateUtils.getDurationInShortString(drivingToday));
		offDutyTextView.setText(DateUtils.getDurationInShortString(offDutyToday));
		sleeperBerthTextView.setText(DateUtils.getDurationInShortString(sleeperBerthToday));
		drivingOnDutyTextView.setText(DateUtils.getDurationInShortString(onDutyToday + drivingToday));

		// distanceToday is treated as kilometres; Canada shows both units, for example "100 km /
		// 62 mi", while other countries show only the converted miles.
		if (ruleCountry == RuleTypes.RuleCountry.CANADA) {
			String kmString = getKMString(distanceToday);
			String mileageStringForCanada = getMileageStringForCanada(distanceToday);
			distanceTextView.setText(kmString + " / " + mileageStringForCanada);
		}
		else {
			distanceTextView.setText(getMileageString(distanceToday));
		}

		// Recomputed on every load, because the selected date may have moved from a past day to
		// today or back.
		checkIfCycleValuesShouldBeDisplayed();
		
		sevenDaysTotalTextView.setText(DateUtils.getDurationInShortString(sevenDaysTotal));
		eightDaysTotalTextView.setText(DateUtils.getDurationInShortString(eightDaysTotal));
		
		driverTextView.setText(ActiveDrivers.getInstance().getDriverName(false));
		// Falls back to USA when the regulation has gone since setup; otherwise the stored
		// ruleCountry is used.
		setRuleCycleLabel(ActiveDrivers.getInstance().getDriverRegulation() == null ? 
				RuleTypes.RuleCountry.USA : 
				ruleCountry);
	}

	private String getKMString(double distanceInKM) {
		// The truncated value is both the plural selector and the format argument, so 1.9 km is
		// shown as 1 with the singular form.
		return getResources().getQuantityString(R.plurals.status_log_kms, (int) distanceInKM, (int)distanceInKM);
	}

	private String getMileageString(double distanceInKM) {
		// The cast truncates instead of rounding, so any distance whose converted value is below 1
		// shows 0 miles.
		int mileage = (int) (ClassConstants.KM_TO_MILES * distanceInKM);
		return getResources().getQuantityString(R.plurals.status_log_miles, mileage, mileage);
	}

	private String getMileageStringForCanada(double distanceInKM) {
		int mileage = (int) (ClassConstants.KM_TO_MILES * distanceInKM);
		return getResources().getQuantityString(R.plurals.status_log_miles_canada, mileage, mileage);
	}
	
	/**
	 * No regulation, or cycle 0, hides both views. USA shows the schedule label with the cycle
	 * number beside it, and Canada appends the number to the label text and hides the separate
	 * number. Any other country leaves both views as they are.
	 */
	private void setRuleCycleLabel(RuleTypes.RuleCountry rule) {
		if (ActiveDrivers.getInstance().getDriverRegulation() != null && ActiveDrivers.getInstance().getDriverRegulation().getRuleCycle() != 0) {
			if (rule == RuleTypes.RuleCountry.USA) {
				scheduleLabelTextView.setText(R.string.status_log_schedule_label);
				scheduleNumberTextView.setText(String.valueOf(ActiveDrivers.getInstance().getDriverRegulation().getRuleCycle()));
				scheduleNumberTextView.setVisibility(View.VISIBLE);
			}
			if (rule == RuleTypes.RuleCountry.CANADA) {
				scheduleLabelTextView.setText(getString(R.string.status_log_cycle_label) + String.valueOf(ActiveDrivers.getInstance().getDriverRegulation().getRuleCycle()));
				scheduleNumberTextView.setVisibility(View.INVISIBLE);
			}
		} else {
			scheduleLabelTextView.setVisibility(View.INVISIBLE);
			scheduleNumberTextView.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * An AsyncTask instance can run only once, so each reload makes a new one.
	 */
	private void getStatusChanges() {
		GetStatusChangesTask task = new GetStatusChangesTask();
		task.execute();
	}
	
	private void updateStatusChanges(GetStatusChangesResult result) {
		// Skips the result if the fragment has been detached while the task ran, because the steps
		// below need the activity and its resources.
		if (result == null || getActivity() == null)
			return;

		statusChangesInListView = result.getStatusChanges();
		statusAdapter.notifyDataSetChanged();

		// The graph gets new data and is then invalidated so it redraws with it.
		ctrlHosGraph.setGraphDate(result.getGraphDatas());
		ctrlHosGraph.invalidate();
		
		updateSummaryData(result.getOnDutyToday(), result.getDrivingToday(), result.getOffDutyToday(), result.getSleeperBerthToday(), result.getDistanceToday(), result.getSevenDaysTotal(), result.getEightDaysTotal());

		statusLogDateTextView.setText(UIUtils.formatDateTime(getActivity(), stateHolder.getSelectedDate()));
		
		// Runs last because it reads the new list and the graph data just set above.
		updateUI();
	}

	private void showCalendarPickerViewDialog() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// Removes any existing fragment with this tag and puts the transaction on the back stack,
		// so Back closes the picker. The picker is limited to startDate..endDate and opens on the
		// selected date.
		Fragment prev = getFragmentManager().findFragmentByTag("CalendarPickerViewDialogFragment.CALENDAR_PICKER_VIEW_DIALOG_FRAGMENT_TAG");
		if (prev != null) {
		  ft.remove(prev);
		}
		ft.addToBackStack(null);

		CalendarPickerViewDialogFragment dialogFragment = CalendarPickerViewDialogFragment.newInstance(
				R.string.calendar_picker_view_dialog_title, 
				startDate.getMillis(), 
				endDate.getMillis(), 
				stateHolder.getSelectedDate().getMillis());
		dialogFragment.show(ft, "dialog");
	}

	private void showRemarkDialogFragment() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("RemarkDialogFragment.REMARK_DIALOG_FRAGMENT_TAG");
		if (prev != null) {
		  ft.remove(prev);
		}
		ft.addToBackStack(null);

		// A null remark is passed as an empty string, and the row's waiting-time flag is passed
		// along. RemarkChangedEvent, handled below, applies an edited remark to selectedStatus.
		RemarkDialogFragment dialogFragment = RemarkDialogFragment.newInstance(
				selectedStatus.getRemark() != null ? selectedStatus.getRemark() : "",
				selectedStatus.isWaitingTime());
		dialogFragment.show(ft, "dialog");
	}

	/**
	 * Adapts statusChangesInListView into rows of type, time, address and remarks, reusing row
	 * views through a ViewHolder kept in each view's tag.
	 */
	private class StatusAdapter extends BaseAdapter {
		

		@Override
		public int getCount() {
			return statusChangesInListView.size();
		}

		@Override
		public Object getItem(int position) {
			return statusChangesInListView.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable id of their own, so the position is used.
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Inflates and looks up the child views only when no recycled view is given; a
			// recycled view reuses the holder stored in its tag.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.status_log_item, null);
				viewHolder = new ViewHolder();
				viewHolder.logStatusTypeTextView = (TextView) convertView.findViewById(R.id.logStatusTypeTextView);
				viewHolder.logStatusTypeTextView.setTypeface(RedbullApplication.getRobotoLight());
				viewHolder.logStatusTimeTextView = (TextView) convertView.findViewById(R.id.logStatusTimeTextView);
				viewHolder.logStatusTimeTextView.setTypeface(RedbullApplication.getRobotoLight());
				viewHolder.logStatusAddressTextView = (TextView) convertView.findViewById(R.id.logStatusAddressTextView);
				viewHolder.logStatusAddressTextView.setTypeface(RedbullApplication.getRobotoLight());
				viewHolder.logStatusNotesTextView = (TextView) convertView.findViewById(R.id.logStatusNotesTextView);
				viewHolder.logStatusNotesTextView.setTypeface(RedbullApplication.getRobotoLight());
				viewHolder.logStatusRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.logStatusRelativeLayout);
				convertView.setTag(viewHolder);
			}
			else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			setupViewCell(position, viewHolder);

			return convertView;
		}

		private void setupViewCell(int position, ViewHolder viewHolder) {
			StatusChange hosStatusChange = statusChangesInListView.get(position);

			DriverTimezone timezone;
			// The timezone is looked up for every row; with no active driver a default
			// DriverTimezone is used so the time can still be formatted.
			DriverUser driver = ActiveDrivers.getInstance().getDriver();
			if ( driver != null)
				timezone = driverManager.getSelectedTimezone(ActiveDrivers.getInstance().getDriver().getId());
			else
				timezone = new DriverTimezone();

			// The stored time is UTC millis; it is converted to the driver's local calendar before
			// being formatted for display.
			Calendar driverLocalCalendar = DateUtils.utcMillisToDriverLocalCalendar(hosStatusChange.getStatusDateTimeUtc().getMillis(), timezone);
			String statusTime = DateUtils.driverLocalCalendarToTimeDisplayString(driverLocalCalendar, timezone);
			viewHolder.logStatusTimeTextView.setText(statusTime);

			if ( hosStatusChange.getLastWeeklyResetDateTimeUtc() != null )
				viewHolder.logStatusTypeTextView.setText(UIUtils.statusCodeToString(getActivity().getApplicationContext(), hosStatusChange.getStatusCode()) + getString(R.string.status_log_reset));
			// Waiting-time rows add the waiting-time marker after the status name; other rows show
			// the name alone.
			if ( hosStatusChange.isWaitingTime() )
				viewHolder.logStatusTypeTextView.setText(UIUtils.statusCodeToString(getActivity().getApplicationContext(), hosStatusChange.getStatusCode()) + " " + getString(R.string.hos_remark_waiting_time_row));
			else
				viewHolder.logStatusTypeTextView.setText(UIUtils.statusCodeToString(getActivity().getApplicationContext(), hosStatusChange.getStatusCode()));

			if( hosStatusChange.getLatitude() == null || hosStatusChange.getLongitude() == null || 
				(hosStatusChange.getLatitude().floatValue() == 0.0f && hosStatusChange.getLongitude().floatValue() == 0.0f ))
				viewHolder.logStatusAddressTextView.setText(getString(R.string.status_log_item_address, getString(R.string.word_none)));

			// Priority order: non-blank address text, then a coordinate pair where both values are
			// non-zero, then "none". For example, latitude 45.5 with longitude 0.0 shows "none",
			// because the > 0 or < 0 test excludes zero.
			if( StringUtils.hasText(hosStatusChange.getAddress()) ) //We have address
				viewHolder.logStatusAddressTextView.setText(getString(R.string.status_log_item_address, hosStatusChange.getAddress()));
			else if (hosStatusChange.getLatitude() != null && (hosStatusChange.getLatitude() > 0 || hosStatusChange.getLatitude() < 0)
					&& hosStatusChange.getLongitude() != null && (hosStatusChange.getLongitude() > 0 || hosStatusChange.getLongitude() < 0)) {
				// The coordinates are narrowed to float and shown to four decimal places, followed
				// by a pending-resolution note.
				viewHolder.logStatusAddressTextView.setText(createLatLngString(
						new LatLng(hosStatusChange.getLatitude().floatValue(), hosStatusChange.getLongitude().floatValue()), getActivity()));
			}
			else	
				viewHolder.logStatusAddressTextView.setText(getString(R.string.status_log_item_address, getString(R.string.word_none)));

			String notesString;
			// hasText is false for null, empty and whitespace-only remarks, and all of these show
			// "none".
			if ( StringUtils.hasText(hosStatusChange.getRemark()) )
				notesString = getString(R.string.status_log_item_remarks, hosStatusChange.getRemark());
			else
				notesString = getString(R.string.status_log_item_remarks, getString(R.string.word_none));

			viewHolder.logStatusNotesTextView.setText(notesString);

			// Status code 1 is off duty
			boolean isOffDutyWaitingTimeStatus = hosStatusChange.getStatusCode() == ClassConstants.STATUS_CODE_OFF_DUTY &&
					hosStatusChange.isWaitingTime();
			// Both branches set the background, because a recycled row would otherwise keep the
			// highlight from the row it last showed.
			if (isOffDutyWaitingTimeStatus) {
				viewHolder.logStatusRelativeLayout.setBackgroundResource(R.drawable.status_log_waiting_time_status_item_selector);
			}
			else {
				viewHolder.logStatusRelativeLayout.setBackgroundResource(R.drawable.list_selector_holo_dark);
			}
		}

		class ViewHolder {
			TextView logStatusTypeTextView, logStatusTimeTextView, logStatusAddressTextView, logStatusNotesTextView;
			RelativeLayout logStatusRelativeLayout;
		}
		
		
	}

	/**
	 * statusCodeNames and statusCodes are parallel lists: the tapped index picks the code, which
	 * is narrowed to a byte. The row is then saved and the day reloaded so the list and totals
	 * match.
	 */
	private void displayChangeStatusCodeDialog(CharSequence[] statusCodeNames, final List<Integer> statusCodes) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Change status code");
		builder.setItems(statusCodeNames, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				selectedStatus.setStatusCode( (byte) statusCodes.get(which).intValue());
				
				driverManager.updateStatusChange(selectedStatus);
				getStatusChanges();
			}
		});
		AlertDialog dlg = builder.create();
		dlg.show();
	}
	
	private void updateUI() {
		// Nothing changes, including the step buttons, until both the list and the graph data
		// exist.
		if (statusChangesInListView != null && ctrlHosGraph.getGraphDatas() != null) {
			boolean statusListEmpty = statusChangesInListView.size() == 0;
			boolean graphDataEmpty = ctrlHosGraph.getGraphDatas().size() == 0;

			// In log mode the list shows, or the empty label if there are no rows; in graph mode
			// the graph shows, or the empty label if there is no graph data. For example, log mode
			// with 0 rows gives list GONE, graph GONE, empty label VISIBLE.
			if (stateHolder.isLogShown()) {
				listView.setVisibility(statusListEmpty ? View.GONE : View.VISIBLE);
				llHosGraph.setVisibility(View.GONE);
				statusLogEmptyListView.setVisibility(statusListEmpty ? View.VISIBLE : View.GONE);
			} 
			else { // Show graph
				listView.setVisibility(View.GONE);
				llHosGraph.setVisibility(graphDataEmpty ? View.GONE : View.VISIBLE);
				statusLogEmptyListView.setVisibility(graphDataEmpty ? View.VISIBLE : View.GONE);
			}
			
			updateStepDownButton();
			updateStepUpButton();
		}
	}
	
	private void updateStepDownButton() {
		// Compares local dates only, so the time of day stored in startDate or in the selected
		// date does not matter.
		if (stateHolder.getSelectedDate().toLocalDate().isEqual(startDate.toLocalDate())) {
			stepDownDateButton.setEnabled(false);
		} else {
			stepDownDateButton.setEnabled(true);
		}
	}
	
	private void updateStepUpButton() {
		if (stateHolder.getSelectedDate().toLocalDate().isEqual(endDate.toLocalDate())) {
			stepUpDateButton.setEnabled(false);
		} else {
			stepUpDateButton.setEnabled(true);
		}
	}
	
	// =========================================================
	// Event Bus Handlers
	// =========================================================
	public void onEvent(ActionBarNavigationItemSelectedEvent event) {
		// Navigation position 0 selects the log list; any other position selects the graph. The
		// mode is stored in stateHolder so it survives recreation.
		stateHolder.setLogShown(event.getItemPosition() == 0);
		updateUI();
	}

	public void onEvent(StatusLogDateChangedEvent event) {
		// A null date is ignored; otherwise the date is stored and that day is loaded.
		if (event.getNewDate() != null) {
			stateHolder.setSelectedDate(new DateTime(event.getNewDate()));
			updateStatusLogCurrentDate(); 
		}
	}
	
	private void updateStatusLogCurrentDate() {
		// The date text is shown at once, before the load finishes; updateStatusChanges sets it
		// again with the result.
		statusLogDateTextView.setText(UIUtils.formatDateTime(getActivity(), stateHolder.getSelectedDate()));
		getStatusChanges();
	}

	public void onEvent(RemarkChangedEvent event) {
		// Needs both an edited remark and a tapped row; without a selected row there is nothing to
		// save the remark to.
		if (event.getChangedRemark() != null && selectedStatus != null){
			new UpdateStatusRemarkTask().execute(event.getChangedRemark());
		}
	}

	public void onEventMainThread(EventBusCodes event) {
		// Delivered on the main thread. Only UPDATE_DRIVER_STATUS reloads the day; other codes,
		// including the unauthorized code posted in onCreate, are ignored here.
		switch (event.getTaskIdentifier()) {
		case EventBusCodes.UPDATE_DRIVER_STATUS:
			getStatusChanges();
			break;
		}
	}

	public class GetStatusChangesTask extends AsyncTask<Void, Void, GetStatusChangesResult> {

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background work; the orientation lock keeps a
			// rotation from recreating the activity while the dialog is up.
			lockForGetStatus();
		}

		@Override
		protected GetStatusChangesResult doInBackground(Void... params) {
			
			// The day's bounds are worked out in the driver's timezone, so "today" follows the
			// driver's clock, not the device's.
			DateTime startDateTime = DateUtils.getStartOfDayForStatusList(stateHolder.getSelectedDate(), driverTimezone.getTimezoneName());
			DateTime endDateTime = DateUtils.getEndOfDayForStatusList(stateHolder.getSelectedDate(), driverTimezone.getTimezoneName());

			GetStatusChangesResult result = null;
			// Returns null when the fragment is detached or no driver is active; onPostExecute
			// then only unlocks.
			if (getActivity() != null && ActiveDrivers.getInstance().getDriver() != null) {
				GetStatusChanges getStatusChanges = new GetStatusChanges(startDateTime.getMillis(), endDateTime.getMillis(), ActiveDrivers.getInstance().getDriver().getId(), ruleCountry);
				result = getStatusChanges.process();
			}

			return result;
		}

		@Override
		protected void onPostExecute(GetStatusChangesResult result) {
			// Unlocks before the null check so the dialog is always dismissed and the orientation
			// always released, even when no result comes back.
			unlockForGetStatus();

			if (result != null) {
				updateStatusChanges(result);
			}
		}
	}

	private class UpdateStatusRemarkTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean isSuccess = false;
			
			if( 0 < params.length ) {
				String remark = params[0];
				// The old remark is kept so that a failed save puts the in-memory row back,
				// keeping the list in line with stored data.
				String oldRemark = selectedStatus.getRemark();
				
				selectedStatus.setRemark(remark);
				isSuccess = driverManager.updateStatusChange(selectedStatus);
				if (!isSuccess)
					selectedStatus.setRemark(oldRemark);
			}
			return isSuccess;
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {
			// Only a successful save refreshes the list; on failure the remark has already been
			// reverted, so nothing needs to change.
			if (isSuccess)
				statusAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Paired with unlockForGetStatus through GetStatusChangesTask's pre- and post-execute steps.
	 */
	private void lockForGetStatus() {
		UIUtils.lockScreenOrientation(getActivity());
		
		showProgressDialog();
	}
	
	private void unlockForGetStatus() {
		UIUtils.unlockScreenOrientation(getActivity());

		hideLoginProgressDialog();
	}
	
	/**
	 * Cannot be cancelled by Back or by touching outside, so the user waits until the load ends.
	 */
	private void createProgressDialog() {
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getString(R.string.word_processing));
	}
	
	private void showProgressDialog() {
		progressDialog.show();
	}
	
	private void hideLoginProgressDialog() {
		// The null check covers calls after onDestroy has cleared the field, and isShowing avoids
		// dismissing a dialog that is not showing.
		if (progressDialog !=  null && progressDialog.isShowing())
			progressDialog.dismiss();
	}
	
	@Override
	public void onDestroy() {
		// The dialog is dismissed before its reference is dropped, so it does not outlive the
		// fragment's window.
		hideLoginProgressDialog();
		
		progressDialog = null;

		super.onDestroy();
	}
	
	private static String createLatLngString(LatLng location, Context context) {
		// Builds text of the form "<lat label>/<lng label>: (<lat>, <lng>) <pending note>", with
		// both coordinates in four-place form.
		return String.format("%s/%s: (%s, %s) %s",
			context.getString(R.string.dashboard_address_lat),
			context.getString(R.string.dashboard_address_lng),
			formatFigureToFourPlaces(location.latitude),
			formatFigureToFourPlaces(location.longitude),
			context.getString(R.string.dashboard_address_pending_resolution));
	}
	
	public static String formatFigureToFourPlaces(double value) {
		// The pattern gives at least two integer digits and exactly four decimals, for example 5.1
		// becomes "05.1000" and -73.987654 becomes "-73.9877". The separator follows the default
		// locale.
		DecimalFormat myFormatter = new DecimalFormat("00.0000");
		return myFormatter.format(value);
	}
}
