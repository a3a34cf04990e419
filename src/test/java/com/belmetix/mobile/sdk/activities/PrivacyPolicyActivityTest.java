/*
 * Robolectric tests of the privacy policy viewer and the list of policies it offers. The viewer
 * loads the intent's data URL and, when a "PrivacyUrls" extra is present, offers a list of further
 * policies. The list activity reports the chosen row as its result code. The viewer maps that code
 * back to a URL.
 */
package com.belmetix.mobile.sdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.belmetix.mobile.sdk.R;
import com.belmetix.mobile.sdk.Sdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyActivityTest {

	/**
	 * Main is the policy passed as intent data, and Others goes in the "PrivacyUrls" extra.
	 */
	private static final String Main = "http://www.adsdk.example/privacy_policy.jsf";

	private static final String[] Others = { "http://offers.adnetwork.example/privacy/101",
			"http://offers.adnetwork.example/privacy/102" };

	private PrivacyPolicyActivity activity;

	private WebView webView;

	@Before
	public void setUp() throws Exception {
		Sdk.start();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivacyPolicyActivity.class)
				.setData(Uri.parse(Main)).putExtra("PrivacyUrls", Others);
		activity = Robolectric.buildActivity(PrivacyPolicyActivity.class, intent).setup().get();
		webView = (WebView) activity.findViewById(R.id.pflx_privacy_policy_webview);
	}

	@Test
	public void viewerShowsThePolicyAndTheListPicksAnother() throws Exception {
		assertEquals("Privacy Policy", activity.getTitle().toString());
		assertEquals(Main, shadowOf(webView).getLastLoadedUrl());
		// A progress dialog is showing while the page loads.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		activity.findViewById(R.id.pflx_other_policies_button).performClick();
		IntentForResult list = shadowOf(activity).getNextStartedActivityForResult();
		PrivacyPolicyListActivity listActivity = Robolectric.buildActivity(PrivacyPolicyListActivity.class, list.intent).setup().get();
		ListView listView = listActivity.getListView();
		// The list has one row for Main plus one per entry in Others. Row 0 is titled "Belmetix
		// Privacy Policy" and row k is "Privacy Policy k".
		assertEquals(3, listView.getAdapter().getCount());
		assertEquals("Belmetix Privacy Policy", listView.getAdapter().getItem(0));
		assertEquals("Privacy Policy 2", listView.getAdapter().getItem(2));
		// Row 0, the main policy, starts checked.
		assertEquals(0, listView.getCheckedItemPosition());

		listView.setItemChecked(2, true);
		listActivity.findViewById(R.id.pflx_policy_list_select_button).performClick();
		assertTrue(listActivity.isFinishing());
		// The list's result code is handed back to the viewer. Choosing row 2 loads Others[1].
		shadowOf(activity).receiveResult(list.intent, shadowOf(listActivity).getResultCode(), null);
		assertEquals(Others[1], shadowOf(webView).getLastLoadedUrl());

		activity.findViewById(R.id.pflx_close_policies_button).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void resultCodesNameRowZeroTheMainPolicyAndRowKTheKthUrl() throws Exception {
		activity.findViewById(R.id.pflx_other_policies_button).performClick();
		Intent list = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The result code is the row number plus one: code 2 means row 1, which is Others[0].
		// RESULT_CANCELED (0) leaves the page unchanged, and code 1 means row 0, the main policy.
		shadowOf(activity).receiveResult(list, 1 + 1, null);
		assertEquals(Others[0], shadowOf(webView).getLastLoadedUrl());
		shadowOf(activity).receiveResult(list, Activity.RESULT_CANCELED, null);
		assertEquals(Others[0], shadowOf(webView).getLastLoadedUrl());
		shadowOf(activity).receiveResult(list, 0 + 1, null);
		assertEquals(Main, shadowOf(webView).getLastLoadedUrl());

		Intent single = new Intent().setData(Uri.parse(Main));
		PrivacyPolicyActivity offerPolicy = Robolectric.buildActivity(PrivacyPolicyActivity.class, single).setup().get();
		// Without a "PrivacyUrls" extra, the other-policies button is hidden.
		assertEquals(View.GONE, offerPolicy.findViewById(R.id.pflx_other_policies_button).getVisibility());
	}
}
