/*
 * Holds one process-wide voice session as static state and drives it through toggleListening.
 * Depending on the current state, toggleListening starts listening, stops and submits what was
 * heard, or stops playback. Listening uses the platform SpeechRecognizer when the device offers
 * one and otherwise records the microphone to a cache file. State changes made here go through
 * setState, which also refreshes the widget, tile, notification and bubble. Text changes go
 * through publishText, which fans the text out on the main thread. Results end in a
 * SpeechResultHandler, reached directly or through the one-shot OnceResultHandler kept in
 * pendingCallback.
 */
package app.onboarding;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.service.quicksettings.TileService;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.widget.Toast;

import callbacks.ResultListener;
import kotlin.collections.MapsKt;
import app.startup.UnreachableStateException;
import il.evlatix.phoneagent.AgentTileService;
import il.evlatix.phoneagent.AgentWidget;
import refs.Flag;
import kotlin.text.StringsKt;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Locale;

public abstract class AgentController {
    /**
     * toggleListening sets one of two sources for a session: the recognizer when recognition is
     * available, or else the recorder together with its output file.
     */
    public static SpeechRecognizer recognizer;
    public static MediaRecorder recorder;
    public static File audioFile;
    /**
     * These are volatile because recognizer callbacks, worker threads and UI code all read them;
     * the ordinal of state picks the branch in toggleListening.
     */
    public static volatile AssistantState state = AssistantState.IDLE;
    public static volatile String lastText = "";
    /**
     * Microphone level scaled into 0..1 by RecognitionCallbacks.onRmsChanged.
     */
    public static volatile float rms = 0.0f;
    public static final LinkedHashSet<ResultListener> listeners = new LinkedHashSet<>();
    public static final LinkedHashSet<ResultListener> pendingListeners = new LinkedHashSet<>();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set while a stop waits for the recognizer's final answer; RecognitionCallbacks clears it
     * when it forwards a result or an error.
     */
    public static OnceResultHandler pendingCallback = null;

    /**
     * A new listener is called at once with the current AssistantState, not with text, so it
     * starts in sync.
     */
    public static void addListener(ResultListener l) { listeners.add(l); l.onText(state); }

    public static void removeListener(ResultListener l) { listeners.remove(l); }

    /**
     * The field is written first so later reads of AgentController.state see the new value; the
     * main-thread runnable receives the value directly.
     */
    public static void setState(Context ctx, AssistantState s) {
        state = s;
        mainHandler.post(new TaskRunnable(0, s));
        // setPackage limits delivery of this broadcast to this app's own receivers.
        ctx.sendBroadcast(new Intent("il.example.phoneagent.STATE").setPackage(ctx.getPackageName()).putExtra("state", s.name()));
        Context a = ctx;
        AppWidgetManager m = AppWidgetManager.getInstance(a);
        int[] ids = m.getAppWidgetIds(new ComponentName(a, AgentWidget.class));
        // Widgets are rebuilt only when at least one is placed.
        if (!(ids.length == 0)) m.updateAppWidget(ids, AgentUtils.buildWidgetViews(a));
        // Failures to reach the tile service are swallowed, so they never abort a state change.
        try { TileService.requestListeningState(a, new ComponentName(a, AgentTileService.class)); }
        catch (Exception unused) {}
        // The notification and bubble are refreshed only if already shown, so a state change never
        // creates them.
        if (AgentNotifications.notificationShown) AgentNotifications.showOngoingNotification(a);
        if (AgentNotifications.bubbleShown) AgentNotifications.showBubble(a);
    }

    /**
     * lastText changes at once on the caller's thread, while listeners get the text later on the
     * main thread through SpeechJob mode 0.
     */
    public static void publishText(String t) { lastText = t; mainHandler.post(new SpeechJob(t, 0)); }

    /**
     * An ordinal other than 0, 1 or 2 falls through to UnreachableStateException.
     */
    public static void toggleListening(Context ctx) {
        switch (state.ordinal()) {
            case 0: {
                Context app = ctx.getApplicationContext();
                // Clearing the old text matters at stop time, because the recorder path
                // transcribes its file only while lastText is blank.
                publishText("");
                if (SpeechRecognizer.isRecognitionAvailable(app)) {
                    SpeechRecognizer r = SpeechRecognizer.createSpeechRecognizer(app);
                    recognizer = r;
                    r.setRecognitionListener(new RecognitionCallbacks(app));
                    Intent i = new Intent("android.speech.action.RECOGNIZE_SPEECH")
                            .putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
                    String[] extraL = {"iw", "he"};
                    LinkedHashSet<String> m = new LinkedHashSet<>(MapsKt.mapCapacity(2));
                    for (int j = 0; j < 2; j += 1) m.add(extraL[j]);
                    // Example: a locale whose language is "iw" or "he" requests "he-IL", while an
                    // en-US locale passes "en-US" unchanged. Both silence extras are set to 15
                    // seconds.
                    Intent b = i.putExtra("android.speech.extra.LANGUAGE", m.contains(Locale.getDefault().getLanguage()) ? "he-IL" : Locale.getDefault().toLanguageTag())
                            .putExtra("android.speech.extra.PARTIAL_RESULTS", true)
                            .putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 15000L)
                            .putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 15000L);
                    r.startListening(b);
                    AgentController.setState(app, AssistantState.LISTENING);
                } else {
                    // No recognizer on the device: record the utterance to a file instead.
                    MediaRecorder r = null;
                    try {
                        File f = new File(app.getCacheDir(), "utterance-" + System.currentTimeMillis() + ".m4a");
                        r = new MediaRecorder(app);
                        r.setAudioSource(MediaRecorder.AudioSource.MIC);
                        r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                        r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                        r.setAudioSamplingRate(16000);
                        r.setOutputFile(f.getAbsolutePath());
                        r.prepare();
                        r.start();
                        recorder = r;
                        audioFile = f;
                        // LISTENING is set only once recording has started. On failure the state
                        // is unchanged, the recorder is released and a toast shows the error.
                        AgentController.setState(app, AssistantState.LISTENING);
                    } catch (Exception e) { if (r != null) r.release(); Log.e("Agent", "mic failed", e); Toast.makeText(app, "Mic failed: " + e.getMessage(), Toast.LENGTH_SHORT).show(); }
                }
                return;
            }
            case 1: {
                Context app = ctx.getApplicationContext();
                // SENDING is set before the stop begins, so the state leaves LISTENING before any
                // result can arrive.
                AgentController.setState(app, AssistantState.SENDING);
                SpeechResultHandler h = new SpeechResultHandler(app, 0);
                SpeechRecognizer sr = recognizer;
                if (sr != null) {
                    // The Flag is shared by the pending callback and by the task posted 2500 ms
                    // later; OnceResultHandler forwards only while the flag is unset.
                    Flag flag = new Flag();
                    pendingCallback = new OnceResultHandler(flag, h);
                    sr.stopListening();
                    mainHandler.postDelayed(new AgentTask(flag, 0, h), 2500L);
                } else {
                    // stop() can throw when the recording is unusable, so it is guarded; release
                    // still runs afterwards to free the microphone.
                    try { MediaRecorder r = recorder; if (r != null) r.stop(); } catch (Exception unused) {}
                    MediaRecorder r = recorder; if (r != null) r.release();
                    recorder = null;
                    File f = audioFile; audioFile = null;
                    // The file goes to a background transcription thread only when no text was
                    // published since the start; otherwise that text goes straight to the handler.
                    if (f != null && f.exists() && StringsKt.isBlank(lastText)) {
                        AgentController.publishText(AgentUtils.localize("מתמלל…", "Listening back…", "Распознаю…"));
                        new Thread(new AgentTask(f, 1, h)).start();
                    } else h.onText(lastText);
                }
                return;
            }
            // This branch stops playback and shows a stopping message, but it leaves the state as
            // it is.
            case 2: BrainClient.stopSpeaking(); publishText(AgentUtils.localize("עוצר…", "Stopping…", "Останавливаюсь…")); return;
        }
        throw new UnreachableStateException();
    }
}
