package com.briratro.redbull.bluetooth;

import android.content.Intent;
import android.os.Bundle;

import com.briratro.redbull.R;
import com.briratro.redbull.eventbus.EventBusCodes;
import com.briratro.redbull.ui.RedbullFragmentActivity;
import com.briratro.redbull.ui.login.LoginActivity;

/***
 * Hosts the fragment used for testing ECM data.
 *
 */
public class SetECMDataActivity extends RedbullFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.simple_activity_with_fragment);

        // Only on first creation; after a recreate the fragment manager restores the fragment, and
        // adding it again would duplicate it.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.

                SetECMDataFragment fragment = SetECMDataFragment.newInstance();

                getSupportFragmentManager().beginTransaction()

                        .add(R.id.item_detail_container, fragment).commit();
            }
    }

    /**
     * Delivered by the event bus. Code 1000 opens the login screen flagged as a forced logout from
     * the menu and closes this activity.
     */
    public void onEvent(EventBusCodes ecb) {
        switch (ecb.getTaskIdentifier()) {
            case EventBusCodes.API_CALL_UNAUTHORIZED:
                Intent i = new Intent(this, LoginActivity.class);
                i.putExtra("FORCED_LOGOUT", true);
                i.putExtra("LOGOUT_FROM_MENU", true);
                startActivity(i);
                this.finish();

                break;
        }
    }


    //TODO: implement this if we want to take action when a user taps a button in an alert dialog box
    @Override
    public void onAlertDialogPositiveButtonTapped(int messageId, int messageInfoToReturn) {

    }

    @Override
    public void onAlertDialogNegativeButtonTapped(int messageId, int messageInfoToReturn) {

    }


}
