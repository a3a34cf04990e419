package com.belmetix.mobile.sdk.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.belmetix.mobile.models.Offer;
import com.belmetix.mobile.sdk.layouts.OfferListItem;
import com.belmetix.mobile.utilities.PackageHelper;

import java.util.ArrayList;

/** Adapter that is used to display offers in an offer list view.
 * 
 * Using this adapter allows us to completely customize the look of the items in a list view,
 * including the ability to change selection colors as appropriate. When the given offer list item
 * isn't null, the offer list item is used. However, if it's null, a new offer list item is inflated
 * and filled in with the given offer.
 */
public class OfferAdapter extends ArrayAdapter<Offer> {

	private Context context;
	private PackageHelper pkgHelper;

	/** Create the adapter with the given context base and the offer list */
	public OfferAdapter(Context context, ArrayList<Offer> offerList) {
		// The row layout is passed only to satisfy ArrayAdapter. getView always supplies an
		// OfferListItem instead.
		super(context, android.R.layout.simple_list_item_1, offerList);
		this.context = context;
		this.pkgHelper = PackageHelper.getInstance();
	}

	/** If the view isn't created yet, we get the view from inflation, however, if the view
	 * already exists (passed in), then we reuse the view to make the list scrolling smoother. */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		OfferListItem v;
		// A recycled convertView came from this adapter, so the cast holds as long as every row is
		// an OfferListItem.
		if (null == convertView) {
			int offerListItemLayoutId = pkgHelper.getLayoutId("pflx_sdk_offer_list_item");
			v = (OfferListItem) View.inflate(context, offerListItemLayoutId, null);
		} else {
			v = (OfferListItem) convertView;
		}

		Offer offer = this.getItem(position);
		// setOffer clears the checkbox, so a recycled row does not keep the previous row's check.
		v.setOffer(offer);
		return v;
	}
}
