package com.renrino.phoner;

import android.app.Application;

import com.renrino.phonerengine.AppContextHolder;

public class PhonerApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppContextHolder.instance.init(this);
    }
}
