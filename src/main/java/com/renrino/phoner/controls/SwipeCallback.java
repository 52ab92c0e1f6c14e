package com.renrino.phoner.controls;

import android.content.Context;

import com.renrino.phoner.listeners.SwipeListener;
import com.renrino.phoner.responses.GetBundlesResponse.UserBundle;

import java.util.List;

/** Lets the rows of a bundle list be swiped to either side; the listener gets the row's index. */
public class SwipeCallback extends SwipeToDeleteCallback {
    public SwipeCallback(Context context, List<UserBundle> items, SwipeListener listener) {
        super(context, listener::onItemSwiped);
    }
}
