/*
 * Robolectric tests of the AdManager's settings, registration data and environment choice. Each
 * test starts from a fresh manager made by Sdk.start. Because preferences survive, a second
 * Sdk.start checks what persists.
 */
package com.belmetix.mobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belmetix.mobile.sdk.AdManager.PflxEnvironment;
import com.belmetix.mobile.sdk.IAdManager.RegistrationMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private AdManager adManager;

	@Before
	public void setUp() throws Exception {
		adManager = Sdk.start();
	}

	@Test
	public void registrationDataKeepsOnlyValidAppInfoFieldsAndPersists() throws Exception {
		// "phone" is not a field in AppInfo, the email and the four-digit zip fail validation, and
		// a blank first name is rejected; none of these is stored.
		assertFalse(adManager.setRegistrationData("phone", "5550100"));
		assertFalse(adManager.setRegistrationData("email", "ada@"));
		assertFalse(adManager.setRegistrationData("zip", "2139"));
		assertFalse(adManager.setRegistrationData("first_name", " "));
		assertTrue(adManager.setRegistrationData("first_name", "Ada"));
		assertTrue(adManager.setRegistrationData("last_name", "Lovelace"));
		assertTrue(adManager.setRegistrationData("email", "ada@example.com"));
		// Registration stays invalid until all four AppInfo fields hold valid values.
		assertFalse(adManager.hasValidRegistrationData());
		assertTrue(adManager.setRegistrationData("zip", "02139"));
		assertTrue(adManager.hasValidRegistrationData());

		// The rebuilt manager reads the same preferences, so the saved email is still there.
		AdManager restarted = Sdk.start();
		assertEquals("ada@example.com", restarted.getRegistrationData("email"));
		assertNull(restarted.getRegistrationData("phone"));
		// Clearing the stored data removes every value, which makes the data invalid again.
		restarted.clearRegistrationStorage();
		assertNull(restarted.getRegistrationData("email"));
		assertFalse(restarted.hasValidRegistrationData());
	}

	@Test
	public void settingsKeepTheirValuesAndTheIntervalPersists() throws Exception {
		assertEquals(RegistrationMode.RegistrationAdHoc, adManager.getRegistrationMode());
		adManager.setRegistrationMode(RegistrationMode.RegistrationAfterIntervalInLaunches);
		assertEquals(RegistrationMode.RegistrationAfterIntervalInLaunches, adManager.getRegistrationMode());
		adManager.setRegistrationRequired(true);
		assertTrue(adManager.isRegistrationRequired());
		adManager.setShowingMultiAdView(false);
		assertFalse(adManager.isShowingMultiAdView());

		adManager.setRegistrationInterval(-4);
		// A negative interval is stored as 0.
		assertEquals(0, adManager.getRegistrationInterval());
		adManager.setRegistrationInterval(5);
		// The interval persists: a manager rebuilt by Sdk.start reads back 5.
		assertEquals(5, Sdk.start().getRegistrationInterval());
	}

	@Test
	public void environmentPicksLeadAndStatsUrlsOnlyWhenCreatedOrForced() throws Exception {
		// Passing true forces a new instance, and the staging environment sets both URLs.
		AdManager staging = (AdManager) AdManager.createInstance(RuntimeEnvironment.getApplication(),
				PflxEnvironment.StagingEnvironment, true);
		assertEquals(AdManager.StagingLeadPostUrlString, staging.getLeadUrlString());
		assertEquals(AdManager.StagingStatsPostUrlString, staging.getStatsUrlString());

		// With false, the existing instance comes back unchanged and keeps its staging URLs.
		assertSame(staging, AdManager.createInstance(RuntimeEnvironment.getApplication(),
				PflxEnvironment.PreproductionEnvironment, false));
		assertEquals(AdManager.StagingLeadPostUrlString, staging.getLeadUrlString());

		AdManager preproduction = (AdManager) AdManager.createInstance(RuntimeEnvironment.getApplication(),
				PflxEnvironment.PreproductionEnvironment, true);
		assertEquals(AdManager.PreproductionStatsPostUrlString, preproduction.getStatsUrlString());
		// Launch count is 3: one each for Sdk.start, the staging instance and this one. The call
		// with false added none.
		assertEquals(3, preproduction.getLaunchCount());
	}

	@Test
	public void registrationIsDueOnEveryNthLaunchOnly() throws Exception {
		// With the default interval of 0, no launch is due.
		assertFalse(adManager.shouldLaunchOnInterval(3));
		adManager.setRegistrationInterval(3);
		// With interval 3, launches 3 and 6 are due; 4 is not, and neither is launch 0.
		assertFalse(adManager.shouldLaunchOnInterval(0));
		assertFalse(adManager.shouldLaunchOnInterval(4));
		assertTrue(adManager.shouldLaunchOnInterval(3));
		assertTrue(adManager.shouldLaunchOnInterval(6));
	}
}
