/*
 * An Android screen that lists several offers as checkable rows, lets the user confirm the checked
 * ones or decline them all, and links to the privacy policies. onCreate inflates the layout and
 * wires the decline text, the confirm button and the privacy text. It then fills the list from
 * saved state, from the launching intent's extras, or from an asynchronous load whose results
 * arrive through offerLoaded. Only addOffer adds to offerList and offerViewList, so index i in one
 * matches index i in the other; checked states and posted offers depend on that. Confirming needs
 * valid registration data; without it, MissingInfoActivity is started, and its result either
 * confirms again or declines.
 */
package com.belmetix.mobile.sdk.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmetix.mobile.models.Offer;
import com.belmetix.mobile.sdk.AdManager;
import com.belmetix.mobile.sdk.layouts.OfferListItem;
import com.belmetix.mobile.utilities.AppInfo;
import com.belmetix.mobile.utilities.DialogHelper;
import com.belmetix.mobile.utilities.LoadOfferAsyncTask;
import com.belmetix.mobile.utilities.PackageHelper;
import com.belmetix.mobile.utilities.PrivacyTextHelper;
import com.belmetix.mobile.utilities.StringHelper;
import com.belmetix.mobile.utilities.TextHelper;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiOfferActivity extends Activity 
	implements LoadOfferAsyncTask.LoadOfferAsyncDelegate
{

	/**
	 * Request code that lets onActivityResult recognise the result coming back from
	 * MissingInfoActivity.
	 */
	private static final int COMPLETE_MISSING_INFO_REQUEST = 1;
	/**
	 * Parallel to offerViewList: the offer at index i is shown by the row at the same index.
	 */
	private ArrayList<Offer> offerList = new ArrayList<Offer>();
	private ArrayList<OfferListItem> offerViewList = new ArrayList<OfferListItem>();
	
	private LinearLayout offerLayout;
	private TextView declineText;
	private Button confirmButton;
	private TextView privacyText;
	/**
	 * Divider margin in density-independent pixels; dividerPadPixels caches it converted to
	 * pixels, with 0 meaning not yet computed.
	 */
	private static final float DividerPadDIP = 4;
	private int dividerPadPixels = 0;

	boolean offersConfirmed = false;
	boolean offersDeclined = false;
	/**
	 * Per-row checked states read from a bundle, applied by index in restoreCheckedOffers; null
	 * when the bundle held none.
	 */
	boolean[] checkedOffers = null;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PackageHelper pkgHelper = PackageHelper.getInstance();
        // The layout, like the other views and drawables here, is looked up by name through
        // PackageHelper.
        setContentView(pkgHelper.getLayoutId("pflx_sdk_multi_offer"));
        
        // setupViews must run first, because setupOffers calls addOffer, which adds to
        // offerLayout, and updateConfirmButton, which uses confirmButton.
        setupViews();
        setupOffers(savedInstanceState);
        
		StringHelper helper = new StringHelper();
        setTitle(helper.getString("multi_offer_title"));
    }

	@Override
	protected void onSaveInstanceState(Bundle outState)	{
		super.onSaveInstanceState(outState);
		// After a confirm or a decline, no offers are saved; a confirm is saved instead, so a
		// recreated activity thanks again rather than showing the offers again.
		if (! didUserDeclineOrConfirmOffers()) {
			saveOffersInBundle(outState);
		}
		// Written every time, so a bundle that holds offers carries false here.
		outState.putBoolean("offersConfirmed", offersConfirmed);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Offers are restored in onCreate via setupOffers
	}

	private boolean didUserDeclineOrConfirmOffers()
	{
		return offersConfirmed || offersDeclined;
	}

	public Offer getOffer(int position)
	{
		return offerList.get(position);
	}

	/**
	 * Copies the offers into an array in list order, which is the same order as the rows.
	 */
	public Offer[] getOffers()
	{
		int offerCount = offerList.size();
		Offer[] offers = new Offer[offerCount];
		for (int i = 0; i < offerCount; i++) {
			offers[i] = getOffer(i);
		}
		return offers;
	}

	public OfferListItem getOfferView(int position)
	{
		return offerViewList.get(position);
	}
    
	/**
	 * Each offer gets a row followed by a divider, so offerLayout gains two children per offer.
	 */
	protected void addOffer(Offer offer)
	{
		OfferListItem item = createOfferView();

		// A tap toggles the row and then re-checks whether any row is still checked.
		item.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				OfferListItem item = (OfferListItem) v;
				item.toggleCheck();
				updateConfirmButton();
			}
		});

		item.setOffer(offer);
		
		offerList.add(offer);
		offerViewList.add(item);
		offerLayout.addView(item);
		offerLayout.addView(createDivider());
	}
    
	/**
	 * Enables confirm as soon as one checked row is found; with no rows or none checked it ends up
	 * disabled.
	 */
	protected void updateConfirmButton()
	{
		Iterator<OfferListItem> iter = offerViewList.iterator();
		while (iter.hasNext()) {
			OfferListItem item = iter.next();
			if (item.isChecked()) {
				confirmButton.setEnabled(true);
				return;
			}
		}
		confirmButton.setEnabled(false);
	}

    private View createDivider()
    {
        PackageHelper pkgHelper = PackageHelper.getInstance();
        View divider = new View(this);
        divider.setBackgroundResource(pkgHelper.getDrawableId("pflx_sdk_divider"));

        // Full width and one pixel high, with the cached padding above and below.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,1);
        int pad = getDividerPadPixels();
        params.setMargins(0, pad, 0, pad);
        divider.setLayoutParams(params);
        return divider;
    }

	/**
	 * Rounds to the nearest pixel: at density 2.0, 4 * 2.0 + 0.5 = 8.5, which truncates to 8; at
	 * density 1.5, 6.5 truncates to 6.
	 */
	private int getDividerPadPixels()
	{
		if (dividerPadPixels == 0) {
	        final float scale = this.getResources().getDisplayMetrics().density;
			dividerPadPixels = (int) (DividerPadDIP * scale + 0.5f);
		}
		return dividerPadPixels;
	}
	
	private OfferListItem createOfferView()
	{
        PackageHelper pkgHelper = PackageHelper.getInstance();
		// Inflated with no parent, and the cast requires the layout's root view to be an
		// OfferListItem.
		return (OfferListItem) View.inflate(
				this, pkgHelper.getLayoutId("pflx_sdk_offer_list_item"), null);
	}
    
    private void setupViews()
    {
        PackageHelper helper = PackageHelper.getInstance();
        StringHelper stringHelper = new StringHelper();
    
    	offerLayout = (LinearLayout) findViewById(helper.getItemId("pflx_multi_offers_layout"));
    
    	declineText = (TextView) findViewById(helper.getItemId("pflx_decline_text"));
    	declineText.setText(TextHelper.underlineText(stringHelper.getString("decline_multioffer_text")));
    	declineText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				offersDeclined();
			}
		});
    	
    	confirmButton = (Button) findViewById(helper.getItemId("pflx_confirm_button"));
    	confirmButton.setText(stringHelper.getString("confirm_multioffer_text"));
    	// Stays disabled until updateConfirmButton finds a checked row.
    	confirmButton.setEnabled(false);
    	confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				offersConfirmed();
			}
		});
    	
		privacyText = (TextView) findViewById(helper.getItemId("pflx_multi_privacy_policy"));
		PrivacyTextHelper.stylePrivacyTextView(privacyText);
		privacyText.setText(PrivacyTextHelper.getBelmetixPrivacyText());
		privacyText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startPrivacyPolicyActivity();
			}
		});
    }

    /**
     * Passes each offer's privacy URL, in list order, as the "PrivacyUrls" extra, with the
     * Belmetix policy URL as the intent data.
     */
    protected void startPrivacyPolicyActivity()
	{
    	Intent intent = new Intent(this, PrivacyPolicyActivity.class);
    	String[] privacyUrls = new String[offerList.size()];
    	for (int i = 0; i < offerList.size(); i++) {
    		privacyUrls[i] = offerList.get(i).getPrivacyUrl();
    	}
		intent.setData(Uri.parse(PrivacyTextHelper.BelmetixPrivacyPolicyUrl));
		intent.putExtra("PrivacyUrls", privacyUrls);
		startActivity(intent);
	}

    /**
     * Checked offers are posted before the flag is set and the dialog shown; with no registration
     * data nothing is posted until MissingInfoActivity returns.
     */
    protected void offersConfirmed() {
		AdManager adMgr = AdManager.getAdManagerInstance();
		if (adMgr.hasValidRegistrationData()) {
			postSelectedOffers();
			// Set before the dialog so that onSaveInstanceState stores the confirm instead of the
			// offers if the activity is recreated while the dialog is open.
			offersConfirmed = true;
			thankAndFinish();
		}
		else {
			startActivityForResult(new Intent(this, MissingInfoActivity.class),
				COMPLETE_MISSING_INFO_REQUEST);
		}
	}
    
    protected void offersDeclined()
    {
    	// A decline posts nothing; it only marks the flag and closes the screen.
    	offersDeclined = true;
    	finish();
    }

	protected void thankAndFinish()
	{
		AdManager adManager = AdManager.getAdManagerInstance();
		AppInfo appInfo = adManager.getAppInfo();
        StringHelper helper = new StringHelper();

        // The activity stays open behind this dialog until its positive button calls finish.
        AlertDialog dialog = DialogHelper.getConfirmationBuilder(
        		this, appInfo.getOffer())
           	       .setPositiveButton(
           	    		helper.getString("return_to_application"), 
           	    		new DialogInterface.OnClickListener() {
           	           public void onClick(DialogInterface dialog, int which) {
           	                   MultiOfferActivity.this.finish();
           	           }
           	       })
           	       .create();
        dialog.show();
	}

    /**
     * Relies on the index match between offerViewList and offerList to post the offer behind each
     * checked row.
     */
    private void postSelectedOffers() {
		AdManager adMgr = AdManager.getAdManagerInstance();
		for (int i = 0; i < offerViewList.size(); i++) {
			OfferListItem item = offerViewList.get(i);
			if (item.isChecked()) {
				adMgr.postAcceptedOffer(offerList.get(i));
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode,
                                    int resultCode, 
                                    Intent data)
    {
		if (requestCode == COMPLETE_MISSING_INFO_REQUEST)
		{
			// RESULT_OK re-runs offersConfirmed, which checks the registration data again; any
			// other result, including a cancel, counts as a decline.
			if(resultCode == Activity.RESULT_OK)
				offersConfirmed();
			else
				offersDeclined();
		}
	}

	/**
	 * A recreated activity whose offers were confirmed only shows the thank-you dialog again.
	 * Otherwise offers come from the saved state first, then from the launching intent's extras,
	 * and only when neither holds an "offers" string are they fetched over the network. Checked
	 * states are reapplied only after the offers exist, because they are matched to the offer views
	 * by index.
	 */
	private void setupOffers(Bundle savedInstanceState)
	{
		if (savedInstanceState != null && savedInstanceState.getBoolean("offersConfirmed")) {
			offersConfirmed = true;
			thankAndFinish();
			return;
		}
		boolean didSetupOffers = setupOffersFromBundle(savedInstanceState);
		if (!didSetupOffers) {
			// setupOffersFromBundle replaces checkedOffers from every bundle it reads, so when
			// this second read happens the extras' checked states win.
			didSetupOffers = setupOffersFromBundle(getIntent().getExtras());
		}
		if (! didSetupOffers) {
			Bundle bundle = getIntent().getExtras();
			// The number of offers to request comes from the "offerCount" extra, and a missing key
			// reads as 0.
			int offerCount = bundle.getInt("offerCount");
			loadOffers(offerCount);
		}
		// After an asynchronous load the rows do not exist yet, so nothing is checked here and the
		// confirm button stays disabled.
		restoreCheckedOffers();
		updateConfirmButton();
		// Removes the offers from the saved bundle once they have been turned into rows.
		clearOffersInBundle(savedInstanceState);
	}

	private void restoreCheckedOffers()
	{
		// Indexed by row, so the array needs an entry for each row; saveOffersInBundle writes
		// exactly one per row.
		if (checkedOffers != null) {
			for (int i = 0; i < offerViewList.size(); i++) {
				getOfferView(i).setChecked(checkedOffers[i]);
			}
		}
	}

	/**
	 * Returns true only when an "offers" string was present and every entry parsed; on a
	 * JSONException, offers already added stay in the list and false is returned.
	 */
	private boolean setupOffersFromBundle(Bundle bundle)
	{
		boolean didSetupOffers = false;
		if (bundle == null) return didSetupOffers;

		// Read before the offers are checked, so it is replaced even when this bundle holds no
		// offers.
		checkedOffers = bundle.getBooleanArray("checkedOffers");

		try {
			if (bundle != null) {
				String jsonString = bundle.getString("offers");
				if (jsonString != null) {
					JSONArray jarray = new JSONArray(jsonString);
					for (int i = 0; i < jarray.length(); i++) {
						// Each array element is itself JSON text, read as a string and then parsed
						// into an object for the Offer constructor.
						String json = jarray.getString(i);
						addOffer(new Offer(new JSONObject(json)));
					}
					didSetupOffers = true;
				}
			}
		}
		catch (JSONException e) {
			Log.e("Belmetix SDK", "Error recovering checked offers from bundle", e);
		}

		return didSetupOffers;
	}

	private void saveOffersInBundle(Bundle bundle)
	{
		JSONArray jarray = new JSONArray();
		for (Offer offer : getOffers()) {
			// Read back by setupOffersFromBundle with getString and JSONObject, so each stored
			// element has to be JSON text for an offer.
			jarray.put(offer);
		}
		bundle.putString("offers", jarray.toString());
		
		// One flag per row in row order, matching the offers written above.
		boolean[] checkedOffers = new boolean[offerViewList.size()];
		for (int i = 0; i < offerViewList.size(); i++) {
			checkedOffers[i] = getOfferView(i).isChecked();
		}
		bundle.putBooleanArray("checkedOffers", checkedOffers);
	}
	
	private void clearOffersInBundle(Bundle bundle)
	{
		if (bundle == null) return;
		// Overwrites the saved offers with null, so a later read of this bundle finds no offers.
		bundle.putString("offers", null);
	}
	
	/**
	 * Builds the ad URL for the requested count and starts LoadOfferAsyncTask with this activity
	 * as its delegate; the results come back through offerLoaded.
	 */
	private void loadOffers(int offerCount)
	{
		AdManager adMgr = AdManager.getAdManagerInstance();
		String urlString = adMgr.getAdUrl(offerCount);
		new LoadOfferAsyncTask(this)
        	.execute(offerCount, urlString, null);		
	}

	/**
	 * Left empty; it is only needed to implement the delegate interface.
	 */
	public void offerLoadCancelled()
	{
	}

	/**
	 * Null entries are skipped, but impressions are tracked whenever the array is non-empty, even
	 * if every entry is null, and trackImpressions receives the whole array.
	 */
	public void offerLoaded(Offer[] offers)
	{
		for (int i = 0; i < offers.length; i++) {
			if (offers[i] != null) {
				addOffer(offers[i]);
			}
		}
		if (offers.length > 0) {
			AdManager adMgr = AdManager.getAdManagerInstance();
			adMgr.trackApplicationImpression();
			adMgr.trackImpressions(offers);
		}
	}

	/**
	 * Left empty; it is only needed to implement the delegate interface.
	 */
	public void offerLoading()
	{
	}
	
}
