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

/**
 * The RegistrationActivity displays an offer to the user and captures
 * registration data.  It also provides the appropriate callback
 * for accepted offers.
 */
public class RegistrationActivity extends OfferActivity {

	/**
	 * When true, the back key is swallowed and the decline text is hidden, so the user cannot
	 * leave without registering.
	 */
	private boolean isRegistrationRequired = false;
	/**
	 * Only the first back press shows the toast; later presses are swallowed silently.
	 */
	private boolean theyWereWarned = false;
	private boolean shouldDisplayMultiAd;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key is consumed while registration is required, not just back.
		if (isRegistrationRequired) {
			if (keyCode == KeyEvent.KEYCODE_BACK && !theyWereWarned) {
				// Provide some notification that registration is required
				StringHelper stringHelper = new StringHelper();
				Toast toast = Toast.makeText(this, stringHelper.getString("registration_is_required"), Toast.LENGTH_SHORT);
				toast.show();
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
	
	@Override
	protected void setupOffer() {
		super.setupOffer();
		
		// Impressions are only tracked when the base class produced an offer.
		if (offer != null) {
			AdManager adController = AdManager.getAdManagerInstance();		
			adController.trackApplicationImpression();
			adController.trackImpression(offer);
		}		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Get values from ad manager
		AdManager adMgr = AdManager.getAdManagerInstance();
		// These are read before super.onCreate, which sets up the views and offer, so setupViews
		// already sees the flag.
		isRegistrationRequired = adMgr.isRegistrationRequired();
		shouldDisplayMultiAd = adMgr.isShowingMultiAdView();

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void setupViews() {
		super.setupViews();
		
		if (isRegistrationRequired) {
			// INVISIBLE keeps the decline text's space in the layout while hiding it.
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

	/* (non-Javadoc)
	 * @see com.belmetix.mobile.sdk.activities.OfferActivity#actionConfirmed()
	 */
	@Override
	protected void actionConfirmed() {
		
		// Registration data is saved before the offer is posted.
		saveRegistrationData();

		// Post the accepted offer to the server
		AdManager adMgr = AdManager.getAdManagerInstance();
		adMgr.postAcceptedOffer(getOffer());
		
		if (shouldDisplayMultiAd) {
			launchMultiOfferActivityIfOnline();
		} else {
			thankAndFinish();
		}
	}

	protected void thankAndFinish() {
		// Display a Thank You message here...
		// When the button is clicked, finish
		StringHelper stringHelper = new StringHelper();
		// The activity finishes only when the user taps the button, not when the dialog appears.
		AlertDialog dialog = DialogHelper.getConfirmationBuilder(RegistrationActivity.this, getOffer())
			.setPositiveButton(stringHelper.getString("return_to_application"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).create();		
		dialog.show();
	}

	/**
	 * If this device is online, launch a multi-offer activity.
	 * Otherwise thank the user and finish the current activity.  
	 */
	protected void launchMultiOfferActivityIfOnline() {
		AdManager adMgr = AdManager.getAdManagerInstance();		
		// When offline, this falls back to the thank-you dialog rather than starting the
		// multi-offer screen.
		if (adMgr.isOnline()) {
			adMgr.startMultiOfferActivity();
			finish();
		} else {
			thankAndFinish();
		}
	}

}
