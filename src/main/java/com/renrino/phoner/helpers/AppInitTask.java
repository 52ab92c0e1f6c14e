package com.renrino.phoner.helpers;

import android.content.Context;

import com.renrino.phoner.PhonerApplication;
import com.renrino.phonerengine.AppContextHolder;

/** The app's start-up work for a screen that can be the first one shown: the engine gets the app's context. */
public class AppInitTask {
    private final Runnable onDone;

    public AppInitTask(Runnable onDone) {
        this.onDone = onDone;
    }

    public void execute() {
        Context app = PhonerApplication.getInstance();
        if (app != null) AppContextHolder.instance.init(app);
        if (onDone != null) onDone.run();
    }
}
