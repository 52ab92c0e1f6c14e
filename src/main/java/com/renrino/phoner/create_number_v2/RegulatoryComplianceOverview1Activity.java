/*
 * Shows the first introduction screen of the regulatory-compliance flow. It picks one of two
 * overview texts depending on hasExtraSteps(), and builds a clickable line that opens a web page
 * in WebViewerActivity. goToNextScreen continues to RegulatoryComplianceOverview2Activity.
 */
package com.renrino.phoner.create_number_v2;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.renrino.phoner.R;
import com.renrino.phoner.WebViewerActivity;

public class RegulatoryComplianceOverview1Activity extends BaseFormActivity {


	private void openPrivacyPolicy(View view)
	{
		String url = "https://www.vendor.example/second-number/regulatory-compliance/";
		// The page is shown through WebViewerActivity's own intent factory, with the fixed address
		// passed in.
		Intent i = WebViewerActivity.createIntent(this, url);
		startActivity(i);
	}

	@Override
	protected boolean shouldShowToolbar()
	{
		return false;
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.activity_regulatory_compliance_overview1;
	}

	@Override
	protected void goToNextScreen()
	{
		startNextActivity(createIntent(RegulatoryComplianceOverview2Activity.class));
	}

	protected void setupViews()
	{
		TextView textView = findViewById(R.id.overview2);
		// With extra steps the text is rc_overview3; without them it is rc_overview2.
		if (!hasExtraSteps())
			textView.setText(R.string.rc_overview2);
		else
			textView.setText(R.string.rc_overview3);

		TextView privacyPolicyText = findViewById(R.id.privacyPolicyText);
		Spannable faqText = new SpannableString(getString(R.string.see_colon) + " " + getString(R.string.rc_privacy_faq_long));
		// Only the prefix is colored, because the span ends at the length of the see_colon string.
		// If that prefix were 4 characters, indices 0 to 3 would be colored, and the space and FAQ
		// text after it keep the default color.
		faqText.setSpan(
				new ForegroundColorSpan(getResources().getColor(R.color.primary_text)), 0, getString(R.string.see_colon).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		
		// The SPANNABLE buffer type keeps the color span on the text.
		privacyPolicyText.setText(faqText, TextView.BufferType.SPANNABLE);
		privacyPolicyText.setOnClickListener(v -> openPrivacyPolicy(v));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// setupViews looks views up by id, so it is called only after super.onCreate.
		setupViews();
	}

}
