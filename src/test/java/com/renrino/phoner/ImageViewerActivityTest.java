/*
 * Tests of the two picture viewer activities, ImageViewerActivity and ImageViewer. The pictures
 * helper copies the launcher icon PNG into two cache files, so each viewer gets real images to
 * decode. Each viewer is built from its companion createIntent with those paths, a tagged sender
 * number, a timestamp and the index of the first picture to show. The tests check the sender
 * label, the page counter or current item, and the options dialog's Share and Download entries.
 * They also check the toasts and files that saving produces.
 */
package com.renrino.phoner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ImageViewerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The PNG is read relative to the working directory, so the tests must run from the module
     * root. It is written as picture0.png and picture1.png in the app's cache directory, and the
     * paths are returned in that order.
     */
    private String[] pictures() throws Exception {
        byte[] png = Files.readAllBytes(new File("src/main/res/drawable/ic_launcher.png").toPath());
        String[] paths = new String[2];
        for (int i = 0; i < 2; i++) {
            File f = new File(app.getCacheDir(), "picture" + i + ".png");
            Files.write(f.toPath(), png);
            paths[i] = f.getPath();
        }
        return paths;
    }

    @Test
    public void swipesThroughPicturesWithSenderAndTimeThenSharesAndSavesOne() throws Exception {
        ImageViewerActivity a = Robolectric.buildActivity(ImageViewerActivity.class,
                ImageViewerActivity.Companion.createIntent(app, pictures(), "e:+13125550177", 1_700_000_000_000L, 0)).setup().get();
        assertEquals("+1 312-555-0177", ((TextView) a.findViewById(R.id.sender_text)).getText().toString());
        assertEquals(a.getString(R.string.n_of_m, "1", "2"), ((TextView) a.findViewById(R.id.counter_text)).getText().toString());
        ((ViewPager2) a.findViewById(R.id.view_pager)).setCurrentItem(1, false);
        // The jump skips the smooth scroll. Idling the main looper then lets the page-change
        // callback update the counter to 2 of 2.
        ShadowLooper.idleMainLooper();
        assertEquals(a.getString(R.string.n_of_m, "2", "2"), ((TextView) a.findViewById(R.id.counter_text)).getText().toString());

        a.findViewById(R.id.options_button).performClick();
        ServerRule.clickInDialog("Share");
        // Share starts a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());

        for (int i = 1; i <= 2; i++) {  // the second save replaces the first
            a.findViewById(R.id.options_button).performClick();
            ServerRule.clickInDialog("Download");
            // One toast per save, so the count after save i is i.
            assertEquals(i, ShadowToast.shownToastCount());
        }
        assertEquals(a.getString(R.string.picture_saved), ShadowToast.getTextOfLatestToast());
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().startsWith("ChatImage_") && saved[0].getName().endsWith("_2.png"));
    }

    @Test
    public void theOtherVersionShowsThePicturesToo() throws Exception {
        ImageViewer a = Robolectric.buildActivity(ImageViewer.class,
                ImageViewer.Companion.createIntent(app, pictures(), "n:+12125550100", 1_700_000_000_000L, 1)).setup().get();
        assertEquals(a.getString(R.string.you), ((TextView) a.findViewById(R.id.sender_text)).getText().toString());
        assertEquals(1, ((ViewPager2) a.findViewById(R.id.image_carousel)).getCurrentItem());
        a.findViewById(R.id.image_carousel).performClick();
        // After a tap on the carousel the app bar is expected to be visible.
        assertEquals(View.VISIBLE, a.findViewById(R.id.appbar).getVisibility());

        a.findViewById(R.id.options_button).performClick();
        ServerRule.clickInDialog("Download");
        // This viewer requests a permission before saving; the save continues from the result
        // callback below.
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // storage is scoped on this platform: the write permission is never granted, and not needed
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // Even with PERMISSION_DENIED passed back, the picture is saved and the saved toast is the
        // latest one.
        assertEquals(a.getString(R.string.picture_saved), ShadowToast.getTextOfLatestToast());
    }
}
