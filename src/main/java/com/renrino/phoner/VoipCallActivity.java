/*
 * Runs the full-screen call screen for incoming and outgoing VoIP calls and relays between its
 * views and a CallSession. onCreate wires the views, timer, wake lock, sounds and two broadcast
 * receivers. After the audio permission check, it either reattaches to a session by sessionId or
 * starts a new call. Incoming calls create the CallSession at once and wait for accept or reject;
 * outgoing calls go through PhonerClient.requestOutgoingToken and OutgoingCallSetup, and for
 * providers other than 4 also SessionCreatedCallback, before a session exists. The session reports
 * back through the listener overrides, which update the screen, play sounds and finish the
 * activity, while stateFlags collects warnings that refreshStatusText turns into one line.
 */
package com.renrino.phoner;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrino.phoner.errors.ErrorHandler;
import com.renrino.phoner.helpers.CallSession;
import com.renrino.phoner.helpers.NotificationIds;
import com.renrino.phoner.databinding.CallScreenBinding;
import com.renrino.phoner.account.AccountManager;
import com.renrino.phoner.utils.DelayedAction;
import com.renrino.phoner.utils.DialogUtils;
import com.renrino.phoner.utils.PhoneFormatter;
import com.renrino.phoner.utils.PushNotifier;
import com.renrino.phoner.utils.BuildUtils;
import com.renrino.phoner.utils.TextHelper;
import com.renrino.phoner.calls.CallEventListener;
import com.renrino.phonerengine.AddressType;
import com.renrino.phonerengine.CallAction;
import com.renrino.phonerengine.PhonerError;
import com.renrino.phonerengine.PhonerEngine;
import com.renrino.phonerengine.PhonerObject;
import com.renrino.phonerengine.ViewUtils;
import com.renrino.phonerengine.api.PhonerClient;
import com.singular.sdk.Singular;

import com.android.volley.Response;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

public class VoipCallActivity extends BaseActivity3 implements CallSession.CallListener, BaseActivity2.MuteControl, CallEventListener.Listener {

    private LinearLayout dialpadLayout, callLayout, incomingLayout;
    private TextView numberText, statusText, titleText;
    private Button hideDialpadButton;
    private ImageButton muteButton, speakerButton, hangupButton, acceptButton, rejectButton;
    /**
     * Each STATE_ bit is set or cleared by its own event, and refreshStatusText shows one label
     * per set bit; for example 5 means no internet plus low minutes.
     */
    private int stateFlags = 0; // Bit flags shown in the status line.

    /**
     * Distinct powers of two, so they can be OR-ed into stateFlags and tested with AND.
     */
    private static final int STATE_NO_INTERNET = 1;
    private static final int STATE_CARRIER_CALL_IN_PROGRESS = 2;
    private static final int STATE_LOW_MINS = 4;

    /**
     * The other party: the caller for incoming calls and the destination for outgoing ones; used
     * for error handling, the premium check and the low-minutes push.
     */
    private String remoteAddress;
    /**
     * Set in onCreate to from when it starts with "n:", otherwise to; used for recording flags,
     * rejects and error reports.
     */
    String remoteNumber;

    /**
     * Key for CallSession.find; saved in onSaveInstanceState so a recreated activity reattaches to
     * the same session.
     */
    String sessionId;
    /**
     * Assigned in checkPermissionAndStart, startCall, OutgoingCallSetup or SessionCreatedCallback
     * and null until then, which is why most handlers check it first.
     */
    CallSession callSession;

    /**
     * Created in onCreate with the connecting sound; onCallEnded reloads it with the hangup sound
     * and onDestroy releases it.
     */
    private MediaPlayer ringtonePlayer = null;
    /**
     * The low-minutes dialog, kept so onCallEnded can dismiss it.
     */
    private Dialog dialog = null;
    private final Handler handler = new Handler();
    private DelayedAction timer;
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Set by onCancelClicked; OutgoingCallSetup reads it to skip creating a session.
     */
    boolean cancelled;

    private CallScreenBinding binding;

    /**
     * Registered through LocalBroadcastManager in onCreate and removed in onDestroy. It reacts only to the
     * minutesWarning action.
     */
    private BroadcastReceiver minutesWarningReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Null intents, null actions and any other action are ignored.
            if (intent != null && intent.getAction() != null && intent.getAction().equals("com.renrino.phoner.minutesWarning")) {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                if (r != null) {
                    r.play();
                }
                // The low-minutes bit stays set until openPurchaseScreen clears it.
                stateFlags |= STATE_LOW_MINS;
                refreshStatusText();

                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (vibrator != null && vibrator.hasVibrator()) {
                    // VibrationEffect exists from API 26; older devices use the duration overload,
                    // and both vibrate for 1000 ms.
                    if (BuildUtils.isAtLeastO()) {
                        vibrator.vibrate(VibrationEffect.createOneShot(1000, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        vibrator.vibrate(1000);
                    }
                }

                // A held lock is released now and re-acquired 10 s later by extendWakeLock, which
                // acts only while a call is in progress, the activity lives and the lock is not
                // held.
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                    binding.getRoot().postDelayed(() -> extendWakeLock(), 10000);
                }

                // The dialog or push waits 100 ms and warnLowMinutes re-checks the call state, so
                // a call that ends meanwhile gets no warning.
                binding.getRoot().postDelayed(() -> warnLowMinutes(), 100);
            }
        }

        // Warn in the middle of an active call that minutes are low.
        private void warnLowMinutes() {
            // Runs from a delayed post, so the call or the activity may be gone by now.
            if (!CallSession.isCallInProgress() || isDestroyed()) {
                return;
            }

            // When the engine reports low minutes the user may confirm to buy more; otherwise a
            // push goes to remoteNumber on outgoing calls and to the caller's address on incoming
            // ones.
            if (PhonerEngine.getContext().isLowMinutes()) {
                dialog = DialogUtils.showConfirmationDialog(VoipCallActivity.this,
                        R.string.low_minutes_warning,
                        () -> openPurchaseScreen(),
                        () -> clearDialogReference());
            } else {
                String from = remoteAddress;
                String to = callSession.isOutgoing() ? remoteNumber : from;
                PushNotifier.send(VoipCallActivity.this, getString(R.string.low_minutes_push_descr),
                        getString(R.string.low_minutes_push_title), to);
            }
        }

        private void openPurchaseScreen() {
            if (callSession == null) {
                return;
            }

            // The dialog is closing on confirm, so its reference is dropped.
            dialog = null;
            // Outgoing calls test the dialled address and incoming calls test remoteNumber; a
            // premium result opens BuyCreditsActivity, any other result opens StoreActivity.
            boolean premium = callSession.isOutgoing() ? PhoneFormatter.isPremiumAddress(remoteAddress) : PhoneFormatter.isPremiumNumber(remoteNumber);

            if (premium) {
                Intent intent = new Intent(VoipCallActivity.this, BuyCreditsActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(VoipCallActivity.this, StoreActivity.class);
                startActivity(intent);
            }

            // Clearing the bit removes the low-minutes label from the warning line.
            stateFlags &= (~STATE_LOW_MINS);
            refreshStatusText();
        }

        private void clearDialogReference() {
            dialog = null;
        }

        private void extendWakeLock() {
            // wakeLock is non-null here because extendWakeLock is posted only after the lock was
            // found held.
            if (CallSession.isCallInProgress() && !isDestroyed() && !wakeLock.isHeld()) {
                // 1000 * 60 * 10 ms is 600000 ms, ten minutes, the same timeout used in onCreate
                // and by the timer.
                wakeLock.acquire(1000 * 60 * 10);
            }
        }
    };

    /**
     * Registered with the system in onCreate for phone-state broadcasts and removed in onDestroy.
     */
    private BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null && intent.getAction().equals("android.intent.action.PHONE_STATE")) {
                String stateName = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                // Only an off-hook state triggers a refresh; the flag itself is then read from
                // TelephonyManager.
                if (TextHelper.isOffHook(stateName)) {
                    updateCarrierCallState();
                }
            }
        }
    };

    private void onCancelClicked(View view) {
        hangupButton.setVisibility(View.GONE);
        // Set before hangup so a token reply still in flight is dropped by OutgoingCallSetup.
        cancelled = true;
        // A tap before any session exists only closes the screen; with cancelled set, none is
        // created later.
        if (callSession != null) {
            callSession.hangup();
        } else {
            Log.d("voipCallActivity", "cancel call but call not initiated yet");
        }
        statusText.setText(R.string.disconnected);
        finish();
    }

    private void onAcceptClicked(View view) {
        statusText.setText(R.string.connecting);
        acceptButton.setVisibility(View.GONE);
        rejectButton.setVisibility(View.GONE);
        numberText.setVisibility(View.VISIBLE);

        if (callSession != null) {
            // The token comes from the current intent, which onNewIntent can replace after
            // startCall ran.
            String clientToken = getIntent().getStringExtra("clientToken");
            callSession.connect(clientToken);
        }
    }

    private void onRejectClicked(View view) {
        acceptButton.setVisibility(View.GONE);
        rejectButton.setVisibility(View.GONE);

        // The server reject goes out only when a call id is known; the local hangup runs whenever
        // a session exists.
        if (callSession != null && callSession.getCallId() != null) {
            PhoneFormatter.rejectCall(callSession.getCallId(), remoteNumber);
        }

        if (callSession != null) {
            callSession.hangup();
        }

        statusText.setText("Rejected");
        finish();
    }

    private void closeCall() {
        finish();
    }

    private void checkPermissionAndStart(Bundle bundle, String from, String to) {
        // Without RECORD_AUDIO the user is told, the screen closes when the message is dismissed,
        // and no session is looked up or created.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            analytics.logEvent("RecordAudioPermissionPrompt", null);
            DialogUtils.showMessage(this, R.string.record_audio_permission_required_for_calls, () -> closeCall());
            return;
        }

        // CallSession.init runs before find or create in every branch below.
        CallSession.init(getApplicationContext());
        // Three cases: a recreated activity reattaches with the saved sessionId, an intent
        // carrying sessionId attaches to that session, and otherwise a fresh UUID names a new
        // session that startCall begins. A sessionId with no live session closes the screen.
        if (bundle != null && bundle.getBoolean("savedActivity", false)) {
            sessionId = bundle.getString("sessionId");
            callSession = CallSession.find(sessionId);
            if (callSession == null) {
                finish();
                return;
            }
            // The listener is pointed at this instance so call events reach it, and the buttons
            // then mirror the session's speaker and mute state.
            callSession.setListener(this);
            updateSpeakerState();
            updateMuteState();
            updateCallerInfo(callSession.isOutgoing(), from, to);
        } else {
            sessionId = getIntent().getStringExtra("sessionId");
            if (sessionId != null) {
                callSession = CallSession.find(sessionId);
                if (callSession == null) {
                    finish();
                    return;
                }
                callSession.setListener(this);
                updateSpeakerState();
                updateMuteState();
                updateCallerInfo(callSession.isOutgoing(), from, to);
            } else {
                sessionId = UUID.randomUUID().toString();
                startCall(from, to);
            }
        }
    }

    private void onAcceptFailed(PhonerError error) {
        analytics.logEvent("Call_Accept_Failed", null);
    }

    /**
     * performClick runs onAcceptClicked as if tapped, hiding the buttons and connecting with the
     * intent's token.
     */
    private void clickAcceptButton() {
        //send accept command
        acceptButton.performClick();
    }

    private void updateCarrierCallState() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Any non-idle carrier state, ringing or off-hook, counts as a carrier call in progress;
        // an idle state clears the bit.
        boolean inCall = manager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
        if (inCall) {
            stateFlags |= STATE_CARRIER_CALL_IN_PROGRESS;
        } else {
            stateFlags &= (~STATE_CARRIER_CALL_IN_PROGRESS);
        }

        refreshStatusText();
    }

    private void startCall(String from, String to) {

        // type comes from createIncomingIntent or createOutgoingIntent; any value other than
        // "incoming" takes the outgoing path.
        if (getIntent().getStringExtra("type").compareTo("incoming") == 0) {
            boolean hidePreview = getIntent().getBooleanExtra("hidePreview", false);

            // For incoming calls from is the caller, so it becomes remoteAddress.
            remoteAddress = from;

            updateCallLabels(false, from, to, hidePreview);
            //get info from intent
            String clientToken = this.getIntent().getStringExtra("clientToken");
            String callId = this.getIntent().getStringExtra("callId");
            boolean acceptImmediately = this.getIntent().getBooleanExtra("accept_immediately", false);
            String switchServerAddress = this.getIntent().getStringExtra("switchServerAddr");
            String turnUserName = this.getIntent().getStringExtra("turnUserName");
            String turnPassword = this.getIntent().getStringExtra("turnPassword");
            // The called number to is matched against the account's numbers, defaulting to 1, just
            // as OutgoingCallSetup does for the calling number.
            int voiceProvider = 1;
            PhonerObject numbers = AccountManager.getInstance().getNumbers();
            for (int ii = 0; ii < numbers.length(); ++ii) {
                PhonerObject numObj = numbers.get(ii);
                if (to.equals(numObj.getString("number", ""))) {
                    voiceProvider = numObj.getInt("voiceProvider", 1);
                    break;
                }
            }
            //create connection object
            callSession = CallSession.create(getApplicationContext(), voiceProvider, from, to, sessionId, callId,
                    false, this, this, clientToken, !acceptImmediately,
                    switchServerAddress, turnUserName, turnPassword);
            //set layout to show the 2 buttons
            statusText.setText("");
            analytics.logEvent("Incoming_Call", null);

            // Only the accept and reject row shows until onCallConnected restores the in-call
            // controls.
            callLayout.setVisibility(View.GONE);
            hangupButton.setVisibility(View.GONE);
            incomingLayout.setVisibility(View.VISIBLE);

            // Accept right away when the intent asks for it.
            if (acceptImmediately) {
                // Accept is clicked 500 ms after setup through clickAcceptButton, going through
                // the same path as a tap.
                acceptButton.postDelayed(() -> clickAcceptButton(), 500);
            }

        } else {
            analytics.logEvent("Outgoing_Call", null);
            // For outgoing calls to is the destination; the call is placed only when both numbers
            // are present.
            remoteAddress = to;
            if (from != null && to != null) {
                placeOutgoingCall(from, to);
            }
        }
    }

    private void refreshStatusText() {
        // Labels appear in a fixed order, no internet, carrier call, low minutes, joined by
        // TextHelper.join with " | "; for example flags 6 give the carrier-call label then the
        // low-minutes label. The line is hidden when the text is empty.
        String text = "";

        boolean noInternet = (stateFlags & STATE_NO_INTERNET) == STATE_NO_INTERNET;
        if (noInternet) {
            text = TextHelper.join(text, getString(R.string.no_internet), " | ");
        }

        boolean carrierCallInProgress = (stateFlags & STATE_CARRIER_CALL_IN_PROGRESS) == STATE_CARRIER_CALL_IN_PROGRESS;
        if (carrierCallInProgress) {
            text = TextHelper.join(text, getString(R.string.carrier_call_in_progress), " | ");
        }

        boolean lowMinutes = (stateFlags & STATE_LOW_MINS) == STATE_LOW_MINS;
        if (lowMinutes) {
            text = TextHelper.join(text, getString(R.string.low_minutes_push_title), " | ");
        }

        binding.warningText.setText(text);
        binding.warningText.setVisibility(TextHelper.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    private void updateCallerInfo(boolean outgoing, String localLabel, String remoteLabel) {
        updateCallLabels(outgoing, localLabel, remoteLabel, false);
    }

    /**
     * The "outgoing" flag selects the branch labelled "Outgoing call from", and placeOutgoingCall
     * passes true.
     */
    private void updateCallLabels(boolean outgoing, String localLabel, String remoteLabel, boolean hidePreview) {
        if (outgoing) {
            String displayLocalLabel;
            if (ViewUtils.hasType(localLabel, AddressType.ANONYMOUS)) {
                displayLocalLabel = TextHelper.anonymousNumberName(this);
            } else {
                displayLocalLabel = PhoneFormatter.formatNumber(localLabel);
            }

            titleText.setText(new StringBuilder("Outgoing call from\n").append(displayLocalLabel));
            numberText.setText(PhoneFormatter.formatNumber(remoteLabel));
        } else {
            // Both labels start empty, and any exception below, such as a localLabel with no ':'
            // making split(...)[1] fail, leaves the ones not yet set empty.
            String phoneNum = "";
            String fromLabel = "";
            try {
                if (ViewUtils.hasType(localLabel, AddressType.EXTERNAL)) {
                    // Takes the text after the first ':' up to any second one; for example
                    // "e:+14155550100" gives "+14155550100".
                    phoneNum = localLabel.split(":")[1];
                    phoneNum = PhoneFormatter.formatNumber(phoneNum);
                }
                if (ViewUtils.hasType(remoteLabel, AddressType.ANONYMOUS)) {
                    fromLabel = TextHelper.anonymousNumberName(this);
                } else if (ViewUtils.hasType(remoteLabel, AddressType.NUMBER)) {
                    fromLabel = TextHelper.formatNumber(remoteLabel, AddressType.NUMBER);
                    fromLabel = PhoneFormatter.formatNumber(TextHelper.normalize(remoteLabel, true));
                }
            } catch (Exception e) {
            }

            titleText.setText(new StringBuilder("Incoming call to\n").append(fromLabel));
            numberText.setText(phoneNum);
            // INVISIBLE keeps the number's space in the layout; onAcceptClicked makes it visible
            // again.
            if (hidePreview) {
                numberText.setVisibility(View.INVISIBLE);
            }
        }
    }

    // Reflects the speaker state on the speaker button.
    private void updateSpeakerState() {
        if (callSession != null) {
            boolean speakerOn = callSession.isSpeakerOn();
            // Full opacity marks the feature as on, 0.3 as off.
            speakerButton.setAlpha(speakerOn ? 1f : 0.3f);
        }
    }

    // Reflects the mute state on the mute button.
    private void updateMuteState() {
        if (callSession != null) {
            boolean mute = callSession.isMuted();
            muteButton.setAlpha(mute ? 1f : 0.3f);
        }
    }

    /**
     * Returns null when the number cannot be parsed, so callers must check before starting the
     * activity.
     */
    public static Intent createIncomingIntent(String callId, String clientToken, String number, String to, String switchServerAddr,
                                              String turnUserName, String turnPassword, boolean hidePreview) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber parsedNumber = null;
        try {
            // Numbers without a country code are read with PhoneFormatter's default region.
            parsedNumber = phoneUtil.parse(number, PhoneFormatter.getDefaultRegion());
        } catch (NumberParseException e) {
            Log.e("receivecall", "invalid number format", e);
            return null;
        }

        // The number is stored as "e:" plus its E.164 form; for example "+1 415-555-0100" becomes
        // "e:+14155550100".
        number = "e:" + PhoneNumberUtil.getInstance().format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.E164);

        Intent intent = new Intent(PhonerEngine.getContext(), VoipCallActivity.class);
        intent.putExtra("type", "incoming");
        intent.putExtra("callId", callId);
        intent.putExtra("from", number);
        intent.putExtra("to", to);
        intent.putExtra("clientToken", clientToken);
        intent.putExtra("switchServerAddr", switchServerAddr);
        intent.putExtra("turnUserName", turnUserName);
        intent.putExtra("turnPassword", turnPassword);
        intent.putExtra("hidePreview", hidePreview);
        // NEW_TASK lets the intent start from PhonerEngine's context, which need not be an
        // activity; the screen is also kept out of recents.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        return intent;
    }

    /**
     * Outgoing intents carry no sessionId, so checkPermissionAndStart makes a new one and
     * startCall places the call.
     */
    public static Intent createOutgoingIntent(Context context, String from, String to) {
        Intent intent = new Intent(context, VoipCallActivity.class);
        intent.putExtra("type", "outgoing");
        intent.putExtra("from", from);
        intent.putExtra("to", to);
        return intent;
    }

    private void placeOutgoingCall(String number, String destination) {
        updateCallerInfo(true, number, destination);
        statusText.setText(R.string.connecting);

        // Success goes to OutgoingCallSetup, which builds the session; failure is handled here
        // with the same ErrorHandler flow as SessionFailedCallback but records only the token
        // event.
        PhonerClient.getInstance().requestOutgoingToken(this, PhoneFormatter.getLocalNumber(),
                new OutgoingCallSetup(this, number, destination),
                new Response.Listener<PhonerError>() {
                    @Override
                    public void onResponse(PhonerError error) {
                        Log.d("VOIP", error.getMessage());
                        VoipCallActivity.this.analytics.logEvent("Call_GetOutgoingToken_Failed", null);

                        ErrorHandler.handleFailure(VoipCallActivity.this, destination, remoteNumber,
                                true, null, error, () -> VoipCallActivity.this.finish());
                    }
                });
    }

    private void onDialpadClicked(View view) {
        // The button's tag is read as the DTMF string to send; a press before a session exists
        // does nothing.
        String digit = (String) view.getTag();
        if (callSession != null) {
            callSession.sendDtmf(digit);
        }
    }

    private void onCallError(Exception error) {
        // A PhonerError goes to ErrorHandler with the remote address; any other exception shows a
        // generic dialog that closes the screen when dismissed.
        if (error instanceof PhonerError) {
            ErrorHandler.handleError(this, remoteAddress,
                    (PhonerError) error);
        } else {
            DialogUtils.showErrorDialog(this, getString(R.string.call_connect_failure), () -> finish());
        }
    }

    private void showDialpad(View view) {
        // The dialpad takes the place of the call controls; hideDialpad restores them.
        callLayout.setVisibility(View.GONE);
        hideDialpadButton.setVisibility(View.VISIBLE);
        dialpadLayout.setVisibility(View.VISIBLE);
    }

    private void hideDialpad(View view) {
        hideDialpadButton.setVisibility(View.GONE);
        callLayout.setVisibility(View.VISIBLE);
        dialpadLayout.setVisibility(View.GONE);
    }

    private void toggleMute(View view) {
        if (callSession != null) {
            // The new state is derived from the session, not from the button, so the button
            // follows whatever the session holds.
            boolean muteOn = !callSession.isMuted();
            callSession.setMuted(muteOn);
            updateMuteState();
        }
    }

    private void toggleSpeaker(View view) {
        if (callSession != null) {
            boolean speakerOn = !callSession.isSpeakerOn();
            callSession.setSpeakerOn(speakerOn);
            updateSpeakerState();
        }
    }

    @Override
    public void onError(Exception error) {
        // Errors that arrive while the screen is not resumed are dropped; the rest are handled on
        // the UI thread.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            runOnUiThread(() -> onCallError(error));
        }
    }

    @Override
    public void onCallEnded() {
        // The dialog is dismissed only while the activity is not destroyed.
        if (!isDestroyed()) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        if (ringtonePlayer != null) {
            if (ringtonePlayer.isPlaying()) {
                ringtonePlayer.stop();
            }

            // The player is reset and reloaded with the hangup sound; load or playback errors are
            // ignored so finish still runs.
            try {
                ringtonePlayer.reset();
                AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.hangup);
                if (afd != null) {
                    ringtonePlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    ringtonePlayer.prepare();
                    ringtonePlayer.setLooping(false);
                    ringtonePlayer.start();
                }
            } catch (IOException | IllegalArgumentException | SecurityException e) {
                //We ignore
            }
        }

        // onDestroy later stops and releases the player.
        finish();
    }

    @Override
    public void onHoldChanged(boolean hold) {
        if (!hold) {
            stateFlags |= STATE_NO_INTERNET;
            refreshStatusText();
            if (ringtonePlayer != null) {
                ringtonePlayer.setLooping(true);
                ringtonePlayer.start();
            }
        } else {
            stateFlags &= (~STATE_NO_INTERNET);
            refreshStatusText();
            if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
                ringtonePlayer.pause();
            }
            if (callSession != null) {
                callSession.hold();
            }
        }
    }

    @Override
    public void onCallConnected() {
        analytics.logEvent("Call_Connected", null);
        callLayout.setVisibility(View.VISIBLE);
        hangupButton.setVisibility(View.VISIBLE);
        incomingLayout.setVisibility(View.GONE);

        // Guarded by isFirstCallDone and marked right away, so later connections skip these
        // events.
        if (!AccountManager.getInstance().isFirstCallDone()) {
            AccountManager.getInstance().markFirstCallDone();
            Singular.event("FirstCall");
            Singular.event("SKEngageFirstCall");
            analytics.logEvent("FirstCall", null);
            analytics.logEvent("SKEngageFirstCall", null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 3000 closes the call screen; every other result goes to the base class.
        if (requestCode == 3000) {
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // With calls disabled the screen closes before the binding, receivers, timer or wake lock
        // are set up, which onDestroy's binding check relies on.
        if (!FeatureFlags.callsEnabled) {
            finish();
            return;
        }

        binding = CallScreenBinding.bind(getInnerView());

        analytics.logEvent("CallScreenShown", null);

        View bannerContainer = binding.controls.bannerContainer;
        bannerContainer.setVisibility(View.GONE);

        // The dialpad is constrained between the status text and the bottom panel and capped at
        // the dialpad_voip_layout_max_height dimension.
        ConstraintLayout.LayoutParams layoutParams = ((ConstraintLayout.LayoutParams) binding.controls.dialpadLayout.getLayoutParams());

        layoutParams.bottomToTop = binding.bottomPanel.getId();
        layoutParams.topToBottom = binding.statusText.getId();
        layoutParams.matchConstraintMaxHeight = PhoneFormatter.getDimenPx(R.dimen.dialpad_voip_layout_max_height);
        binding.controls.dialpadLayout.setLayoutParams(layoutParams);

        binding.warningText.setVisibility(View.GONE);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // These flags let the call screen show over the lock screen, turn the screen on and keep
        // it on; onDestroy clears the same five.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        int dialPadIds[] = new int[]{
                R.id.button1, R.id.button2, R.id.button3,
                R.id.button4, R.id.button5, R.id.button6,
                R.id.button7, R.id.button8, R.id.button9,
                R.id.button0, R.id.button_asterisk, R.id.button_pound
        };

        // Each digit, star and pound button sends its tag through onDialpadClicked.
        for (int id : dialPadIds) {
            View button = findViewById(id);
            button.setOnClickListener(view -> onDialpadClicked(view));
        }

        dialpadLayout = binding.controls.dialpadLayout;
        numberText = binding.numberText;
        statusText = binding.statusText;
        titleText = binding.titleText;
        incomingLayout = binding.incomingLayout;
        callLayout = binding.callLayout;

        binding.dialpadButton.setOnClickListener(view -> showDialpad(view));
        dialpadLayout.setVisibility(View.GONE);
        hideDialpadButton = binding.hideDialpadButton;
        hideDialpadButton.setOnClickListener(view -> hideDialpad(view));

        muteButton = binding.muteButton;
        muteButton.setOnClickListener(view -> toggleMute(view));
        speakerButton = binding.speakerButton;
        speakerButton.setOnClickListener(view -> toggleSpeaker(view));

        hangupButton = binding.hangupButton;
        hangupButton.setVisibility(View.VISIBLE);
        hangupButton.setOnClickListener(view -> onCancelClicked(view));
        acceptButton = binding.acceptButton;
        acceptButton.setVisibility(View.VISIBLE);
        acceptButton.setOnClickListener(view -> onAcceptClicked(view));
        rejectButton = binding.rejectButton;
        rejectButton.setVisibility(View.VISIBLE);
        rejectButton.setOnClickListener(view -> onRejectClicked(view));

        final String from = getIntent().getStringExtra("from");
        final String to = getIntent().getStringExtra("to");

        if (from.startsWith("n:")) {
            remoteNumber = from;
        } else {
            remoteNumber = to;
        }

        // The task shows time since the session start, for example 3725 s as 01:02:05 and 125 s as
        // 02:05, prefixed by "Recording " when recording is on for remoteNumber; nothing changes
        // until the session has a start time.
        timer = new DelayedAction(handler, 1.0d, true, new Runnable() {
            @Override
            public void run() {
                if (callSession != null && callSession.getStartTime() != 0) {
                    // Whole seconds; hours are not wrapped, so a long call just grows the hour
                    // field.
                    long callTimeElapsed = (System.currentTimeMillis() - callSession.getStartTime()) / 1000;
                    long seconds = callTimeElapsed % 60;
                    long minutes = (callTimeElapsed / 60) % 60;
                    long hours = callTimeElapsed / (60 * 60);
                    String recordingIndicator = "Recording ";
                    if (hours != 0) {
                        statusText.setText(new StringBuilder(AccountManager.getInstance().isRecordingEnabled(remoteNumber) ? recordingIndicator : "")
                                .append(String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)));
                    } else {
                        statusText.setText(new StringBuilder(AccountManager.getInstance().isRecordingEnabled(remoteNumber) ? recordingIndicator : "")
                                .append(String.format(Locale.US, "%02d:%02d", minutes, seconds)));

                    }

                    // Extend it every 10 minutes to keep the phone awake.
                    if (wakeLock != null &&
                            callTimeElapsed > 0 && callTimeElapsed % 600 == 0) {
                        //extend lock
                        if (wakeLock.isHeld()) {
                            wakeLock.release();
                        }
                        // Re-acquired with a fresh ten-minute timeout, but only on a tick whose
                        // elapsed seconds is a nonzero multiple of 600, such as 600 or 1200.
                        wakeLock.acquire(1000 * 60 * 10);
                    }
                }
            }
        });

        // The timer starts before any session exists; early ticks change nothing.
        timer.start();

        // checkPermissionAndStart checks RECORD_AUDIO itself before any session work.
        requestPermission(null, Manifest.permission.RECORD_AUDIO,
                () -> checkPermissionAndStart(bundle, from, to));

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the call notification once the call screen is up.
        notificationManager.cancel(NotificationIds.CALL);

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // Where supported, a proximity wake lock turns the screen off near the ear; it is held
            // for ten minutes and renewed by the timer and the minutes receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "phoner:call");
                wakeLock.acquire(1000 * 60 * 10);
            }
        }
        // The connecting sound is loaded here and started from onHoldChanged.
        ringtonePlayer = MediaPlayer.create(this, R.raw.connecting);

        IntentFilter filter = new IntentFilter("android.intent.action.PHONE_STATE");
        // Phone-state broadcasts come from the system and need registerReceiver, while the minutes
        // warning goes through LocalBroadcastManager.
        registerReceiver(phoneStateReceiver, filter);

        filter = new IntentFilter("com.renrino.phoner.minutesWarning");
        LocalBroadcastManager.getInstance(this).registerReceiver(minutesWarningReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // binding is set only after the calls-enabled check, so null means neither receiver was
        // registered; unregistering one that never was would throw.
        if (binding == null) return;  // voice is off: nothing was set up
        unregisterReceiver(phoneStateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(minutesWarningReceiver);

        // In order to ensure that the wake lock is not left over.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        // Clear window flags
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (null != timer) {
            timer.cancel();
            timer = null;
        }

        // The player may hold the hangup sound from onCallEnded; it is stopped if playing and
        // released, and the field is nulled so the null checks elsewhere skip it.
        if (ringtonePlayer != null) {
            if (ringtonePlayer.isPlaying()) {
                ringtonePlayer.stop();
            }
            ringtonePlayer.release();
        }

        ringtonePlayer = null;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls, such as the token read in onAcceptClicked, see
        // this newest intent.
        setIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // checkPermissionAndStart reads both keys to reattach a recreated activity to its session.
        outState.putBoolean("savedActivity", true);
        outState.putString("sessionId", sessionId);
    }

    @Override
    protected boolean hasToolbar() {
        return false;
    }

    @Override
    public void onAcceptRequested() {
        // Sends CallAction.ACCEPTNEW for the current call id with no destination and the recording
        // setting for remoteNumber; success is only logged and failure records an analytics event.
        if (callSession != null) {
            String destination = null;
            boolean recording = AccountManager.getInstance().isRecordingEnabled(remoteNumber);
            String callId = callSession.getCallId();
            CallAction action = CallAction.ACCEPTNEW;
            PhonerClient.getInstance().sendCallAction(destination, recording, callId, action, null,
                    object -> Log.d("VoipCallActivity", "Accepting call"), error -> onAcceptFailed(error));
        }
    }

    @Override
    public void setMuted(boolean mute) {
        // The button is refreshed from the session afterwards, as in toggleMute.
        callSession.setMuted(mute);
        updateMuteState();
    }

    /**
     * The empty body, without a call to super, keeps back presses from closing the call screen.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.call_screen;
    }
}
