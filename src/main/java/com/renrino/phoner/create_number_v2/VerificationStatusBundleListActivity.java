/*
 * Lists one country's bundles and lets the user act on them: tapping a row opens a details screen,
 * and swiping a row asks either to delete the bundle or to rename it. onCreate needs a non-empty
 * countryCode extra, builds the adapter over the shared bundles list and attaches a swipe helper
 * that reports back to onItemSwiped. Delete and rename change the list at once, then call the
 * server and undo the local change in the error callback. Each cancel or failure path ends in
 * adapter.refresh(), so the swiped row is drawn again.
 */
package com.renrino.phoner.create_number_v2;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.ItemTouchHelper;

import com.renrino.phoner.R;
import com.renrino.phoner.controls.SwipeCallback;
import com.renrino.phoner.errors.ErrorHandler;
import com.renrino.phoner.listeners.BundleClickListener;
import com.renrino.phoner.listeners.SwipeListener;
import com.renrino.phoner.responses.GetBundlesResponse.UserBundle;
import com.renrino.phoner.utils.CountryUtils;
import com.renrino.phoner.utils.DialogHelper;
import com.renrino.phonerengine.PhonerError;
import com.renrino.phonerengine.api.PhonerClient;

import kotlin.Unit;

import java.util.HashMap;
import java.util.Map;

public class VerificationStatusBundleListActivity extends VerificationBaseActivity
        implements SwipeListener, BundleClickListener
{
    private BundleListAdapter adapter;

    public VerificationStatusBundleListActivity()
    {
    }

    @Override
    public void onItemSwiped(int index)
    {
        // index is the adapter position reported by the swipe helper, taken from the same list the
        // helper was given in onCreate.
        UserBundle bundle = adapter.getItems()
                                         .get(index);

        // bundles with status 4 or 5 are offered for deletion, all others for renaming
        if ((bundle.status == 5)
            || (bundle.status == 4))
        {
            DialogHelper.showConfirmDialog(this,
                                             getString(R.string.delete_generic,
                                                       getString(R.string.profile).toLowerCase()),
                                             () -> deleteBundle(index, bundle),
                                             this::onDeleteCancelled);
            return;
        }

        // Captured before the dialog opens so that the failure callback can restore the name after
        // bundle.description has been overwritten.
        String oldName = bundle.description;

        DialogHelper.showInputDialog(this,
                                             getString(R.string.rename_bundle),
                                             "",
                                             (newName) ->
                                             updateBundleName(oldName, bundle, index, newName), this::onRenameCancelled, false, oldName)
        ;
    }

    private void deleteBundle(int index, UserBundle bundle)
    {
        // The row is removed before the server answers; on failure it is put back and the error
        // handler refreshes the adapter.
        adapter.removeItem(index);

        PhonerClient.getInstance()
                                             .deleteBundle(this,
                                                                bundle.bundleId,
                                                                object -> {},
                                                                error -> {
                                                                    adapter.getItems().add(index, bundle);
                                                                    onDeleteError(error);
                                                                });
    }

    /**
     * A swiped row stays displaced until the adapter redraws it, so cancelling has to refresh.
     */
    private void onDeleteCancelled() { adapter.refresh(); }

    private void onDeleteError(PhonerError error)
    {
        ErrorHandler.showError(this, error);
        adapter.refresh();
    }

    @Override
    public void onBundleClicked(UserBundle bundle)
    {
        // Request code 1 starts the details screen for a result; the chosen bundle travels as the
        // "bundle" extra, so UserBundle must be a type an Intent extra can hold.
        Intent intent = createIntent(VerificationStatusDetailsActivity.class);
        intent.putExtra("bundle", bundle);
        startActivityForResult(intent, 1);
        playOpenTransition();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without a country there is nothing to list, so the screen closes at once; the return
        // keeps the rest of setup from running on a finishing activity.
        String countryCode = getIntent().getStringExtra("countryCode");

        if ((countryCode == null) || countryCode.isEmpty())
        {
            finish();
            return;
        }

        setTitle(CountryUtils.countryName(countryCode));

        // bundles comes from the base activity; the adapter gets it together with the country
        // code, and its getItems() list is what swipes and deletes work on.
        adapter = new BundleListAdapter(countryCode, bundles, this);
        recyclerView.setAdapter(adapter);

        // The callback gets the adapter's item list and this activity as its listener, which is
        // how a swipe reaches onItemSwiped.
        ItemTouchHelper touchHelper =
                new ItemTouchHelper(
                                        new SwipeCallback(this,
                                                                                                                                                                                                                 adapter.getItems(),
                                                                                                                                                                                                                 this));
        touchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Public form of updateBundleName with a Kotlin Unit return type; it always returns null, as
     * updateBundleName does.
     */
    public Unit renameBundle(String oldName,
            UserBundle bundle,
            int pos,
            String newName)
    {
        return updateBundleName(oldName, bundle, pos, newName);
    }

    private void onRenameCancelled(DialogInterface dialog, int id)
    {
        adapter.refresh();
    }

    private Unit updateBundleName(String oldName,
            UserBundle bundle,
            int pos,
            String newName)
    {
        // Submitting the unchanged name skips the server call; the refresh only puts the swiped
        // row back.
        if (newName.equals(oldName))
        {
            adapter.refresh();
            return null;
        }

        // Only the description property is sent in this update.
        Map<String, String> props = new HashMap<>();
        props.put("description", newName);

        // The local name is updated and redrawn before the server call; if the call fails, the old
        // name is restored and onRenameError shows the error and refreshes the list.
        bundle.description = newName;
        adapter.refreshItem(pos);

        PhonerClient.getInstance()
                                             .updateBundle(this,
                                                                bundle.bundleId,
                                                                props,
                                                                object -> {},
                                                                error -> {
                                                                    bundle.description = oldName;
                                                                    onRenameError(error);
                                                                });

        return null;
    }

    private void onRenameError(PhonerError error)
    {
        ErrorHandler.showError(this, error);
        adapter.refresh();
    }
}
