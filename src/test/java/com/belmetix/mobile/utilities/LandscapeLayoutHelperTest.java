/*
 * Checks that LandscapeLayoutHelper widens a view's left and right padding in landscape and leaves
 * it unchanged in portrait. paddedView sets padding 1, 2, 3, 4 and then applies the helper.
 */
package com.belmetix.mobile.utilities;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LandscapeLayoutHelperTest {

	private View paddedView() {
		View view = new View(RuntimeEnvironment.getApplication());
		view.setPadding(1, 2, 3, 4);
		LandscapeLayoutHelper.setLandscapePaddingIfNeeded(RuntimeEnvironment.getApplication(), view);
		return view;
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeAddsSidePadding() {
		View view = paddedView();
		// Landscape adds 50 on each side (1+50=51, 3+50=53), while top 2 and bottom 4 stay.
		assertEquals(51, view.getPaddingLeft());
		assertEquals(2, view.getPaddingTop());
		assertEquals(53, view.getPaddingRight());
		assertEquals(4, view.getPaddingBottom());
	}

	@Test
	@Config(qualifiers = "port")
	public void portraitKeepsThePadding() {
		assertEquals(1, paddedView().getPaddingLeft());
		assertEquals(3, paddedView().getPaddingRight());
	}
}
