package com.renrino.phoner;

import android.content.Context;

import com.renrino.phonerengine.PhonerSdk;
import com.renrino.server.PhonerServer;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/**
 * Starts the server replacement on a free 127.0.0.1 port, points the engine's server setting at
 * it, and signs the app in as a new account with no username.
 */
public class ServerRule extends ExternalResource {
    public PhonerServer server;
    public PhonerServer.Account account;

    @Override
    protected void before() throws Exception {
        server = new PhonerServer(0);
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(PhonerSdk.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(PhonerSdk.SERVER_URL, server.url()).commit();
        PhonerServer.Account[] created = new PhonerServer.Account[1];
        PhonerSdk.setToken(server.createAnonymousAccount(created));
        account = created[0];
        PhonerSdk.setUserId(account.id);
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (replies are delivered there). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The message of the dialog shown last, or null when none is showing. */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
