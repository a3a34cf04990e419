/*
 * Supplies offers to a list view. Each row is an OfferListItem inflated from a layout that is
 * looked up by name, or a recycled row, and it is rebound to the offer at its position.
 */
package com.belmetix.mobile.sdk.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.belmetix.mobile.models.Offer;
import com.belmetix.mobile.sdk.layouts.OfferListItem;
import com.belmetix.mobile.utilities.PackageHelper;

import java.util.ArrayList;

public class OfferAdapter extends ArrayAdapter<Offer> {

	private Context	context;
	private PackageHelper pkgHelper;

	public OfferAdapter(Context context, ArrayList<Offer> offers) {
		// The built-in layout passed here is not used for rows, because getView is overridden and
		// never calls the superclass version.
		super(context, android.R.layout.simple_list_item_1, offers);
		this.context = context;
		this.pkgHelper = PackageHelper.getInstance();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		OfferListItem v;
		if (null == convertView) {
			v = (OfferListItem)View.inflate(context, pkgHelper.getLayoutId("pflx_sdk_offer_list_item"), null);
		} else {
			// A recycled row must be an OfferListItem because it is cast directly, and setOffer
			// then clears its checkbox.
			v = (OfferListItem)convertView;
		}
		v.setOffer(getItem(position));
		return v;
	}

}
