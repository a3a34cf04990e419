/*
 * Checks the confirmation dialog that DialogHelper builds for an offer, and the privacy text from
 * PrivacyTextHelper. The confirmation helper turns each case into a shown dialog's shadow. The
 * cases run through an offer with both texts, one with only a header, one yielding empty texts,
 * and null.
 */
package com.belmetix.mobile.utilities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;

import com.belmetix.mobile.models.Offer;
import com.belmetix.mobile.sdk.Sdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogHelperTest {

	@Before
	public void setUp() throws Exception {
		Sdk.start();
	}

	/**
	 * Builds, creates and shows the dialog for offer, which may be null, and returns its shadow
	 * for title and message checks.
	 */
	private ShadowAlertDialog confirmation(Offer offer) {
		AlertDialog dialog = DialogHelper.getConfirmationBuilder(RuntimeEnvironment.getApplication(), offer).create();
		dialog.show();
		return shadowOf(dialog);
	}

	@Test
	public void confirmationShowsTheOffersNonEmptyTextsElseTheGenericThanks() throws Exception {
		ShadowAlertDialog both = confirmation(Sdk.offer(0));
		assertEquals("Enjoy your coffee!", both.getTitle().toString());
		assertEquals("Your first issue ships next week.", both.getMessage().toString());

		Offer headerOnly = new Offer();
		headerOnly.put("confirmHeader", "Thanks!");
		ShadowAlertDialog titleOnly = confirmation(headerOnly);
		assertEquals("Thanks!", titleOnly.getTitle().toString());
		// A header alone leaves the message empty; the generic thanks does not fill it in.
		assertEquals("", titleOnly.getMessage().toString());

		ShadowAlertDialog empty = confirmation(Sdk.offer(1));
		// Offer 1 gives an empty title with the generic thanks as its message, and a null offer
		// gives the same message.
		assertEquals("", empty.getTitle().toString());
		assertEquals("Thank you for registering!", empty.getMessage().toString());
		assertEquals("Thank you for registering!", confirmation(null).getMessage().toString());
	}

	@Test
	public void privacyTextUnderlinesItsSecondPartButTheLastCharacter() {
		SpannableString text = PrivacyTextHelper.getBelmetixPrivacyText();
		assertEquals("By signing up you agree to the Privacy Policy.", text.toString());
		UnderlineSpan[] spans = text.getSpans(0, text.length(), UnderlineSpan.class);
		assertEquals(1, spans.length);
		// The first part is 31 characters and the whole text 46, so the single underline runs from
		// 31 to an exclusive 45: "Privacy Policy" is underlined but the final period is not.
		assertEquals("By signing up you agree to the ".length(), text.getSpanStart(spans[0]));
		assertEquals(text.length() - 1, text.getSpanEnd(spans[0]));
	}
}
