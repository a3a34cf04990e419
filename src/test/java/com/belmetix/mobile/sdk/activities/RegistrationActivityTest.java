/*
 * Exercises RegistrationActivity under Robolectric: when each registration mode opens the screen,
 * what the screen shows, and what confirm, back and an offline confirm lead to. Each test starts
 * from the AdManager returned by Sdk.start in setUp. Time is moved forward through the main
 * looper's shadow, because opening the screen is posted for later. Started activities are read
 * from the application's shadow, where each getNextStartedActivity call takes the next recorded
 * intent or returns null.
 */
package com.belmetix.mobile.sdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.belmetix.mobile.sdk.AdManager;
import com.belmetix.mobile.sdk.IAdManager.RegistrationMode;
import com.belmetix.mobile.sdk.R;
import com.belmetix.mobile.sdk.Sdk;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest {

	private AdManager adManager;

	private Application application;

	@Before
	public void setUp() throws Exception {
		// Every test drives this manager; the interval test calls Sdk.start once more and uses
		// that second manager instead.
		adManager = Sdk.start();
		application = RuntimeEnvironment.getApplication();
	}

	@Test
	public void registrationAtLaunchOpensAfterTwoSecondsAndConfirmGoesOnToTheOffers() throws Exception {
		adManager.setRegistrationMode(RegistrationMode.RegistrationAtLaunch);
		// Nothing has started before the looper advances, so setRegistrationMode schedules the
		// launch rather than starting the activity at once.
		assertNull(shadowOf(application).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent intent = shadowOf(application).getNextStartedActivity();
		// Robolectric only records the startActivity intent, so the test builds the activity from
		// that same intent.
		RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class, intent).setup().get();

		assertEquals("Join the Belmetix Club", OfferConfirmationActivityTest.text(activity, R.id.offer_header_text));
		assertEquals("Register", OfferConfirmationActivityTest.text(activity, R.id.pflx_confirm_button));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pflx_decline_text).getVisibility());
		// Showing the screen must record exactly one placement impression and one offer
		// impression; the offer ids 900 and 901 reappear in the lead checked below.
		Sdk.await(Sdk.network.stats(), "/stats/imp/placement/1001/sample?", 1);
		Sdk.await(Sdk.network.stats(), "/stats/imp/offer/900/901/sample?", 1);

		Sdk.fill(activity, "Ada", "Lovelace", "ada@example.com", "02139");
		activity.findViewById(R.id.pflx_confirm_button).performClick();
		// A fully filled form leaves valid registration data, sends one lead carrying the offer
		// and creative ids, starts MultiOfferActivity and finishes this screen.
		assertTrue(adManager.hasValidRegistrationData());
		String lead = Sdk.await(Sdk.network.leads(), "/bpost?", 1).get(0);
		assertTrue(lead, lead.contains("pflexoid=900&pflexcrid=901"));
		assertEquals(MultiOfferActivity.class.getName(),
				shadowOf(application).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());

		// The MultiOfferActivity intent was already taken from the queue above, so null here shows
		// that asking for registration again starts nothing once the data is valid.
		adManager.startRegistrationActivity();
		assertNull(shadowOf(application).getNextStartedActivity());
	}

	@Test
	public void intervalModeOpensRegistrationOnTheNthLaunch() throws Exception {
		// With interval 3, two seconds pass and nothing opens; with interval 2 on the same
		// manager, registration does open, so the interval alone decides the outcome for this
		// launch.
		AdManager secondLaunch = Sdk.start();
		secondLaunch.setRegistrationInterval(3);
		secondLaunch.setRegistrationMode(RegistrationMode.RegistrationAfterIntervalInLaunches);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(shadowOf(application).getNextStartedActivity());

		// The mode is set again after the interval changes, so the check runs a second time with
		// interval 2.
		secondLaunch.setRegistrationInterval(2);
		secondLaunch.setRegistrationMode(RegistrationMode.RegistrationAfterIntervalInLaunches);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(RegistrationActivity.class.getName(),
				shadowOf(application).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void requiredRegistrationHidesDeclineAndSwallowsBackWithOneToast() throws Exception {
		adManager.setRegistrationRequired(true);
		RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		// INVISIBLE rather than GONE keeps the decline text's space in the layout while hiding it.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.pflx_decline_text).getVisibility());

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Both back presses return true, so each is consumed. Across the two presses only one
		// toast appears, and the activity stays open.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("Registration is required.", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void confirmOfflineThanksWithTheRegistrationOffersDialog() throws Exception {
		// Offline, confirm shows a thanks dialog instead of starting another activity.
		Sdk.setOnline(false);
		RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		Sdk.fill(activity, "Ada", "Lovelace", "ada@example.com", "02139");
		activity.findViewById(R.id.pflx_confirm_button).performClick();

		AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Welcome!", shadowOf(thanks).getTitle().toString());
		assertEquals("Your registration is complete.", shadowOf(thanks).getMessage().toString());
		assertNull(shadowOf(application).getNextStartedActivity());
		thanks.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button's effect reaches the activity only after the looper runs what the
		// click posted, so isFinishing is checked after idle.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
