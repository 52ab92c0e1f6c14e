package com.renrino.phoner;

import android.app.Application;

import com.renrino.phoner.library.ContactLookup;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.google.GoogleEmojiProvider;
import com.renrino.phonerengine.AppContextHolder;

public class PhonerApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppContextHolder.instance.init(this);
        EmojiManager.install(new GoogleEmojiProvider());
    }

    /** The device's contacts, by number. */
    public ContactLookup getContacts() {
        return ContactLookup.getInstance();
    }
}
