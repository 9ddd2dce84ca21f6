/*
 * Lets a user set by hand the vehicle data that BoxConnectorSimulator reports, or switch the
 * simulator to replaying a log file. onCreateView builds a SetECMDataFragmentStateHolder from the
 * simulator's current HosData and fills four text fields and six spinners from it. Each spinner
 * listener writes its choice into the shared hosData field as soon as it changes. The save button
 * then merges the parsed text fields into that same hosData, hands it to the simulator and returns
 * to DiagnosticActivity. The log button either stops log replay or loads the chosen log file, and
 * then returns the same way. Without an activity or an active driver, only the bare layout is
 * returned.
 */
package com.briratro.redbull.bluetooth;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.briratro.redbull.R;
import com.briratro.redbull.RedbullApplication;
import com.briratro.redbull.eventbus.EventBusCodes;
import com.briratro.redbull.eventbus.SaveInspectionEvent;
import com.briratro.redbull.model.DriverManager;
import com.briratro.redbull.model.roles.ActiveDrivers;
import com.briratro.redbull.status.HosData;
import com.briratro.redbull.ui.RedbullFragment;
import com.briratro.redbull.ui.settings.diagnostic.DiagnosticActivity;
import com.briratro.redbull.utilities.UIUtils;
import com.briratro.redbull.utilities.ui.ProgressDialogFragment;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class SetECMDataFragment extends RedbullFragment {

    public static final int SAVE_CONFIRMATION_DIALOG_ID = 9000;
    private static final int SAVE_CONFIRMATION_DEMO_MODE = 8000;
    private View setECMDataView;
    private ProgressDialogFragment dialogFragment;
    private EditText ecmOdometerEditText;
    private EditText derivedOdometerEditText;
    private EditText latitudeEditText;
    private EditText longitudeEditText;
    /**
     * Each list backs one spinner, and a position in a list is the index that the listeners and
     * the state holder use, so the order of entries carries meaning.
     */
    private ArrayList<String> ecmStates = new ArrayList<String>();
    private ArrayList<String> speeds = new ArrayList<String>();
    private ArrayList<String> ignitionOnValues = new ArrayList<String>();
    private ArrayList<String> gpsStates = new ArrayList<String>();
    private ArrayList<String> vehicleStates = new ArrayList<String>();
    private DriverManager driverManager;
    /**
     * Collects spinner choices as they are made and the text fields only at save time, so one
     * object carries both to the simulator.
     */
    HosData hosData = new HosData();
    private Spinner ecmStateSpinner;
    private Spinner speedSpinner;
    private Spinner ignitionOnSpinner;
    private Spinner gpsStateSpinner;
    private Spinner vehicleStateSpinner;
    private Spinner logFileSpinner;
    /**
     * Filled by setupECMValueArrays. logFile holds the chosen entry and stays null until the
     * log-file spinner reports a selection.
     */
    private ArrayList<String> logFiles = new ArrayList<String>();
    private String logFile;
    private SetECMDataFragmentStateHolder stateHolder;

    public static SetECMDataFragment newInstance() {
        SetECMDataFragment fragment = new SetECMDataFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs each time the fragment comes back to the front, and greenrobot EventBus
        // throws if the same subscriber is registered twice, so registration is checked first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentLayout = inflater.inflate(R.layout.set_ecm_data_fragment, container, false);
        // All later view lookups go through this inner layout rather than the inflated root.
        setECMDataView = parentLayout.findViewById(R.id.setECMDataLayout);


        if (getActivity() != null) {
            driverManager = DriverManager.getInstance();
            // With no active driver, none of the setup runs, so the fields stay null and the
            // buttons get no listeners.
            if (ActiveDrivers.getInstance().getDriverInfo() != null) {

                // The state holder is seeded from the simulator's current data, so each field and
                // spinner opens showing what the simulated box is reporting now (getInstance builds
                // the default sample when no simulator ran yet).
                BoxConnectorSimulator.getInstance(getActivity());
                stateHolder = new SetECMDataFragmentStateHolder(BoxConnectorSimulator.currentHosData());
                // stateHolder must exist before these calls, because each of them reads its
                // starting values from it.
                setupInputFields();
                setupSpinners();
                setupSaveButton();
                setupLogReaderButton();
            }
        }
        return parentLayout;
    }

    private void setupInputFields() {
        // ECM Odometer
        ecmOdometerEditText = (EditText) setECMDataView.findViewById(R.id.setECMOdometerEditText);
        // The holder stores these values as Float.toString text, so a zero odometer shows as
        // "0.0".
        ecmOdometerEditText.setText(stateHolder.getEcmOdometerValue());

        // Derived Odometer
        derivedOdometerEditText = (EditText) setECMDataView.findViewById(R.id.setDerivedOdometerEditText);
        derivedOdometerEditText.setText(stateHolder.getDerivedOdometerValue());

        // Latitude
        latitudeEditText = (EditText) setECMDataView.findViewById(R.id.setLatitudeEditText);
        latitudeEditText.setText(stateHolder.getLatitudeValue());

        // Longitude
        longitudeEditText = (EditText) setECMDataView.findViewById(R.id.setLongitudeEditText);
        longitudeEditText.setText(stateHolder.getLongitudeValue());
    }

    /**
     * The ECM listener stores a spinner position as the ECM state, and the state holder parses
     * that state back into a position. The order of ecmStates must therefore match those numbers.
     * Likewise "MOVING", "Yes" and GPS_BAD must stay at position 0 to match the holder's mappings,
     * and a vehicle-state position is stored directly as the state.
     */
    private void setupECMValueArrays() {
        ecmStates.add(HosData.ECM_CONNECTED + " " + "ECM_CONNECTED");
        ecmStates.add(HosData.ECM_DISCONNECTED + " " + "ECM_DISCONNECTED");
        ecmStates.add(HosData.ECM_ERROR_UNKNOWN + " " + "ECM_ERROR_UNKNOWN");
        ecmStates.add(HosData.ECM_ERROR_J1708_NOT_ENABLED + " " + "ECM_ERROR_J1708_NOT_ENABLED");
        ecmStates.add(HosData.ECM_ERROR_J1708_NO_SUPPORT + " " + "ECM_ERROR_J1708_NO_SUPPORT");
        ecmStates.add(HosData.ECM_NO_DATA + " " + "ECM_NO_DATA");

        speeds.add("MOVING");
        speeds.add("STOPPED");

        ignitionOnValues.add("Yes");
        ignitionOnValues.add("No");

        gpsStates.add(HosData.GPS_BAD);
        gpsStates.add(HosData.GPS_GOOD);

        vehicleStates.add("VEHICLE_GSPBAD");
        vehicleStates.add("VEHICLE_PARKED");
        vehicleStates.add("VEHICLE_MOVING");
        vehicleStates.add("VEHICLE_IDLING");


        // Look for log files
        if (BoxConnectorSimulator.getInstance(getActivity()).isUsingLogs()) {
            logFiles.add(BoxConnectorSimulator.LOG_FILE_NAME);
        } else {
            getLogFilesFromAssets("log_files");
        }
    }

    //Method to list the files in the assets folder.
    private boolean getLogFilesFromAssets(String path) {
        try {
            String contents[] = getActivity().getAssets().list(path);                                             //Getting list of files/folders inside path
            if (contents.length >= 1)                                                    //Path is a folder because it contains at least one entry
            {
                for (String subpath : contents) {
                    if (!getLogFilesFromAssets(path + "/" + subpath))                                    //recursive call for files and folders under present path
                        return false;
                }
            }
            else {
                logFiles.add(path);
            }

        } catch (Exception e) {
            return false;
        }

        return true;
    }


    private void setupSpinners() {
        // The adapters wrap these same lists, so the lists must be filled before any adapter is
        // built.
        setupECMValueArrays();
        setupSpinner(setECMDataView, R.id.setEcmStateSpinner, ecmStateSpinner, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Set No Data if needed
                if (i == 5) {
                    hosData.setEcmState(HosData.ECM_NO_DATA);
                }
                // Stores the position as text, so picking the third entry stores "2".
                hosData.setEcmState(Integer.toString(i));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        }, ecmStates, stateHolder.getEcmStateSpinnerSelectedIndex());

        setupSpinner(setECMDataView, R.id.setSpeedSpinner, speedSpinner, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                hosData.setSpeed(speeds.get(i));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        }, speeds, stateHolder.getSpeedSpinnerSelectedIndex());

        setupSpinner(setECMDataView, R.id.setIgnitionOnSpinner, ignitionOnSpinner, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Only the "Yes" entry maps to true; every other entry maps to false.
                hosData.setIsIgnitionOn((ignitionOnValues.get(i).equalsIgnoreCase("Yes") ? true : false));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        }, ignitionOnValues, stateHolder.getIgnitionOnSpinnerSelectedIndex());

        setupSpinner(setECMDataView, R.id.setGpsStateSpinner, gpsStateSpinner, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                hosData.setGpsState(gpsStates.get(i));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        }, gpsStates, stateHolder.getGpsStateSpinnerSelectedIndex());

        setupSpinner(setECMDataView, R.id.setVehicleStateSpinner, vehicleStateSpinner, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The position itself is stored as the vehicle state, so 2 means the third entry,
                // "VEHICLE_MOVING".
                hosData.setVehicleState(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        }, vehicleStates, stateHolder.getVehicleStateSpinnerSelectedIndex());

        setupSpinner(setECMDataView, R.id.setLogFileSpinner, logFileSpinner, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // This selection is what the log reader button later passes to LogFileReader.
                logFile = logFiles.get(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        }, logFiles, stateHolder.getLogFileSpinnerSelectedIndex());
    }

    /**
     * A spinner is enabled only when it has more than one value, so a one-entry list is shown but
     * can't be changed. The listener is attached before setSelection, so the starting selection
     * can also reach the listener and put the restored choice into hosData.
     */
    private void setupSpinner(View rootView, int id, Spinner spinner, AdapterView.OnItemSelectedListener listener, ArrayList<String> values, int spinnerPostion) {
        spinner = (Spinner) rootView.findViewById(id);
        if (getActivity() != null) {
            SpinnerAdapter spinnerArrayAdapter = new SpinnerAdapter(getActivity(), R.layout.simple_spinner_item, R.id.spinnerItemTextView, values);
            spinner.setAdapter(spinnerArrayAdapter);
            spinner.setEnabled(values.size() > 1);
            spinner.setOnItemSelectedListener(listener);
            spinner.setSelection(spinnerPostion);
        }
    }

    /**
     * Draws closed-spinner items in white and drop-down items in a resource color, both in Roboto
     * Light. The cast assumes that the item layout's root is a LinearLayout holding
     * spinnerItemTextView.
     */
    private class SpinnerAdapter extends ArrayAdapter<String> {
        public SpinnerAdapter(Context context, int resourceId, int textViewResourceId, ArrayList<String> values) {
            super(context, resourceId, textViewResourceId, values);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final View layoutView = (LinearLayout) super.getView(position, convertView, parent);
            TextView itemTextView = (TextView) layoutView.findViewById(R.id.spinnerItemTextView);
            itemTextView.setTextColor(Color.WHITE);
            itemTextView.setTypeface(RedbullApplication.getRobotoLight());
            return layoutView;
        }

        @Override
        public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
            final View layoutView = (LinearLayout) super.getView(position, convertView, parent);
            TextView itemTextView = (TextView) layoutView.findViewById(R.id.spinnerItemTextView);
            itemTextView.setTextColor(getResources().getColor(R.color.addInspectionSpinnerTextColor));
            itemTextView.setTypeface(RedbullApplication.getRobotoLight());
            return layoutView;
        }
    };

    private void setupSaveButton() {
        Button saveButton = (Button) setECMDataView.findViewById(R.id.setECMDataSaveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtils.hideKeyboard(getActivity());

                // parseInputFields adds the four text values to the hosData that already holds the
                // spinner choices, and the simulator receives that combined object.
                BoxConnectorSimulator.getInstance(getActivity()).setHosData(parseInputFields());

                Intent diagnosticIntent = new Intent(getActivity(), DiagnosticActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP brings an existing DiagnosticActivity to the top by
                // closing activities above it, and finish() closes the activity that hosts this
                // screen.
                diagnosticIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(diagnosticIntent);
                getActivity().finish();
            }
        });
    }

    private void setupLogReaderButton() {
        Button logReaderButton = (Button) setECMDataView.findViewById(R.id.setReadLogButton);
        // The button's label and action depend on the simulator's mode when the view is built.
        // Stopping replay and starting replay each end by returning to DiagnosticActivity.
        if (BoxConnectorSimulator.getInstance(getActivity()).isUsingLogs()) {
            logReaderButton.setText(R.string.set_ecm_data_fragment_stop_log_reader);
            logReaderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UIUtils.hideKeyboard(getActivity());
                    BoxConnectorSimulator.getInstance(getActivity()).stopUsingLogs();

                    Intent diagnosticIntent = new Intent(getActivity(), DiagnosticActivity.class);
                    diagnosticIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(diagnosticIntent);
                    getActivity().finish();
                }
            });
        } else {
            logReaderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UIUtils.hideKeyboard(getActivity());
                    LogFileReader logFileReader = new LogFileReader(getActivity());
                    // Reads whichever file the log spinner last reported, through the logFile
                    // field.
                    BoxConnectorSimulator.getInstance(getActivity()).setLogData(logFileReader.readLogFile(logFile));
                    Intent diagnosticIntent = new Intent(getActivity(), DiagnosticActivity.class);
                    diagnosticIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(diagnosticIntent);
                    getActivity().finish();
                }
            });
        }
    }

    /**
     * A field is parsed when its text holds a digit, so "123" and "12.5" are both kept; a field
     * without one is treated as empty and becomes 0.
     */
    private HosData parseInputFields() {
        if (ecmOdometerEditText.getText().toString().matches(".*\\d.*")) {
            hosData.setEcmOdometer(Float.valueOf(ecmOdometerEditText.getText().toString()));
        } else {
            hosData.setEcmOdometer(0F);
        }

        if (derivedOdometerEditText.getText().toString().matches(".*\\d.*")) {
            hosData.setDerivedOdometer(Float.valueOf(derivedOdometerEditText.getText().toString()));
        } else {
            hosData.setDerivedOdometer(0F);
        }

        if (latitudeEditText.getText().toString().matches(".*\\d.*")) {
            hosData.setLatitude(Float.valueOf(latitudeEditText.getText().toString()));
        } else {
            hosData.setLatitude(0F);
        }

        if (longitudeEditText.getText().toString().matches(".*\\d.*")) {
            hosData.setLongitude(Float.valueOf(longitudeEditText.getText().toString()));
        } else {
            hosData.setLongitude(0F);
        }

        return hosData;
    }

    /**
     * Dismisses the progress dialog if one exists and records in the state holder that it is
     * hidden. UPDATE_ABSTRACT_LIST is posted only when finishActivity is true and an activity is
     * still attached.
     */
    private void dismissDialogFragment(boolean finishActivity) {
        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }

        stateHolder.setShowProgressDialogFragment(false);
        if (finishActivity && getActivity() != null) {
            EventBus.getDefault().post(new EventBusCodes(EventBusCodes.UPDATE_ABSTRACT_LIST));
        }
    }

    public void onEvent(SaveInspectionEvent event) {
    }

    /**
     * greenrobot delivers this on the main thread. A completed download dismisses the dialog and
     * posts the list update, a failed one only dismisses, and any other code is ignored.
     */
    public void onEventMainThread(EventBusCodes event) {
        switch (event.getTaskIdentifier()) {
            case EventBusCodes.INSPECTION_DOWNLOAD_COMPLETE:
                dismissDialogFragment(true);
                break;
            case EventBusCodes.INSPECTION_DOWNLOAD_FAILED:
                dismissDialogFragment(false);

                break;

            default:
                break;
        }
    }
}
