package com.belmetix.mobile.sdk;

/**
 * Public settings for registration and multi-offer display.
 */
public interface IAdManager {
	
	/**
	 * AtLaunch starts registration when set. The interval mode starts it every Nth launch. AdHoc
	 * leaves it to explicit startRegistrationActivity calls.
	 */
	public enum RegistrationMode {
		RegistrationAtLaunch,
		RegistrationAfterIntervalInLaunches,
		RegistrationAdHoc
	};
	
	public void setRegistrationMode(RegistrationMode registrationMode);
	
	public RegistrationMode getRegistrationMode();
	
	public void setRegistrationRequired(boolean isRegistrationRequired);
	
	public boolean isRegistrationRequired();
	
	public void setRegistrationInterval(int registrationInterval);
	
	public int getRegistrationInterval();
	
	public void setShowingMultiAdView(boolean isShowingMultiAdView);
	
	public boolean isShowingMultiAdView();
	
	public boolean setRegistrationData(String key, String value);
	
	public String getRegistrationData(String key);
	
	public void clearRegistrationStorage();
	
	public boolean hasValidRegistrationData();
	
	public void startRegistrationActivity();
	
	public void startMultiOfferActivity();
	
}
