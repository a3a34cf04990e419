/*
 * Shows privacy policies in a WebView. The first page is the launching intent's data URL, and an
 * optional "PrivacyUrls" string-array extra adds further policies reached through a list screen.
 * That screen receives the extra URL count and the current index, and it reports the chosen row
 * through its result code, which onActivityResult maps back to a URL. A progress dialog is shown
 * for each load and dismissed when the page finishes.
 */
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

public class PrivacyPolicyActivity extends Activity {
	
	/**
	 * Request code for the policy list screen, checked in onActivityResult.
	 */
	private static final int SELECT_POLICY_REQUEST = 1;
	
	private PackageHelper pkgHelper;
	private StringHelper stringHelper;
	private String[] privacyUrls;
	private WebView webView;
	private Button closeButton;
	private Button otherPoliciesButton;
	private ProgressDialog progressDialog;
	/**
	 * Position in the combined list: 0 means the intent data URL, and n means privacyUrls[n - 1].
	 */
	private int currentUrlIndex = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate( savedInstanceState );

	    this.pkgHelper = PackageHelper.getInstance();
	    this.stringHelper = new StringHelper();

	    setTitle(stringHelper.getString("privacy_policy_title"));
	    setContentView(pkgHelper.getLayoutId("pflx_sdk_privacy_policy"));
	    
	    setupViews();
	}
	
	public String[] getPrivacyUrls() {
		return privacyUrls;
	}
	
	protected void displayPrivacyPolicy(String urlString) {
		this.startProgressDialog();
		this.webView.loadUrl(urlString);
	}
	
	private void startProgressDialog() {
		if(this.progressDialog == null)
			this.progressDialog = new ProgressDialog(this);
		this.progressDialog.show();
	}
	
	private void stopProgressDialog() {
		if(this.progressDialog != null) {
			try {
				this.progressDialog.dismiss();
			} catch(Exception e) {
				// Failures while dismissing are ignored
			}
		}
	}
	
	private void setupViews() {
		
		webView = (WebView)findViewById(pkgHelper.getItemId("pflx_privacy_policy_webview"));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		
		webView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				stopProgressDialog();
			}
			// Every link loads inside this WebView, so the progress dialog is not started again
			// for it.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return false;
			}
		});
		// The first policy loads before the extra URLs are read, since it depends only on the
		// intent data.
		displayPrivacyPolicy(getIntent().getDataString());
		
		Bundle bundle = getIntent().getExtras();
		if(bundle != null) {
			privacyUrls = bundle.getStringArray("PrivacyUrls");
		}
	
		closeButton = (Button)this.findViewById(pkgHelper.getItemId("pflx_close_policies_button"));
		closeButton.setText(this.stringHelper.getString("close"));
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		otherPoliciesButton = (Button)this.findViewById(pkgHelper.getItemId("pflx_other_policies_button"));
		otherPoliciesButton.setText(this.stringHelper.getString("other_policies"));
		otherPoliciesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				launchPolicyListActivity();
			}
		});
		
		// With no extra URLs there is nothing to choose from, so the other-policies button is
		// hidden.
		if(privacyUrls == null || privacyUrls.length == 0) {
			otherPoliciesButton.setVisibility(View.GONE);
		}
		
				
	}
	
	protected void launchPolicyListActivity() {
		Intent intent = new Intent(this, PrivacyPolicyListActivity.class);
		intent.putExtra("UrlCount", privacyUrls.length);
		intent.putExtra("CurrentUrl", currentUrlIndex);
		startActivityForResult(intent, SELECT_POLICY_REQUEST);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == SELECT_POLICY_REQUEST) {
			// The list screen returns row + 1, so 0 (RESULT_CANCELED) and -1 (RESULT_OK) never
			// stand for a row. For example, result 3 gives index 2, which loads privacyUrls[1],
			// and result 1 gives index 0, the intent URL.
			if(resultCode != RESULT_CANCELED && resultCode != RESULT_OK) {
				int index = resultCode - 1;
				if(index == 0) {
					displayPrivacyPolicy(getIntent().getDataString());
				} else if(index < privacyUrls.length + 1) {
					displayPrivacyPolicy(privacyUrls[index - 1]);
				}
				currentUrlIndex = index;
			}
		}
	}
	
}
