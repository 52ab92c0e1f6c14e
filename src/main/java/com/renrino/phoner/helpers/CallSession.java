/*
 * Keeps every live call in a static map keyed by session id, from create until end removes it, so
 * other screens can find a call or ask whether one is in progress. create registers the session,
 * then either connects an outgoing call at once or plays the default ringtone for an incoming one.
 * connect stops any ringing and opens the media connection, with this object as its listener. Once
 * the media is connected, the call's status is polled on the main looper about once a second until
 * the server reports rejected or ended, a non-network error arrives, or hangup is called. The
 * ended flag turns every late callback into a no-op.
 */
package com.renrino.phoner.helpers;

import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrino.phoner.calls.CallEventListener;
import com.renrino.phonerengine.ErrorCode;
import com.renrino.phonerengine.PhonerObject;
import com.renrino.phonerengine.PhonerSdk;
import com.renrino.phonerengine.api.PhonerClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One call, outgoing or incoming: its state, its controls, its timer and its signalling with the
 * server. The audio goes through a {@link MediaConnection} to the switch server; the call's state
 * (ringing, connected, rejected, ended) is the server's, asked for every second while the call lasts.
 */
public class CallSession implements MediaConnection.Listener {
    public interface CallListener {
        void onCallConnected();

        void onCallEnded();

        /** false: the connection to the server is lost and the call waits; true: it is back. */
        void onHoldChanged(boolean hold);

        void onError(Exception error);
    }

    /**
     * The next status request is scheduled only after a reply or error arrives, so a slow server
     * stretches the interval.
     */
    private static final long POLL_MILLIS = 1000;
    /**
     * LinkedHashMap keeps creation order, which getActiveSessions preserves in the copy it
     * returns.
     */
    private static final Map<String, CallSession> SESSIONS = new LinkedHashMap<>();
    /**
     * init keeps the application context, so this static field never holds an activity.
     */
    private static Context appContext;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MediaConnection media = new MediaConnection();
    private final String from;
    private final String to;
    private final String sessionId;
    private final String callId;
    private final boolean outgoing;
    private final CallEventListener.Listener eventListener;
    private final String clientToken;
    private final String switchServerAddress;
    private final String turnUserName;
    private final String turnPassword;
    /**
     * Not final, because setListener lets another screen take over the callbacks. The listener is
     * called without null checks, so it must not be null.
     */
    private CallListener listener;
    private Ringtone ringtone;
    private long startTime;
    private boolean muted;
    private boolean speakerOn;
    private boolean ended;
    private boolean offline;
    private boolean lowMinutesWarned;

    /**
     * A single Runnable field lets removeCallbacks in end cancel exactly what postDelayed
     * scheduled; a fresh method reference would not match.
     */
    private final Runnable poll = this::pollStatus;

    private CallSession(String from, String to, String sessionId, String callId, boolean outgoing, CallListener listener,
                        CallEventListener.Listener eventListener, String clientToken, String switchServerAddress,
                        String turnUserName, String turnPassword) {
        this.from = from;
        this.to = to;
        this.sessionId = sessionId;
        this.callId = callId;
        this.outgoing = outgoing;
        this.listener = listener;
        this.eventListener = eventListener;
        this.clientToken = clientToken;
        this.switchServerAddress = switchServerAddress;
        this.turnUserName = turnUserName;
        this.turnPassword = turnPassword;
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static CallSession find(String sessionId) {
        return SESSIONS.get(sessionId);
    }

    public static boolean isCallInProgress() {
        return !SESSIONS.isEmpty();
    }

    public static List<CallSession> getActiveSessions() {
        return new ArrayList<>(SESSIONS.values());
    }

    /**
     * A new call. An outgoing call connects at once; an incoming one rings (when ring is set) until
     * it is accepted with {@link #connect} or ended.
     */
    public static CallSession create(Context context, int voiceProvider, String from, String to, String sessionId, String callId,
                                     boolean outgoing, CallListener listener, CallEventListener.Listener eventListener,
                                     String clientToken, boolean ring, String switchServerAddress, String turnUserName,
                                     String turnPassword) {
        init(context);
        CallSession session = new CallSession(from, to, sessionId, callId, outgoing, listener, eventListener, clientToken,
                switchServerAddress, turnUserName, turnPassword);
        // The session is registered before connecting so that find works as soon as create
        // returns. A repeated session id replaces the earlier entry.
        SESSIONS.put(sessionId, session);
        if (outgoing) {
            session.connect(clientToken);
        } else if (ring) {
            // getRingtone can return null, which is why the next line checks before playing.
            session.ringtone = RingtoneManager.getRingtone(appContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            if (session.ringtone != null) session.ringtone.play();
        }
        return session;
    }

    /** Opens the call's audio; an incoming call is accepted. */
    public void connect(String token) {
        // Stops an incoming call's ringtone before the audio opens. On an outgoing call ringtone
        // is null, so this does nothing.
        stopRinging();
        media.connect(switchServerAddress, token, turnUserName, turnPassword, this);
    }

    @Override
    public void onMediaConnected() {
        // The call may already have ended, by hangup or rejection, while the media was still
        // connecting.
        if (ended) return;
        // For an incoming call, acceptance is reported to the event listener only once its media
        // is up.
        if (!outgoing && eventListener != null) eventListener.onAcceptRequested();
        // This is the first status request; later ones are rescheduled from onStatus or from the
        // network-error branch.
        pollStatus();
    }

    private void pollStatus() {
        if (ended) return;
        PhonerClient.getInstance().callStatus(clientToken, this::onStatus, error -> {
            if (ended) return;
            // A network error keeps the call and reports a hold only on the first failure of an
            // outage, then retries. Any other error ends the call, so the listener gets
            // onCallEnded before onError.
            if (ErrorCode.NETWORK_ERROR.name().equals(error.getCode())) {
                if (!offline) {
                    offline = true;
                    listener.onHoldChanged(false);
                }
                handler.postDelayed(poll, POLL_MILLIS);
            } else {
                end();
                listener.onError(error);
            }
        });
    }

    private void onStatus(PhonerObject status) {
        if (ended) return;
        // Any successful reply ends an outage, so onHoldChanged(true) fires once per outage.
        if (offline) {
            offline = false;
            listener.onHoldChanged(true);
        }
        switch (status.getString("status", "")) {
            case "connected":
                // A zero start time guards against repeated "connected" replies, so
                // onCallConnected fires once and startTime holds the time of the first such reply.
                if (startTime == 0) {
                    startTime = System.currentTimeMillis();
                    listener.onCallConnected();
                }
                break;
            case "rejected":
            case "ended":
                end();
                // return rather than break, so no further poll is scheduled after end.
                return;
            default:
                // Any other value, including the empty default when the field is missing, just
                // keeps polling.
                break;
        }
        if (status.getBoolean("lowMinutes", false) && !lowMinutesWarned) {
            lowMinutesWarned = true;
            // The warning broadcast goes out once the account refresh finishes, whether it
            // succeeded or failed. lowMinutesWarned limits it to one per call.
            PhonerClient.users().refreshUser(appContext, info -> warnLowMinutes(), error -> warnLowMinutes());
        }
        handler.postDelayed(poll, POLL_MILLIS);
    }

    private void warnLowMinutes() {
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("com.renrino.phoner.minutesWarning"));
    }

    /** Ends the call here and on the server (which charges its minutes). */
    public void hangup() {
        if (ended) return;
        // The hangup reply and any error are ignored; the local session ends at once either way.
        PhonerClient.getInstance().hangupCall(clientToken, reply -> { }, error -> { });
        end();
    }

    private void end() {
        // ended is set first so that callbacks arriving during or after teardown return early.
        ended = true;
        // This cancels a pending poll. A status request already in flight is dropped on its return
        // by the ended checks.
        handler.removeCallbacks(poll);
        stopRinging();
        media.close();
        SESSIONS.remove(sessionId);
        listener.onCallEnded();
    }

    private void stopRinging() {
        if (ringtone != null) ringtone.stop();
        ringtone = null;
    }

    /** Keeps the call waiting on the restored connection. */
    public void hold() {
        // This passes straight to the media connection; unlike mute and speaker, no held state is
        // kept here.
        media.setHeld(true);
    }

    public void sendDtmf(String digit) {
        media.sendDtmf(digit);
    }

    public void setMuted(boolean muted) {
        // The flag is kept here so isMuted can answer without asking the media connection.
        this.muted = muted;
        media.setMuted(muted);
    }

    public boolean isMuted() {
        return muted;
    }

    public void setSpeakerOn(boolean speakerOn) {
        this.speakerOn = speakerOn;
        media.setSpeakerOn(speakerOn);
    }

    public boolean isSpeakerOn() {
        return speakerOn;
    }

    public void setListener(CallListener listener) {
        this.listener = listener;
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    /** When the call was answered, 0 while it is not. */
    public long getStartTime() {
        return startTime;
    }

    public String getCallId() {
        return callId;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getSessionId() {
        return sessionId;
    }
}
