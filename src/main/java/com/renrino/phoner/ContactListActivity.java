/*
 * Hosts the contacts list so a contact can be picked, and returns that contact's display name and
 * one phone number to the caller as RESULT_OK. When started with a search intent, it forwards the
 * query to the list fragment, puts it in the title and blocks further search requests. Adding a
 * contact opens the system contact editor.
 */
package com.renrino.phoner;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.MenuItem;

import com.renrino.phoner.models.AVContact;

public class ContactListActivity extends BaseActivity3 implements BaseContactsFragment.ContactActions {

  /**
   * Set once a search intent has been handled; after that onSearchRequested returns false.
   */
  private boolean searchLaunched = false;

  @Override
  protected int getLayoutResId() {
    return R.layout.contact_list_activity;
  }

  @Override
  public void onAddContact() {
    Intent newIntent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
    startActivity(newIntent);
  }

  @Override
  public void onContactPicked(Uri contactUri, AVContact contact, int phoneNumberType) {
    String phoneNumber = "";
    String contactName = "";
    // Use the cursor to access the contact
    Cursor cursor = getContentResolver().query(contactUri, null, null, null, null);
    if (cursor.moveToFirst()) {
      String contactId =
          cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
      contactName =
          cursor.getString(cursor.getColumnIndex(
              ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

      Uri.Builder builder = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId).buildUpon();
      builder.appendPath("entities");
      Uri uri = builder.build();
      String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
          ContactsContract.CommonDataKinds.Phone.NUMBER,
          ContactsContract.Data.MIMETYPE,
          ContactsContract.Contacts.Data.DATA2
      };
      // Returns the contact's data rows of every mime type, ordered by raw contact id. Only phone
      // rows are used. The contact's cursor is closed before this one takes its place.
      cursor.close();
      cursor = getContentResolver().query(uri, projection, null, null, ContactsContract.Contacts.Entity.RAW_CONTACT_ID + " ASC");
      int phoneIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
      int mimeTypeIdx = cursor.getColumnIndex(ContactsContract.Contacts.Data.MIMETYPE);
      // For phone rows, DATA2 holds the phone type, which is compared with phoneNumberType.
      int typeIdx = cursor.getColumnIndex(ContactsContract.Data.DATA2);
      if (cursor.moveToFirst()) {
        do {
          String mimeType = cursor.getString(mimeTypeIdx);
          if (mimeType.equalsIgnoreCase(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
            String email = cursor.getString(phoneIdx);
          }
          if (mimeType.equalsIgnoreCase(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
            // Keep the number of the requested type, otherwise the last one found
            phoneNumber = cursor.getString(phoneIdx);
            if (cursor.getInt(typeIdx) == phoneNumberType) {
              break;
            }
          }
        } while (cursor.moveToNext());
      }
    }

    Intent resultIntent = new Intent();
    resultIntent.putExtra("PhoneNumber", phoneNumber);
    resultIntent.putExtra("ContactName", contactName);

    if (this.getParent() == null) {
      this.setResult(Activity.RESULT_OK, resultIntent);
    } else {
      this.getParent().setResult(Activity.RESULT_OK, resultIntent);
    }
    // Closes whichever cursor is current: the entities cursor if the contact row was found,
    // otherwise the first one.
    cursor.close();
    finish();
  }

  @Override
  public void onContactsCleared() {

  }

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);

    // Search intents carry the query under SearchManager.QUERY; the query filters the embedded
    // list fragment and is shown in the title.
    if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
      final String query = getIntent().getStringExtra(SearchManager.QUERY);
      ContactsListFragment listFragment = (ContactsListFragment) getSupportFragmentManager().findFragmentById(R.id.contact_details_layout);
      searchLaunched = true;
      listFragment.searchContacts(query);
      setTitle(getString(R.string.contacts_list_search_results_title, query));
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    // The action bar's up button behaves like back.
    if (id == android.R.id.home) {
      onBackPressed();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public boolean onSearchRequested() {
    // Returning false stops a second search from starting on top of the results already shown.
    if (searchLaunched) {
      return false;
    }
    return super.onSearchRequested();
  }
}
