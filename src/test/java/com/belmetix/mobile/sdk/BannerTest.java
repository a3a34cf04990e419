/*
 * Robolectric tests of the banner and of the AdManager's tracking URLs. Each test gets a freshly
 * built AdManager whose lead and stats URLs point at the local AdNetworkServer. Checks mostly wait
 * on the request paths that server records. One test instead captures URLs by overriding
 * postAnalyticsUrl.
 */
package com.belmetix.mobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmetix.mobile.models.Offer;
import com.belmetix.mobile.sdk.activities.BelmetixSDKActivity;
import com.belmetix.mobile.utilities.AppInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {

	private AdManager adManager;

	@Before
	public void setUp() throws Exception {
		// Building a new AdManager and clearing the server's logs makes the request counts below
		// start at zero.
		adManager = Sdk.start();
	}

	@Test
	public void launcherShowsTheServedOfferAndReloadsEachInterval() throws Exception {
		BelmetixSDKActivity activity = Sdk.launch();
		// After the first launch, the "launchCount" entry in the "Belmetix" preferences is 1.
		assertEquals(1, RuntimeEnvironment.getApplication()
				.getSharedPreferences("Belmetix", Context.MODE_PRIVATE).getInt("launchCount", 0));
		assertEquals("Free coffee magazine", ((TextView) activity.findViewById(R.id.pflx_offer_text1)).getText().toString());
		assertEquals("Twelve issues, no cost", ((TextView) activity.findViewById(R.id.pflx_offer_text2)).getText().toString());
		Bitmap logo = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.pflx_logo)).getDrawable()).getBitmap();
		// The centre pixel keeps the logo's colour while the corner pixel (0,0) is fully
		// transparent, so the logo is shown with its corners cut round.
		assertEquals(0xFFC62828, logo.getPixel(16, 16));
		assertEquals(0, Color.alpha(logo.getPixel(0, 0)));
		// One impression for offer 101 and creative 201 with subSourceId "sample" must arrive
		// after the first load.
		Sdk.await(Sdk.network.stats(), "/stats/imp/offer/101/201/sample?", 1);

		// Advancing the main looper clock by one refresh interval triggers a reload. A second
		// placement impression then shows that the reload ran.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(adManager.getRefreshIntervalMillis()));
		Sdk.await(Sdk.network.stats(), "/stats/imp/placement/1001/sample?", 2);
	}

	@Test
	public void bannerRefreshStopsOffItsWindowAndWhenItsActivityIsDestroyed() throws Exception {
		ActivityController<BelmetixSDKActivity> controller = Robolectric.buildActivity(BelmetixSDKActivity.class).setup();
		AdView adView = (AdView) controller.get().findViewById(R.id.ad_view);
		// AdView's handler is private, so reflection is used to see whether message 1 is queued.
		Field field = AdView.class.getDeclaredField("handler");
		field.setAccessible(true);
		Handler handler = (Handler) field.get(adView);
		ViewGroup parent = (ViewGroup) adView.getParent();
		parent.removeView(adView);
		// Message 1 is queued only while the AdView is attached to a window. It is dropped on
		// detach, requeued on reattach and gone after the activity is destroyed.
		assertFalse(handler.hasMessages(1));
		parent.addView(adView);
		assertTrue(handler.hasMessages(1));

		controller.pause().stop().destroy();
		assertFalse(handler.hasMessages(1));
	}

	@Test
	public void trackingSendsPlacementImpressionAndClickUrls() throws Exception {
		Offer offer = Sdk.offer(2);
		// Each of the three tracking calls produces its own stats request: a placement impression,
		// an offer impression and an offer click.
		adManager.trackApplicationImpression();
		adManager.trackImpression(offer);
		adManager.trackOfferClicked(offer);
		Sdk.await(Sdk.network.stats(), "/stats/imp/placement/1001/sample?", 1);
		Sdk.await(Sdk.network.stats(), "/stats/imp/offer/103/203/sample?", 1);
		String click = Sdk.await(Sdk.network.stats(), "/stats/click/offer/103/203/sample?", 1).get(0);
		assertTrue(click.matches(".*\\?\\d{13}"));
	}

	@Test
	public void urlsLeaveOutABlankSubSourceIdAndShowMissingIdsAsMinusOne() throws Exception {
		final List<String> urls = new ArrayList<String>();
		// The anonymous subclass records each analytics URL instead of sending it, so the test can
		// inspect the exact strings.
		AdManager capturing = new AdManager(RuntimeEnvironment.getApplication(), "AppInfo.json") {
			@Override
			protected void postAnalyticsUrl(String urlString) {
				urls.add(urlString);
			}
		};
		capturing.setStatsUrlString("S");
		// The ad URL is built from AppInfo.json: placement 1001, subSourceId "sample", and the
		// offer count passed in, here 3.
		assertEquals("http://localhost:4567/ads/json/1001?subSourceId=sample&numOffers=3&version=2", capturing.getAdUrl(3));

		// The trailing {} makes an anonymous subclass, needed because AppInfo's constructor is
		// protected and this test is in another package.
		capturing.setAppInfo(new AppInfo("{\"pid\": 7, \"subSourceId\": \" \"}") {});
		capturing.trackApplicationImpression();
		capturing.trackImpression(new Offer());
		capturing.trackOfferClicked(null);
		// Three calls give two URLs because the click on a null offer sends nothing. The blank
		// subSourceId is left out of the path, and an Offer with no ids is shown as -1/-1.
		assertEquals(2, urls.size());
		assertTrue(urls.get(0), urls.get(0).matches("S/imp/placement/7\\?\\d+"));
		assertTrue(urls.get(1), urls.get(1).matches("S/imp/offer/-1/-1\\?\\d+"));
	}

	@Test
	public void offerAcceptedOfflineIsPostedByTheNextLoadOnline() throws Exception {
		// While offline, the accepted offer is kept and the next launch posts no lead. The launch
		// after going back online posts it.
		Sdk.setOnline(false);
		adManager.postAcceptedOffer(Sdk.offer(0));
		Sdk.launch();
		assertTrue(Sdk.network.leads().isEmpty());

		Sdk.setOnline(true);
		Sdk.launch();
		String lead = Sdk.await(Sdk.network.leads(), "/bpost?", 1).get(0);
		// The lead ends with offer(0)'s ids (301, 101 and 201) and the app's subSourceId.
		assertTrue(lead, lead.endsWith("pontiflexdealid=301&pflexoid=101&pflexcrid=201&pflexsubsrcid=sample"));
	}
}
