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

public class MultiOfferActivity extends Activity implements LoadOfferAsyncTask.LoadOfferAsyncDelegate 
{
	/**
	 * Vertical margin above and below each divider, in density-independent pixels.
	 */
	private static final float DividerPadDIP = 4.0f;
	
	private static final int COMPLETE_MISSING_INFO_REQUEST = 1;
	
	private ArrayList<Offer> offerList = new ArrayList<Offer>();
	private ArrayList<OfferListItem> offerViewList = new ArrayList<OfferListItem>();
	
	private LinearLayout offerLayout;
	private TextView declineText;
	private TextView privacyText;
	private Button confirmButton;
	
	private int dividerPadPixels = 0;
	
	boolean offersConfirmed = false;
	boolean offersDeclined = false;
	
	/*
	 * Hack for restoring state from a bundle
	 */
	boolean[] checkedOffers = null;
	
	/**
	 * The saved bundle is tried first, then the intent extras, and only then a network load. This
	 * way a rotation does not fetch the offers again.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        //Set up the user interface for this activity
		PackageHelper pkgHelper = PackageHelper.getInstance();
        setContentView(pkgHelper.getLayoutId("pflx_sdk_multi_offer"));
        setupViews();
        
        setupOffers(savedInstanceState);
        
        StringHelper helper = new StringHelper();
        setTitle(helper.getString("multi_offer_title"));
    }
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Nothing is saved once the user has confirmed or declined, so the finished offer list is
		// not restored.
		if (!didUserDeclineOrConfirmOffers()) {
			saveOffersInBundle(outState);
		}
	}
	
	/**
	 * This is left empty on purpose. Restoring is done in onCreate through setupOffers, and the
	 * default restore must not run again afterwards.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

	}
	
	private boolean didUserDeclineOrConfirmOffers() {
		return offersConfirmed || offersDeclined;
	}
	
    public Offer getOffer(int position)
    {
    	return offerList.get(position);
    }
    
    public Offer[] getOffers()
    {
        int offerCount = offerList.size();
        Offer[] offers = new Offer[offerCount];
        for (int i = 0; i < offerCount; ++i) {
            offers[i] = getOffer(i);
        }
        return offers;
    }
    
    public OfferListItem getOfferView(int position)
    {
    	return offerViewList.get(position);
    }
    
    /**
     * Each offer gets one list item and one divider. offerList and offerViewList grow together, so
     * index i in one always matches index i in the other.
     */
    protected void addOffer(Offer offer)
    {
    	OfferListItem item = createOfferView();
    	item.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				((OfferListItem)v).toggleCheck();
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
     * The confirm button is enabled only while at least one offer is checked. With no offers it
     * stays disabled.
     */
    protected void updateConfirmButton()
    {
    	boolean buttonEnabled = false;
    	
    	Iterator<OfferListItem> iter = offerViewList.iterator();
    	while (iter.hasNext()) {
    		OfferListItem item = iter.next();
    		if (item.isChecked()) {
    			buttonEnabled = true;
    			break;
    		}
    	}
    	
    	confirmButton.setEnabled(buttonEnabled);
    }
    
    private View createDivider()
    {
		PackageHelper pkgHelper = PackageHelper.getInstance();
    	
		View divider = new View(this);
		divider.setBackgroundResource(pkgHelper.getDrawableId("pflx_sdk_divider"));
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1);
		
		int pad = getDividerPadPixels();
		
		params.setMargins(0, pad, 0, pad);
		divider.setLayoutParams(params);
		
		return divider;
    }
    
    /**
     * The result is cached, and 0 means it has not been computed yet. For example, a density of
     * 1.5 gives 4 * 1.5 + 0.5 = 6.5, which truncates to 6 px.
     */
    private int getDividerPadPixels()
    {
    	if (dividerPadPixels == 0) {
        	float scale = getResources().getDisplayMetrics().density;
    		dividerPadPixels = (int) (MultiOfferActivity.DividerPadDIP * scale + 0.5f);
    	}
    	
    	return dividerPadPixels;
    }
    
    private OfferListItem createOfferView()
    {
		PackageHelper pkgHelper = PackageHelper.getInstance();
        return (OfferListItem) View.inflate(this, pkgHelper.getLayoutId("pflx_sdk_offer_list_item"), null);
    }
	
    private void setupViews()
    {
		PackageHelper helper = PackageHelper.getInstance();
		StringHelper stringHelper = new StringHelper();
		
    	offerLayout = (LinearLayout)findViewById(helper.getItemId("pflx_multi_offers_layout"));
    	
        declineText = (TextView)findViewById(helper.getItemId("pflx_decline_text"));
        declineText.setText(TextHelper.underlineText(stringHelper.getString("decline_multioffer_text")));
        declineText.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	offersDeclined();
            }
        });
        
        confirmButton = (Button)findViewById(helper.getItemId("pflx_confirm_button"));
        confirmButton.setText(stringHelper.getString("confirm_multioffer_text"));
        confirmButton.setEnabled(false);
        confirmButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                offersConfirmed();
            }
        });
        
        privacyText = (TextView)findViewById(helper.getItemId("pflx_multi_privacy_policy"));
        PrivacyTextHelper.stylePrivacyTextView(privacyText);
        privacyText.setText(PrivacyTextHelper.getBelmetixPrivacyText());
        privacyText.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
			{
				startPrivacyPolicyActivity();
			}
		});
    }
    
    protected void startPrivacyPolicyActivity()
    {
        Intent intent = new Intent(this, PrivacyPolicyActivity.class);
        
        // Entries come from getPrivacyUrl and may be null if an offer has none.
        String[] privacyUrls = new String[offerList.size()];
        for (int i = 0; i < offerList.size(); ++i)
        {
        	privacyUrls[i] = offerList.get(i).getPrivacyUrl();
        }
        intent.setData(Uri.parse("http://www.adsdk.example/privacy_policy.jsf"));
        intent.putExtra("PrivacyUrls", privacyUrls);

        startActivity(intent);
    }
        
    /**
     * If registration data is incomplete, the missing fields are requested first. onActivityResult
     * then calls this method again when they are supplied.
     */
    protected void offersConfirmed()
    {
        AdManager adMgr = AdManager.getAdManagerInstance();
        if (adMgr.hasValidRegistrationData()) {
            postSelectedOffers();
            offersConfirmed = true;
            thankAndFinish();
        }
        else {
        	startActivityForResult(
        			new Intent(this, MissingInfoActivity.class),
        			COMPLETE_MISSING_INFO_REQUEST);
        }
    }
    
    protected void offersDeclined()
    {
    	offersDeclined = true;
    	finish();
    }
    
    protected void thankAndFinish()
    {
    	AdManager adManager = AdManager.getAdManagerInstance();
    	AppInfo appInfo = adManager.getAppInfo();
    	StringHelper helper = new StringHelper();

    	AlertDialog dialog = DialogHelper.getConfirmationBuilder(this, appInfo.getOffer())
    			.setPositiveButton(
    					helper.getString("return_to_application"),
    					new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog, int which) {
    							finish();
    						}
    					}
    			).create();
    	dialog.show();
    }
    
    /**
     * This relies on the list item at index i belonging to the offer at the same index.
     */
    private void postSelectedOffers()
    {
        AdManager adMgr = AdManager.getAdManagerInstance();

        for (int i = 0; i < offerViewList.size(); ++i)
        {
        	OfferListItem item = offerViewList.get(i);
        	if (item.isChecked()) {
        		adMgr.postAcceptedOffer(offerList.get(i));
        	}
        }
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	switch (requestCode) {
		case COMPLETE_MISSING_INFO_REQUEST:
			// Any result other than OK, including the back button, is treated as a decline and
			// closes the activity.
			if (resultCode == RESULT_OK) {
				offersConfirmed();
			} else {
				offersDeclined();
			}
		}
	}
    
    private void setupOffers(Bundle savedInstanceState)
    {		
		// The saved state takes priority over the intent, which only covers a first launch that
		// already carries offer JSON.
		boolean didSetupOffers = setupOffersFromBundle(savedInstanceState);
		
		if (!didSetupOffers) {
			didSetupOffers = setupOffersFromBundle(getIntent().getExtras());
		}
		
		if (!didSetupOffers) {
			// This assumes the intent carries extras. If it has none, getInt is called on null.
			Bundle bundle = getIntent().getExtras();
	    	int offerCount = bundle.getInt("offerCount");
	    	loadOffers(offerCount);
		}
		
		restoreCheckedOffers();
		updateConfirmButton();
		// The "offers" entry is nulled after use so the same bundle does not rebuild the list
		// twice.
		clearOffersInBundle(savedInstanceState);
    }
    

    /**
     * checkedOffers must have at least as many entries as offerViewList. A shorter array throws an
     * out-of-bounds error.
     */
    private void restoreCheckedOffers()
    {
		if (checkedOffers != null) {
			for (int i = 0; i < offerViewList.size(); ++i) {
				getOfferView(i).setChecked(checkedOffers[i]);
			}
		}
    }
    
    private boolean setupOffersFromBundle(Bundle bundle)
    {
    	boolean didSetupOffers = false;
    	
    	if (bundle == null) {
    		return didSetupOffers;
    	}
    	
    	// This is read before the offers are parsed. If "offers" is missing, the array still stays
    	// set and is later applied to offers loaded by other means.
    	checkedOffers = bundle.getBooleanArray("checkedOffers");
    	
		try {
			if (bundle != null) {
				String jsonString = bundle.getString("offers");
				if (jsonString != null) {
					JSONArray jarray = new JSONArray(jsonString);

					// If parsing fails partway through, the offers already added stay in the
					// layout, but the method still reports false.
					for(int i  = 0; i < jarray.length(); ++i) {
						String json = jarray.getString(i);
						addOffer(new Offer(new JSONObject(json)));
					}
					
					didSetupOffers = true;
				}
			}
		}
		catch(JSONException e) {
			Log.e("Ad SDK", "Error recovering checked offers from bundle", e);
		}
				
		return didSetupOffers;
    }
    
    private void saveOffersInBundle(Bundle bundle)
    {
    	JSONArray jarray = new JSONArray();
    	for (Offer offer: getOffers())
    		jarray.put(offer);
    	
    	bundle.putString("offers", jarray.toString());
    	
    	// The checkbox states are saved by position, matching the order of the "offers" JSON
    	// array.
    	boolean[] checkedOffers = new boolean[offerViewList.size()];
    	for(int i = 0; i < offerViewList.size(); ++i) {
    		checkedOffers[i] = getOfferView(i).isChecked();
    	}
    	
    	bundle.putBooleanArray("checkedOffers", checkedOffers);
    }
    
    private void clearOffersInBundle(Bundle bundle)
    {
    	if (bundle == null) {
    		return;
    	}
    	
    	bundle.putString("offers", null);
    }
		
	private void loadOffers(int offerCount)
    {	
		AdManager adMgr = AdManager.getAdManagerInstance();
		String urlString = adMgr.getAdUrl(offerCount);
	    	
		// The load runs asynchronously. Offers arrive later through offerLoaded, so the confirm
		// button stays disabled until the user checks one.
		new LoadOfferAsyncTask(this).execute(offerCount, urlString, null);
    }

	public void offerLoading() {
	}

	/**
	 * Null entries are skipped. Impressions are tracked whenever the array is non-empty, and this
	 * array still includes any null slots.
	 */
	public void offerLoaded(Offer[] offers) {
		for (int i = 0; i < offers.length; ++i) {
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

	public void offerLoadCancelled() {
	}
}
