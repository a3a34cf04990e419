package com.belmetix.mobile.sdk.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.belmetix.mobile.utilities.PackageHelper;
import com.belmetix.mobile.utilities.StringHelper;

/**
 * Shows a privacy policy in a WebView. Entry 0 is the intent's data URL. Entries 1..n come from
 * the optional "PrivacyUrls" extra and are chosen through PrivacyPolicyListActivity.
 */
public class PrivacyPolicyActivity extends Activity {

    private WebView webView;
    private String[] privacyUrls;
    private static final int SELECT_POLICY_REQUEST = 1;
    private Button otherPoliciesButton;
    private StringHelper stringHelper;
    private ProgressDialog progressDialog;
    private PackageHelper pkgHelper;

    /**
     * 0 means the intent's data URL. Any i above 0 means privacyUrls[i - 1].
     */
    private int currentUrlIndex = 0;
    private Button closeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pkgHelper = PackageHelper.getInstance();
        stringHelper = new StringHelper();
        setTitle(stringHelper.getString("privacy_policy_title"));
        setContentView(pkgHelper.getLayoutId("pflx_sdk_privacy_policy"));
        setupViews();
    }

    public String[] getPrivacyUrls() {
        return privacyUrls;
    }

    protected void displayPrivacyPolicy(String urlString) {
        startProgressDialog();
        webView.loadUrl(urlString);
    }

    private void startProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.show();
    }

    /**
     * Any exception from dismiss is ignored.
     */
    private void stopProgressDialog() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                
            }
        }
    }

    private void setupViews() {
        webView = (WebView) findViewById(pkgHelper.getItemId("pflx_privacy_policy_webview"));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                stopProgressDialog();
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links open inside this WebView rather than in another app.
                view.loadUrl(url);
                return false;
            }
        });
        displayPrivacyPolicy(getIntent().getDataString());
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            privacyUrls = bundle.getStringArray("PrivacyUrls");
        }
        closeButton = (Button) findViewById(pkgHelper.getItemId("pflx_close_policies_button"));
        closeButton.setText(stringHelper.getString("close"));
        closeButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        otherPoliciesButton = (Button) findViewById(pkgHelper.getItemId("pflx_other_policies_button"));
        otherPoliciesButton.setText(stringHelper.getString("other_policies"));
        otherPoliciesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                launchPolicyListActivity();
            }
        });
        // Without extra URLs there is nothing to pick between, so the button is hidden.
        if (privacyUrls == null || privacyUrls.length == 0) {
            otherPoliciesButton.setVisibility(View.GONE);
        }

    }

    protected void launchPolicyListActivity() {
        Intent intent = new Intent(this, PrivacyPolicyListActivity.class);
        // The list receives only a count and the current index. It reports the choice as checked
        // position + 1.
        intent.putExtra("UrlCount", privacyUrls.length);
        intent.putExtra("CurrentUrl", currentUrlIndex);
        this.startActivityForResult(intent, SELECT_POLICY_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SELECT_POLICY_REQUEST) {
            // 0 is RESULT_CANCELED, for example after Back. The list's codes start at 1, so
            // RESULT_OK (-1) never names a policy.
            if (resultCode == 0 || resultCode == RESULT_OK) {
                return;
            }
            // For example, result 1 gives index 0, the data URL, and result 3 gives index 2, which
            // is privacyUrls[1].
            int index = resultCode - 1;
            if (index == 0) {
                displayPrivacyPolicy(getIntent().getDataString());
            } else if (index < (privacyUrls.length + 1)) {
                displayPrivacyPolicy(privacyUrls[index - 1]);
            }
            currentUrlIndex = index;
        }
    }
}
