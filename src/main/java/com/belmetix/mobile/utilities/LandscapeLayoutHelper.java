package com.belmetix.mobile.utilities;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;

/**
 * The landscape layout helper class is used to help activities layout correctly when in landscape mode.
 * This is only necessary because Android doesn't know how to lay out contents such that stretching or
 * margins work correctly in landscape mode when keyboards are open.  Our solution is to specify orientation
 * as being landscape, allow Android to resize the layout correctly, and let us add padding to squish
 * it in a bit.
 *
 */
public class LandscapeLayoutHelper {

    /* Padding is in dip */
    private static int PaddingDip = 50;
    private Context context;

    public LandscapeLayoutHelper(Context context) {
        this.context = context;
    }

    /**
     * Is the device in the landscape orientation?
     * @return
     * true if the current configuration is landscape
     */
    public boolean isLandscape() {
        // Reads the configuration at call time, so it reflects the current orientation.
        Configuration config = context.getResources().getConfiguration();
        return config.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Sets the padding of the root view of a given view.
     * @see #setLandscapePadding(android.view.View)
     * @see #setLandscapePadding(android.view.View, int)
     * @param view
     */
    public void setRootLandscapePadding(View view) {
        // Padding goes on the root view, not on the view passed in.
        setLandscapePadding(view.getRootView());
    }

    /**
     * Sets the padding of a view.
     * @param view
     */
    public void setLandscapePadding(View view) {
        setLandscapePadding(view, LandscapeLayoutHelper.PaddingDip);
    }

    /**
     * Sets the padding of a view adding in the specified padding to the left and right.
     * @param view
     * @param paddingDip
     */
    public void setLandscapePadding(View view, int paddingDip) {
        int topPadding = view.getPaddingTop();
        int bottomPadding = view.getPaddingBottom();
        int leftPadding = view.getPaddingLeft();
        int rightPadding = view.getPaddingRight();

        // paddingDip is scaled to pixels for setPadding, so 50 gives 50 px at density 1 and 75 px
        // at 1.5. It adds to the existing padding, so a second call on the same view doubles it.
        int paddingPx = (int) (paddingDip * view.getResources().getDisplayMetrics().density + 0.5f);
        view.setPadding(leftPadding + paddingPx, topPadding, rightPadding + paddingPx, bottomPadding);
    }

    /**
     * Does nothing in portrait. In landscape, each call adds the padding again.
     */
    public static void setLandscapePaddingIfNeeded(Context context, View view) {
        LandscapeLayoutHelper llh = new LandscapeLayoutHelper(context);
        if(llh.isLandscape()) { llh.setRootLandscapePadding(view); }
    }
}
