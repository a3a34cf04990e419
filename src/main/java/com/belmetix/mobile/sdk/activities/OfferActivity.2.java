package com.belmetix.mobile.sdk.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmetix.mobile.models.Offer;
import com.belmetix.mobile.sdk.AdManager;
import com.belmetix.mobile.utilities.AppInfo;
import com.belmetix.mobile.utilities.FieldValidator;
import com.belmetix.mobile.utilities.LoadImageAsyncTask;
import com.belmetix.mobile.utilities.PackageHelper;
import com.belmetix.mobile.utilities.PrivacyTextHelper;
import com.belmetix.mobile.utilities.RegistrationStorage;
import com.belmetix.mobile.utilities.StringHelper;
import com.belmetix.mobile.utilities.TextHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base screen for an offer. It shows the offer header, body and privacy link, and builds one
 * labelled text field per registration field that AppInfo lists. Subclasses supply the decline and
 * confirm labels and what confirming does.
 */
public abstract class OfferActivity extends Activity implements LoadImageAsyncTask.LoadImageAsyncDelegate {


    protected Offer offer;
    private String privacyUrl;
    protected StringHelper stringHelper;
    protected PackageHelper pkgHelper;
    private LinearLayout header;
    private ImageView headerImage;
    private TextView headerText;
    private TextView bodyText;
    protected TextView declineText;
    protected Button confirmButton;
    protected TextView privacyText;

    protected abstract String getDeclineString();

    protected abstract String getConfirmString();

    protected abstract void actionConfirmed();

    private HashMap<String, EditText> editTextMap;
    private Configuration lastConfig = null;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts with the soft keyboard hidden. It is only forced up later, when a hardware
        // keyboard is closed.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        pkgHelper = PackageHelper.getInstance();
        stringHelper = new StringHelper();
        setContentView(pkgHelper.getLayoutId("pflx_sdk_offer_confirmation"));
        // Order matters. setupViews returns early without an offer. It also builds editTextMap,
        // which the prefill and restore steps look fields up in. Restoring after the prefill lets
        // values saved with the instance win over stored registration values.
        setupOffer();
        setupViews();
        preFillRegistrationData();
        restoreFormData(savedInstanceState);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveFormData(outState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate, so headerImage already exists when imageLoaded assigns the
        // drawable.
        loadOfferImage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Baseline for onConfigurationChanged to compare keyboard state against.
        lastConfig = this.getResources().getConfiguration();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("Belmetix SDK", "onConfigurationChanged");
        // Acts only on a visible-to-hidden change of the hardware keyboard, so the user can keep
        // typing on the soft keyboard.
        if (didHardKeyboardHide(lastConfig, newConfig)) {
            showSoftKeyboardIfHidden(newConfig);
        }
        lastConfig = newConfig;
    }

    private boolean didHardKeyboardHide(Configuration was, Configuration is) {
        Log.d("Ponitflex SDK", "Did the hard keyboard just hide?");
        boolean wasVisible = (was.hardKeyboardHidden == Configuration.KEYBOARDHIDDEN_NO);
        boolean nowHidden = (is.hardKeyboardHidden == Configuration.KEYBOARDHIDDEN_YES);
        Log.d("Ponitflex SDK", "There was keyboard activity");
        Log.d("Ponitflex SDK", "Was visible? " + new Boolean(wasVisible).toString());
        Log.d("Ponitflex SDK", "Now hidden? " + new Boolean(nowHidden).toString());
        if (wasVisible && nowHidden) {
            Log.d("Belmetix SDK", "Hard keyboard was hidden");
            return true;
        } else {
            return false;
        }
    }

    private void showSoftKeyboardIfHidden(Configuration config) {
        Log.d("Belmetix SDK", "Showing soft keyboard");
        InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMgr.showSoftInput(getCurrentFocus(), 2); // SHOW_FORCED
    }

    public Offer getOffer() {
        return offer;
    }

    protected void hideHeader() {
        header.setVisibility(View.GONE);
    }

    protected void actionDeclined() {
        // calls activity.finish
        returnToApp();
    }

    protected void returnToApp() {
        this.finish();
    }

    /**
     * Keys are the AppInfo field names. The map exists only after setupViews has run.
     */
    public Set<String> getRegistrationFieldKeys() {
        return editTextMap.keySet();
    }

    public String getRegistrationFieldValue(String key) {
        EditText et = editTextMap.get(key);
        // The key must name a registration field. An unknown key gives a null EditText here.
        return et.getText().toString();
    }

    public EditText findRegistrationViewNamed(String name) {
        return editTextMap.get(name);
    }

    protected void setupRegistrationOffer() {
        offer = createOfferFromAppInfo();
    }

    /**
     * Falls back to the app's own registration offer when the intent has no "offer" extra or its
     * JSON fails to parse. The finally block ensures offer is set before getPrivacyUrl is read.
     */
    protected void setupOffer() {
        Intent intent = getIntent();
        try {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String jsonString = bundle.getString("offer");
                if (jsonString != null) {
                    JSONObject json = new JSONObject(jsonString);
                    offer = new Offer(json);
                }
            }
        } catch (JSONException e) {
            Log.e("Belmetix SDK", "Error recovering offer", e);
        } finally {
            if (offer == null) {
                offer = createOfferFromAppInfo();
            }
        }
        privacyUrl = offer.getPrivacyUrl();
    }

    private Offer createOfferFromAppInfo() {
        AppInfo appInfo = AppInfo.createAppInfo(this);
        return new Offer(appInfo.getRegistrationOffer());
    }

    protected void loadOfferImage() {
        if (offer == null) {
            return;
        }
        AdManager adMgr = AdManager.getAdManagerInstance();
        // Plain concatenation, so any separator between host and path has to come from one of the
        // two strings.
        String urlString = adMgr.getAdHostString() + offer.getImagePath();
        try {
            new LoadImageAsyncTask(this).execute(new URL(urlString));
        } catch (MalformedURLException e) {
            Log.e("Belmetix SDK", "Error loading offer image", e);
        }
    }

    @Override
    public void imageLoadCancelled() {
    }

    @Override
    public void imageLoaded(Drawable drawable) {
        // A null result leaves whatever image the layout already shows.
        if (drawable != null) {
            headerImage.setImageDrawable(drawable);
        }
    }

    @Override
    public void imageLoading() {
    }

    protected void setHeaderText(String text) {
        headerText.setText(text);
    }

    protected void setBodyText(String text) {
        bodyText.setText(text);
    }

    protected void setupViews() {
        if (offer == null) {
            return;
        }
        header = (LinearLayout) findViewById(pkgHelper.getItemId("header"));
        headerImage = (ImageView) findViewById(pkgHelper.getItemId("header_image"));
        headerText = (TextView) findViewById(pkgHelper.getItemId("offer_header_text"));
        headerText.setText(offer.getHeaderText());
        bodyText = (TextView) findViewById(pkgHelper.getItemId("body_text"));
        setBodyText(offer.getBodyText());

        declineText = (TextView) findViewById(pkgHelper.getItemId("pflx_decline_text"));
        declineText.setText(TextHelper.underlineText(getDeclineString()));
        declineText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                actionDeclined();

            }
        });

        confirmButton = (Button) findViewById(pkgHelper.getItemId("pflx_confirm_button"));
        confirmButton.setText(getConfirmString());
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // actionConfirmed runs only when validation passes. Otherwise validateFields has
                // already shown the error dialog.
                if (validateFields()) {
                    actionConfirmed();
                }
            }
        });

        privacyText = (TextView) findViewById(pkgHelper.getItemId("pflx_offer_privacy_policy"));
        privacyText.setText(PrivacyTextHelper.getOfferPrivacyText(offer));
        PrivacyTextHelper.stylePrivacyTextView(privacyText);
        // Keeps the privacy link out of focus, so it stays click-only and is not a stop when
        // moving between the form fields.
        privacyText.setFocusable(false);
        privacyText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                launchPrivacyPolicy();
            }
        });
        setupRegistrationTextFields();
    }

    protected void launchPrivacyPolicy() {
        Intent intent = new Intent(this, PrivacyPolicyActivity.class);
        // PrivacyPolicyActivity loads the intent's data string as its first page.
        intent.setData(Uri.parse(privacyUrl));
        startActivity(intent);
    }

    /**
     * Validates a set of text fields using the list of validators from the app info. It does the following:
     * <ul>
     * <li>extract the validators for each field from the app info</li>
     * <li>pass each field name, value, and set of validators to the FieldValidator for validation</li>
     * <li>if errors are encountered it shows a dialog box with the error messages</li>
     * </ul>
     * 
     * @return true if no validation errors were found
     */
    protected boolean validateFields() {

        boolean fieldsAreValid = true;
        FieldValidator validator = new FieldValidator();

        AppInfo appInfo = AppInfo.createAppInfo(this);
        Collection<String> fieldNames = appInfo.getOrderedFieldNames();

        //check each field, but don't stop at the first one that fails
        Iterator<String> iter = fieldNames.iterator();
        while (iter.hasNext()) {
            String fieldName = iter.next();
            // Uses the same ordered name list that built editTextMap, so each name has an
            // EditText.
            EditText validateMyText = editTextMap.get(fieldName);
            String displayName = appInfo.getDisplayNameForFieldNamed(fieldName);
            String[] validations = appInfo.getValidationsForFieldNamed(fieldName);
            validator.isValid(displayName, validateMyText.getText().toString(), validations);
        }

        //if any of them failed, display the error messages in a dialog
        if (validator.hasErrors()) {
            fieldsAreValid = false;
            Iterator<String> errors = validator.getErrors().iterator();
            // Messages are joined with newlines and no trailing one. For example, errors "A" and
            // "B" become "A\nB".
            StringBuilder sb = new StringBuilder("");
            while (errors.hasNext()) {
                sb.append(errors.next());
                if (errors.hasNext()) {
                    sb.append("\n");
                }
            }
            String errorMessage = sb.toString();
            AlertDialog dialog = new AlertDialog.Builder(this).setMessage(errorMessage).setPositiveButton("Close", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create();
            dialog.show();
        }

        return fieldsAreValid;
    }

    private void setupRegistrationTextFields() {
        editTextMap = new HashMap<String, EditText>();
        LinearLayout layout = getRegistrationLayout();

        AppInfo appInfo = AppInfo.createAppInfo(this);
        Collection<String> fieldNames = appInfo.getOrderedFieldNames();

        Iterator<String> iter = fieldNames.iterator();
        while (iter.hasNext()) {
            String name = iter.next();
            JSONObject field = appInfo.getField(name);
            TextView labelText = createLabelText(field);
            // The last field gets the Done action and every earlier one gets Next.
            boolean isLastField = !iter.hasNext();
            EditText et = createEditText(name, field, isLastField);
            layout.addView(labelText);
            layout.addView(et);
            editTextMap.put(name, et);
        }
    }

    private LinearLayout getRegistrationLayout() {
        PackageHelper pkgHelper = PackageHelper.getInstance();
        LinearLayout layout = (LinearLayout) findViewById(pkgHelper.getItemId("registration_fields_layout"));
        return layout;
    }

    private EditText createEditText(String name, JSONObject field, final boolean isLastField) {
        EditText et = new EditText(this);
        et.setLayoutParams(getLayoutParams());
        try {
            et.setHint(field.getString("displayName"));
        } catch (JSONException e) {
            Log.e("Belmetix SDK", "Error loading editable text", e);
        }
        et.setImeOptions(isLastField ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NEXT);
        et.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter is consumed on both down and up, so no newline is typed. On key up, focus
                // moves to the next view below, or the keyboard is hidden when there is none.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        View next = v.focusSearch(View.FOCUS_DOWN);
                        if (next == null) {
                            dismissKeyboard(v);
                        } else {
                            next.requestFocus();
                        }
                    }
                    return true;
                }
                return false;
            }
        });
        // Flags are distinct bits, so adding them equals OR-ing them. Email and zip replace any
        // type set above.
        if (name.equals("first_name") || name.equals("last_name")) {
            et.setRawInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        }
        if (name.equals("email")) {
            et.setRawInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else if (name.equals("zip")) {
            et.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        }
        return et;
    }

    protected void dismissKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    private android.view.ViewGroup.LayoutParams getLayoutParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        return params;
    }

    private TextView createLabelText(JSONObject field) {
        TextView tv = new TextView(this);
        tv.setLayoutParams(getLabelLayoutParams());
        try {
            tv.setText(field.getString("displayName"));
        } catch (JSONException e) {
            Log.e("Belmetix SDK", "Error loading label text", e);
        }
        return tv;
    }

    private ViewGroup.LayoutParams getLabelLayoutParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Layout margins are in pixels, so this is a 2 px indent for the label.
        params.leftMargin = 2;
        return params;
    }

    /**
     * The bundle is null on a first launch.
     */
    private void restoreFormData(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        Iterator<String> iter = getRegistrationFieldKeys().iterator();
        while (iter.hasNext()) {
            String fieldName = iter.next();
            String fieldValue = bundle.getString(fieldName);
            if (fieldValue != null) {
                setRegistrationField(fieldName, fieldValue);
            }
        }
        // Once the saved values are applied, each field's entry in the bundle is overwritten with
        // null.
        clearFormData(bundle);
    }

    private void saveFormData(Bundle bundle) {
        Iterator<String> iter = getRegistrationFieldKeys().iterator();
        while (iter.hasNext()) {
            String fieldName = iter.next();
            String fieldValue = getRegistrationFieldValue(fieldName);
            bundle.putString(fieldName, fieldValue);
        }
    }

    private void clearFormData(Bundle bundle) {
        Iterator<String> iter = getRegistrationFieldKeys().iterator();
        while (iter.hasNext()) {
            bundle.putString(iter.next(), null);
        }
    }

    protected void preFillRegistrationData() {
        AdManager adMgr = AdManager.getAdManagerInstance();
        RegistrationStorage storage = adMgr.getRegistrationStorage();
        // Every stored key is expected to name a registration field, because setRegistrationField
        // looks it up in editTextMap.
        Iterator<String> iter = storage.keys().iterator();
        while (iter.hasNext()) {
            String fieldName = iter.next();
            setRegistrationField(fieldName, storage.get(fieldName));
        }
    }
    
    protected void saveRegistrationData() {
        AdManager adManager = AdManager.getAdManagerInstance();
        RegistrationStorage storage = adManager.getRegistrationStorage();
        Iterator<String> iter = getRegistrationFieldKeys().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            storage.put(key, getRegistrationFieldValue(key));
        }
        // Committed once, after all fields are written.
        storage.commit();
    }

    private void setRegistrationField(String fieldName, String value) {
        EditText et = findRegistrationViewNamed(fieldName);
        et.setText(value);
    }
}
