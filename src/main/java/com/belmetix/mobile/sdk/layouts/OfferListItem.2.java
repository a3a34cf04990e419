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

/** Extended Relative Layout that contains an offer item for use in an offer list view.
 * 
 * This item allows us to show our offers within styles of views (rather than being at the mercy of
 * android's default item inflation. The ultimate result is that this looks more like an offer, and
 * it can be easily integrated into any list view (differing layouts, selection colors, etc.). 
 * 
 * @see com.belmetix.mobile.sdk.adapters.OfferAdapter
 */
public class OfferListItem extends RelativeLayout implements LoadImageAsyncTask.LoadImageAsyncDelegate {
	
	private Offer offer;
	
	private ImageView offerImage;
	private TextView headerText;
	private TextView bodyText;
	private CheckBox checkbox;
	
	public OfferListItem(Context context) {
		super(context);
	}
	
	public OfferListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Set the offer to display */
	public void setOffer(Offer offer) {
		this.offer = offer;
		// A null offer leaves the previous text and image in place. The subviews are found only
		// here, so toggleCheck, isChecked and setChecked need one earlier call with a non-null
		// offer.
		if(offer != null) {
			// Views are found before the load starts because imageLoaded writes into offerImage.
			findViews();
			this.loadOfferImage();
			headerText.setText(offer.getHeaderText());
			bodyText.setText(offer.getBodyText());
			checkbox.setChecked(false);
		}
	}
	
	/** Toggles the check state of the offer list item. */
	public void toggleCheck() {
		boolean isChecked = isChecked();
		checkbox.setChecked(! isChecked);
	}
	
	/** Determines if the given offer is checked or not. */
	public boolean isChecked() {
		return checkbox.isChecked();
	}
	
	/** Sets the given check state */
	public void setChecked(boolean checked) {
		checkbox.setChecked(checked);
	}

	/** Loads the offer image */
	private void loadOfferImage() {
		AdManager adMgr = AdManager.getAdManagerInstance(); 
		// The image path is appended to the host string with no separator added, so the joined
		// text must already form a valid URL.
		String offerImageURLString = adMgr.getAdHostString() + this.offer.getImagePath();
		try {
			URL offerImageURL = new URL(offerImageURLString);
			LoadImageAsyncTask loadImage = new LoadImageAsyncTask(OfferListItem.this);
			loadImage.execute(offerImageURL);
		} catch (MalformedURLException e) {
			// On a bad URL no load starts, and the image view keeps what it showed before.
			Log.e("Belmetix SDK","Error loading offer image", e);
		}
	}
	
	/** Finds the subviews that we need to set the offer text on */
	private void findViews() {
		PackageHelper pkgHelper = PackageHelper.getInstance();
		// A name missing from R gives -1, and findViewById returns null for it.
		offerImage = (ImageView) findViewById(pkgHelper.getItemId("list_offer_image"));
		headerText = (TextView) findViewById(pkgHelper.getItemId("list_header_text"));
		checkbox = (CheckBox)   findViewById(pkgHelper.getItemId("list_offer_checkbox"));
		bodyText   = (TextView) findViewById(pkgHelper.getItemId("list_body_text"));
	}

	/** No user action occurs in the list view when an image is cancelled */
	public void imageLoadCancelled() {}
	
	/** When the image is loaded, we set the drawable to the image view in the offer */
	public void imageLoaded(Drawable image) {
		// A failed load leaves the current image in place
		if(image != null) {
			// Runs on the UI thread, called from the task's onPostExecute.
			this.offerImage.setImageDrawable(image);
		}
	}
	
	/** No user action occurs in the list view when an image is loading */
	public void imageLoading() {}
}
