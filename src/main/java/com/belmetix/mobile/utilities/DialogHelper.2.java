package com.belmetix.mobile.utilities;

import android.app.AlertDialog;
import android.content.Context;

import com.belmetix.mobile.models.Offer;

/** Utility class that normalizes common confirmation dialogs.
 * 
 * Also includes a dumping ground for any other dialog-related stuff that we want to be able to
 * share between activities.
 */
public class DialogHelper {
	
	/**
	 * Falls back to the generic thank-you builder when there is no offer or when both header and
	 * body are empty. Otherwise only the non-empty parts are set. No buttons are added here;
	 * callers set them.
	 */
	public static AlertDialog.Builder getConfirmationBuilder(Context context, Offer offer) {		
		if(offer == null) {
			return getGenericConfirmationBuilder(context);
		} else {
			String header = offer.getConfirmHeader();
			String bodyText = offer.getConfirmBody();
			if(isEmptyOrNull(header) && isEmptyOrNull(bodyText)) {
				return getGenericConfirmationBuilder(context);
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			if(! isEmptyOrNull(header)) {
				builder.setTitle(header);
			}
			if(! isEmptyOrNull(bodyText)) {
				builder.setMessage(bodyText);
			}
			return builder;
		}
	}
	
	private static boolean isEmptyOrNull(String string) {
		return string == null || string.length() == 0;
	}

	public static AlertDialog.Builder getGenericConfirmationBuilder(Context context) {
		StringHelper stringHelper = new StringHelper();
		// The generic dialog has a message but no title.
		return 	new AlertDialog.Builder(context)
        			.setMessage(stringHelper.getString("thank_you_for_registering"));
	}

}
