/*
 * The start. Robolectric hosts the app here in place of a device: this launches the manifest's
 * launcher activity while the stand-in ad network (adnetwork.AdNetworkServer) runs, waits for the
 * banner's ad and prints what the banner shows. Run it with
 *   mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * It lives in the SDK's package because the lead and stats URLs are set through AdManager's
 * protected setters.
 */
package com.belmetix.mobile.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import adnetwork.AdNetworkServer;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		AdNetworkServer.running();
		Application application = RuntimeEnvironment.getApplication();
		AdManager adManager = (AdManager) AdManager.createInstance(application);
		adManager.setLeadUrlString(AdNetworkServer.LeadUrl);
		adManager.setStatsUrlString(AdNetworkServer.StatsUrl);

		Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		AdView adView = (AdView) activity.findViewById(R.id.ad_view);
		waitFor(() -> adView.getVisibility() == View.VISIBLE);
		TextView text1 = (TextView) adView.findViewById(R.id.pflx_offer_text1);
		TextView text2 = (TextView) adView.findViewById(R.id.pflx_offer_text2);
		ImageView logo = (ImageView) adView.findViewById(R.id.pflx_logo);
		System.out.println("Started " + launcher.getSimpleName() + "; the banner shows:");
		System.out.println("  offerText1: " + text1.getText());
		System.out.println("  offerText2: " + text2.getText());
		System.out.println("  logo: " + (logo.getDrawable() != null ? "set" : "not set"));
	}

	/**
	 * Runs the main looper until condition holds, for at most 20 s; background tasks run on their
	 * own threads meanwhile. Throws when the time runs out.
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}
}
