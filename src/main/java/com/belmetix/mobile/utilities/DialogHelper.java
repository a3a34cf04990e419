package com.belmetix.mobile.utilities;

import android.app.AlertDialog;
import android.content.Context;

import com.belmetix.mobile.models.Offer;

/**
 * A static utility class that assists with the availability
 * and configuration of dialog boxes for confirmation messages and
 * screens.
 */
public class DialogHelper {

	/**
	 * @param context	The context in which this dialog will be shown.
	 * @param offer		The offer that is pertinent to the confirmation
	 * 					message being displayed.
	 * @return	An alert dialog builder for display as a confirmation
	 */
	public static AlertDialog.Builder getConfirmationBuilder(Context context, Offer offer) {
		AlertDialog.Builder dialogBuilder;
		
		// With no offer, or with an empty title and an empty message, the generic thank-you
		// builder is used.
		if (offer == null) {
			dialogBuilder = getGenericConfirmationBuilder(context);
		} else {	
			String title = offer.getConfirmHeader();
			String message= offer.getConfirmBody();
		    
			// If no title or message, display generic confirmation
		    if (isEmptyOrNull(title) && isEmptyOrNull(message)) {
		    	dialogBuilder = getGenericConfirmationBuilder(context);
		    } else {
			    dialogBuilder = new AlertDialog.Builder(context);
		    	
			    // Only the non-empty parts are set, so a dialog may have a title without a message
			    // or the reverse.
			    if (!isEmptyOrNull(title)) {
			    	dialogBuilder.setTitle(title);
			    }
			    if (!isEmptyOrNull(message)) {
			    	dialogBuilder.setMessage(message);
			    }
		    }
		}
		return dialogBuilder;
	}

	private static boolean isEmptyOrNull(String string) {
		return (string == null || string.length() == 0);
	}

	/**
	 * @param context		The context in which the dialog will be shown.
	 * @return	A generic confirmation dialog, not customized to any offer values.
	 */
	public static AlertDialog.Builder getGenericConfirmationBuilder(Context context) {
		StringHelper stringHelper = new StringHelper();
		return new AlertDialog.Builder(context)
			.setMessage(stringHelper.getString("thank_you_for_registering"));
	}
}
