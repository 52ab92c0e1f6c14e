package com.renrino.phoner;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.renrino.phoner.utils.DialogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A {@link BaseActivity2} that may hide the header's back button, for a screen of one of the
 * account's numbers ("myNumber"), which may attach a picture to a message.
 */
public class BaseActivity extends BaseActivity2 {
    private static final int PICK_ATTACHMENT = 4301;

    /** The picture picked or taken for a message, with its MIME type. */
    protected File attachmentFile;
    protected String attachmentType;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (baseBinding != null) baseBinding.baseBack.setVisibility(showsNavigationUp() ? View.VISIBLE : View.GONE);
    }

    public boolean showsNavigationUp() {
        return true;
    }

    /** Whether the screen shows the ad banner (this build shows no ads). */
    public boolean shouldShowBanner() {
        return true;
    }

    /** The account's number that this screen is about. */
    public String getMyNumber() {
        return getIntent().getStringExtra("myNumber");
    }

    /** Lets the user pick a picture or take one with the camera. */
    public void pickAttachment() {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        Intent chooser = Intent.createChooser(pick, getString(R.string.attach_picture))
                .putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{new Intent(MediaStore.ACTION_IMAGE_CAPTURE)});
        startActivityForResult(chooser, PICK_ATTACHMENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_ATTACHMENT || resultCode != RESULT_OK || data == null) return;
        try {
            Bitmap photo = data.getParcelableExtra("data");
            if (photo != null) {
                attachmentFile = File.createTempFile("attachment", ".jpg", getCacheDir());
                attachmentType = "image/jpeg";
                try (OutputStream out = new FileOutputStream(attachmentFile)) {
                    photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
                onCameraResult();
            } else if (data.getData() != null) {
                Uri uri = data.getData();
                String type = getContentResolver().getType(uri);
                attachmentType = type != null ? type : "image/jpeg";
                attachmentFile = File.createTempFile("attachment", "." + attachmentType.substring(attachmentType.indexOf('/') + 1), getCacheDir());
                try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(attachmentFile)) {
                    in.transferTo(out);
                }
                onAttachmentResult(data);
            }
        } catch (IOException | RuntimeException e) {
            attachmentFile = null;
            DialogUtils.showMessage(this, R.string.error_generic, null);
        }
    }

    /** A picture was picked into attachmentFile. */
    public void onAttachmentResult(Intent data) {
    }

    /** A picture was taken into attachmentFile. */
    public void onCameraResult() {
    }

    public void applyFinishTransition() {
        applyBackTransition();
    }

    /** This screen started another one over it. */
    public void onChildActivityStarted() {
        applyForwardTransition();
    }
}
