/*
 * Ad banner that, when inflated from XML, hides itself, asks AdManager for an ad and starts a
 * repeating refresh on its own Handler. AdManager calls display with a loaded Ad, which fills the
 * logo and two text lines, then shows the view with a slide-in animation. A touch opens the
 * confirmation screen with the current offer's JSON. The AdManager singleton must exist before
 * inflation, because the constructor fetches it.
 */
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

public class AdView extends RelativeLayout implements Handler.Callback {
	
	private Handler handler;

	private PackageHelper helper;

	private final static int RefreshAdMessage = 1;
	
	private Ad currentAd;
	
	public AdView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		Log.d("SDK", "AdView constructor from attributeSet");
		
		// Layout and view ids are looked up by name through PackageHelper, so its shared instance
		// must already exist.
		helper = PackageHelper.getInstance();
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(helper.getLayoutId("pflx_sdk_adview"), this);
		
		// The banner stays hidden until display has content to show.
		this.setVisibility(View.GONE);
		
		// The load runs before the handler exists, which works because loadAd only keeps a
		// reference to this view.
		refreshAd();
		
		AdManager adm = AdManager.getAdManagerInstance();
		
		handler = new Handler(this);
		// handleMessage() reschedules this message each time, so one refresh loop runs for each
		// view while it is attached to a window.
		handler.sendEmptyMessageDelayed(RefreshAdMessage, adm.getRefreshIntervalMillis());
		
		this.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				startOfferConfirmationActivity();
				// Returning false leaves the event unconsumed, so other touch handling still runs.
				return false;
			}
		});
		
	}

	/**
	 * This constructor creates no handler or helper, so no refresh loop runs. The null checks in
	 * the attach and detach callbacks allow for this.
	 */
	public AdView(Context context) {
		super(context);
		Log.d("SDK", "AdView constructor");
	}

	protected void refreshAd() {
		Log.d("SDK", "Refreshing Ad");

		AdManager adm = AdManager.getAdManagerInstance();
		adm.loadAd(this);
	}

	public void display(Ad ad) {
		Log.d("SDK", "Displaying Ad");

		// Kept so a later touch knows which offer to confirm. It stays null until the first
		// display.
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
		if (currentAd != null) {
			Intent intent = new Intent(this.getContext(), OfferConfirmationActivity.class);
			intent.putExtra("offer", currentAd.getOffer().toString());
			getContext().startActivity(intent);
		}
	}
	
	private void refreshView() {
		Log.d("SDK", "Refreshing View");

		requestLayout();
		this.setVisibility(View.VISIBLE);
		// The slide-in runs on every display, including refreshes of a banner already on screen.
		startAnimation(AnimationUtils.makeInChildBottomAnimation(getContext()));
	}

	public boolean handleMessage(Message msg) {
		// Loads only while the window has focus. The message is rescheduled either way, so the
		// loop keeps going and resumes loading once focus returns.
		if (hasWindowFocus()) {
			refreshAd();
		}
		AdManager adm = AdManager.getAdManagerInstance();
		// The interval is read afresh each cycle.
		handler.sendEmptyMessageDelayed(RefreshAdMessage, adm.getRefreshIntervalMillis());
		return false;
	}

	/**
	 * The refresh loop stops while the banner is off its window, so a finished activity is not
	 * kept alive by the queued message, and starts again when the banner is back.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The hasMessages check stops a second loop from starting when the view is first attached,
		// because the constructor has already queued one.
		if (handler != null && !handler.hasMessages(RefreshAdMessage)) {
			AdManager adm = AdManager.getAdManagerInstance();
			handler.sendEmptyMessageDelayed(RefreshAdMessage, adm.getRefreshIntervalMillis());
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (handler != null) {
			handler.removeMessages(RefreshAdMessage);
		}
		super.onDetachedFromWindow();
	}

}
