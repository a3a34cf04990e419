package com.belmetix.mobile.sdk;

/**
 * AdManager is a singleton that runs the Belmetix SDK. It handles server
 * communications, registration, and ad loading.
 * 
 */
public interface IAdManager {

	/**
	 * Registration modes determine when an app will prompt the user to register
	 * and/or update registration information.
	 */
	public enum RegistrationMode {
		/**
		 * AtLaunch and AfterIntervalInLaunches take effect inside setRegistrationMode(), 2 s after
		 * the call. AdHoc shows registration only when startRegistrationActivity() is called.
		 */
		RegistrationAtLaunch, RegistrationAfterIntervalInLaunches, RegistrationAdHoc
	}

	public void setRegistrationMode(RegistrationMode registrationMode);

	public RegistrationMode getRegistrationMode();
	
	public void setRegistrationRequired(boolean isRegistrationRequired);

	public boolean isRegistrationRequired();

	public void setRegistrationInterval(int registrationInterval);

	public int getRegistrationInterval();

	public void setShowingMultiAdView(boolean isShowingMultiAdView);

	public boolean isShowingMultiAdView();

	/**
	 * Returns false for keys outside the app's field list and for values that fail validation.
	 */
	public boolean setRegistrationData(String key, String value);

	public String getRegistrationData(String key);

	public void clearRegistrationStorage();

	public boolean hasValidRegistrationData();

	public void startRegistrationActivity();
	
	public void startMultiOfferActivity();

}
