/*
 * Builds a form screen for confirming an offer. onCreate reads the offer from the launching
 * intent's "offer" JSON extra, or falls back to the app's registration offer, then binds the
 * header, body, decline, confirm and privacy views. It then adds a label and a text field for each
 * registration field. Fields are filled first from stored registration data and then from saved
 * instance state, so edits restored after recreation win over stored values. The name-to-field map
 * built by setupViews is the shared state that validation, saving, restoring and pre-filling all
 * read. Subclasses supply the button texts and the action run once validation passes.
 */
package com.belmetix.mobile.sdk.activities;

import android.app.Activity;
import android.app.AlertDialog;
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
 * Also acts as the delegate for the header image download, which starts in onPostCreate and
 * reports back through imageLoaded.
 */
public abstract class OfferActivity extends Activity implements LoadImageAsyncTask.LoadImageAsyncDelegate {
	
	protected Offer offer;
	private String privacyUrl;
	
	private HashMap<String,EditText> editTextMap;
	private LinearLayout header;
	private TextView headerText;
    private ImageView headerImage;
    private TextView bodyText;
    protected TextView declineText;
    protected Button confirmButton;
    protected TextView privacyText;
    protected PackageHelper pkgHelper;
    /**
     * The configuration seen at the last resume or the last change, used as the "before" side when
     * detecting that the hard keyboard closed.
     */
    private Configuration lastConfig = null;
    
    protected StringHelper stringHelper;
    
    /**
     * Subclasses give the decline link text, the confirm button text, and the work done after
     * every field has passed validateFields.
     */
    protected abstract String getDeclineString();
    protected abstract String getConfirmString();
    protected abstract void actionConfirmed();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Keeps the soft keyboard closed when the screen opens, even though the form holds text
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        this.pkgHelper = PackageHelper.getInstance();
        this.stringHelper = new StringHelper();
        
    	setContentView(this.pkgHelper.getLayoutId("pflx_sdk_offer_confirmation"));
    	
    	// The order matters here: the views read the offer, pre-filling needs the field map that
    	// setupViews creates, and restoring comes last so saved instance values overwrite stored
    	// registration values.
    	setupOffer();
    	setupViews();
    	preFillRegistrationData();
    	restoreFormData(savedInstanceState);
    }
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Each field's current text is saved under its field name, and restoreFormData reads it
		// back by the same key.
		saveFormData(outState);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// Runs after onCreate, so headerImage is already bound when imageLoaded writes into it.
		loadOfferImage();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Keeps a baseline so onConfigurationChanged can detect the hard keyboard going from open
		// to closed. It is a copy, because the live configuration is updated in place.
		this.lastConfig = new Configuration(this.getResources().getConfiguration());
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		Log.d("Belmetix SDK", "onConfigurationChanged");
		// When a hard keyboard slides closed, the soft keyboard is brought up on the focused view
		// so typing can go on.
		if(didHardKeyboardHide(lastConfig, newConfig))
			showSoftKeyboardIfHidden(newConfig);
		
		// From here on the incoming configuration object itself becomes the baseline, not a copy.
		lastConfig = newConfig;
	}
	
	/**
	 * True only for the change from HARDKEYBOARDHIDDEN_NO to HARDKEYBOARDHIDDEN_YES; for example,
	 * UNDEFINED before and YES after gives false.
	 */
	private boolean didHardKeyboardHide(Configuration was, Configuration is) {
		Log.d("Ponitflex SDK", "Did the hard keyboard just hide?");
		
		boolean wasVisible = was.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
		boolean nowHidden = is.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES;
		
		Log.d("Ponitflex SDK", "There was keyboard activity");
		Log.d("Ponitflex SDK", "Was visible? "+wasVisible);
		Log.d("Ponitflex SDK", "Now hidden? "+nowHidden);
		
		if(wasVisible && nowHidden) {
			Log.d("Belmetix SDK", "Hard keyboard was hidden");
			return true;
		} else {
			return false;
		}
	}
	
	private void showSoftKeyboardIfHidden(Configuration config) {
		Log.d("Belmetix SDK", "Showing soft keyboard");
		
		InputMethodManager inputMgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		// SHOW_FORCED keeps the keyboard up until it is closed explicitly, and it targets
		// whichever view currently holds focus.
		inputMgr.showSoftInput(getCurrentFocus(), InputMethodManager.SHOW_FORCED);
	}
	
	public Offer getOffer() {
		return this.offer;
	}
	
	protected void hideHeader() {
		this.header.setVisibility(View.GONE);
	}

	/**
	 * By default, declining just finishes the activity.
	 */
	protected void actionDeclined() {
		returnToApp();
	}
	
	protected void returnToApp() {
		finish();
	}
	
	/**
	 * The keys are the registration field names taken from AppInfo, so each key has exactly one
	 * EditText.
	 */
	public Set<String> getRegistrationFieldKeys() {
		return this.editTextMap.keySet();
	}
	
	/**
	 * The key must name a registration field; for any other key the map lookup gives null and the
	 * call throws NullPointerException.
	 */
	public String getRegistrationFieldValue(String key) {
		EditText et = this.editTextMap.get(key);
		return et.getText().toString();
	}
	
	public EditText findRegistrationViewNamed(String name) {
		return this.editTextMap.get(name);
	}
	
	protected void setupRegistrationOffer() {
		this.offer = createOfferFromAppInfo();
	}
	
	/**
	 * A missing extras bundle, a missing "offer" key or malformed JSON all leave offer null, and
	 * in each case the finally block substitutes the app-info offer. privacyUrl is captured here
	 * for launchPrivacyPolicy.
	 */
	protected void setupOffer() {
		Intent intent = this.getIntent();
		try {
			Bundle bundle = intent.getExtras();
			if(bundle != null) {
				String jsonString = bundle.getString("offer");
				if(jsonString != null) {
					JSONObject json = new JSONObject(jsonString);
					offer = new Offer(json);
				}
			}
		} catch(JSONException e) {
			Log.e("Belmetix SDK", "Error recovering offer", e);
		} finally {
			if(offer == null) {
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
		if(offer == null) return;
		
		AdManager adMgr = AdManager.getAdManagerInstance();
		// The image URL is the ad host string with the offer's image path appended; if the result
		// is not a valid URL, the error is logged and the header keeps its layout image.
		String urlString = adMgr.getAdHostString() + offer.getImagePath();
		try {
			new LoadImageAsyncTask(this).execute(new URL(urlString));
		} catch(MalformedURLException e) {
			Log.e("Belmetix SDK", "Error loading offer image", e);
		}
	}
	
	public void imageLoadCancelled() {}
	public void imageLoading() {}
	/**
	 * A null drawable leaves the current header image as it is; the loading and cancel callbacks
	 * do nothing.
	 */
	public void imageLoaded(Drawable image) {
		if(image != null) {
			this.headerImage.setImageDrawable(image);
		}
	}
	
	protected void setHeaderText(String text) {
		this.headerText.setText(text);
	}
	
	protected void setBodyText(String text) {
		this.bodyText.setText(text);
	}
	
	/**
	 * View ids are resolved by resource name through PackageHelper rather than through generated R
	 * constants.
	 */
	protected void setupViews() {
		if(this.offer == null) return;
		
		this.header = (LinearLayout)this.findViewById(pkgHelper.getItemId("header"));
		this.headerImage = (ImageView)this.findViewById(pkgHelper.getItemId("header_image"));
		this.headerText = (TextView)this.findViewById(pkgHelper.getItemId("offer_header_text"));
		this.headerText.setText(this.offer.getHeaderText());
		this.bodyText = (TextView)this.findViewById(pkgHelper.getItemId("body_text"));
		this.setBodyText(this.offer.getBodyText());
		this.declineText = (TextView)this.findViewById(pkgHelper.getItemId("pflx_decline_text"));
		this.declineText.setText(TextHelper.underlineText(getDeclineString()));
		this.declineText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OfferActivity.this.actionDeclined();
			}
		});
		this.confirmButton = (Button)this.findViewById(pkgHelper.getItemId("pflx_confirm_button"));
		this.confirmButton.setText(getConfirmString());
		this.confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // When validation fails, validateFields has already shown the error dialog, so
                // nothing more happens here.
                if(validateFields()) {
                        actionConfirmed();
                }
			}
		});
		
		
		
		this.privacyText = (TextView)this.findViewById(pkgHelper.getItemId("pflx_offer_privacy_policy"));
		this.privacyText.setText(PrivacyTextHelper.getOfferPrivacyText(offer));
		PrivacyTextHelper.stylePrivacyTextView(this.privacyText);
		// The privacy link cannot take focus, so it responds only to clicks.
		this.privacyText.setFocusable(false);
		this.privacyText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OfferActivity.this.launchPrivacyPolicy();
			}
		});
		
		// The registration fields are built last, into their own layout, after the fixed views are
		// bound.
		setupRegistrationTextFields();
	}
	
	
	protected void launchPrivacyPolicy() {
    	Intent intent = new Intent(OfferActivity.this, PrivacyPolicyActivity.class);
		intent.setData(Uri.parse(privacyUrl));
		startActivity(intent);
    }
    
	
	/**
	 * One validator collects errors across every ordered field, using each field's display name
	 * and validation rules from AppInfo. All messages are then joined into one dialog, so the
	 * result is false if any field fails. For example, errors "A" and "B" give the message "A\nB".
	 */
	protected boolean validateFields() {
		boolean fieldsAreValid = true;
		FieldValidator validator = new FieldValidator();
		AppInfo appInfo = AppInfo.createAppInfo(this);
		
        Collection<String> fieldNames = appInfo.getOrderedFieldNames();
        Iterator<String> iter = fieldNames.iterator();
        while(iter.hasNext()) {
            String fieldName = iter.next();
            EditText validateMyText = editTextMap.get(fieldName);
            String displayName = appInfo.getDisplayNameForFieldNamed(fieldName);
            String[] validations = appInfo.getValidationsForFieldNamed(fieldName);
            validator.isValid(displayName,validateMyText.getText().toString(),validations);
        }
        
        if(validator.hasErrors()){
        	fieldsAreValid = false;
        	Iterator<String> errors = validator.getErrors().iterator();
        	StringBuilder sb = new StringBuilder("");
            while(errors.hasNext()){
            	sb.append(errors.next());
            
            	// A newline is added only between messages, so the dialog text never ends with a
            	// blank line.
            	if(errors.hasNext()){
                	sb.append("\n");
                }
            }
            String errorMessage = sb.toString(); 
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage (errorMessage)
                    .setPositiveButton("Close",
	                    new DialogInterface.OnClickListener() {
	                    	public void onClick(DialogInterface dialog, int which) {
	                        	dialog.dismiss();
	                        }
	                    }).create();
            dialog.show();
            
        }    
        return fieldsAreValid;   
       }
	
	/**
	 * The map is rebuilt on each call. Each field adds a label and then its EditText to the
	 * layout, in AppInfo's field order, and the EditText is stored under the field name.
	 */
	private void setupRegistrationTextFields() {
		this.editTextMap = new HashMap<String,EditText>();
		
		LinearLayout layout = getRegistrationLayout();
		
		AppInfo appInfo = AppInfo.createAppInfo(this);
		
		Collection<String> fieldNames = appInfo.getOrderedFieldNames();
		Iterator<String> iter = fieldNames.iterator();
		while(iter.hasNext()) {
			String name = iter.next();
			
			JSONObject field = appInfo.getField(name);
			TextView labelText = createLabelText(field);
			// The last field gets the Done IME action and every other field gets Next.
			boolean isLastField = !iter.hasNext();
			
			EditText et = createEditText(name, field, isLastField);
			
			layout.addView(labelText);
			layout.addView(et);
			
			this.editTextMap.put(name, et);	
		}
	}
	
	private LinearLayout getRegistrationLayout() {
		PackageHelper helper = PackageHelper.getInstance();
		return (LinearLayout)this.findViewById(helper.getItemId("registration_fields_layout"));
	}
	
	private EditText createEditText(String name, JSONObject field, boolean isLastField) {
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
				// Enter is consumed on both key down and key up, so it never inserts text. On key
				// up, focus moves to the next view below, or the keyboard is dismissed when there
				// is none.
				if(keyCode == KeyEvent.KEYCODE_ENTER) {
					if(event.getAction() == KeyEvent.ACTION_UP) {
						View next = v.focusSearch(View.FOCUS_DOWN);
						if(next == null)
							OfferActivity.this.dismissKeyboard(v);
						else
							next.requestFocus();
					}
					return true;
				}
				return false;
			}
		});
		
		
		// First and last names capitalize each word, email gets the email keyboard variation, and
		// zip takes digits only; any other field keeps the default input type.
		if(name.equals("first_name") || name.equals("last_name")) {
			et.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		}
		
		if(name.equals("email")) {
			et.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		} else if(name.equals("zip")) {
			et.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		}
		
		
		return et;
	}
	
	protected void dismissKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	
	private ViewGroup.LayoutParams getLayoutParams() {
		return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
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
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.leftMargin = 2;
		return params;
	}
	
	/**
	 * Only non-null saved values are applied. Afterwards each key in the bundle is overwritten
	 * with null.
	 */
	private void restoreFormData(Bundle bundle) {
		if(bundle == null) return;
		
		Iterator<String> iter = getRegistrationFieldKeys().iterator();
		while(iter.hasNext()) {
			String fieldName = iter.next();
			String fieldValue = bundle.getString(fieldName);
			if(fieldValue != null) {
				this.setRegistrationField(fieldName, fieldValue);
			}
		}
		
		clearFormData(bundle);
	}
	
	private void saveFormData(Bundle bundle) {
		Iterator<String> iter = getRegistrationFieldKeys().iterator();
		while(iter.hasNext()) {
			String fieldName = iter.next();
			String fieldValue = getRegistrationFieldValue(fieldName);
			bundle.putString(fieldName, fieldValue);
		}
	}
	
	private void clearFormData(Bundle bundle) {
		Iterator<String> iter = getRegistrationFieldKeys().iterator();
		while(iter.hasNext()) {
			bundle.putString(iter.next(), null);
		}
	}
	
	/**
	 * Every stored key must name a registration field, because setRegistrationField looks the
	 * field up with no null check.
	 */
	protected void preFillRegistrationData() {
		AdManager adMgr = AdManager.getAdManagerInstance();
		RegistrationStorage storage = adMgr.getRegistrationStorage();
		
		Iterator<String> iter = storage.keys().iterator();
		while(iter.hasNext()) {
			String fieldName = iter.next();
			setRegistrationField(fieldName, storage.get(fieldName));
		}
	}
	
	/**
	 * Writes every field's current text into the shared registration storage, then commits it so
	 * that later screens can pre-fill from it.
	 */
	protected void saveRegistrationData() {
		AdManager adManager = AdManager.getAdManagerInstance();
		RegistrationStorage storage = adManager.getRegistrationStorage();
	
		Iterator<String> iter = getRegistrationFieldKeys().iterator();
		while(iter.hasNext()) {
			String key = iter.next();
			storage.put(key, this.getRegistrationFieldValue(key));
		}
		
		storage.commit();
	}
	
	private void setRegistrationField(String fieldName, String value) {
		EditText et = this.findRegistrationViewNamed(fieldName);
		et.setText(value);
	}
	
}
