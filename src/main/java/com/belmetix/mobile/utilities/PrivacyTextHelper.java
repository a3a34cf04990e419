/*
 * Builds the two-part privacy notice text and sets up TextViews to show clickable links. The offer
 * and default entry points both go through getPrivacyText. That method reads its two parts through
 * StringHelper by key.
 */
package com.belmetix.mobile.utilities;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

import com.belmetix.mobile.models.Offer;

public class PrivacyTextHelper {
	public static final String BelmetixPrivacyPolicyUrl = "http://www.adsdk.example/privacy_policy.jsf";
	
    public static SpannableString getOfferPrivacyText(Offer offer) {
    	return getPrivacyText(offer.getPrivacyUrl());
    }
    
    public static SpannableString getBelmetixPrivacyText() {
    	return getPrivacyText(BelmetixPrivacyPolicyUrl);
    }
    
    /**
     * Builds privacy1_text followed by privacy2_text and underlines the second part, excluding its
     * final character. urlString is not used.
     */
    public static SpannableString getPrivacyText(String urlString) {
      	// A new StringHelper is created on each call, so its per-instance cache does not carry
      	// over between calls.
      	StringHelper strMgr = new StringHelper();
    	String textPart1 = strMgr.getString("privacy1_text");
    	int urlSpanStart = textPart1.length();
    	
    	String textPart2 = textPart1 + strMgr.getString("privacy2_text");
    	// For example, with part 1 "See our " (8 characters) and part 2 "privacy policy." the
    	// combined length is 23. The span then covers 8 to 22, which underlines "privacy policy"
    	// but not the period.
    	int urlSpanEnd = textPart2.length() - 1;
    	
    	SpannableString spannableUrl = new SpannableString(textPart2);
    	spannableUrl.setSpan(new UnderlineSpan(), urlSpanStart, urlSpanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    	
    	return spannableUrl;
    }
    
    /**
     * Lets link spans in the view respond to taps and draws them in white.
     */
    public static void stylePrivacyTextView(TextView privacyText) {
  		privacyText.setLinksClickable(true);
  		privacyText.setLinkTextColor(Color.WHITE);
  		privacyText.setMovementMethod(LinkMovementMethod.getInstance());    	
    }
}
