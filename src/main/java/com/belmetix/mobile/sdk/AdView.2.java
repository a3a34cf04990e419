package com.belmetix.mobile.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belmetix.mobile.models.Ad;
import com.belmetix.mobile.sdk.activities.OfferConfirmationActivity;
import com.belmetix.mobile.utilities.PackageHelper;

/**
 * Banner that reloads an ad every refresh interval while its window has focus. It stays hidden
 * until the first ad is displayed.
 */
public class AdView extends RelativeLayout implements Handler.Callback {
	private static final int RefreshAdMessage = 1;
	
	private PackageHelper helper;
	private Handler handler;
	private Ad currentAd;

	/**
	 * This constructor inflates no layout and schedules no refresh.
	 */
	public AdView(Context context) {
		super(context);
		Log.d("SDK","AdView constructor");
	}
	
	/**
	 * Needs PackageHelper and AdManager instances to exist already, because getAdManagerInstance
	 * throws otherwise.
	 */
	public AdView(final Context context, AttributeSet attributeSet){
		super(context,attributeSet);
		Log.d("SDK","AdView constructor from attributeSet");
		
		helper = PackageHelper.getInstance();

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(helper.getLayoutId("pflx_sdk_adview"), this);
		
		setVisibility(View.GONE);
		refreshAd();
		
		AdManager adm = AdManager.getAdManagerInstance();
		handler = new Handler(this);
		handler.sendEmptyMessageDelayed(RefreshAdMessage, adm.getRefreshIntervalMillis());
		
		setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				startOfferConfirmationActivity();
				// Returning false leaves the touch event unconsumed.
				return false;
			}
		});
	}
	
	protected void refreshAd() {
		Log.d("SDK","Refreshing Ad");
		AdManager adm = AdManager.getAdManagerInstance();
		adm.loadAd(this);
	}
	
	/**
	 * Keeps the ad so a later touch can open its confirmation.
	 */
	public void display(Ad ad) {
		Log.d("SDK","Displaying Ad");
		currentAd = ad;

		ImageView logoImage = (ImageView) findViewById(helper.getItemId("pflx_logo"));
		logoImage.setImageDrawable(ad.getLogo());
		
		TextView headlineText = (TextView) findViewById(helper.getItemId("pflx_offer_text1"));
		headlineText.setText(ad.getOfferText1());
		
		TextView bannerText = (TextView) findViewById(helper.getItemId("pflx_offer_text2"));
		bannerText.setText(ad.getOfferText2());
		
		refreshView();
	}

	protected void startOfferConfirmationActivity() {
		// Touches before the first ad is displayed do nothing.
		if (currentAd != null) {
			Intent intent = new Intent(getContext(),OfferConfirmationActivity.class);
			intent.putExtra("offer", currentAd.getOffer().toString());
			getContext().startActivity(intent);
		}
	}
	
	private void refreshView() {
		Log.d("SDK","Refreshing View");
		requestLayout();
		setVisibility(View.VISIBLE);
		startAnimation(AnimationUtils.makeInChildBottomAnimation(getContext()));
	}
	
	/**
	 * Reschedules on every tick, so the loop keeps running. Ticks without window focus only skip
	 * the load.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		if (hasWindowFocus()) {
			refreshAd();
		}
		AdManager adm = AdManager.getAdManagerInstance();
		handler.sendEmptyMessageDelayed(RefreshAdMessage, adm.getRefreshIntervalMillis());
		return false;
	}
}
