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
 * Process-wide singleton. It holds the SDK settings and receives the callbacks of the offer, logo
 * and post tasks.
 */
public class AdManager implements LoadOfferAsyncTask.LoadOfferAsyncDelegate, LoadLogoAsyncTask.LoadImageAsyncDelegate, PostAcceptedOfferAsyncTask.PostAcceptedOfferDelegate, IAdManager {

	protected static AdManager instance = null;
	
	public static enum PflxEnvironment {
		DevelopmentEnvironment,
		StagingEnvironment,
		PreproductionEnvironment,
		ProductionEnvironment
	};
	
	public static final String DevelopmentLeadPostUrlString        = "http://10.0.2.2:4567/bpost";
	public static final String StagingLeadPostUrlString            = "http://app.stage.leadhost.example/bpost";
	public static final String PreproductionLeadPostUrlString      = "http://app.preprod.leadhost.example/bpost";
	public static final String ProductionLeadPostUrlString         = "https://app.leadhost.example/bpost";
	public static final String DefaultLeadPostUrlString            = ProductionLeadPostUrlString;
	
	public static final String DevelopmentStatsPostUrlString       = "http://10.0.2.2:4567/stats";
	public static final String StagingStatsPostUrlString           = "http://stats.stage.leadhost.example";
	public static final String PreproductionStatsPostUrlString     = "http://stats.preprod.leadhost.example";
	public static final String ProductionStatsPostUrlString        = "http://stats.adstats.example";
	public static final String DefaultStatsPostUrlString           = ProductionStatsPostUrlString;
	
	public static final int DefaultAdRefreshIntervalMs           = 60 * 1000;
	public static final int DefaultRegistrationInterval          = 0;
	public static IAdManager.RegistrationMode DefaultRegistrationMode = RegistrationMode.RegistrationAdHoc;
	public static final boolean DefaultRegistrationRequired      = false;
	public static final boolean DefaultShowingMultiAdView        = true;
	public static final String LeadPostUrlStringKey                = "LeadUrlString";
	
	private static final String AppInfoPflxAdUrl      = "pflexadsUrl";
	private static final String AppInfoPid            = "pid";
	private static final String AppInfoSubSourceId    = "subSourceId";
	
	private static final String AdPath                = "ads";
	private static final String JsonPath              = "json";
	
	private static final String DefaultAppInfoName = "AppInfo.json";
	private static final String KeystoreFilename = "BelmetixRegistrationData";
	
	private int refreshIntervalMs = DefaultAdRefreshIntervalMs;
	private int registrationInterval = DefaultRegistrationInterval;
	private RegistrationMode registrationMode = DefaultRegistrationMode;
	private boolean isRegistrationRequired = DefaultRegistrationRequired;
	private boolean isShowingMultiAdView = DefaultShowingMultiAdView;
	private String leadUrlString = DefaultLeadPostUrlString;
	private String statsUrlString = DefaultStatsPostUrlString;
	
	private Application application = null;
	private AppInfo appInfo = null;
	private PackageHelper pkgHelper;
	private RegistrationStorage registrationStorage;

	private Offer pendingOffer = null;

	/**
	 * Throws IllegalStateException until one of the createInstance methods has run.
	 */
	public static IAdManager getInstance() {
		if (instance == null ) {
			throw new IllegalStateException();
		}
		return instance;
	}

	/**
	 * The first call wins. Later calls return the existing instance and ignore their arguments.
	 */
	public static IAdManager createInstance(Application application) {
		if (instance == null) {
			instance = new AdManager(application,DefaultAppInfoName);
		}
		return instance;
	}
	
	public static IAdManager createInstance(Application application,String appInfoName) {
		if (instance == null) {
			instance = new AdManager(application,appInfoName);
		}
		return instance;
	}
	
	/**
	 * With force, the old instance is dropped and a new one is built. The environment is applied
	 * only when a new instance is built.
	 */
	protected static IAdManager createInstance(Application application,PflxEnvironment env, boolean force) {
		if (force) {
			instance = null;
		}
		if (instance == null) {
			instance = new AdManager(application,DefaultAppInfoName);
			instance.setEnvironment(env);
		}

		return instance;
	}
	
	public static AdManager getAdManagerInstance() {
		if (instance == null ) {
			throw new IllegalStateException();
		}
		return instance;
	}
	
	/**
	 * Each construction counts one launch, so a forced re-creation also adds to the launch count.
	 */
	protected AdManager(final Application application,String appInfoName) {
		this.application = application;
		Context context = getContext();
		if (context != null) {
		    pkgHelper = PackageHelper.createInstance(context);
		    appInfo = AppInfo.createAppInfo(context,appInfoName);
		    
		    incrementLaunchCount();
		}
	}
	
	/**
	 * Interval mode tests the registrationInterval field, not the saved preference. Call
	 * setRegistrationInterval or getRegistrationInterval first, or the default 0 means
	 * registration never starts.
	 */
	@Override
	public void setRegistrationMode(RegistrationMode registrationMode) {
		this.registrationMode = registrationMode;
		if ( registrationMode == RegistrationMode.RegistrationAtLaunch) {
			launchRegistrationAfterMillis(2000);
		} else if ( registrationMode == RegistrationMode.RegistrationAfterIntervalInLaunches) {
			if ( shouldLaunchOnInterval(getLaunchCount()) ) {
				launchRegistrationAfterMillis(2000);
			}
		}
	}
	
	@Override
	public RegistrationMode getRegistrationMode() {
		return registrationMode;
	}
	
	@Override
	public void setRegistrationRequired(boolean isRegistrationRequired) {
		this.isRegistrationRequired = isRegistrationRequired;
	}
	
	@Override
	public boolean isRegistrationRequired() {
		return isRegistrationRequired;
	}
	
	/**
	 * A negative interval is stored as 0, which turns interval launching off.
	 */
	@Override
	public void setRegistrationInterval(int registrationInterval) {
		if ( registrationInterval < 0) {
			registrationInterval = 0;
		}
		this.registrationInterval = registrationInterval;
		SharedPreferences.Editor editor = getSharedPreferencesEditor();
		if (editor != null) {
			editor.putInt("registrationInterval",registrationInterval);
			editor.commit();
		}


	}
	
	/**
	 * Reloads the saved value and overwrites the field with it.
	 */
	@Override
	public int getRegistrationInterval() {
		SharedPreferences prefs = getSharedPreferences();
		if (prefs != null) {
			registrationInterval = prefs.getInt("registrationInterval",DefaultRegistrationInterval);
		}
		return registrationInterval;
	}
	
	@Override
	public void setShowingMultiAdView(boolean isShowingMultiAdView) {
		this.isShowingMultiAdView = isShowingMultiAdView;
	}
	
	@Override
	public boolean isShowingMultiAdView() {
		return isShowingMultiAdView;
	}
	
	/**
	 * The key must be one of the appInfo field names. A known key that fails validation logs twice
	 * and returns false. Only a validated value is stored.
	 */
	@Override
	public boolean setRegistrationData(String key, String value) {
		for (final Iterator<String> iter = appInfo.getOrderedFieldNames().iterator(); iter.hasNext();) {
			String fieldKey = iter.next();
			if (fieldKey.equals(key)) {
				if (FieldValidator.validate(key, value, true)){
					RegistrationStorage storage = getRegistrationStorage();
					storage.put(key, value);
					storage.commit();
					return true;
				}
				Log.e("Belmetix SDK", "Validation failed for " + key + ": " + value);
			}
		}
		Log.e("Belmetix SDK", key + " is not a valid registration storage type");
		return false;
	}
	
	@Override
	public String getRegistrationData(String key) {
		return getRegistrationStorage().get(key);
	}
	
	@Override
	public void clearRegistrationStorage() {
		getRegistrationStorage().clear();
	}
	
	/**
	 * True only when every field name has a stored value. An empty field list gives true.
	 */
	@Override
	public boolean hasValidRegistrationData() {
		for (final Iterator<String> iter = appInfo.getOrderedFieldNames().iterator(); iter.hasNext();) {
			String required = iter.next();
			if (getRegistrationStorage().get(required) == null) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Does nothing when registration data is already complete. NEW_TASK is needed because the
	 * start comes from the application context.
	 */
	@Override
	public void startRegistrationActivity() {
		if (application != null) {
			if (!hasValidRegistrationData()) {
				Context context = application.getApplicationContext();
				Intent intent = new Intent(context,RegistrationActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		}
	}
	
	@Override
	public void startMultiOfferActivity() {
		if (application != null) {
			Context context = application.getApplicationContext();
			Intent intent = new Intent(context,MultiOfferActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("offerCount",3);
			context.startActivity(intent);
		}
	}
	
	public PackageHelper getPkgHelper() {
		return pkgHelper;
	}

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
		return application;
	}
	
	protected Context getContext() {
	    return getApplication().getApplicationContext();
	}
	
	/**
	 * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
	 * one, such as the main thread.
	 */
	private void launchRegistrationAfterMillis(int ms) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				startRegistrationActivity();
			}
		}, ms);
	}
	
	/**
	 * Each ad load also retries an accepted offer that was held back while offline.
	 */
	public void loadAd(AdView adView) {
		new LoadOfferAsyncTask(this).execute(1,getAdUrl(),adView);
		handlePendingOffers();
	}
	
	public boolean isOnline() {
		ConnectivityManager cm =
		        (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();

		return info != null ? info.isConnected() : false;
	}

	public boolean isOffline() {
		return !isOnline();
	}

	/**
	 * Only one pending offer is kept, and it is cleared once handed to the post task.
	 */
	private void handlePendingOffers() {
		if (pendingOffer != null && isOnline()) {
			postAcceptedOfferNow(pendingOffer);
			pendingOffer = null;
		}
	}
	
	public int getRefreshIntervalMillis() {
		return refreshIntervalMs;
	}
	
	// An interval of 0 means registration is never launched on an interval
	protected boolean shouldLaunchOnInterval(int launchCount) {
		// Example: with interval 3, launches 3, 6 and 9 qualify and launch 4 does not.
		return registrationInterval>0 && launchCount>0 && launchCount%registrationInterval==0;
	}

	private void incrementLaunchCount() {
		setLaunchCount(getLaunchCount() + 1);
	}

	private void setLaunchCount(int value) {
		SharedPreferences.Editor editor = getSharedPreferencesEditor();
		if (editor != null) {
			editor.putInt("launchCount",value);
			editor.commit();
		}

	}
	
	protected int getLaunchCount() {
		SharedPreferences prefs = getSharedPreferences();
		// Gives 0 before any launch is saved. The constructor makes the first launch 1.
		int count = prefs.getInt("launchCount",0);
		return count;
	}

	public String getAdHostString() {
		String host = null;
		try {
			host = appInfo.getString(AppInfoPflxAdUrl);
		} catch (JSONException e) {
			host = null;
		}
		return host;
	}
	
	public String getAdUrl() {
		return getAdUrl(1);
	}
	
	/**
	 * Builds host/ads/json/<pid>?subSourceId=..&numOffers=N&version=2. It returns null when pid or
	 * subSourceId cannot be read from appInfo.
	 */
	public String getAdUrl(int offerCount) {
		Uri uri = null;
		try {
			uri = Uri.parse(getAdHostString()).buildUpon()
					.appendPath(AdPath)
					.appendPath(JsonPath)
					.appendPath(Integer.toString(appInfo.getInt(AppInfoPid)))
					.appendQueryParameter(AppInfoSubSourceId, appInfo.getString(AppInfoSubSourceId))
					.appendQueryParameter("numOffers", Integer.toString(offerCount))
					.appendQueryParameter("version","2")
					.build();
		} catch (JSONException e) {
			// Can't parse JSON
			Log.e("Belmetix SDK","Error parsing json", e);
		}
		
		return (uri != null ? uri.toString() : null);
	}
	
	/**
	 * Created on first use, so it needs a non-null application by then.
	 */
	public RegistrationStorage getRegistrationStorage() {
		if (registrationStorage == null) {
			registrationStorage = new RegistrationStorage(application.getApplicationContext(),KeystoreFilename);
		}
		return registrationStorage;
	}
	
	public Iterator<String> getRegistrationKeysIterator() {		
		return getRegistrationStorage().keys().iterator();
	}
	
	public void trackImpressions(Offer[] offers) {
		for(int i = 0; i < offers.length; i++) {
			trackImpression(offers[i]);
		}
	}
	
	/**
	 * While offline the offer replaces any earlier pending one.
	 */
	public void postAcceptedOffer(Offer offer) {
		if (isOnline()) {
			postAcceptedOfferNow(offer);
		} else {
			pendingOffer = offer;
		}
	}

	public void postAcceptedOfferNow(Offer offer) {
		new PostAcceptedOfferAsyncTask(this).execute(leadUrlString,offer,this);		
	}
	
	/**
	 * The time in the query makes each request URL distinct. A subsource segment is added only
	 * when it is non-blank.
	 */
	public void trackApplicationImpression() {
		StringBuilder offerStatUrl = new StringBuilder(getStatsUrlString());
		offerStatUrl.append("/imp/placement/");
		offerStatUrl.append(appInfo.getPid());
		if (appInfo.getSubSourceId() != null && appInfo.getSubSourceId().trim().length() > 0) {
			offerStatUrl.append("/");
			offerStatUrl.append(appInfo.getSubSourceId());
		}
		offerStatUrl.append("?");
		offerStatUrl.append(System.currentTimeMillis());
		
		postAnalyticsUrl(offerStatUrl.toString());
		
	}
	
	/**
	 * A null offer is ignored. A missing oid or creativeId shows up as -1 in the path.
	 */
	public void trackOfferClicked(Offer offer){
		if( offer == null){return;}
		
		StringBuilder offerStatUrl = new StringBuilder(getStatsUrlString());
		offerStatUrl.append("/click/offer/");
		offerStatUrl.append(offer.getOid());
		offerStatUrl.append("/");
		offerStatUrl.append(offer.getCreativeId());
		
		if (appInfo.getSubSourceId() != null && appInfo.getSubSourceId().trim().length() > 0) {
			offerStatUrl.append("/");
			offerStatUrl.append(appInfo.getSubSourceId());
		}
		offerStatUrl.append("?");
		offerStatUrl.append(System.currentTimeMillis());
		
		postAnalyticsUrl(offerStatUrl.toString());
	}
	
	public void trackImpression(Offer offer){
		if( offer == null){return;}
		
		StringBuilder offerStatUrl = new StringBuilder(getStatsUrlString());
		offerStatUrl.append("/imp/offer/");
		offerStatUrl.append(offer.getOid());
		offerStatUrl.append("/");
		offerStatUrl.append(offer.getCreativeId());
		
		if (appInfo.getSubSourceId() != null && appInfo.getSubSourceId().trim().length() > 0) {
			offerStatUrl.append("/");
			offerStatUrl.append(appInfo.getSubSourceId());
		}
		offerStatUrl.append("?");
		offerStatUrl.append(System.currentTimeMillis());
		
		postAnalyticsUrl(offerStatUrl.toString());
	}
	
	/**
	 * When the executor rejects the task, the stat is dropped without notice.
	 */
	protected void postAnalyticsUrl(String urlString){
		try {
			new PostAnalyticsUrlTask().execute(urlString);
		} catch (RejectedExecutionException e) {}
	}

	@Override
	public void offerLoadCancelled() {
		
	}

	/**
	 * Starts one logo task per non-null offer. Impressions are sent only when the array is
	 * non-empty. Null entries are skipped by trackImpression.
	 */
	@Override
	public void offerLoaded(Offer[] offers) {
		for(int i = 0; i < offers.length; i++) {
			if(offers[i] != null) {
				try {
					new LoadLogoAsyncTask(this).execute(new Ad(offers[i]),getAdHostString());
				} catch (RejectedExecutionException e) {
				}	
			}			
		}		
		
		if( offers.length > 0 ){
			trackApplicationImpression();
			trackImpressions(offers);
		}
	}

	@Override
	public void offerLoading() {
		
	}

	@Override
	public void logoLoadCancelled() {
		
	}

	/**
	 * The logo callback decides where the ad is shown, through the AdView carried by the ad.
	 */
	@Override
	public void logoLoaded(Ad ad) {
		AdView adView = ad.getAdView();
		adView.display(ad);
	}

	@Override
	public void logoLoading() {
		
	}

	@Override
	public void offerPostCancelled() {
		
	}

	@Override
	public void offerPosted(int result) {
		
	}

	@Override
	public void offerPosting() {
		
	}
	
	/**
	 * Returns null when there is no application, so callers must check before use.
	 */
	protected SharedPreferences getSharedPreferences() {
		SharedPreferences prefs = null;
		if (this.application != null) {
			prefs = application.getSharedPreferences("Belmetix", Context.MODE_PRIVATE);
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

	/**
	 * @return the appInfo
	 */
	public AppInfo getAppInfo() {
		return appInfo;
	}

	/**
	 * @param appInfo the appInfo to set
	 */
	protected void setAppInfo(AppInfo appInfo) {
		this.appInfo = appInfo;
	}

	/**
	 * Leaves application, appInfo and the helpers null.
	 */
	protected AdManager(){
	}
}
