package com.renrino.phoner.cache;

import com.renrino.phonerengine.PhonerObject;

/** The account's bundles as last loaded by the verification status screens (state 0: none yet). */
public final class BundleCache {
    private static final BundleCache INSTANCE = new BundleCache();
    private PhonerObject bundlesResponse;

    public static BundleCache getInstance() {
        return INSTANCE;
    }

    /** State 0 forgets the loaded bundles. */
    public void setState(int state) {
        if (state == 0) bundlesResponse = null;
    }

    public PhonerObject getBundlesResponse() {
        return bundlesResponse;
    }

    public void setBundlesResponse(PhonerObject response) {
        bundlesResponse = response;
    }
}
