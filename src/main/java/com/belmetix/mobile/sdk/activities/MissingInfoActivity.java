/*
 * Reuses the inherited registration screen with its own title, button labels and body text, and no
 * header; confirming reports RESULT_OK, saves the registration data and closes.
 */
package com.belmetix.mobile.sdk.activities;

import android.os.Bundle;

public class MissingInfoActivity extends RegistrationActivity {

	@Override
	protected void actionConfirmed() {
		// The result is set before finish() so the calling activity receives RESULT_OK.
		setResult(RESULT_OK);
		saveRegistrationData();
		finish();
	}
	
	@Override
	protected String getConfirmString() {
		return stringHelper.getString("missing_info_confirm");
	}
	
	@Override
	protected String getDeclineString() {
		return stringHelper.getString("missing_info_decline");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(stringHelper.getString("missing_info_title"));
	}

	@Override
	protected void setupViews() {
		// The inherited setup runs first, so the header hiding and body text below are applied
		// after it.
		super.setupViews();
		
		hideHeader();
		setBodyText(stringHelper.getString("missing_info_header"));
	}
}
