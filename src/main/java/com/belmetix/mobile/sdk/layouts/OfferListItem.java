package com.belmetix.mobile.sdk.layouts;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belmetix.mobile.models.Offer;
import com.belmetix.mobile.sdk.AdManager;
import com.belmetix.mobile.utilities.LoadImageAsyncTask;
import com.belmetix.mobile.utilities.PackageHelper;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A list row for one offer, whose image arrives through LoadImageAsyncTask.
 */
public class OfferListItem extends RelativeLayout implements LoadImageAsyncTask.LoadImageAsyncDelegate {

	private Offer offer;
	private CheckBox checkbox;
	private ImageView offerImage;
	private TextView headerText;
	private TextView bodyText;
	private LoadImageAsyncTask imageTask;
	
	public OfferListItem(Context context) {
		super(context);
	}

	public OfferListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setOffer(Offer offer) {
		this.offer = offer;
		// With a null offer the views are never looked up, so the check methods would then fail on
		// a null checkbox.
		if (offer != null) {
			findViews();
			loadOfferImage();
			headerText.setText(offer.getHeaderText());
			bodyText.setText(offer.getBodyText());
			// Each bind starts unchecked, whatever the reused row showed before.
			checkbox.setChecked(false);
		}
	}
	
	public void toggleCheck() {
		checkbox.setChecked(!isChecked());
	}

	public boolean isChecked() {
		return checkbox.isChecked();
	}
	
	public void setChecked(boolean checked) {
		checkbox.setChecked(checked);
	}
	
	private void loadOfferImage() {
		AdManager adMgr = AdManager.getAdManagerInstance();
		// The image URL is the ad host string plus the offer's image path; a malformed result is
		// only logged and the image stays as it was. A load still running for the offer this row
		// showed before is cancelled, so its image never lands on this offer's row.
		String urlString = adMgr.getAdHostString() + offer.getImagePath();
		if (imageTask != null) {
			imageTask.cancel(true);
		}
		try {
			imageTask = new LoadImageAsyncTask(this);
			imageTask.execute(new URL (urlString));
		} catch (MalformedURLException e) {
			Log.e("Belmetix SDK", "Error loading offer image", e);
		}
	}

	private void findViews() {
		PackageHelper pkgHelper = PackageHelper.getInstance();
		offerImage = (ImageView)findViewById(pkgHelper.getItemId("list_offer_image"));
		headerText = (TextView)findViewById(pkgHelper.getItemId("list_header_text"));
		checkbox = (CheckBox)findViewById(pkgHelper.getItemId("list_offer_checkbox"));
		bodyText = (TextView)findViewById(pkgHelper.getItemId("list_body_text"));
	}

	public void imageLoadCancelled() {
		// Nothing to do here.
	}

	/**
	 * A failed load passes null, which leaves the current image in place.
	 */
	public void imageLoaded(Drawable image) {
		if (image != null) {
			offerImage.setImageDrawable(image);
		}
	}

	public void imageLoading() {
		// Nothing to do here.
	}
}
