/*
 * Robolectric tests of the single-offer confirmation screen. The first test goes from a touch on
 * the launcher's banner to a posted lead, checking the fields, the validation messages and the
 * thanks dialog. The second builds the screen from an offer passed as JSON text and checks the
 * privacy and decline controls.
 */
package com.belmetix.mobile.sdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmetix.mobile.sdk.AdManager;
import com.belmetix.mobile.sdk.AppStart;
import com.belmetix.mobile.sdk.R;
import com.belmetix.mobile.sdk.Sdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OfferConfirmationActivityTest {

	private AdManager adManager;

	@Before
	public void setUp() throws Exception {
		adManager = Sdk.start();
	}

	@Test
	public void touchedBannerOpensItsOfferWhoseConfirmSavesAndPostsTheLead() throws Exception {
		// A value stored before the screen opens shows up prefilled in its field.
		adManager.setRegistrationData("first_name", "Ada");
		BelmetixSDKActivity launcher = Sdk.launch();
		// A single ACTION_DOWN on the banner is enough to start the offer activity and send a
		// click stat.
		launcher.findViewById(R.id.ad_view).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		OfferConfirmationActivity activity = Robolectric.buildActivity(OfferConfirmationActivity.class, intent).setup().get();

		Sdk.await(Sdk.network.stats(), "/stats/click/offer/101/201/sample?", 1);
		assertEquals("Coffee Lovers Monthly", text(activity, R.id.offer_header_text));
		assertEquals("Get a year of Coffee Lovers Monthly delivered free.", text(activity, R.id.body_text));
		assertEquals("By signing up you agree to the Privacy Policy.", text(activity, R.id.pflx_offer_privacy_policy));
		LinearLayout fields = (LinearLayout) activity.findViewById(R.id.registration_fields_layout);
		// Four fields give eight children, a label and an input each, so child 2 is the label of
		// the second field, "Last Name".
		assertEquals(8, fields.getChildCount());
		assertEquals("Last Name", ((TextView) fields.getChildAt(2)).getText().toString());
		assertEquals("Ada", activity.findRegistrationViewNamed("first_name").getText().toString());
		AppStart.waitFor(() -> ((ImageView) activity.findViewById(R.id.header_image)).getDrawable() != null);

		Sdk.fill(activity, "Ada", "", "ada@", "02139");
		activity.findViewById(R.id.pflx_confirm_button).performClick();
		// Every failing field gets its own message, joined by newlines in field order.
		assertEquals("Last Name is required.\nEmail must be a valid email address.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// When validation fails, nothing is saved.
		assertNull(adManager.getRegistrationData("email"));

		Sdk.fill(activity, "Ada", "Lovelace", "ada@example.com", "02139");
		activity.findViewById(R.id.pflx_confirm_button).performClick();
		assertEquals("ada@example.com", adManager.getRegistrationData("email"));
		String lead = Sdk.await(Sdk.network.leads(), "/bpost?", 1).get(0);
		// The lead carries four registration parameters followed by offer(0)'s ids and the
		// subSourceId.
		assertTrue(lead, lead.matches("/bpost\\?(\\w+=[^&]+&){4}pontiflexdealid=301&pflexoid=101&pflexcrid=201&pflexsubsrcid=sample"));
		// The "@" in the email is URL-encoded as %40.
		assertTrue(lead, lead.contains("email=ada%40example.com"));
		AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Enjoy your coffee!", shadowOf(thanks).getTitle().toString());
		thanks.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void privacyTextOpensTheOffersPolicyAndDeclineFinishes() throws Exception {
		// The activity reads its offer from the "offer" extra as JSON text.
		Intent intent = new Intent().putExtra("offer", Sdk.offer(1).toString());
		OfferConfirmationActivity activity = Robolectric.buildActivity(OfferConfirmationActivity.class, intent).setup().get();
		activity.findViewById(R.id.pflx_offer_privacy_policy).performClick();
		Intent policy = shadowOf(activity).getNextStartedActivity();
		assertEquals(PrivacyPolicyActivity.class.getName(), policy.getComponent().getClassName());
		assertEquals("http://offers.adnetwork.example/privacy/102", policy.getDataString());

		assertEquals("No thanks", text(activity, R.id.pflx_decline_text));
		activity.findViewById(R.id.pflx_decline_text).performClick();
		assertTrue(activity.isFinishing());
	}

	/**
	 * Also used by MultiOfferActivityTest, which is why it is package-visible and static.
	 */
	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
