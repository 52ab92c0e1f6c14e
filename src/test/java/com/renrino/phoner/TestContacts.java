/*
 * Stands in for the device's contacts provider by answering the three kinds of contacts URI from a
 * single in-memory SQLite table. install() registers it under the contacts authority and fills the
 * table, one row per name and number pair; query() picks the rows by the URI's path. Inserts,
 * updates, deletes and types are not supported and return null or 0.
 */
package com.renrino.phoner;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;

import java.util.List;

/**
 * The device's contacts in the tests: the contacts provider's phone rows (data/phones), a
 * contact (contacts/id) and its data rows (contacts/id/entities), over one SQLite table.
 */
public class TestContacts extends ContentProvider {
    /**
     * Opened in onCreate(), which runs when the provider is set up, so it is ready before
     * install() inserts rows.
     */
    private SQLiteDatabase db;

    /** Registers the provider with one contact (mobile number) per name and number given. */
    public static void install(String... namesAndNumbers) {
        TestContacts contacts = Robolectric.setupContentProvider(TestContacts.class, ContactsContract.AUTHORITY);
        // Arguments are read in pairs; an odd one left over at the end is ignored. The pair at i
        // gets contact id i/2 + 1, so ("Ann", "+1…", "Bob", "+2…") gives contacts 1 and 2.
        for (int i = 0; i + 1 < namesAndNumbers.length; i += 2) {
            ContentValues row = new ContentValues();
            row.put("contact_id", i / 2 + 1);
            row.put("raw_contact_id", i / 2 + 1);
            row.put("display_name", namesAndNumbers[i]);
            row.put("mimetype", Phone.CONTENT_ITEM_TYPE);
            row.put("data1", namesAndNumbers[i + 1]);
            row.put("data2", Phone.TYPE_MOBILE);
            contacts.db.insert("data", null, row);
        }
    }

    @Override
    public boolean onCreate() {
        // A null path gives a database held in memory, so each provider starts empty.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, raw_contact_id INTEGER,"
                + " display_name TEXT, mimetype TEXT, data1 TEXT, data2 INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> path = uri.getPathSegments();
        // data/phones: every phone row, with the caller's own projection, filter and order.
        if (path.get(0).equals("data")) return db.query("data", projection, selection, args, null, null, sortOrder);
        // contacts/id/entities: every data row of the contact whose id is the middle segment.
        if (path.size() == 3) return db.query("data", projection, "contact_id = ?", new String[]{path.get(1)}, null, null, sortOrder);
        // contacts/id: one row per contact, its id as _id and its display name, since each of its
        // rows repeats the name.
        return db.rawQuery("SELECT contact_id AS _id, display_name FROM data WHERE contact_id = ? LIMIT 1", new String[]{path.get(1)});
    }

    @Override
    public String getType(Uri uri) {
        // Not needed by the queries above, so no MIME type is given for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
