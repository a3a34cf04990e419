/*
 * Checks how PackageHelper and StringHelper choose SDK texts for the default locale. A base
 * strings file is overridden key by key by a language file, and a language and country file comes
 * before the language one. setUp saves the default locale and tearDown restores it, so the locale
 * changes made here stay within each test. The last test builds a jar in memory to check how
 * getJarResource picks an entry.
 */
package com.belmetix.mobile.utilities;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;

import com.belmetix.mobile.sdk.Sdk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageHelperTest {

	private Locale locale;

	@Before
	public void setUp() throws Exception {
		locale = Locale.getDefault();
		Sdk.start();
	}

	@After
	public void tearDown() {
		Locale.setDefault(locale);
	}

	@Test
	public void sdkTextsComeFromTheRawStringsOverriddenByTheLanguageFile() {
		Locale.setDefault(Locale.US);
		assertEquals("Return to Application", new StringHelper().getString("return_to_application"));
		// An unknown key yields an empty string, not null.
		assertEquals("", new StringHelper().getString("no_such_text"));
		// The loaded properties for the US locale hold 21 keys.
		assertEquals(21, PackageHelper.getInstance().loadBelmetixStrings().size());

		Locale.setDefault(Locale.ITALY);
		assertEquals("Torna all'applicazione", new StringHelper().getString("return_to_application"));
		// Under the Italian locale, Italian texts replace the base ones key by key.
		assertEquals("Iscrivendoti accetti l'", new StringHelper().getString("privacy1_text"));
	}

	@Test
	public void languageAndCountryFileWinsOverTheLanguageFile() {
		Locale.setDefault(Locale.ITALY);
		// This package name leads to the R class in com.belmetix.mobile.utilities.locales, where
		// pflx_strings_it_IT names the Italian file and pflx_strings_it the base one. Getting
		// "Chiudi" therefore shows the language and country entry was taken first.
		Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public String getPackageName() {
				return "com.belmetix.mobile.utilities.locales";
			}
		};
		assertEquals("Chiudi", new PackageHelper(context).loadBelmetixStrings().getProperty("close"));
	}

	@Test
	public void theDefaultStringsInAJarAreNotTakenFromALocaleEntryBeforeThem() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		JarOutputStream jar = new JarOutputStream(bytes);
		// The Italian entry is written ahead of the default one, so the expected "Close" shows the
		// lookup matches the exact name rather than the first entry that shares its start.
		jar.putNextEntry(new JarEntry("res/raw/pflx_strings_it.xml"));
		jar.write("Chiudi".getBytes("UTF-8"));
		jar.putNextEntry(new JarEntry("res/raw/pflx_strings.xml"));
		jar.write("Close".getBytes("UTF-8"));
		jar.close();
		JarInputStream jis = new JarInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		assertEquals("Close", PackageHelper.convertStreamToString(
				PackageHelper.getInstance().getJarResource(jis, "pflx_strings")));
	}
}
