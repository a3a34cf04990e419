/*
 * Singleton that runs the SDK. It is built once from an Application, reads the AppInfo config,
 * counts app launches in SharedPreferences and decides when to open the registration screen. An
 * AdView calls loadAd, which starts an async offer fetch. offerLoaded then starts a logo fetch for
 * each offer and posts impression stats, and logoLoaded hands the finished Ad back to its AdView.
 * Accepted offers are posted to the lead URL, or held in one pending slot while offline and sent
 * on the next loadAd. The chosen environment swaps the lead and stats base URLs.
 */
package com.belmetix.mobile.sdk;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.belmetix.mobile.models.Ad;
import com.belmetix.mobile.models.Offer;
import com.belmetix.mobile.sdk.activities.MultiOfferActivity;
import com.belmetix.mobile.sdk.activities.RegistrationActivity;
import com.belmetix.mobile.utilities.AppInfo;
import com.belmetix.mobile.utilities.FieldValidator;
import com.belmetix.mobile.utilities.LoadLogoAsyncTask;
import com.belmetix.mobile.utilities.LoadOfferAsyncTask;
import com.belmetix.mobile.utilities.PackageHelper;
import com.belmetix.mobile.utilities.PostAcceptedOfferAsyncTask;
import com.belmetix.mobile.utilities.PostAnalyticsUrlTask;
import com.belmetix.mobile.utilities.RegistrationStorage;

import java.util.Iterator;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;

/**
 * AdManager is a singleton that runs the Belmetix SDK. It handles server
 * communications, registration, and ad loading.
 * 
 */

public class AdManager implements LoadOfferAsyncTask.LoadOfferAsyncDelegate,
		LoadLogoAsyncTask.LoadImageAsyncDelegate, PostAcceptedOfferAsyncTask.PostAcceptedOfferDelegate, IAdManager {

	/**
	 * Environments
	 */
	public enum PflxEnvironment {
		DevelopmentEnvironment, StagingEnvironment, PreproductionEnvironment, ProductionEnvironment
	}

	/**
	 * Members that are shared among other SDK classes.
	 */
	protected static AdManager instance = null;

	public static final String DevelopmentLeadPostUrlString = "http://10.0.2.2:4567/bpost";
	public static final String StagingLeadPostUrlString = "http://app.stage.adnetwork.example/bpost";
	public static final String PreproductionLeadPostUrlString = "http://app.preprod.adnetwork.example/bpost";
	public static final String ProductionLeadPostUrlString = "https://app.adnetwork.example/bpost";
	// TODO: switch default?
    public static final String DefaultLeadPostUrlString = ProductionLeadPostUrlString;

	public static final String DevelopmentStatsPostUrlString = "http://10.0.2.2:4567/stats";
	public static final String StagingStatsPostUrlString = "http://stats.stage.adnetwork.example";
	public static final String PreproductionStatsPostUrlString = "http://stats.preprod.adnetwork.example";
	public static final String ProductionStatsPostUrlString = "http://stats.adnetwork.example";
	// TODO: switch default?
    public static final String DefaultStatsPostUrlString = ProductionStatsPostUrlString;

	public static final int DefaultAdRefreshIntervalMs = 60000;

	public static final int DefaultRegistrationInterval = 0;

	public static RegistrationMode DefaultRegistrationMode = RegistrationMode.RegistrationAdHoc;

	public static final boolean DefaultRegistrationRequired = false;

	public static final boolean DefaultShowingMultiAdView = true;

	public static final String LeadPostUrlStringKey = "LeadUrlString";

	/**
	 * Members that are private to this class.
	 */
	private static final String AppInfoPflxAdUrl = "pflexadsUrl";

	private static final String AppInfoPid = "pid";

	private static final String AppInfoSubSourceId = "subSourceId";

	private static final String AdPath = "ads";

	private static final String JsonPath = "json";

	private static final String DefaultAppInfoName = "AppInfo.json";

	private static final String KeystoreFilename = "BelmetixRegistrationData";

	/**
	 * Pseudo-attributes for the SDK.
	 * 
	 */
	private int refreshIntervalMs = DefaultAdRefreshIntervalMs;

	private int registrationInterval = DefaultRegistrationInterval;

	/**
	 * Constructor Attributes for the SDK.
	 */
	private RegistrationMode registrationMode = DefaultRegistrationMode;

	// TODO: May delete this.
	private boolean isRegistrationRequired = DefaultRegistrationRequired;

	// TODO: May delete this too?
	private boolean isShowingMultiAdView = DefaultShowingMultiAdView;

	/**
	 * Internal variables used for state keeping.
	 */
	private String leadUrlString = DefaultLeadPostUrlString;

	private String statsUrlString = DefaultStatsPostUrlString;

	private Application application = null;

    private AppInfo appInfo = null;

	private PackageHelper pkgHelper;

	private RegistrationStorage registrationStorage;

	// Offer accepted while offline, posted once the device is online again.
	private Offer pendingOffer = null;

	// //////////////////////////////////////////////
	// Singleton Pattern Methods
	// //////////////////////////////////////////////
	/**
	 * Return a singleton instance.
	 */
	static public IAdManager getInstance() {
		// Throws IllegalStateException when called before any createInstance, so the SDK must be
		// created, typically from the Application, before an AdView is inflated.
		if (instance == null)
			throw new IllegalStateException();
		return instance;
	}

	/**
	 * Create a singleton instance.
	 * 
	 * @param application
	 * @return singleton instance
	 */
	static public IAdManager createInstance(Application application) {
		// Once an instance exists the argument is ignored and the existing one is returned, so the
		// first Application passed in wins.
		if (instance == null) {
			instance = new AdManager(application, DefaultAppInfoName);
		}
		return instance;
	}
	
	/**
	 * Create a singleton instance
	 * 
	 * @param application
	 * @param appInfoName
	 * 		Specify alternate Pflx AppInfo filename
	 * @return singleton instance
	 */
	static public IAdManager createInstance(Application application, String appInfoName){
		// As above, a second call with a different appInfoName has no effect once an instance
		// exists.
		if( instance == null) {
			instance = new AdManager(application, appInfoName);
		}
		return instance;
	}

	/**
	 * Creates a singleton instance and optionally recreates it if it already
	 * exists.
	 * 
	 * @param application
	 * @param env
	 * @param forceRecreate
	 * @return singleton instance
	 */
	static protected IAdManager createInstance(Application application,
			PflxEnvironment env, boolean forceRecreate) {
		// With forceRecreate a fresh AdManager is always built. Without it, an existing instance
		// keeps its current URLs and env is ignored.
		if (forceRecreate) {
			// set to null, then see if block below will reset instance.
			instance = null;
		}

		if (instance == null) {
			instance = new AdManager(application, DefaultAppInfoName);
			// Only setEnvironment changes the URLs away from the production defaults.
			instance.setEnvironment(env);
		}
		return instance;
	}

	/**
	 * Same as getInstance(), but typed as AdManager.
	 * 
	 * @return singleton instance
	 */
	static public AdManager getAdManagerInstance() {
		if (instance == null)
			throw new IllegalStateException();
		return instance;
	}

	// //////////////////////////////////////////////
	// Protected Constructor - AdManager is a singleton.
	// //////////////////////////////////////////////
	protected AdManager(Application application, String appInfoName) {
		// Must be set first, because getContext reads it. A null application makes getContext
		// throw here.
		this.application = application;
		Context context = this.getContext();
		if (context != null) {
			pkgHelper = PackageHelper.createInstance(context);
			appInfo = AppInfo.createAppInfo(context, appInfoName);
			// Each construction counts as one launch, so a forced recreate counts another launch.
			incrementLaunchCount();
		}
	}

	// //////////////////////////////////////////////
	// Public API for client use (sort of.)
	// //////////////////////////////////////////////
	public void setRegistrationMode(RegistrationMode registrationMode) {
		this.registrationMode = registrationMode;
		// Example: interval 3 with a stored launch count of 6 gives 6 % 3 == 0, so registration
		// opens 2000 ms later. shouldLaunchOnInterval reads the in-memory registrationInterval
		// field, so setRegistrationInterval or getRegistrationInterval must run before this for a
		// stored interval to count.
		if (this.registrationMode == RegistrationMode.RegistrationAtLaunch) {
			launchRegistrationAfterMillis(2000);
		} else if (this.registrationMode == RegistrationMode.RegistrationAfterIntervalInLaunches
				&& shouldLaunchOnInterval(getLaunchCount())) {
			launchRegistrationAfterMillis(2000);
		}
	}

	public RegistrationMode getRegistrationMode() {
		return this.registrationMode;
	}

	public void setRegistrationRequired(boolean isRegistrationRequired) {
		this.isRegistrationRequired = isRegistrationRequired;
	}

	public boolean isRegistrationRequired() {
		return this.isRegistrationRequired;
	}

	public void setRegistrationInterval(int registrationInterval) {
		// A negative value is clamped to 0, which turns off interval-based registration.
		if (registrationInterval < 0) {
			registrationInterval = 0;
		}
		this.registrationInterval = registrationInterval;
		SharedPreferences.Editor editor = getSharedPreferencesEditor();
		if (editor != null) {
			editor.putInt("registrationInterval", registrationInterval);
			editor.commit();
		}
	}

	public int getRegistrationInterval() {
		SharedPreferences prefs = getSharedPreferences();
		if (prefs != null) {
			// Reading pulls the stored value back into the field, so a value saved by a past run
			// takes effect only after this is called.
			this.registrationInterval = prefs.getInt("registrationInterval", DefaultRegistrationInterval);
		}
		return this.registrationInterval;
	}

	public void setShowingMultiAdView(boolean isShowingMultiAdView) {
		this.isShowingMultiAdView = isShowingMultiAdView;
	}

	public boolean isShowingMultiAdView() {
		return this.isShowingMultiAdView;
	}

	public boolean setRegistrationData(String key, String value) {
		// The key must be one of AppInfo's ordered field names and must pass FieldValidator. Only
		// then is it stored and committed. On a failed validation the loop goes on, so both error
		// logs are written and false is returned.
		Iterator<String> iter = appInfo.getOrderedFieldNames().iterator();
		while (iter.hasNext()) {
			String fieldKey = iter.next();
			if (fieldKey.equals(key)) {
				if (FieldValidator.validate(key, value, true)) {
					RegistrationStorage storage = getRegistrationStorage();
					storage.put(key, value);
					storage.commit();
					return true;
				} else {
					Log.e("Belmetix SDK", "Validation failed for " + key
							+ ": " + value);
				}
			}
		}
		Log.e("Belmetix SDK", key
				+ " is not a valid registration storage type");
		return false;
	}

	public String getRegistrationData(String key) {
		return getRegistrationStorage().get(key);
	}

	public void clearRegistrationStorage() {
		getRegistrationStorage().clear();
	}

	public boolean hasValidRegistrationData() {
		// Valid means every ordered field name has a non-null stored value. An empty field list
		// counts as valid.
		boolean hasValidData = true;
		Iterator<String> iter = appInfo.getOrderedFieldNames().iterator();
		while (iter.hasNext()) {
			String required = iter.next();
			if (getRegistrationStorage().get(required) == null) {
				hasValidData = false;
				break;
			}
		}
		return hasValidData;
	}

	public void startRegistrationActivity() {
		if (application != null) {
			// The screen opens only when data is incomplete. NEW_TASK is required because the
			// start comes from the application context, not from an Activity.
			if (!hasValidRegistrationData()) {
				Context context = application.getApplicationContext();
				Intent intent = new Intent(context, RegistrationActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		}
	}
	
	public void startMultiOfferActivity() {
		if (application != null) {
			Context context = application.getApplicationContext();
			Intent intent = new Intent(context, MultiOfferActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The screen is always asked for a fixed count of 3 offers.
			intent.putExtra("offerCount", 3);
			context.startActivity(intent);
		}
	}

	// //////////////////////////////////////////////
	// Methods kept for external API compatibility but may potentially be used
	// internally or in other PF classes.
	// //////////////////////////////////////////////
	public PackageHelper getPkgHelper() {
		return pkgHelper;
	}

	// //////////////////////////////////////////////
	// Protected methods for this class and/or in-package use.
	// //////////////////////////////////////////////
	private void setEnvironment(PflxEnvironment environment) {
		switch (environment) {
		case DevelopmentEnvironment:
			setLeadUrlString(DevelopmentLeadPostUrlString);
			setStatsUrlString(DevelopmentStatsPostUrlString);
			break;
		case StagingEnvironment:
			setLeadUrlString(StagingLeadPostUrlString);
			setStatsUrlString(StagingStatsPostUrlString);
			break;
		case PreproductionEnvironment:
			setLeadUrlString(PreproductionLeadPostUrlString);
			setStatsUrlString(PreproductionStatsPostUrlString);
			break;
		case ProductionEnvironment:
			setLeadUrlString(ProductionLeadPostUrlString);
			setStatsUrlString(ProductionStatsPostUrlString);
			break;
		default:
			break;
		}
	}

	protected String getLeadUrlString() {
		return leadUrlString;
	}

	protected void setLeadUrlString(String leadUrlString) {
		this.leadUrlString = leadUrlString;
	}

	protected String getStatsUrlString() {
		return statsUrlString;
	}

	protected void setStatsUrlString(String statsUrlString) {
		this.statsUrlString = statsUrlString;
	}

	protected Application getApplication() {
		return this.application;
	}

	protected Context getContext() {
		return getApplication().getApplicationContext();
	}

	private void launchRegistrationAfterMillis(int ms) {
		// new Handler() binds to the calling thread's Looper, so setRegistrationMode must be
		// called on a thread that has one, such as the main thread.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				startRegistrationActivity();
			}
		}, ms);
	}

	public void loadAd(AdView adView) {
		new LoadOfferAsyncTask(this)
				.execute(Integer.valueOf(1), getAdUrl(), adView);
		// Each ad load also retries the one offer that was accepted while offline.
		handlePendingOffers();
	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network counts as offline.
		if (info != null) {
			return info.isConnected();
		}
		return false;
	}

	public boolean isOffline() {
		return !isOnline();
	}

	private void handlePendingOffers() {
		if (this.pendingOffer != null && isOnline()) {
			// The slot is cleared as soon as the post is started, not when it succeeds, so a
			// failed post is not retried.
			postAcceptedOfferNow(pendingOffer);
			pendingOffer = null;
		}

	}

	public int getRefreshIntervalMillis() {
		return this.refreshIntervalMs;
	}

	// An interval of 0 means registration is never launched on interval.
	protected boolean shouldLaunchOnInterval(int launchCount) {
		// Example with interval 3: counts 3, 6 and 9 return true, while 4 returns false. The
		// interval > 0 test comes before the modulo, so an interval of 0 never reaches a division
		// by zero.
		return (launchCount > 0 && this.registrationInterval > 0 && launchCount % this.registrationInterval == 0);
	}

	private void incrementLaunchCount() {
		// This is a read-modify-write on the preferences. The first recorded launch stores 1.
		setLaunchCount(getLaunchCount() + 1);
	}

	private void setLaunchCount(int count) {
		SharedPreferences.Editor editor = getSharedPreferencesEditor();
		if (editor != null) {
			editor.putInt("launchCount", count);
			editor.commit();
		}
	}

	protected int getLaunchCount() {
		SharedPreferences prefs = getSharedPreferences();
		// Defaults to 0 before any launch has been recorded.
		return prefs.getInt("launchCount", 0);
	}

	public String getAdHostString() {

		String retString = null;
		try {
			retString = appInfo.getString(AppInfoPflxAdUrl);

		} catch (JSONException e) {
			// A missing ad URL key in AppInfo yields null, which getAdUrl passes straight to
			// Uri.parse.
			retString = null;
		}
		return retString;
	}

	public String getAdUrl() {
		return getAdUrl(1);
	}

	public String getAdUrl(int offerCount) {
        Uri uri = null;
		try {
			// The result is the ad host, then /ads/json/<pid>, then the query
			// subSourceId=<value>&numOffers=<count>&version=2. getAdUrl() uses a count of 1.
			uri = Uri.parse(getAdHostString()).buildUpon()
					.appendPath(AdPath).appendPath(JsonPath).appendPath(Integer.toString(appInfo.getInt(AppInfoPid)))
					.appendQueryParameter(AppInfoSubSourceId, appInfo.getString(AppInfoSubSourceId))
					.appendQueryParameter("numOffers", Integer.toString(offerCount))
					.appendQueryParameter("version", "2")
					.build();
		} catch (JSONException e) {
			Log.e("Belmetix SDK", "Error parsing json", e);
		}
		// The result is null when a pid or subSourceId lookup throws JSONException.
		return uri != null ? uri.toString() : null;
	
	}

	// //////////////////////////////////////////////
	// Methods visible for testing or for in-package use only.
	// //////////////////////////////////////////////

	public RegistrationStorage getRegistrationStorage() {
		// Created lazily on first use and cached. Needs a non-null application at that point.
		if (registrationStorage == null) {
			registrationStorage = new RegistrationStorage(application
					.getApplicationContext(), KeystoreFilename);
		}
		return registrationStorage;
	}

	public Iterator<String> getRegistrationKeysIterator() {
		return getRegistrationStorage().keys().iterator();
	}

	public void trackImpressions(Offer[] offers) {
		for (int i = 0; i < offers.length; i++) {
			// Null entries are skipped inside trackImpression, so arrays holding nulls from a
			// partial load are fine.
			trackImpression(offers[i]);
		}
	}

	public void postAcceptedOffer(Offer offer) {
		if (isOnline()) {
			postAcceptedOfferNow(offer);
		} else {
			// Only one offer is held. A second acceptance while offline replaces the first.
			this.pendingOffer = offer;
		}
	}

	public void postAcceptedOfferNow(Offer offer) {
		// This object is passed twice: as the task's delegate and as the last execute argument.
		new PostAcceptedOfferAsyncTask(this).execute(leadUrlString, offer,
				this);
	}

	public void trackApplicationImpression() {
		// Produces <stats base>/imp/placement/<pid>, then /<subSourceId> when that value is
		// non-blank, then ?<current millis>. The millisecond value makes each request URL differ
		// from the one before.
		StringBuilder offerStatUrl = new StringBuilder(getStatsUrlString()).
		append("/imp/placement/").append(appInfo.getPid());

        String subSourceId = appInfo.getSubSourceId();
        if (subSourceId != null && subSourceId.trim().length() > 0) {
            offerStatUrl.append("/");
            offerStatUrl.append(subSourceId);
        }

		offerStatUrl.append("?");
		offerStatUrl.append(System.currentTimeMillis());
		
		postAnalyticsUrl(offerStatUrl.toString());
	}

	public void trackOfferClicked(Offer offer) {
		if (offer == null)
			return;
		
		// Same shape as the impression URL but under /click/offer/<oid>/<creativeId>. A missing
		// field shows up as -1 through Offer.getInt.
		StringBuilder offerStatUrl = new StringBuilder(getStatsUrlString()).
		append("/click/offer/").append(offer.getOid()).append("/").append(offer.getCreativeId());

        String subSourceId = appInfo.getSubSourceId();
        if (subSourceId != null && subSourceId.trim().length() > 0) {
            offerStatUrl.append("/");
            offerStatUrl.append(subSourceId);
        }

		offerStatUrl.append("?");
		offerStatUrl.append(System.currentTimeMillis());
		
		postAnalyticsUrl(offerStatUrl.toString());
	}

	public void trackImpression(Offer offer) {
		if (offer == null)
			return;
		
		StringBuilder offerStatUrl = new StringBuilder(getStatsUrlString()).
		append("/imp/offer/").append(offer.getOid()).append("/").append(offer.getCreativeId());

        String subSourceId = appInfo.getSubSourceId();
        if (subSourceId != null && subSourceId.trim().length() > 0) {
            offerStatUrl.append("/");
            offerStatUrl.append(subSourceId);
        }

		offerStatUrl.append("?");
		offerStatUrl.append(System.currentTimeMillis());
		
		postAnalyticsUrl(offerStatUrl.toString());
	}
	
	protected void postAnalyticsUrl(String urlString){
		try {
			// A RejectedExecutionException from a full executor is swallowed, so that stat is
			// dropped rather than thrown to the caller.
			new PostAnalyticsUrlTask()
				.execute(urlString);
		} catch (RejectedExecutionException e) {
		}
	}

	// //////////////////////////////////////////////
	// Constructor and accessors for testing.
	// //////////////////////////////////////////////
	protected AdManager() {
	}

	public AppInfo getAppInfo() {
		return appInfo;
	}

	protected void setAppInfo(AppInfo appInfo) {
		this.appInfo = appInfo;
	}
	
	//////////////////////////////////////////////
	// Public AsyncDelegate interface methods.
	// TODO: Delete these if possible.
	//////////////////////////////////////////////
	
	public void offerLoadCancelled() {
	}

	public void offerLoaded(Offer[] offers) {
		// One logo fetch per non-null offer, each wrapped in a new Ad. A rejected task is only
		// logged, and that offer is never displayed.
		for (int i = 0; i < offers.length; i++) {
            if (offers[i] != null) {
				try {
					new LoadLogoAsyncTask(this).execute(new Ad(offers[i]),
						getAdHostString());
				} catch (RejectedExecutionException e) {
					Log.e("Belmetix SDK", "Error loading logo", e);
				}
			}
		}
		// Impressions are posted as soon as offers arrive, whether or not their logos later load.
		if (offers.length > 0) {
			trackApplicationImpression();
			trackImpressions(offers);
		}
	}

	public void offerLoading() {
	}

	public void logoLoadCancelled() {
	}

	public void logoLoaded(Ad ad) {
		// The view comes from the Offer's adView field, so setAdView must have been called on the
		// offer before its logo finished loading.
		AdView adView = ad.getAdView();
		adView.display(ad);
	}

	public void logoLoading() {
	}

	public void offerPostCancelled() {
	}

	public void offerPosted(int result) {
	}

	public void offerPosting() {
	}

	protected SharedPreferences getSharedPreferences() {
		SharedPreferences prefs = null;
		// With no application this returns null. The editor helper and the interval and
		// launch-count methods check for that, but getLaunchCount does not.
		if (this.application != null) {
			// The private "Belmetix" preferences file holds launchCount and registrationInterval.
			prefs = this.application.getSharedPreferences(
					"Belmetix",
					Context.MODE_PRIVATE);
		}
		return prefs;
	}

	protected SharedPreferences.Editor getSharedPreferencesEditor() {
		SharedPreferences.Editor editor = null;
		SharedPreferences prefs = getSharedPreferences();
		if (prefs != null) {
			editor = prefs.edit();
		}
		return editor;
	}

}
