package com.belmetix.mobile.utilities;

import java.util.Properties;

public class StringHelper {
    Properties stringCache;
    
    public String getString(String stringKey) {
    	// A missing key gives an empty string rather than null.
    	return getStrings().getProperty(stringKey, "");
    }
    
    /**
     * Loads once per instance on first use; nothing here synchronises it.
     */
    private Properties getStrings(){
    	if (stringCache == null)
    		loadStrings();
    	
    	return stringCache;
    }
    
	private void loadStrings() {
		stringCache = new Properties();
		
		PackageHelper pkgHelper = PackageHelper.getInstance();
		// Replaces the empty Properties created above, so the result is whatever
		// loadBelmetixStrings returns.
		stringCache = pkgHelper.loadBelmetixStrings();
	}

}
