package com.belmetix.mobile.models;

import com.belmetix.mobile.sdk.AdView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a JSONObject; every getter reads a key from it. An absent or unreadable key gives null for
 * text and -1 for numbers, never an exception.
 */
public class Offer {
	private JSONObject json;
	private AdView adView;

	public Offer() {
		this.json = new JSONObject();
	}

	public Offer(JSONObject json) {
		this.json = json;
	}

	/**
	 * A failed put is not reported and leaves the object as it was.
	 */
	public void put(String key, String value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			// Unable to put key value - Don't know what to do.
		}
	}

	public String get(String key) {
		String value = null;
		try {
			value = json.getString(key);
		} catch (JSONException e) {
			value = null;
		}
		return value;
	}
	
	/**
	 * -1 also comes back for an absent or non-numeric key, so a stored -1 cannot be told apart
	 * from a missing one.
	 */
	public int getInt(String key) {
		int value = -1;
		try {
			value = json.getInt(key);
		} catch (JSONException e) {
			value = -1;
		}
		return value;
	}
		
	public void setAdView(AdView adView) {
		this.adView = adView;
	}

	public AdView getAdView() {
		return adView;
	}

	public void setText1(String text1) {
		put("offerText1", text1);
	}

	public String getText1() {
		return get("offerText1");
	}

	public void setText2(String text2) {
		put("offerText2", text2);
	}

	public String getText2() {
		return get("offerText2");
	}
	
	public String getHeaderText() {
        return get("headerText");
    }

    public void setHeaderText(String text) {
        put("headerText", text);
    }

    public String getBodyText() {
        return get("bodyText");
    }

    public void setBodyText(String text) {
        put("bodyText", text);
    }

    public String getPrivacyUrl() {
        return get("privacyPolicyUrl");
    }

    public void setPrivacyUrl(String url) {
        put("privacyPolicyUrl", url);
    }

	public String getImagePath() {
		return get("logoPath");
	}

	public void setImagePath(String path) {
		put("logoPath", path);
	}

	/**
	 * Returns the JSON text. AdView passes it as the "offer" extra, so it must stay parseable
	 * JSON.
	 */
	@Override
	public String toString() {
		return this.json.toString();
	}

	/**
	 * Reads the same key as getText1.
	 */
	public String getOfferText1() {
		return get("offerText1");
	}

	public String getOfferText2() {
		return get("offerText2");
	}
	
	public int getOid() {
		return getInt("oid");
	}
	
	public int getCreativeId() {
		return getInt("creativeId");
	}

    public int getDealId() {
        return getInt("dealId");
    }
    
	public String getConfirmHeader() {
        return get("confirmHeader");
    }
    
    public String getConfirmBody() {
        return get("confirmBody");
    }
	
}
