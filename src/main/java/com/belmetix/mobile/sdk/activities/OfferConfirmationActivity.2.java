package com.belmetix.mobile.sdk.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.belmetix.mobile.sdk.AdManager;
import com.belmetix.mobile.utilities.DialogHelper;
import com.belmetix.mobile.utilities.StringHelper;

/**
 * Confirmation screen for a delivered offer. Opening it tracks a click. Confirming saves the form,
 * posts the offer and shows a dialog that returns to the app.
 */
public class OfferConfirmationActivity extends OfferActivity {

    /** Called when the activity is first created. */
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
        // Runs on every onCreate, so each creation of this activity tracks one click.
        super.setupOffer();
        if (offer != null) {
            AdManager adMgr = AdManager.getAdManagerInstance();
            adMgr.trackOfferClicked(offer);
        }
    }

    @Override
    protected String getDeclineString() {
        return stringHelper.getString("decline_offer_text");
    }

    @Override
    protected String getConfirmString() {
        return stringHelper.getString("confirm_offer_text");
    }

    @Override
    protected void actionConfirmed() {
        // The registration data is stored before the offer is posted.
        saveRegistrationData();
        postOffer();
        StringHelper helper = new StringHelper();
        AlertDialog.Builder builder = DialogHelper.getConfirmationBuilder(this, getOffer());
        AlertDialog dialog = builder.setPositiveButton(helper.getString("return_to_application"), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                returnToApp();
            }
        }).create();
        dialog.show();
    }

    protected void postOffer() {
        AdManager adMgr = AdManager.getAdManagerInstance();
        adMgr.postAcceptedOffer(offer);
    }

}
