package com.renrino.phoner;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.renrino.phoner.databinding.ActivityBaseBinding;

/**
 * Base of the app's screens: a header with the screen's title and a back button over the content
 * that {@link #getLayoutResId()} names, which is inflated into the page as the inner view.
 */
public class BaseActivity2 extends AppCompatActivity {
    private static final int PERMISSION_REQUEST = 4201;

    protected final Analytics.Tracker analytics = Analytics.tracker();
    protected ActivityBaseBinding baseBinding;
    private View innerView;
    private Runnable onPermissionAnswered;

    protected int getLayoutResId() {
        return 0;
    }

    /** Whether the screen shows the header with its title. */
    protected boolean hasToolbar() {
        return true;
    }

    /** A call screen whose microphone can be muted or unmuted from outside the screen. */
    public interface MuteControl {
        void setMuted(boolean mute);
    }

    public View getInnerView() {
        return innerView;
    }

    /** Screens that name no layout set their own content view, without the header. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getLayoutResId() == 0) return;
        baseBinding = ActivityBaseBinding.inflate(getLayoutInflater());
        setContentView(baseBinding.getRoot());
        innerView = getLayoutInflater().inflate(getLayoutResId(), baseBinding.baseContent, false);
        baseBinding.baseContent.addView(innerView);
        baseBinding.baseTitle.setText(getTitle());
        baseBinding.baseHeader.setVisibility(hasToolbar() ? View.VISIBLE : View.GONE);
        baseBinding.baseBack.setOnClickListener(v -> onBackPressed());
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (baseBinding != null) baseBinding.baseTitle.setText(title);
    }

    /** A progress bar over the page, or none. */
    public void showProgress(boolean visible) {
        baseBinding.baseProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void hideProgress() {
        showProgress(false);
    }

    public void applyBackTransition() {
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    public void applyForwardTransition() {
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    /** This screen started another one. */
    public void onActivityLaunched() {
        applyForwardTransition();
    }

    /**
     * Runs onAnswered at once if the permission is granted, else asks the user for it and runs
     * onAnswered once the user has answered, granted or not: the callback checks the permission.
     */
    public void requestPermission(String rationale, String permission, Runnable onAnswered) {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            onAnswered.run();
            return;
        }
        onPermissionAnswered = onAnswered;
        ActivityCompat.requestPermissions(this, new String[]{permission}, PERMISSION_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST && grantResults.length > 0 && onPermissionAnswered != null) {
            onPermissionAnswered.run();
        }
        onPermissionAnswered = null;
    }

    /** A screen that shows whether there is an internet connection. */
    public interface ConnectionListener {
        void onNoInternetChanged(boolean connected);
    }
}
