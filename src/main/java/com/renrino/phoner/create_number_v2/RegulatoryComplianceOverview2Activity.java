/*
 * Shows the list of registration steps. Each visible step title gets a running number. Without
 * extra steps, the second step and the overview text are hidden, and a shorter time estimate is
 * shown. goToNextScreen continues to RegulatoryCompliancePickOptionActivity.
 */
package com.renrino.phoner.create_number_v2;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renrino.phoner.R;

public class RegulatoryComplianceOverview2Activity extends BaseFormActivity {



	@Override
	protected boolean shouldShowToolbar()
	{
		return false;
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.activity_regulatory_compliance_overview2;
	}

	@Override
	protected void goToNextScreen()
	{
		startNextActivity(createIntent(RegulatoryCompliancePickOptionActivity.class));
	}

	protected void updateStepTitles()
	{
		// These are the step titles in display order. Index 1 is the one hidden when there are no
		// extra steps.
		int[] stepIds = new int[] { R.id.stepOneTitle, R.id.stepTwoTitle, R.id.stepThreeTitle };
		TextView[] steps = new TextView[stepIds.length];
		// number counts only visible steps. Without extra steps, steps one and three become "1. …"
		// and "2. …".
		int number = 1;

		for (int i = 0; i < stepIds.length; i++)
		{
			steps[i] = findViewById(stepIds[i]);

			// Without the extra steps the second step is hidden and the remaining ones are renumbered
			if (hasExtraSteps() || i != 1)
			{
				// The number is prepended to the title text already set in the layout.
				steps[i].setText(number + ". " + steps[i].getText().toString());
				number++;
			}
			else
			{
				steps[i].setVisibility(View.GONE);
				TextView overview = findViewById(R.id.overview);
				overview.setVisibility(View.GONE);
			}
		}
		
		// Passed as strings into rc_est_time: 5 and 10 with extra steps, 1 and 3 without.
		String min = hasExtraSteps() ? "5" : "1";
		String max  = hasExtraSteps() ? "10" : "3";
		TextView est =  findViewById(R.id.estimate);		
		est.setText(getString(R.string.rc_est_time, min, max));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		updateStepTitles();
	}
}
