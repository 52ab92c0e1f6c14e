package com.renrino.phoner;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrino.phonerengine.PhonerSdk;
import com.renrino.server.PhonerServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as a launcher would, inside Robolectric: the server replacement runs on
 * 127.0.0.1 and the engine's server setting points at it; the manifest's MAIN/LAUNCHER activity
 * (or -Drun.activity=a.b.SomeActivity) is started, the screens it opens are followed, and each
 * screen is saved as a PNG in target/run/ when it resumes. -Drun.clicks=Text1,Text2 clicks the
 * views that show these texts in turn, on the screen in front (saved again when no other opens). Not a test (surefire's default
 * includes do not match its name): run it with  mvn -B -o -Prun test
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppRunner {
    private final List<Activity> resumed = new ArrayList<>();
    private final List<Activity> live = new ArrayList<>();
    private final File folder = new File("target/run");
    private Activity front;
    private int shots;

    @Test
    public void start() throws Exception {
        PhonerServer server = new PhonerServer(0);
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(PhonerSdk.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(PhonerSdk.SERVER_URL, server.url()).commit();
        System.out.println("[run] server replacement at " + server.url());
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity activity) {
                resumed.add(activity);
                front = activity;
            }
            @Override public void onActivityCreated(Activity activity, Bundle state) {
                live.add(activity);
            }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) {
                live.remove(activity);
            }
        });
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String name = System.getProperty("run.activity", "").trim();
        if (name.isEmpty()) {
            ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
            if (launcher == null) throw new AssertionError("no MAIN/LAUNCHER activity in the manifest");
            name = launcher.activityInfo.name;
        }
        System.out.println("[run] starting " + name);
        folder.mkdirs();
        open(launch.setClassName(app, name));
        idle();
        for (String text : System.getProperty("run.clicks", "").split(",")) {
            if (text.isBlank()) continue;
            System.out.println("[run] click \"" + text.trim() + "\" on " + front.getClass().getSimpleName());
            ServerRule.clickText(front, text.trim());
            int before = shots;
            idle();
            if (shots == before) save(front);
        }
        server.stop();
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
            // A screen that finishes in onCreate (the launcher, logged out, hands on to the login
            // screen) is not started or resumed, as on a device.
            if (controller.get().isFinishing()) {
                follow(controller.get());
                controller.destroy();
            } else {
                controller.start().postCreate(null).resume().visible();
            }
        } catch (ClassNotFoundException e) {
            System.out.println("[run] " + intent.getComponent().getClassName() + " is not in the build");
        }
    }

    /** Runs the main looper for a few seconds: replies arrive, started screens open, resumed ones are saved. */
    private void idle() throws Exception {
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            for (Activity shown : new ArrayList<>(live)) follow(shown);
            for (Activity shown : new ArrayList<>(resumed)) {
                resumed.remove(shown);
                ShadowLooper.idleMainLooper();
                save(shown);
            }
            Thread.sleep(50);
        }
    }

    /** Opens the screen that this one started, if any. */
    private void follow(Activity shown) {
        Intent next = Shadows.shadowOf(shown).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            System.out.println("[run] " + shown.getClass().getSimpleName() + " started " + next.getComponent().getClassName());
            open(next);
        }
    }

    private void save(Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(folder, String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[run] screen " + png.getPath());
        dump(decor, "  ");
    }

    /** What a person reads on the screen: the visible texts. */
    private static void dump(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[run] " + indent + view.getClass().getSimpleName() + " \"" + ((TextView) view).getText() + "\"");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) dump(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
