package com.renrino.phoner;

import static com.renrino.phoner.ServerRule.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renrino.server.PhonerServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VoiceRecordingActivityTest {
    @Rule
    public ServerRule rule = new ServerRule();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void microphoneOff() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recordsUploadsAndRegistersTheGreeting() {
        // the microphone gives 20 reads of 8192 bytes, then ends
        int[] reads = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                if (reads[0]++ >= 20) return 0;
                for (int i = 0; i < size; i++) buffer.put(i, (byte) (i * reads[0]));
                return size;
            }
        });
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Map<String, String> settings = rule.addNumber("+12125550100");
        VoiceRecordingActivity a = Robolectric.buildActivity(VoiceRecordingActivity.class,
                VoiceRecordingActivity.Companion.createIntent(app, "+12125550100", 0)).setup().get();
        a.findViewById(R.id.record_button).performClick();
        TextView status = a.findViewById(R.id.status_text);
        await(() -> a.getString(R.string.recording_completed_new_message).contentEquals(status.getText()));

        a.findViewById(R.id.done_button).performClick();
        await(() -> shadowOf(a).getResultCode() == Activity.RESULT_OK);
        PhonerServer.Media wav = rule.server.media.get(settings.get("voiceMailGreeting"));
        ByteBuffer header = ByteBuffer.wrap(wav.data).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("audio/wav", wav.mimeType);
        assertEquals(44 + 20 * 8192, wav.data.length);
        assertEquals(20 * 8192, header.getInt(40));
        assertEquals(44100, header.getInt(24));
        assertEquals(2, header.getShort(32));  // block align: one mono 16-bit frame
    }

    @Test
    public void aRefusedMicrophoneShowsWhyTheGreetingNeedsIt() {
        rule.addNumber("+12125550100");
        VoiceRecordingActivity a = Robolectric.buildActivity(VoiceRecordingActivity.class,
                VoiceRecordingActivity.Companion.createIntent(app, "+12125550100", 0)).setup().get();
        a.findViewById(R.id.record_button).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        assertEquals(a.getString(R.string.record_audio_permission_required_for_greeting), ServerRule.dialogMessage());
    }

    @Test
    public void playsARecordingAndSavesItToDownloads() throws Exception {
        File recording = new File(app.getFilesDir(), "call.wav");
        Files.write(recording.toPath(), new byte[]{1, 2, 3, 4});
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        VoiceRecordingActivity a = Robolectric.buildActivity(VoiceRecordingActivity.class,
                VoiceRecordingActivity.Companion.createPlaybackIntent(app, false, recording.getPath())).setup().get();
        a.findViewById(R.id.record_button).performClick();
        assertEquals(a.getString(R.string.playing_in_progress), ((TextView) a.findViewById(R.id.status_text)).getText().toString());

        a.findViewById(R.id.base_fab).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().startsWith("File_"));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Files.readAllBytes(saved[0].toPath()));
    }
}
