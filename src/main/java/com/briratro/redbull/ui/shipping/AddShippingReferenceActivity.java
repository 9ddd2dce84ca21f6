/*
 * Screen for creating a shipping reference from a name plus a start and end date picked in a date
 * picker dialog. The dates live in a parcelable state holder. On first launch it is created with
 * default dates, and after recreation it is restored from the saved bundle, so setup() can render
 * the dates either way. Each date field opens the picker with a tag that tells onDatePicked which
 * date to update, and onDatePicked keeps the start no later than the end. Saving requires a name,
 * stores the reference for the active driver, posts an UPDATE_ABSTRACT_LIST event and closes the
 * screen.
 */
package com.briratro.redbull.ui.shipping;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.briratro.redbull.R;
import com.briratro.redbull.RedbullApplication;
import com.briratro.redbull.database.ShippingReferenceDbService;
import com.briratro.redbull.eventbus.EventBusCodes;
import com.briratro.redbull.model.DriverManager;
import com.briratro.redbull.model.ShippingReference;
import com.briratro.redbull.model.roles.ActiveDrivers;
import com.briratro.redbull.ui.RedbullFragmentActivity;
import com.briratro.redbull.utilities.UIUtils;
import com.briratro.redbull.utilities.ui.DatePickerDialogFragment;

import de.greenrobot.event.EventBus;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.springframework.util.StringUtils;

public class AddShippingReferenceActivity extends RedbullFragmentActivity implements DatePickerDialogFragment.IDatePicked {

    /**
     * Tags sent through the picker and handed back to onDatePicked to tell which date field was
     * edited.
     */
    private static final int TXT_START_DATE_TAG = 1;
    private static final int TXT_END_DATE_TAG = 2;

    private DriverManager driverManager = DriverManager.getInstance();

    private TextView titleTextView;
    private TextView txtName;
    private TextView txtStartDate;
    private TextView txtEndDate;
    private Button saveButton;
    private AddShippingReferenceStateHolder stateHolder;
    /**
     * Bundle key under which the state holder is saved and restored.
     */
    private final String STATE_HOLDER_KEY = AddShippingReferenceStateHolder.class.getSimpleName() + ".STATE_HOLDER_KEY";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_shipping_reference_activity);

        // setup() reads its dates from the state holder, so the holder must be assigned before
        // setup() runs.
        if (savedInstanceState == null) {
            stateHolder = new AddShippingReferenceStateHolder();
            initStateHolder();
        } else {
            stateHolder = savedInstanceState.getParcelable(STATE_HOLDER_KEY);
        }

        setup();
    }

    /**
     * The default range runs from midnight today to midnight tomorrow in the current zone; at
     * 15:00 on the 10th, for example, start is the 10th at 00:00 and end is the 11th at 00:00.
     */
    private void initStateHolder() {

        DateTime now = new DateTime();

        LocalDate today = now.toLocalDate();
        // Taking the start of day in the same zone as now keeps the time at local midnight.
        DateTime startOfToday = today.toDateTimeAtStartOfDay(now.getZone());
        stateHolder.setStartDate(startOfToday);

        LocalDate tomorrow = now.plusDays(1).toLocalDate();
        DateTime startOfTomorrow = tomorrow.toDateTimeAtStartOfDay(now.getZone());
        stateHolder.setEndDate(startOfTomorrow);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The holder is put into the bundle before super runs, and onCreate reads it back from
        // that same bundle.
        outState.putParcelable(STATE_HOLDER_KEY, stateHolder);
        super.onSaveInstanceState(outState);
    }

    private void setup() {
        setupTitleTextView();
        setupNameTextView();
        setupStartDateTextView();
        setupEndDateTextView();
        setupSaveButton();
    }

    private void setupTitleTextView() {
        titleTextView = (TextView) findViewById(R.id.addShippingReferenceTitleTextView);
        titleTextView.setTypeface(RedbullApplication.getRobotoLight());
    }

    private void setupNameTextView() {
        txtName = (TextView) findViewById(R.id.add_shipping_reference_name);
        txtName.setTypeface(RedbullApplication.getRobotoLight());
    }

    private void setupStartDateTextView() {
        txtStartDate = (TextView) findViewById(R.id.txtStartDate);
        txtStartDate.setTypeface(RedbullApplication.getRobotoLight());
        txtStartDate.setText(UIUtils.formatDateTime(this, stateHolder.getStartDate()));
        setupDateTextViewClickListener(true, txtStartDate);
    }

    private void setupEndDateTextView() {
        txtEndDate = (TextView) findViewById(R.id.txtEndDate);
        txtEndDate.setTypeface(RedbullApplication.getRobotoLight());

        txtEndDate.setText(UIUtils.formatDateTime(this, stateHolder.getEndDate()));
        setupDateTextViewClickListener(false, txtEndDate);
    }

    private void setupSaveButton() {
        saveButton = (Button) findViewById(R.id.add_shipping_reference_button);
        saveButton.setTypeface(RedbullApplication.getRobotoLight());
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty or whitespace-only name shakes the field, and nothing is saved.
                if (!StringUtils.hasText(txtName.getText())) {
                    UIUtils.showShakeAnimation(getApplicationContext(), txtName);
                    return;
                }

                saveShippgingReference();
            }

            private void saveShippgingReference() {
                ShippingReferenceDbService service = ShippingReferenceDbService.getInstance();
                ShippingReference shippingReference = new ShippingReference();
                shippingReference.setDriverId(ActiveDrivers.getInstance().getDriverInfo().getDriverId());
                shippingReference.setReferenceName(txtName.getText().toString());
                // Each date is stored twice: as a UTC string and as the DateTime value itself.
                shippingReference.setStartDate(stateHolder.getStartDate().withZone(DateTimeZone.UTC).toString());
                shippingReference.setEndDate(stateHolder.getEndDate().withZone(DateTimeZone.UTC).toString());
                shippingReference.setStartDateDate(stateHolder.getStartDate());
                shippingReference.setEndDateDate(stateHolder.getEndDate());
                service.addShippingReference(shippingReference);
                // Screens handling UPDATE_ABSTRACT_LIST, such as
                // ShippingReferenceFragment.onEvent, reload their lists when this event arrives.
                EventBus.getDefault().post(new EventBusCodes(EventBusCodes.UPDATE_ABSTRACT_LIST));
                finish();
            }
        });
    }

    @Override
    public void onAlertDialogPositiveButtonTapped(
            int dialogId, int alertData) {
    }

    @Override
    public void onAlertDialogNegativeButtonTapped(
            int dialogId, int alertData) {
    }

    private void setupDateTextViewClickListener(final boolean isStartDate, final TextView txtDateTime) {
        txtDateTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The picker opens on the current value of whichever date was tapped.
                DateTime time = (isStartDate ? stateHolder.getStartDate() : stateHolder.getEndDate());

                showDatePickerFragment(time);
            }
        });
    }

    private void showDatePickerFragment(DateTime dateTime) {

        // Joda months run from 1 to 12 while the picker takes a zero-based month, so March (3) is
        // passed as 2 and onDatePicked adds 1 back. The tag is chosen by comparing this reference
        // with the held start date.
        DatePickerDialogFragment fragment = DatePickerDialogFragment.newInstance(dateTime.getDayOfMonth(),
                dateTime.getMonthOfYear() - 1,
                dateTime.getYear(),
                dateTime == stateHolder.getStartDate() ? TXT_START_DATE_TAG : TXT_END_DATE_TAG);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(fragment, "date_picker");
        ft.commit();
    }

    @Override
    public void onDatePicked(int day,
                             int month,
                             int year,
                             int viewTag) {
        if (viewTag == TXT_START_DATE_TAG) {
            // A picked start date begins at 00:00 of the chosen day.
            DateTime dateTimePicked = new DateTime(year, month + 1, day, 0, 0);
            String formatedDate = UIUtils.formatDateTime(this, dateTimePicked);
            stateHolder.setStartDate(dateTimePicked);
            txtStartDate.setText(formatedDate);
            // If the new start passes the end, the end moves to the same day at 00:00; for
            // example, with the end on the 5th at 23:59:59, picking the 7th as start makes the end
            // the 7th at 00:00.
            if (stateHolder.getStartDate().isAfter(stateHolder.getEndDate())) {
                stateHolder.setEndDate(new DateTime(year, month + 1, day, 0, 0));
                txtEndDate.setText(UIUtils.formatDateTime(this, stateHolder.getEndDate()));
            }
        } else {
            // A picked end date is set to 23:59:59 so the whole chosen day falls inside the range.
            DateTime dateTimePicked = new DateTime(year, month + 1, day, 23, 59, 59);
            String formatedDate = UIUtils.formatDateTime(this, dateTimePicked);
            stateHolder.setEndDate(dateTimePicked);
            txtEndDate.setText(formatedDate);
            // If the new end falls before the start, the start moves to 00:00 of the picked day;
            // for example, with the start on the 7th at 00:00, picking the 5th as end makes the
            // start the 5th at 00:00.
            if (stateHolder.getEndDate().isBefore(stateHolder.getStartDate())) {
                stateHolder.setStartDate(new DateTime(year, month + 1, day, 0, 0));
                txtStartDate.setText(UIUtils.formatDateTime(this, stateHolder.getStartDate()));
            }
        }
    }
}
