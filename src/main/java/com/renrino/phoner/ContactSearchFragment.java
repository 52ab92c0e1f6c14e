package com.renrino.phoner;

/**
 * A contacts list that shows the contacts matching the text typed into the subclass's field.
 */
public class ContactSearchFragment extends BaseContactsFragment {

    /** The typed text changed: the list shows the contacts that match it. */
    protected void onQueryTextChanged(String newText) {
        searchContacts(newText);
    }
}
