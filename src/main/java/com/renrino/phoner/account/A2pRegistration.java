package com.renrino.phoner.account;

import android.content.Context;

import com.renrino.phoner.a2p10dlc.ATenFormData;
import com.renrino.phonerengine.AppContextHolder;
import com.renrino.phonerengine.PhonerObject;
import com.renrino.phonerengine.PhonerSdk;
import com.renrino.phonerengine.api.PhonerClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The account's business texting (A2P 10DLC) registration as the server last sent it with the
 * account: the email and the numbers it verified, and the draft of the form, which the server keeps.
 */
public final class A2pRegistration {
    static final A2pRegistration INSTANCE = new A2pRegistration();

    private A2pRegistration() {
    }

    /** A phone of the user's own that the account verified. */
    public static final class Endpoint {
        /** "p:+1..." */
        public final String address;

        Endpoint(String address) {
            this.address = address;
        }
    }

    private static PhonerObject info() {
        return PhonerSdk.getAccountInfo();
    }

    public String defaultEmail() {
        return info().getString("email", "");
    }

    /** The numbers verified for business texting first, then the one verified for the account. */
    public List<Endpoint> endpoints() {
        List<Endpoint> list = new ArrayList<>();
        for (String key : new String[]{"a2pNumber", "verifiedNumber"}) {
            String address = info().getString(key, "");
            if (!address.isEmpty()) list.add(new Endpoint(address));
        }
        return list;
    }

    public boolean isEmailVerified(String email) {
        return info().getBoolean("emailVerified", false) && !email.isEmpty() && email.equalsIgnoreCase(defaultEmail());
    }

    /** number: "+1..." */
    public boolean isNumberVerified(String number) {
        for (Endpoint endpoint : endpoints()) if (endpoint.address.equals("p:" + number)) return true;
        return false;
    }

    /** Fetches the account with its verified contacts and draft again. */
    public void refresh() {
        PhonerClient.verifier().verifyContacts(null, reply -> { }, error -> { });
    }

    /** The draft the server keeps, or null. */
    public ATenFormData savedForm() {
        PhonerObject draft = info().getObject("A2pDraft");
        if (!draft.has("useCase")) return null;
        return new ATenFormData(draft.getString("firstName", ""), draft.getString("lastName", ""), draft.getString("email", ""),
                draft.getString("number", ""), draft.getString("addressId", ""), draft.getString("useCase", ""));
    }

    public void saveForm(ATenFormData data) {
        try {
            JSONObject draft = new JSONObject().put("firstName", data.getFirstName()).put("lastName", data.getLastName())
                    .put("email", data.getEmail()).put("number", data.getNumber()).put("addressId", data.getAddressId())
                    .put("useCase", data.getUseCase());
            PhonerClient.verifier().saveDraft(null, draft, reply -> { }, error -> { });
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void clearSavedForm() {
        PhonerClient.verifier().saveDraft(null, null, reply -> { }, error -> { });
    }

    /** The intro to the registration was dismissed: it is not offered again on its own. */
    void markIntroSeen() {
        AppContextHolder.instance.getContext().getSharedPreferences(PhonerSdk.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean("a2pIntroSeen", true).apply();
    }
}
