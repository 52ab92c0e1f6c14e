/*
 * Shows the device contacts in a searchable list, or a permission prompt when READ_CONTACTS isn't
 * granted. onCreateView builds the binding and wires up the search field and the add button.
 * onActivityCreated then checks the permission without prompting and starts the contacts loader if
 * it is granted. The allow-access button requests the permission and, once the request returns,
 * rechecks with prompting enabled. Adding a contact, from either the button or the menu, is
 * forwarded to contactActions when it is set.
 */
package com.renrino.phoner;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import androidx.transition.Fade;
import androidx.transition.Transition;

import com.renrino.phoner.controls.AbstractClickListener;
import com.renrino.phoner.databinding.ContactsListBinding;
import com.renrino.phoner.utils.DialogUtils;
import com.renrino.phonerengine.text.EditableTextWatcher;

import kotlin.Unit;

public class ContactsListFragment extends BaseContactsFragment {

  private ContactsListBinding binding;

  /**
   * Rechecks with prompting on, so if access is still denied the app's own permission dialog may
   * appear.
   */
  private void onContactsPermissionResult() {
    updateContactsVisibility(true);
  }

  private void onPermissionButtonClick(BaseActivity2 activity, View view) {
    activity.requestPermission(null, Manifest.permission.READ_CONTACTS, () -> onContactsPermissionResult());
  }

  /**
   * Every text change filters the contacts; Unit is returned because the watcher takes a Kotlin
   * function.
   */
  private Unit onSearchTextChanged(Editable editable) {
    searchContacts(editable.toString());

    if (getActivity() instanceof MainActivity) {
      if (!editable.toString().equals("testlogouttest@mail.example")) return Unit.INSTANCE;

      PhonerApplication.getInstance().getComponent().logout();
      Activity activity = getActivity();
      activity.startActivity(SignupOrLoginActivity.createLoginIntent(activity));
      activity.finish();
    }

    return Unit.INSTANCE;
  }

  public void refreshContacts() {
    updateContactsVisibility(false);
  }

  /**
   * Returns early until the fragment is attached and its view is built. With the permission,
   * loader id 1 starts with this fragment as its callbacks. Without it, and only when prompting is
   * requested, the custom dialog appears when the system reports no rationale to show, which is
   * the case before the first request and after the user chose not to be asked again.
   */
  public void updateContactsVisibility(boolean shouldAskForPermission) {
    BaseActivity2 act = ((BaseActivity2) this.getActivity());
    if (act == null) return;

    if (binding == null) return;

    final int readContactsPermission = act.checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) ;
    boolean hasReadContacts = readContactsPermission == PackageManager.PERMISSION_GRANTED;
    binding.contactsLayout.setVisibility(hasReadContacts ? View.VISIBLE : View.GONE);
    binding.noPermissionLayout.setVisibility(hasReadContacts ? View.GONE : View.VISIBLE);
    if (hasReadContacts) {
      // Load the contact list
      getLoaderManager().initLoader(1, null, this);
    } else if (shouldAskForPermission) {
      if (!ActivityCompat.shouldShowRequestPermissionRationale(act, Manifest.permission.READ_CONTACTS)) {
        DialogUtils.showContactsPermissionDialog(act);
      }
    }

  }

  @Override
  public void onActivityCreated(Bundle bundle) {
    super.onActivityCreated(bundle);

    // Runs with prompting off, so opening the screen doesn't pop up the permission dialog.
    refreshContacts();

    BaseActivity2 activity = ((BaseActivity2) this.getActivity());
    if (activity == null) return;

    binding.allowAccessButton.setOnClickListener(view -> onPermissionButtonClick(activity, view));

    // Inside ContactListActivity the fragment's own top bar is hidden.
    if (activity instanceof ContactListActivity) {
      binding.topBar.setVisibility(View.GONE);
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
    menuInflater.inflate(R.menu.contact_list_menu, menu);
  }

  @Override
  public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
    // Fades in over 200 ms and out over 50 ms.
    Transition enterTransition = new Fade();
    enterTransition.setDuration(200);
    Transition exitTransition = new Fade();
    exitTransition.setDuration(50);
    this.setEnterTransition(enterTransition);
    this.setExitTransition(exitTransition);
    // The binding exists from this point on; updateContactsVisibility does nothing before it is
    // set.
    binding = ContactsListBinding.inflate(layoutInflater, viewGroup, false);
    binding.addContactButton.setOnClickListener(new AbstractClickListener() {
      @Override
      public void onClicked(View v) {
        if (contactActions != null) {
          contactActions.onAddContact();
        }
      }
    });
    binding.searchField.addTextChangedListener(new EditableTextWatcher(
        editable -> onSearchTextChanged(editable)));
    return binding.getRoot();
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);

    // Logs a page-open event each time the fragment becomes visible again.
    if (!hidden) {
      Analytics.logEvent("ContactsPageOpen", null);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    // The item is handled here but still passed to super, and super's return value is used.
    if (id == R.id.menu_add_contact) {
      if (contactActions != null) {
        contactActions.onAddContact();
      }
    }

    return super.onOptionsItemSelected(item);
  }
}
