/*
 * Checks how OfferAdapter recycles rows. Each row is an OfferListItem. A recycled row takes the
 * new offer's text and loses its checked state. An image load that ends late for a row's old offer
 * must not replace the new offer's image. The second test captures AsyncTask work in a list
 * instead of running it, so the loads can be run in reverse order on a separate thread.
 */
package com.belmetix.mobile.sdk.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belmetix.mobile.models.Offer;
import com.belmetix.mobile.sdk.R;
import com.belmetix.mobile.sdk.Sdk;
import com.belmetix.mobile.sdk.layouts.OfferListItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class OfferAdapterTest {

	@Test
	public void listViewShowsOneOfferRowPerOfferAndAReusedRowStartsUnchecked() throws Exception {
		Sdk.start();
		OfferAdapter adapter = new OfferAdapter(RuntimeEnvironment.getApplication(),
				new ArrayList<Offer>(Arrays.asList(Sdk.offer(0), Sdk.offer(1), Sdk.offer(2))));
		ListView listView = new ListView(RuntimeEnvironment.getApplication());
		listView.setAdapter(adapter);
		// Exact 480x800 measure and layout passes make the ListView create its child rows; without
		// them getChildCount would be 0. Here one row is created per offer, three in all.
		listView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		listView.layout(0, 0, 480, 800);
		assertEquals(3, listView.getChildCount());
		OfferListItem row = (OfferListItem) listView.getChildAt(1);
		assertEquals("Fare Watch", ((TextView) row.findViewById(R.id.list_header_text)).getText().toString());

		// The row is checked, then passed back as convertView for position 2. The adapter must
		// return the same object, relabel it and clear the check.
		row.toggleCheck();
		assertSame(row, adapter.getView(2, row, listView));
		assertEquals("Seed Sampler", ((TextView) row.findViewById(R.id.list_header_text)).getText().toString());
		assertFalse(row.isChecked());
	}

	@Test
	public void aReusedRowShowsTheImageOfItsNewOfferWhenTheEarlierLoadEndsLast() throws Exception {
		Sdk.start();
		List<Runnable> loads = new ArrayList<Runnable>();
		// From here on, each executed AsyncTask is added to loads instead of running: index 0
		// loads offer 0's image, index 1 loads offer 2's.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		OfferAdapter adapter = new OfferAdapter(RuntimeEnvironment.getApplication(),
				new ArrayList<Offer>(Arrays.asList(Sdk.offer(0), Sdk.offer(2))));
		OfferListItem row = (OfferListItem) adapter.getView(0, null, null);
		adapter.getView(1, row, null);

		// The newer load runs first and the older one last, both off the main thread; idle then
		// delivers their results to the row in that order.
		Thread loader = new Thread(() -> {
			loads.get(1).run();
			loads.get(0).run();
		});
		loader.start();
		loader.join();
		shadowOf(Looper.getMainLooper()).idle();
		ImageView image = (ImageView) row.findViewById(R.id.list_offer_image);
		// The pixel at (16, 16) must match offer 2's image even though offer 0's load finished
		// last.
		assertEquals(0xFF1565C0, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(16, 16));
	}
}
