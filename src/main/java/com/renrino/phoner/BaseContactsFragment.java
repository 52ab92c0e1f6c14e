/*
 * Lists the device's phone-number rows from the contacts provider through a cursor loader, which
 * searchContacts restarts with the search text as its argument. onCreateLoader turns that text
 * into either an unfiltered query or a LIKE filter on name and number, both sorted by display
 * name. The finished cursor goes to the private adapter, which binds one row per phone entry. The
 * host is captured as ContactActions in onAttach and dropped in onDetach, so taps and cleared
 * searches while detached reach nobody.
 */
package com.renrino.phoner;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrino.phoner.models.AVContact;
import com.renrino.phoner.utils.TextHelper;

/**
 * The device's contacts with a phone number, in the list of the subclass's layout
 * (R.id.contacts_list), filtered by a search text. A tapped contact goes to the host, which
 * implements {@link ContactActions}.
 */
public class BaseContactsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /** What the host does with the contacts list. */
    public interface ContactActions {

        void onAddContact();

        /** contactUri is the contact's row (Contacts.CONTENT_URI/id); phoneNumberType is the tapped number's type. */
        void onContactPicked(Uri contactUri, AVContact contact, int phoneNumberType);

        /** The search text was cleared. */
        void onContactsCleared();
    }

    /**
     * Bundle key under which searchContacts hands the search text to onCreateLoader.
     */
    private static final String QUERY = "query";
    /**
     * The column order matters: onBindViewHolder reads by index, 1 as CONTACT_ID, 2 as
     * DISPLAY_NAME, 3 as NUMBER and 4 as TYPE, so reordering this array without changing those
     * indexes binds the wrong values.
     */
    private static final String[] PROJECTION = {ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE};

    /**
     * Null when the host does not implement ContactActions, and after onDetach; each use checks
     * for null first.
     */
    protected ContactActions contactActions;
    /**
     * Created with the fragment rather than with its view, so the same adapter is reattached when
     * onViewCreated runs again.
     */
    private final ContactsAdapter adapter = new ContactsAdapter();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that is not a ContactActions leaves the field null, so taps are ignored instead
        // of failing.
        if (context instanceof ContactActions) {
            contactActions = (ContactActions) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The subclass's layout must hold R.id.contacts_list; without it list is null and
        // setLayoutManager throws.
        RecyclerView list = view.findViewById(R.id.contacts_list);
        list.setLayoutManager(new LinearLayoutManager(view.getContext()));
        list.setAdapter(adapter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        contactActions = null;
    }

    /** Shows the contacts whose name or number holds the query; all of them for an empty one. */
    public void searchContacts(String query) {
        Bundle args = new Bundle();
        args.putString(QUERY, query);
        // The loader id is always 1, so restartLoader replaces the previous query's loader: typing
        // "an" then "ann" delivers only the "ann" results to onLoadFinished.
        getLoaderManager().restartLoader(1, args, this);
        // The cleared callback runs after the unfiltered reload has been started, and only when a
        // host is attached.
        if (TextHelper.isEmpty(query) && contactActions != null) {
            contactActions.onContactsCleared();
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A loader created without arguments is treated like an empty search and lists every phone
        // row.
        String query = args == null ? null : args.getString(QUERY);
        if (TextHelper.isEmpty(query)) {
            return new CursorLoader(requireContext(), ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PROJECTION,
                    null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        }
        // The same pattern fills both placeholders, so "55" matches a name or a number containing
        // "55"; a % or _ in the typed text still acts as a LIKE wildcard.
        String like = "%" + query + "%";
        return new CursorLoader(requireContext(), ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PROJECTION,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ? OR " + ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ?",
                new String[]{like, like}, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        // The loader keeps ownership of the cursor and closes it on replacement, so the adapter
        // only holds a reference.
        adapter.setCursor(cursor);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Dropping the reference before the loader closes the cursor keeps onBindViewHolder from
        // reading a closed cursor.
        adapter.setCursor(null);
    }

    private void onRowClicked(long contactId, String name, String number, int type) {
        if (contactActions != null) {
            // Uses CONTACT_ID, not the phone row's _ID, so two numbers of one contact give the
            // same contact row URI, e.g. id 42 gives Contacts.CONTENT_URI/42.
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
            contactActions.onContactPicked(contactUri, new AVContact(number, name), type);
        }
    }

    /** One row per phone number: the contact's name over the number. */
    private class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.Holder> {
        private Cursor cursor;

        class Holder extends RecyclerView.ViewHolder {
            final TextView title;
            final TextView subtitle;

            Holder(View view) {
                super(view);
                title = view.findViewById(R.id.row_title);
                subtitle = view.findViewById(R.id.row_subtitle);
                // Made visible because every bound row writes the phone number into the subtitle.
                subtitle.setVisibility(View.VISIBLE);
            }
        }

        /**
         * The whole data set is replaced, so the list redraws fully; null empties it through
         * getItemCount.
         */
        void setCursor(Cursor cursor) {
            this.cursor = cursor;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            // position is below getItemCount, which is cursor.getCount(), so the move stays inside
            // the cursor.
            cursor.moveToPosition(position);
            long contactId = cursor.getLong(1);
            String name = cursor.getString(2);
            String number = cursor.getString(3);
            int type = cursor.getInt(4);
            holder.title.setText(name);
            holder.subtitle.setText(number);
            // A contact without a display name is reported with an empty name; the values are
            // captured at bind time, so a tap reports the row as it was bound.
            holder.itemView.setOnClickListener(v -> onRowClicked(contactId, name == null ? "" : name, number, type));
        }

        @Override
        public int getItemCount() {
            // No cursor before the first load or after a reset means an empty list.
            return cursor == null ? 0 : cursor.getCount();
        }
    }
}
