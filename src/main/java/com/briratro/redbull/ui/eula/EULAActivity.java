/*
 * Shows the licence agreement as HTML with tappable links and offers two choices. Decline just
 * closes the screen. Accept records the first-login preference through UIUtils, then opens
 * LoginActivity and closes this screen.
 */
package com.briratro.redbull.ui.eula;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.briratro.redbull.R;
import com.briratro.redbull.RedbullApplication;
import com.briratro.redbull.ui.RedbullActivity;
import com.briratro.redbull.ui.login.LoginActivity;
import com.briratro.redbull.utilities.UIUtils;

public class EULAActivity extends RedbullActivity {

	@Override
	protected void onCreate( Bundle savedInstanceState ){
		super.onCreate( savedInstanceState );
		setContentView(R.layout.eula_activity);
		// actionBar is inherited from RedbullActivity and is used here only after setContentView
		// has run.
		actionBar.setTitle(getString(R.string.eula_activity_title));
		setup();
	}
	
	private void setup() {
		
		TextView eulaTextView = (TextView) findViewById(R.id.eulaTextView);
		// Html.fromHtml turns the string resource's markup into styled text, so tags in the
		// agreement render instead of showing as raw text.
		eulaTextView.setText(Html.fromHtml(getString(R.string.eula_licence_agreement_text)));//set html text 
		eulaTextView.setTypeface(RedbullApplication.getRobotoLight());	
		// Without a LinkMovementMethod the links in the parsed HTML would be drawn but taps on
		// them would do nothing.
		eulaTextView.setMovementMethod(LinkMovementMethod.getInstance()); //for catch link clicks
		
		Button declineButton = (Button) findViewById(R.id.eulaDeclineButton);
		declineButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				finish();
			}
		} );
		Button acceptButton = (Button) findViewById(R.id.eulaAcceptButton);
		acceptButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// The preference is written before the login screen starts.
				UIUtils.updateFirstLoginSharedPreferences(EULAActivity.this);
				Intent homeActivity = new Intent( EULAActivity.this, LoginActivity.class );
				startActivity( homeActivity );
				// Finishing removes the agreement from the back stack, so Back from the login
				// screen does not return here.
				finish();
			}
		} );
	}
	
}
