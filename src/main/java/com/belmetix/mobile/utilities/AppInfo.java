/*
 * Wraps a JSON settings asset as a JSONObject subclass and answers typed questions about it.
 * createAppInfo reads the named asset through PackageHelper into one string and parses it. It logs
 * and returns null when the read or the parse fails. Plain getters use opt* lookups, so an absent
 * key yields 0 or an empty string instead of throwing. Every field query goes through getFields,
 * which treats a missing "fields" array as empty.
 */
package com.belmetix.mobile.utilities;

import android.content.Context;
import android.util.Log;

import com.belmetix.mobile.models.Offer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's settings, read from a JSON asset: ad host, pid, subSourceId, the registration fields
 * in display order and the app's registration offer.
 */
public class AppInfo extends JSONObject {

	private static final String DefaultAppInfoName = "AppInfo.json";

	private static final String FieldsKey = "fields";

	private static final String RegistrationOfferKey = "registrationOffer";

	public static AppInfo createAppInfo(Context context) {
		return createAppInfo(context, DefaultAppInfoName);
	}

	/**
	 * Returns null when the asset cannot be read or is not a JSON object.
	 */
	public static AppInfo createAppInfo(Context context, String name) {
		AppInfo appInfo = null;
		try {
			// A read failure and a parse failure are logged separately, but both leave appInfo
			// null.
			appInfo = new AppInfo(PackageHelper.convertStreamToString(context.getAssets().open(name)));
		} catch (IOException e) {
			Log.e("Belmetix SDK", "Error reading " + name, e);
		} catch (JSONException e) {
			Log.e("Belmetix SDK", "Error parsing " + name, e);
		}
		return appInfo;
	}

	protected AppInfo(String json) throws JSONException {
		super(json);
	}

	public int getPid() {
		// optInt gives 0 when "pid" is absent or not a number.
		return optInt("pid");
	}

	public String getSubSourceId() {
		return optString("subSourceId");
	}

	public Collection<String> getOrderedFieldNames() {
		ArrayList<String> names = new ArrayList<String>();
		JSONArray fields = getFields();
		for (int i = 0; i < fields.length(); i++) {
			// Names come back in the order the entries appear in the "fields" array.
			names.add(fields.optJSONObject(i).optString("name"));
		}
		return names;
	}

	/**
	 * Returns null when no field has that name.
	 */
	public JSONObject getField(String name) {
		JSONArray fields = getFields();
		for (int i = 0; i < fields.length(); i++) {
			JSONObject field = fields.optJSONObject(i);
			// The first entry whose name matches wins, so a duplicate name later in the array is
			// never returned.
			if (name.equals(field.optString("name"))) {
				return field;
			}
		}
		return null;
	}

	public String getDisplayNameForFieldNamed(String name) {
		return getField(name).optString("displayName");
	}

	public String[] getValidationsForFieldNamed(String name) {
		JSONArray validations = getField(name).optJSONArray("validations");
		// A field with no "validations" array yields an empty array, so callers can loop over the
		// result without a null check.
		if (validations == null) {
			return new String[0];
		}
		String[] result = new String[validations.length()];
		for (int i = 0; i < result.length; i++) {
			result[i] = validations.optString(i);
		}
		return result;
	}

	public JSONObject getRegistrationOffer() {
		return optJSONObject(RegistrationOfferKey);
	}

	public Offer getOffer() {
		// The Offer is built from whatever getRegistrationOffer returns, which is null when the
		// key is absent or not an object.
		return new Offer(getRegistrationOffer());
	}

	private JSONArray getFields() {
		JSONArray fields = optJSONArray(FieldsKey);
		// The fresh empty array makes every loop over fields run zero times.
		return fields != null ? fields : new JSONArray();
	}
}
