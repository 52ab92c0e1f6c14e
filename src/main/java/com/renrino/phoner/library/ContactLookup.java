package com.renrino.phoner.library;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

import com.renrino.phoner.utils.TextHelper;
import com.renrino.phonerengine.AppContextHolder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The device's contacts by number, read once contacts may be read, and which conversation is on
 * screen, so that its new messages need no notification.
 */
public final class ContactLookup {
    private static final ContactLookup INSTANCE = new ContactLookup();
    private static String activeNumber;
    private static String activeOther;
    /** The conversations opened on this device, as "myNumber|otherAddress". */
    private static final Set<String> threads = new HashSet<>();
    private final Map<String, String> names = new HashMap<>();
    private boolean loaded;

    private ContactLookup() {
    }

    public static ContactLookup getInstance() {
        return INSTANCE;
    }

    /** The conversation shown now; nulls when none is. */
    public static void setActiveConversation(String myNumber, String otherNumber) {
        activeNumber = myNumber;
        activeOther = otherNumber;
        if (myNumber != null && otherNumber != null) threads.add(myNumber + "|" + otherNumber);
    }

    /** Whether a conversation of the number with the address ("e:+1...") was opened on this device. */
    public static boolean threadExists(String myNumber, String address) {
        return threads.contains(myNumber + "|" + address);
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Reads the device's contacts, when the app may. */
    public void load() {
        Context context = AppContextHolder.instance.getContext();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) return;
        String[] columns = {ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, columns, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                names.put(TextHelper.normalize(cursor.getString(0), false), cursor.getString(1));
            }
        }
        loaded = true;
    }

    /** The contact name of a number, or null. */
    public String nameOf(String number) {
        return names.get(TextHelper.normalize(number, false));
    }

    /** Whether another party ("e:+1...") is a known contact, to whom the number writes in a thread. */
    public static boolean isContactOf(String myNumber, String other) {
        return INSTANCE.nameOf(other.substring(other.indexOf(':') + 1)) != null;
    }
}
