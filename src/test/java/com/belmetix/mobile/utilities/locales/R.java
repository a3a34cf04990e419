package com.belmetix.mobile.utilities.locales;

/**
 * An R for PackageHelperTest: pflx_strings_it_IT names the Italian file and pflx_strings_it the
 * default one, so Italian texts show only when the language and country file wins.
 */
public final class R {
	public static final class raw {
		public static final int pflx_strings = com.belmetix.mobile.sdk.R.raw.pflx_strings;
		public static final int pflx_strings_it = com.belmetix.mobile.sdk.R.raw.pflx_strings;
		public static final int pflx_strings_it_IT = com.belmetix.mobile.sdk.R.raw.pflx_strings_it;
	}
}
