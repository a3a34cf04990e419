/*
 * Lists the policies as single-choice rows: one fixed policy from the string resources, then
 * "Privacy Policy 1" to "Privacy Policy n" for the "UrlCount" extra. The "CurrentUrl" row starts
 * checked. Select returns the checked row plus one as the result code and finishes; with no row
 * checked, the screen stays open.
 */
package com.belmetix.mobile.sdk.activities;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.belmetix.mobile.utilities.PackageHelper;
import com.belmetix.mobile.utilities.StringHelper;

public class PrivacyPolicyListActivity extends ListActivity {

	private PackageHelper pkgHelper;
	private ArrayAdapter<String> adapter;
	private Button selectButton;
	private int currentUrl = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.pkgHelper = PackageHelper.getInstance();
		
		setupAdapter();
		
		setContentView(this.pkgHelper.getLayoutId("pflx_sdk_privacy_list"));
		
		setupViews();
	}
	
	private void setupAdapter() {
		StringHelper stringHelper = new StringHelper();
		
		Bundle bundle = getIntent().getExtras();
		// Both extras come from PrivacyPolicyActivity. For example, a count of 2 gives three rows,
		// with row 0 as the fixed policy.
		int count = bundle.getInt("UrlCount");
		currentUrl = bundle.getInt("CurrentUrl");
		
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice);
		adapter.add(stringHelper.getString("belmetix_privacy_policy"));
		for(int i = 0; i < count; i++) {
			adapter.add("Privacy Policy " + Integer.toString(i + 1));
		}
		setListAdapter(adapter);
	}
	
	private void setupViews() {
		StringHelper stringHelper = new StringHelper();
		
		selectButton = (Button)this.findViewById(this.pkgHelper.getItemId("pflx_policy_list_select_button"));
		selectButton.setText(stringHelper.getString("select"));
		selectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(displaySelectedPolicy()) {
					finish();
				}
			}
		});
		
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The checked row marks the policy now on screen, using the same index scheme as
		// PrivacyPolicyActivity.
		getListView().setItemChecked(currentUrl, true);
	}
	
	protected boolean displaySelectedPolicy() {
		int index = getListView().getCheckedItemPosition();
		if(index != AdapterView.INVALID_POSITION) {
			// The +1 offset keeps row 0 from returning 0, which the caller would read as
			// RESULT_CANCELED.
			setResult(index + 1);
			return true;
		}
		return false;
	}
	
}
