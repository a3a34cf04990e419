/*
 * Activity that creates an ad manager from its application, inflates the main layout, then looks
 * up the ad view, and exposes the manager to callers.
 */
package com.belmetix.mobile.sdk.activities;

import android.app.Activity;
import android.os.Bundle;

import com.belmetix.mobile.sdk.AdManager;
import com.belmetix.mobile.sdk.AdView;
import com.belmetix.mobile.sdk.IAdManager;
import com.belmetix.mobile.sdk.R;

public class BelmetixSDKActivity extends Activity {
    private IAdManager iadManager;
    private AdView adView;


    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        iadManager = AdManager.createInstance(this.getApplication());
        setContentView(R.layout.pflx_sdk_main);
        // Must follow setContentView, since findViewById only finds views in an inflated layout.
        setupViews();
    }

    /**
     * Returns null until onCreate has run.
     */
    public IAdManager getAdManager() {
        return iadManager;
    }

    private void setupViews() {
        adView = (AdView) this.findViewById(R.id.ad_view);

    }
}
