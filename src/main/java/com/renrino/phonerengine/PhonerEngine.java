package com.renrino.phonerengine;

import android.content.Context;
import android.content.ContextWrapper;

/** The engine's view of the app: its context, and what it knows of the account's balance. */
public final class PhonerEngine {
    /** Calls that are left with fewer minutes than this are low. */
    private static final int LOW_MINUTES = 2;

    private PhonerEngine() {
    }

    /** The application's context, which also tells whether the account is low on minutes. */
    public static EngineContext getContext() {
        return new EngineContext(AppContextHolder.instance.getContext());
    }

    public static final class EngineContext extends ContextWrapper {
        EngineContext(Context base) {
            super(base);
        }

        /** Whether the minutes left, with what the credits buy, are few (as the server last said). */
        public boolean isLowMinutes() {
            return PhonerSdk.getAccountInfo().getInt("minutesLeft", 0) < LOW_MINUTES;
        }
    }
}
