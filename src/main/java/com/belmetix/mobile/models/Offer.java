/*
 * Holds one offer's fields in a JSONObject under fixed key strings. Typed getters and setters all
 * go through put, get and getInt, which swallow JSONException, so an absent string reads as null
 * and an absent int as -1. The AdView that should show the offer is kept outside the JSON, so
 * toString serialises only the offer data and never the view.
 */
package com.belmetix.mobile.models;

import com.belmetix.mobile.sdk.AdView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A container for offer data backed by a JSON object.
 */
public class Offer {
    
    private JSONObject _json;
    /**
     * Set by whoever loads the offer. AdManager.logoLoaded later reads it through Ad.getAdView to
     * know which banner to fill.
     */
    private AdView	adView;
    
    /**
     * Basic constructor.  Starts with an empty JSON object.
     */
    public Offer() {
        _json = new JSONObject();
    }
    
	/**
	 * On a JSONException the value is silently dropped. The caller gets no signal that the key was
	 * not stored.
	 */
	public void put(String key, String value){
		try {
			this._json.put(key, value);
		} catch (JSONException e) {
			//swallow
		}
	}
	
    /**
     * Keeps the given object itself as the backing store, so later puts on this Offer also change
     * the caller's JSONObject.
     */
    public Offer(JSONObject o) {
        _json = o;

    }
    
    /**
     * A missing key gives null instead of an exception. Callers must therefore treat null as "not
     * present".
     */
    public String get(String key){
    	String retValue = null;
    	try {
			retValue = _json.getString(key);
		} catch (JSONException e) {
			//swallow
		}
		return retValue;
    }
    
    /**
     * -1 comes back both for a missing or non-numeric value and for a stored -1, so the two cannot
     * be told apart. AdManager's stats URLs then carry "-1" for a missing oid or creativeId.
     */
    public int getInt(String key){
    	int retValue = -1;
    	try {
			retValue = _json.getInt(key);
		} catch (JSONException e) {
			//swallow
		}
		return retValue;
    }
    
    public void setAdView(AdView adView) {
    	this.adView = adView;
    }
    
    public AdView getAdView(){
    	return adView;
    }
    
    public void setText1(String text){
    	put("offerText1", text);
    }
    
    /**
     * Reads the same "offerText1" key as getOfferText1, so either getter sees values set through
     * setText1.
     */
    public String getText1(){
    	return get("offerText1");
    }
    
    public void setText2(String text){
    	put("offerText2", text);
    }
    
    public String getText2(){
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
    
    public void setBodyText(String text){
    	put("bodyText", text);
    }
    
    public String getPrivacyUrl() {
        return get("privacyPolicyUrl");
    }

    public void setPrivacyUrl(String url){
    	put("privacyPolicyUrl", url);
    }
    
    /**
     * The logo path is stored under the "logoPath" key, not under a key named for images.
     */
    public String getImagePath() {
        return get("logoPath");
    }

    public void setImagePath(String path){
    	put("logoPath", path);
    }
    
	@Override
	public String toString(){
	 // AdView passes this string as the "offer" intent extra, so the receiving screen gets only
	 // the JSON fields.
	 return _json.toString();
	}

	/**
	 * @return the offerText1
	 */
	public String getOfferText1() {
		return get("offerText1");
	}

	/**
	 * @return the offerText2
	 */
	public String getOfferText2() {
		return get("offerText2");
	}

	/**
	 * @return the oid
	 */
	public int getOid() {
		// The oid, creativeId and dealId getters go through getInt, so each yields -1 when its key
		// is absent.
		return getInt("oid");
	}

	/**
	 * @return the creativeId
	 */
	public int getCreativeId() {
		return getInt("creativeId");
	}

	/**
	 * @return the dealId
	 */
	public int getDealId() {
		return getInt("dealId");
	}

	/**
	 * @return confirmation header
	 */
	public String getConfirmHeader() {
		return get("confirmHeader");
	}

	/**
	 * @return confirmation body text
	 */
	public String getConfirmBody() {
		return get("confirmBody");
	}

}
