package com.renrino.phoner;

import android.app.Application;

import com.renrino.phoner.library.ContactLookup;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.google.GoogleEmojiProvider;
import com.renrino.phonerengine.AppContextHolder;

public class PhonerApplication extends Application {
    private static PhonerApplication instance;
    private final SessionManager sessionManager = new SessionManager();

    /** The state the app keeps for the account that is logged in. */
    public SessionManager getSessionManager() {
        return sessionManager;
    }
    private final Component component = new Component();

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

    public static PhonerApplication getInstance() {
        return instance;
    }

    /** The app's session: the main screen hears of the screens started, and the user logs out here. */
    public Component getComponent() {
        return component;
    }

    public static final class Component {
        public void register(com.renrino.phonerengine.DataListener screen) {
            com.renrino.phonerengine.PhonerEngine.getInstance().getEvents().subscribe("activityStartedStack", screen);
        }

        public void unregister(com.renrino.phonerengine.DataListener screen) {
            com.renrino.phonerengine.PhonerEngine.getInstance().getEvents().unsubscribe("activityStartedStack", screen);
        }

        /** Ends the session on this device. */
        public void logout() {
            com.renrino.phonerengine.PhonerSdk.setToken("");
        }
    }
}
