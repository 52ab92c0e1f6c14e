package com.renrino.phonerengine;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The engine's view of the app: its context, and what it knows of the account's balance. */
public final class PhonerEngine {
    /** Calls that are left with fewer minutes than this are low. */
    private static final int LOW_MINUTES = 2;
    private static final PhonerEngine INSTANCE = new PhonerEngine();
    private final Events events = new Events();
    private final List<PhonerEngineListener> listeners = new ArrayList<>();

    private PhonerEngine() {
    }

    public static PhonerEngine getInstance() {
        return INSTANCE;
    }

    /** Where screens hear of changed data ("userInfo" when the account's details arrive). */
    public Events getEvents() {
        return events;
    }

    public void addListener(PhonerEngineListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(PhonerEngineListener listener) {
        listeners.remove(listener);
    }

    void notifyListeners(java.util.function.Consumer<PhonerEngineListener> event) {
        for (PhonerEngineListener listener : new ArrayList<>(listeners)) event.accept(listener);
    }

    public static final class Events {
        private final Map<String, List<DataListener>> listeners = new HashMap<>();

        public void subscribe(String key, DataListener listener) {
            List<DataListener> list = listeners.computeIfAbsent(key, k -> new ArrayList<>());
            if (!list.contains(listener)) list.add(listener);
        }

        public void unsubscribe(String key, DataListener listener) {
            List<DataListener> list = listeners.get(key);
            if (list != null) list.remove(listener);
        }

        void publish(String key, Object data) {
            List<DataListener> list = listeners.get(key);
            if (list != null) for (DataListener listener : new ArrayList<>(list)) listener.onDataChanged(key, data);
        }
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

    private final StateStack stateStack = new StateStack();

    public Context getApplicationContext() {
        return AppContextHolder.instance.getContext();
    }

    /** Named stacks of objects (the started screens); each change tells the key's listeners the new size. */
    public StateStack getStateStack() {
        return stateStack;
    }

    public final class StateStack {
        private final Map<String, List<Object>> stacks = new HashMap<>();

        public void push(String key, Object item) {
            List<Object> stack = stacks.computeIfAbsent(key, k -> new ArrayList<>());
            stack.add(item);
            events.publish(key, stack.size());
        }

        public void pop(String key, Object item) {
            List<Object> stack = stacks.computeIfAbsent(key, k -> new ArrayList<>());
            stack.remove(item);
            events.publish(key, stack.size());
        }
    }
}
