/*
 * Robolectric tests of the multi-offer screen and of the missing-information screen it can open.
 * startMultiOffer builds the activity from the intent the AdManager fired, then waits for the
 * offer list to fill. The tests check views, stats and leads recorded by the local server, and
 * what survives recreation.
 */
package com.belmetix.mobile.sdk.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmetix.mobile.sdk.AdManager;
import com.belmetix.mobile.sdk.AppStart;
import com.belmetix.mobile.sdk.R;
import com.belmetix.mobile.sdk.Sdk;
import com.belmetix.mobile.sdk.layouts.OfferListItem;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MultiOfferActivityTest {

	private AdManager adManager;

	@Before
	public void setUp() throws Exception {
		adManager = Sdk.start();
	}

	private ActivityController<MultiOfferActivity> startMultiOffer() throws Exception {
		// Under Robolectric the start call only records the intent, so the activity is built here
		// from that intent.
		adManager.startMultiOfferActivity();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ActivityController<MultiOfferActivity> controller = Robolectric.buildActivity(MultiOfferActivity.class, intent).setup();
		LinearLayout offers = (LinearLayout) controller.get().findViewById(R.id.pflx_multi_offers_layout);
		// Three offers fill the layout with six children. As checked below, child 2 is an
		// OfferListItem and child 3 is not.
		AppStart.waitFor(() -> offers.getChildCount() == 6);
		return controller;
	}

	@Test
	public void checkedOffersArePostedOnceMissingInfoIsGiven() throws Exception {
		MultiOfferActivity activity = startMultiOffer().get();
		LinearLayout offers = (LinearLayout) activity.findViewById(R.id.pflx_multi_offers_layout);
		assertTrue(offers.getChildAt(2) instanceof OfferListItem);
		assertFalse(offers.getChildAt(3) instanceof OfferListItem);
		assertEquals("Fare Watch", ((TextView) activity.getOfferView(1).findViewById(R.id.list_header_text)).getText().toString());
		// The prefix covers offers 101 to 103, so three impressions mean one per shown offer.
		Sdk.await(Sdk.network.stats(), "/stats/imp/offer/10", 3);
		View confirm = activity.findViewById(R.id.pflx_confirm_button);
		// Confirm stays disabled until at least one offer is checked.
		assertFalse(confirm.isEnabled());
		activity.getOfferView(0).performClick();
		activity.getOfferView(2).performClick();
		assertTrue(confirm.isEnabled());

		// With no registration data stored, confirming opens MissingInfoActivity for a result, and
		// no lead is posted yet.
		confirm.performClick();
		IntentForResult missingInfo = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MissingInfoActivity.class.getName(), missingInfo.intent.getComponent().getClassName());
		assertTrue(Sdk.network.leads().isEmpty());

		Sdk.register(adManager);
		// Once the data is registered, an OK result posts one lead per checked offer: views 0 and
		// 2 give offers 101 and 103.
		shadowOf(activity).receiveResult(missingInfo.intent, Activity.RESULT_OK, null);
		List<String> leads = Sdk.await(Sdk.network.leads(), "/bpost?", 2);
		assertTrue(leads.toString(), leads.stream().anyMatch(l -> l.contains("pflexoid=101&")));
		assertTrue(leads.toString(), leads.stream().anyMatch(l -> l.contains("pflexoid=103&")));
		AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Welcome!", shadowOf(thanks).getTitle().toString());
		thanks.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work queued by the dialog button, after which the
		// activity is finishing.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		// Still exactly two leads, so closing the dialog posts nothing more.
		assertEquals(2, Sdk.network.leads().size());
	}

	@Test
	public void offersAndChecksSurviveRecreationAndThePrivacyLinkListsEachPolicy() throws Exception {
		ActivityController<MultiOfferActivity> controller = startMultiOffer();
		controller.get().getOfferView(1).performClick();
		// After recreation, all three offers and the check on view 1 are restored, so confirm is
		// enabled again.
		controller.recreate();
		MultiOfferActivity activity = controller.get();
		assertEquals(3, activity.getOffers().length);
		assertEquals("Seed Sampler", activity.getOffer(2).getHeaderText());
		assertFalse(activity.getOfferView(0).isChecked());
		assertTrue(activity.getOfferView(1).isChecked());
		assertTrue(activity.findViewById(R.id.pflx_confirm_button).isEnabled());

		activity.findViewById(R.id.pflx_multi_privacy_policy).performClick();
		Intent policy = shadowOf(activity).getNextStartedActivity();
		assertEquals("http://www.adsdk.example/privacy_policy.jsf", policy.getDataString());
		// The privacy intent carries the main policy as its data and each offer's policy, in offer
		// order, in the "PrivacyUrls" extra.
		assertArrayEquals(new String[] { "http://offers.adnetwork.example/privacy/101",
				"http://offers.adnetwork.example/privacy/102", "http://offers.adnetwork.example/privacy/103" },
				policy.getStringArrayExtra("PrivacyUrls"));

		activity.findViewById(R.id.pflx_decline_text).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aRecreatedActivityThanksAgainInsteadOfShowingConfirmedOffers() throws Exception {
		Sdk.register(adManager);
		ActivityController<MultiOfferActivity> controller = startMultiOffer();
		controller.get().getOfferView(0).performClick();
		controller.get().findViewById(R.id.pflx_confirm_button).performClick();
		AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();

		// After a confirmed post, recreation shows no offers and raises a new thanks dialog
		// instead.
		controller.recreate();
		MultiOfferActivity activity = controller.get();
		assertEquals(0, activity.getOffers().length);
		AlertDialog thanksAgain = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(thanks, thanksAgain);
		assertEquals("Welcome!", shadowOf(thanksAgain).getTitle().toString());
		thanksAgain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void missingInfoAsksWithItsOwnTextsAndReturnsOkOnceSaved() throws Exception {
		MissingInfoActivity activity = Robolectric.buildActivity(MissingInfoActivity.class).setup().get();
		assertEquals("Missing Information", activity.getTitle().toString());
		// MissingInfoActivity hides the header and uses its own title, body and button texts.
		assertEquals(View.GONE, activity.findViewById(R.id.header).getVisibility());
		assertEquals("We need a few more details before we can send your offers.",
				OfferConfirmationActivityTest.text(activity, R.id.body_text));
		assertEquals("OK", OfferConfirmationActivityTest.text(activity, R.id.pflx_confirm_button));

		// The four-digit zip fails validation, so confirming keeps the activity open.
		Sdk.fill(activity, "Ada", "Lovelace", "ada@example.com", "0213");
		activity.findViewById(R.id.pflx_confirm_button).performClick();
		assertFalse(activity.isFinishing());

		activity.findRegistrationViewNamed("zip").setText("02139");
		activity.findViewById(R.id.pflx_confirm_button).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
		// After a valid zip, the data is saved and the activity finishes with RESULT_OK.
		assertTrue(adManager.hasValidRegistrationData());
	}
}
