package com.renrino.phoner;

import android.app.Application;

import com.renrino.phoner.library.ContactLookup;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.google.GoogleEmojiProvider;
import com.renrino.phonerengine.AppContextHolder;

public class PhonerApplication extends Application {
    private static PhonerApplication instance;
    private final SessionManager sessionManager = new SessionManager();

    public static PhonerApplication getInstance() {
        return instance;
    }

    /** The state the app keeps for the account that is logged in. */
    public SessionManager getSessionManager() {
        return sessionManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppContextHolder.instance.init(this);
        EmojiManager.install(new GoogleEmojiProvider());
    }

    /** The device's contacts, by number. */
    public ContactLookup getContacts() {
        return ContactLookup.getInstance();
    }
}
