package com.renrino.phoner.create_number_v2;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import com.renrino.phoner.BaseActivity;
import com.renrino.phoner.R;
import com.renrino.phoner.responses.NumberRequirementsResponse;

/**
 * A screen of the regulatory-compliance flow. It keeps the number being bought and its
 * requirements (the extras countryCode, numberType, numberToPurchase, numberFeatures,
 * numberRequirements), hands them on to the next screen, and passes that screen's result back.
 */
public abstract class BaseFormActivity extends BaseActivity {
    protected String countryCode;
    protected String numberType;
    protected String numberToPurchase;
    protected Parcelable numberFeatures;
    protected NumberRequirementsResponse numberRequirements;

    protected boolean shouldShowToolbar() {
        return true;
    }

    protected abstract int getLayoutId();

    /** Whether the header offers the way back. */
    protected boolean showsBackButton() {
        return true;
    }

    /** What the layout's nextButton does. */
    protected void goToNextScreen() {
    }

    @Override
    protected int getLayoutResId() {
        return getLayoutId();
    }

    @Override
    protected boolean hasToolbar() {
        return shouldShowToolbar();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        countryCode = intent.getStringExtra("countryCode");
        numberType = intent.getStringExtra("numberType");
        numberToPurchase = intent.getStringExtra("numberToPurchase");
        numberFeatures = intent.getParcelableExtra("numberFeatures");
        numberRequirements = intent.getParcelableExtra("numberRequirements");
        super.onCreate(savedInstanceState);
        if (!showsBackButton()) baseBinding.baseBack.setVisibility(View.GONE);
        View next = findViewById(R.id.nextButton);
        if (next != null) next.setOnClickListener(v -> goToNextScreen());
    }

    /** Whether the registration needs documents as well as details (the number needs proof of address). */
    protected boolean hasExtraSteps() {
        return numberRequirements != null && numberRequirements.addressRequirement == 2;
    }

    /** An intent for the next screen of the flow, with this screen's extras. */
    protected Intent createIntent(Class<?> screen) {
        return new Intent(this, screen).putExtras(getIntent());
    }

    protected void startNextActivity(Intent intent) {
        startActivityForResult(intent, 1);
        applyForwardTransition();
    }

    /** A later screen that ends the flow with a result ends this screen with it too. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode != RESULT_CANCELED) {
            setResult(resultCode, data);
            finish();
        }
    }
}
