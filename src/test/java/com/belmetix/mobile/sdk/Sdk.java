/*
 * Shared set-up for the SDK's Robolectric tests. start clears the recorded requests and resets the
 * AdManager and PackageHelper singletons, then builds a new AdManager aimed at the local
 * AdNetworkServer. Preferences are not cleared, so calling start again within one test acts like
 * an app restart. launch, offer, fill and register prepare screens and data. await polls the
 * server's request lists through AppStart.waitFor.
 */
package com.belmetix.mobile.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.belmetix.mobile.models.Offer;
import com.belmetix.mobile.sdk.activities.BelmetixSDKActivity;
import com.belmetix.mobile.sdk.activities.OfferActivity;
import com.belmetix.mobile.utilities.PackageHelper;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import adnetwork.AdNetworkServer;

/**
 * Test set-up: a fresh SDK for each test's application, its lead and stats URLs pointed at the
 * stand-in ad network.
 */
public class Sdk {

	/**
	 * The running server whose stats() and leads() lists the tests read through await.
	 */
	public static AdNetworkServer network;

	/**
	 * The connection that was active the first time setOnline ran, kept so going back online can
	 * restore it.
	 */
	private static NetworkInfo connected;

	public static AdManager start() throws Exception {
		network = AdNetworkServer.running();
		network.clear();
		// Both singletons are nulled so createInstance builds a new manager rather than returning
		// the previous test's one. Reflection is needed because PackageHelper's field is private.
		AdManager.instance = null;
		Field helper = PackageHelper.class.getDeclaredField("instance");
		helper.setAccessible(true);
		helper.set(null, null);
		AdManager adManager = (AdManager) AdManager.createInstance(RuntimeEnvironment.getApplication());
		// Lead posts and stats go to the local server, so tests can assert on the recorded paths.
		adManager.setLeadUrlString(AdNetworkServer.LeadUrl);
		adManager.setStatsUrlString(AdNetworkServer.StatsUrl);
		return adManager;
	}

	/** The launcher activity, focused as on a device, once its banner shows an ad. */
	public static BelmetixSDKActivity launch() throws Exception {
		BelmetixSDKActivity activity = Robolectric.buildActivity(BelmetixSDKActivity.class).setup()
				.windowFocusChanged(true).get();
		AdView adView = (AdView) activity.findViewById(R.id.ad_view);
		// Blocks until the banner's AdView is visible, which happens once it shows an ad.
		AppStart.waitFor(() -> adView.getVisibility() == View.VISIBLE);
		return activity;
	}

	/** The stand-in's offer at index, as the ad server sends it. */
	public static Offer offer(int index) throws Exception {
		// The path is relative to the working directory the tests run in, and index is 0-based
		// into the file's JSON array.
		String json = new String(Files.readAllBytes(Paths.get("stubs/adnetwork/offers.json")), StandardCharsets.UTF_8);
		return new Offer(new JSONArray(json).getJSONObject(index));
	}

	public static void fill(OfferActivity activity, String firstName, String lastName, String email, String zip) {
		activity.findRegistrationViewNamed("first_name").setText(firstName);
		activity.findRegistrationViewNamed("last_name").setText(lastName);
		activity.findRegistrationViewNamed("email").setText(email);
		activity.findRegistrationViewNamed("zip").setText(zip);
	}

	public static void register(AdManager adManager) {
		adManager.setRegistrationData("first_name", "Ada");
		adManager.setRegistrationData("last_name", "Lovelace");
		adManager.setRegistrationData("email", "ada@example.com");
		adManager.setRegistrationData("zip", "02139");
	}

	public static void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the first call saves the connection, so a later setOnline(true) still restores it
		// after the active network was set to null.
		if (connected == null) {
			connected = cm.getActiveNetworkInfo();
		}
		// A null active network makes the app see no connection.
		shadowOf(cm).setActiveNetworkInfo(online ? connected : null);
	}

	/** Waits until the stand-in has recorded count requests starting with prefix, and returns them. */
	public static List<String> await(List<String> requests, String prefix, int count) throws Exception {
		// Waits for at least count matches, then returns every match, which can be more than
		// count.
		AppStart.waitFor(() -> matching(requests, prefix).size() >= count);
		return matching(requests, prefix);
	}

	private static List<String> matching(List<String> requests, String prefix) {
		// Matching is a plain prefix test on each recorded request string.
		return requests.stream().filter(r -> r.startsWith(prefix)).collect(Collectors.toList());
	}
}
