/*
 * Closes the compliance flow with a final screen. With the pending extra set, it shows an
 * in-review message and hides the reservation line. Otherwise it shows the number being reserved
 * and asks the account manager to sync, reload numbers and mark a reservation pending. Leaving by
 * back or by the next action ends the flow the same way.
 */
package com.renrino.phoner.create_number_v2;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renrino.phoner.R;
import com.renrino.phoner.account.AccountManager;
import com.renrino.phoner.utils.PhoneFormatter;

public class RegulatoryComplianceCompleteActivity extends BaseFormActivity {

    protected boolean showsProgress() {
        return false;
    }

    @Override
    protected boolean showsBackButton() {
        return false;
    }

    @Override
    protected void goToNextScreen() {
        AccountManager.getInstance().finishComplianceFlow();
        setResult(21012);
        finish();
    }

    /**
     * Back is routed through goToNextScreen, so it also ends the flow and sets the same result
     * code instead of returning to the form.
     */
    @Override
    public void onBackPressed() {
        goToNextScreen();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean pending = getIntent().getBooleanExtra("pending", false);
        if (pending) {
            setTitle(R.string.in_review);
            TextView desc = findViewById(R.id.descText);
            desc.setText(R.string.currently_pending_verification);
            View v = findViewById(R.id.reserveNumber);
            v.setVisibility(View.GONE);
        } else {
            TextView reserveNumber = findViewById(R.id.reserveNumber);
            reserveNumber.setText(getString(R.string.do_our_best_reserve_number, PhoneFormatter.formatNumber(numberToPurchase).replace(" ", "")));
            AccountManager.getInstance().syncAccount();
            AccountManager.getInstance().reloadNumbers();
            AccountManager.getInstance().setReservationPending(true);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_regulatory_compliance_complete;
    }
}
