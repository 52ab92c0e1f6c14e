/*
 * Shows the countries in which the user has bundles and opens the bundle list for the country
 * picked. onCreate resets the BundleCache state and fetches bundles. On success the raw response
 * is cached before the bundles list is built. showCountries then maps display names to country
 * codes, sorts the names and shows either the list or the empty view. When the bundle list returns
 * cancelled, the list is rebuilt from the cached response instead of being fetched again.
 */
package com.renrino.phoner.create_number_v2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.renrino.phoner.R;
import com.renrino.phoner.WebViewerActivity;
import com.renrino.phoner.adapters.CountryListAdapter;
import com.renrino.phoner.cache.BundleCache;
import com.renrino.phoner.errors.ErrorHandler;
import com.renrino.phoner.helpers.ViewRevealer;
import com.renrino.phoner.listeners.BuyClickListener;
import com.renrino.phoner.responses.GetBundlesResponse;
import com.renrino.phoner.responses.GetBundlesResponse.UserBundle;
import com.renrino.phoner.utils.CountryUtils;
import com.renrino.phonerengine.PhonerError;
import com.renrino.phonerengine.PhonerObject;
import com.renrino.phonerengine.api.PhonerClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class VerificationStatusCountryListActivity
        extends VerificationBaseActivity
        implements BuyClickListener
{
    /**
     * Maps each displayed country name back to its code; it is filled in showCountries and read by
     * onBuyClick when a name is tapped.
     */
    private HashMap<String, String> codesByName;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setTitle(getText(R.string.id_verification));

        analytics.logEvent("IdentityBundleCountryShown", null);
        BundleCache.getInstance()
                                  .setState(0);

        progressView.setVisibility(View.VISIBLE);
        PhonerClient.getInstance()
                                  .getBundles(this,
                                            this::onBundlesLoaded,
                                            this::onBundlesError);

        infoButton.setOnClickListener(this::openComplianceInfo);
    }

    private void openComplianceInfo(View view)
    {
        String url =
                "https://www.vendor.example/second-phone-number/regulatory-compliance/";
        Intent intent = WebViewerActivity.createIntent(this, url);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode,
            int resultCode,
            Intent data)
    {
        // Only a cancelled return from the bundle list (request code 1) is handled here; any other
        // result goes to the parent unchanged.
        if ((requestCode != 1)
            || (resultCode != RESULT_CANCELED))
        {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        // Parses again the response that onBundlesLoaded stored, instead of calling the server.
        GetBundlesResponse bundlesResponse =
                new GetBundlesResponse(BundleCache.getInstance()
                                                         .getBundlesResponse());
        bundles = new ArrayList<>(Arrays.asList(bundlesResponse.bundles));

        showCountries();
    }

    private void onBundlesLoaded(PhonerObject response)
    {
        // Caching comes first so that a later cancelled return can rebuild the list without a
        // network call.
        BundleCache.getInstance().setBundlesResponse(response);
        GetBundlesResponse bundlesResponse = new GetBundlesResponse(response);
        bundles = new ArrayList<>(Arrays.asList(bundlesResponse.bundles));

        showCountries();
    }

    private void showCountries()
    {
        progressView.setVisibility(View.GONE);
        infoButton.setVisibility(View.VISIBLE);

        // A fresh map on each call drops names left over from an earlier response.
        codesByName = new HashMap<>();

        String[] countries = getCountryNames();

        ViewRevealer revealer = new ViewRevealer(contentView, null);

        if (countries.length != 0)
        {
            // The names are sorted alphabetically, so the list order does not follow the order of
            // bundles in the response.
            Arrays.sort(countries);

            CountryListAdapter adapter =
                    new CountryListAdapter(countries, this);
            recyclerView.setAdapter(adapter);

            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);

            revealer.reveal(recyclerView);
        }
        else
        {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);

            revealer.reveal(emptyView);
        }

        revealer.revealFooter(infoButton);
    }

    private String[] getCountryNames()
    {
        // Bundles that share a country collapse into one name: for example, three bundles in two
        // countries give two entries. If two codes give the same name, the code of the later
        // bundle wins.
        for (UserBundle bundle : bundles)
        {
            String name = CountryUtils.countryName(bundle.country);
            codesByName.put(name, bundle.country);
        }

        String[] countries = new String[codesByName.keySet()
                                                           .size()];
        return codesByName.keySet()
                                .toArray(countries);
    }

    private void onBundlesError(PhonerError error)
    {
        // Only the progress view is hidden; the list and empty view keep their state.
        progressView.setVisibility(View.GONE);
        ErrorHandler.showError(this, error);
    }

    @Override
    public void onBuyClick(String... args)
    {
        String name = args[0];

        // A name that is not in the map is ignored rather than opening a list with no country.
        if (!codesByName.containsKey(name))
        {
            return;
        }

        String code = codesByName.get(name);
        Intent intent =
                createIntent(VerificationStatusBundleListActivity.class);
        intent.putExtra("countryCode", code);
        startActivityForResult(intent, 1);
        playOpenTransition();
    }
}
