/*
 * Runs the concrete offer screen. Creating it reports the offer as clicked, and a validated
 * confirm stores the entered registration data, posts the accepted offer and shows a confirmation
 * dialog whose button finishes the activity. The button texts come from the "decline_offer_text"
 * and "confirm_offer_text" strings.
 */
package com.belmetix.mobile.sdk.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.belmetix.mobile.sdk.AdManager;
import com.belmetix.mobile.utilities.DialogHelper;
import com.belmetix.mobile.utilities.StringHelper;

public class OfferConfirmationActivity extends OfferActivity {
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
    }
    
	@Override
	protected void setupViews() {
		super.setupViews();
	}
	
	@Override
	protected void setupOffer() {
		super.setupOffer();
		
		// setupOffer is called from the base onCreate, so the click is tracked each time this
		// activity is created.
		if(offer != null) {
			AdManager adMgr = AdManager.getAdManagerInstance();
			adMgr.trackOfferClicked(offer);
		}
	}
	
	@Override
	protected String getDeclineString() {
		return this.stringHelper.getString("decline_offer_text");
	}
	
	@Override
	protected String getConfirmString() {
		return this.stringHelper.getString("confirm_offer_text");
	}
	
	@Override
	protected void actionConfirmed() {
		// Registration data is stored before posting, so later offers pre-fill with what was just
		// entered.
		saveRegistrationData();
		postOffer();
		StringHelper helper = new StringHelper();
		AlertDialog.Builder builder = DialogHelper.getConfirmationBuilder(this, this.getOffer());
		AlertDialog dialog = builder
			.setPositiveButton(helper.getString("return_to_application"), 
			    	new DialogInterface.OnClickListener() {
			        	public void onClick(DialogInterface dialog, int which) {
			        		OfferConfirmationActivity.this.returnToApp();
			        	}
			    	}).create();
		dialog.show();
	}
	
	protected void postOffer() {
		AdManager adMgr = AdManager.getAdManagerInstance();
		adMgr.postAcceptedOffer(offer);
	}
}
