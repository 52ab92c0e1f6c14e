package com.renrino.phoner;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.renrino.phoner.models.SimPlan;
import com.renrino.phonerengine.PhonerProduct;

import java.util.ArrayList;
import java.util.List;

/** The data plans tab in a host of its own that records what the tab asks of it (MainActivity in the app). */
public class DataHostActivity extends AppCompatActivity implements DataFragment.DataFragmentInteractionListener {
    final List<String> calls = new ArrayList<>();
    final DataFragment fragment = new DataFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    }

    public void openGuide() { calls.add("openGuide"); }
    public void openPlanSettings() { calls.add("openPlanSettings"); }
    public void openSeeHistory() { calls.add("openSeeHistory"); }
    public void onClickGetDataPlans(String country) { calls.add("onClickGetDataPlans " + country); }
    public void reloadPlans() { calls.add("reloadPlans"); }
    public void refreshSims() { calls.add("refreshSims"); }
    public void activatePlan(SimPlan simPlan) { calls.add("activatePlan " + simPlan.getSubscriptionId()); }
    public void purchaseProduct(PhonerProduct product) { calls.add("purchaseProduct " + product.productInfo().getId()); }
    public void retryPurchase() { calls.add("retryPurchase"); }
    public void checkDeviceStatus() { calls.add("checkDeviceStatus"); }
    public void startIntro() { calls.add("startIntro"); }
    public void openFaq() { calls.add("openFaq"); }
    public void openSupport() { calls.add("openSupport"); }
    public void openReadMore() { calls.add("openReadMore"); }
}
