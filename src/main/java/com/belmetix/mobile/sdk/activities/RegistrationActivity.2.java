package com.belmetix.mobile.sdk.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.belmetix.mobile.sdk.AdManager;
import com.belmetix.mobile.utilities.DialogHelper;
import com.belmetix.mobile.utilities.StringHelper;

/** Displays a single offer activity with text confirming their action
 * 
 * Shows any associated multi-offer list (if the user can).
 */
public class RegistrationActivity extends OfferActivity {
	
	/**
	 * Read from AdManager in onCreate. Decides whether a confirmed offer leads on to the offer
	 * list or ends with the thank-you dialog.
	 */
	private boolean shouldDisplayMultiAd;
	private boolean isRegistrationRequired = false;
	private boolean theyWereWarned = false;
	
	/** When the user hits back, display a warning that registration is required */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While registration is required, every key press is consumed, so back never leaves this
		// screen. The toast shows only on the first back press.
		if(isRegistrationRequired) {
			if(keyCode == KeyEvent.KEYCODE_BACK && ! theyWereWarned) {
				StringHelper stringHelper = new StringHelper();
				Toast.makeText(this, stringHelper.getString("registration_is_required"), Toast.LENGTH_SHORT).show();
				theyWereWarned = true;
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}
	
	/** Tells the Ad Manager that the offer was viewed (resulting in an offer impression) */
	@Override
	protected void setupOffer() {
		super.setupOffer();
		// The application impression and the offer impression are both tracked, and only when an
		// offer is present.
		if(offer != null) {
			AdManager adMgr = AdManager.getAdManagerInstance();
			adMgr.trackApplicationImpression();
			adMgr.trackImpression(offer);
		}
	}
	
	/** Gets whether registration is required and whether the multi-offer view should be displayed. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The flags are set before super.onCreate so that setupViews already sees them if the
		// superclass setup reaches it from there.
		AdManager adMgr = AdManager.getAdManagerInstance();
		this.isRegistrationRequired = adMgr.isRegistrationRequired();
		this.shouldDisplayMultiAd = adMgr.isShowingMultiAdView();
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void setupViews() {
		super.setupViews();
		if(this.isRegistrationRequired) {
			// INVISIBLE hides the decline text but keeps its space, so the layout does not shift.
			declineText.setVisibility(View.INVISIBLE);
		}		
	}
	
	@Override
	protected String getDeclineString() {
		return stringHelper.getString("decline_registration_text");
	}
	
	@Override
	protected String getConfirmString() {
		return stringHelper.getString("confirm_registration_text");
	}
	
	@Override
	protected void actionConfirmed() {
		// Registration data is saved before the accepted offer is posted.
		saveRegistrationData();
		AdManager adMgr = AdManager.getAdManagerInstance();
		adMgr.postAcceptedOffer(this.getOffer());
		if(shouldDisplayMultiAd){
			launchMultiOfferActivityIfOnline();
		} else {
			thankAndFinish();
		}
	}
	
	/**
	 * The activity finishes only when the user presses the dialog's button.
	 */
	protected void thankAndFinish() {
		StringHelper stringHelper = new StringHelper();
		AlertDialog dialog = DialogHelper.getConfirmationBuilder(this, this.getOffer())
		.setPositiveButton(stringHelper.getString("return_to_application"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		})
		.create();
		dialog.show();
	}
	
	/** if the user is online, starts another activity with more offers (a list of offers). */
	protected void launchMultiOfferActivityIfOnline() {
		AdManager adMgr = AdManager.getAdManagerInstance();
		// When offline, this falls back to the thank-you dialog instead of opening the offer list.
		if(adMgr.isOnline()) {
			adMgr.startMultiOfferActivity();
			finish();
		} else {
			thankAndFinish();
		}
	}

}
