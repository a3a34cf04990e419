package com.belmetix.mobile.sdk.activities;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.belmetix.mobile.utilities.PackageHelper;
import com.belmetix.mobile.utilities.StringHelper;

/**
 * Lists the main privacy policy followed by "UrlCount" numbered policies. The selection is
 * returned as a result code.
 */
public class PrivacyPolicyListActivity extends ListActivity {

    private ArrayAdapter<String> adapter;
    private Button selectButton;
    private int currentUrl = 0;
    private PackageHelper pkgHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pkgHelper = PackageHelper.getInstance();
        setupAdapter();
        setContentView(pkgHelper.getLayoutId("pflx_sdk_privacy_list"));
        setupViews();
    }

    private void setupAdapter() {
        StringHelper stringHelper = new StringHelper();
        Bundle bundle = getIntent().getExtras();
        // Both extras are always supplied by PrivacyPolicyActivity.launchPolicyListActivity. A
        // missing extras bundle would fail here.
        int count = bundle.getInt("UrlCount");
        currentUrl = bundle.getInt("CurrentUrl");
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice);
        adapter.add(stringHelper.getString("belmetix_privacy_policy"));
        for (int i = 0; i < count; i++) {
            adapter.add("Privacy Policy " + Integer.toString(i + 1));
        }
        setListAdapter(adapter);
    }

    private void setupViews() {
        StringHelper stringHelper = new StringHelper();
        selectButton = (Button) findViewById(pkgHelper.getItemId("pflx_policy_list_select_button"));
        selectButton.setText(stringHelper.getString("select"));
        selectButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (displaySelectedPolicy()) {
                    finish();
                }
            }
        });
        this.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Pre-checks the policy that is currently shown, so the list matches the page behind it.
        this.getListView().setItemChecked(currentUrl, true);
    }

    protected boolean displaySelectedPolicy() {
        int index = this.getListView().getCheckedItemPosition();
        if (index != ListView.INVALID_POSITION) {
            // The +1 keeps position 0 clear of RESULT_CANCELED (0). The caller subtracts it back.
            setResult(index + 1);
            return true;
        }
        return false;
    }
    
}
