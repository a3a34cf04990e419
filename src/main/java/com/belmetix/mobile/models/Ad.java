/*
 * Wraps an Offer for display. Text, logo path and the target AdView are all read from that Offer,
 * while the loaded logo Drawable is held here, set once the logo has been fetched.
 */
package com.belmetix.mobile.models;

import android.graphics.drawable.Drawable;

import com.belmetix.mobile.sdk.AdView;

public class Ad {
 
	/**
	 * Never null after either constructor unless a null Offer is passed in, in which case every
	 * delegating getter below throws.
	 */
	private Offer offer = null;
	
    private Drawable logo = null;
    
    public Ad(){
    	offer = new Offer();
    }
    
    public Ad(Offer offer){
    	this.offer = offer;
    }
    
    public String getOfferText1(){
    	return offer.getOfferText1();
    }
  
    public String getOfferText2(){
    	return offer.getOfferText2();
    }
    
    public String getHeadline(){
        return null;
    }
    
    public String getBannerText(){
        return null;
    }
    
    /**
     * Stays null until setLogo is called, so a display made before then shows no image.
     */
    public Drawable getLogo() {
        return logo;
    }
    
    public void setLogo(Drawable logo) {
        this.logo = logo;
    }

	public String getLogoPath() {
		return offer.getImagePath();
	}
	
	public AdView getAdView(){
		return offer.getAdView();
	}
	
	public Offer getOffer(){
		return offer;
	}
	
}
