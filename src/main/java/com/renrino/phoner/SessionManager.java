package com.renrino.phoner;

import com.renrino.phoner.account.AccountManager;
import com.renrino.phonerengine.PhonerObject;
import com.renrino.phonerengine.PhonerSdk;

/** The state the app keeps for the account that is logged in. */
public class SessionManager {
    /** Another account logged in: what was kept for the one before is dropped. */
    public void resetSession() {
        PhonerSdk.setAccountInfo(PhonerObject.parse(null));
        PhonerSdk.setNumbers(PhonerObject.parse(null));
        PhonerSdk.setSelectedNumber("");
    }

    /** The account came back from the device's purchases: its plan and balances are fetched again. */
    public void onReceiptRestored() {
        AccountManager.getInstance().setNeedsStatusRefresh(true);
    }
}
