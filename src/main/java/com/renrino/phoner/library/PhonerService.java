package com.renrino.phoner.library;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.renrino.phoner.helpers.CallSession;

/** Keeps the app's process ready for calls while the app is in use: calls are set up with it. */
public class PhonerService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        CallSession.init(getApplicationContext());
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
