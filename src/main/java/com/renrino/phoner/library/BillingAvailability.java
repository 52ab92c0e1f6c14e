package com.renrino.phoner.library;

import android.app.Activity;

import com.renrino.phonerengine.PhonerObject;
import com.renrino.phonerengine.PhonerProduct;
import com.renrino.phonerengine.api.PhonerClient;

import java.util.ArrayList;

/** The subscriptions the server offers, for the screens that offer one before their own products. */
public class BillingAvailability {
    public interface SubscriptionFetchCallback {
        /** The products, and the subscription slot that a new subscription takes. */
        void onLoaded(int slot, ArrayList<PhonerProduct> products);

        void onFailed();
    }

    public void fetchSubscriptions(Activity activity, String number, String numberType, SubscriptionFetchCallback callback) {
        PhonerClient.getInstance().fetchSubscriptions(activity, reply -> {
            ArrayList<PhonerProduct> products = new ArrayList<>();
            for (PhonerObject product : reply) products.add(new PhonerProduct(product));
            if (products.isEmpty()) callback.onFailed();
            else callback.onLoaded(reply.getInt("slot", -1), products);
        }, error -> callback.onFailed());
    }

    /** Whether the device's store can take purchases (the billing stand-in always can). */
    public static boolean isAvailable() {
        return true;
    }
}
