/*
 * Drives the voice assistant through AgentController's tap toggle, using Robolectric's speech
 * recognizer, media player and recorder shadows. Each test checks how the state moves through
 * IDLE, LISTENING and SENDING and back, and which texts the listeners receive. Other tests cover
 * errors, a stopped server, a missing recognition service and the TOGGLE broadcast. Each test
 * signs in first and registers a listener that collects every text the controller reports.
 * Playback is given a 500 ms duration, so a spoken reply ends within the virtual time the tests
 * advance.
 */
package il.evlatix.phoneagent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.AttributionSource;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.speech.IRecognitionListener;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import app.onboarding.AgentController;
import app.onboarding.AssistantState;
import app.onboarding.BrainClient;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSpeechRecognizer;

public class AssistantTest extends AppTestBase {
    /**
     * A synchronized list, so callback additions and the test's reads go through one lock.
     */
    final List<Object> said = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void listen() {
        signIn();
        // Added to pendingListeners, which the reset in AppTestBase clears, so each test starts
        // with only this listener.
        AgentController.pendingListeners.add(t -> said.add(t));
        ShadowMediaPlayer.setMediaInfoProvider(s -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    static void until(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times, and each settle lasts at least 20 ms of real time, so at least
        // about ten seconds pass before the final assertion fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) settle(20);
        assertTrue(done.getAsBoolean());
    }

    static boolean speaking() {
        MediaPlayer player = BrainClient.player;
        // A reply counts as spoken only while a player exists and its shadow reports it playing,
        // so this turns false once the reply is stopped and the player cleared.
        return player != null && shadowOf(player).isReallyPlaying();
    }

    /**
     * Moves the main looper's virtual clock forward and runs whatever falls due, with no real
     * waiting.
     */
    static void later(long ms) { ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS); }

    /**
     * Runs the main-thread work the toggle posts, so the new state can be checked right after the
     * tap.
     */
    void tap() { AgentController.toggleListening(app); ShadowLooper.idleMainLooper(); }

    static ShadowSpeechRecognizer recognizer() { return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()); }

    /**
     * Builds a result in the shape SpeechRecognizer delivers: a list of strings under
     * RESULTS_RECOGNITION.
     */
    static Bundle heard(String... texts) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(texts)));
        return b;
    }

    @Test
    public void talkToTheAssistant() throws Exception {
        tap();
        assertEquals(AssistantState.LISTENING, AgentController.state);
        assertNotNull(recognizer().getLastRecognizerIntent());
        // The second tap stops listening, and the state is SENDING while the recognizer's answer
        // is still awaited.
        tap();
        assertEquals(AssistantState.SENDING, AgentController.state);
        recognizer().triggerOnResults(heard("hello there"));
        until(AssistantTest::speaking);
        assertTrue(BrainClient.pendingPath.startsWith(BrainClient.getServer() + "/audio/"));
        assertEquals(AssistantState.SENDING, AgentController.state);
        // Three seconds of virtual time cover the 500 ms reply and the 2.5 s fallback, after which
        // the player is gone and the state is IDLE again.
        later(3000);
        assertNull(BrainClient.player);
        assertEquals(AssistantState.IDLE, AgentController.state);
        // The recognizer's result and the 2.5 s fallback deliver once.
        assertEquals(List.of("", "hello there", "\"hello there\"", "You said: hello there"), said);
    }

    @Test
    public void tapWhileAnsweringStopsSpeech() throws Exception {
        tap();
        tap();
        recognizer().triggerOnResults(heard("hello"));
        until(AssistantTest::speaking);
        // A third tap during the spoken reply stops it at once rather than starting to listen.
        tap();
        assertNull(BrainClient.player);
        assertEquals(AssistantState.IDLE, AgentController.state);
        assertEquals("Stopping…", AgentController.lastText);
    }

    @Test
    public void stopBeforeTheRecognizerAnswersSendsNothing() throws Exception {
        tap();
        tap();
        tap();
        // 2600 ms passes the 2.5 s fallback, and with nothing heard the stopping message must not
        // be sent on as if it were speech.
        later(2600);
        assertEquals(AssistantState.IDLE, AgentController.state);
        assertEquals("Stopping…", AgentController.lastText);
        assertFalse(said.contains("\"Stopping…\""));
    }

    @Test
    public void fallbackDeliversOnceWhenTheRecognizerIsLate() throws Exception {
        tap();
        // Only a partial result exists when listening stops, so at 2500 ms the fallback sends
        // "what day".
        recognizer().triggerOnPartialResults(heard("what day"));
        tap();
        later(2500);
        until(AssistantTest::speaking);
        // The final result comes after the fallback has already sent, so it must be dropped.
        recognizer().triggerOnResults(heard("what day is it"));
        settle(300);
        assertTrue(said.contains("\"what day\""));
        assertFalse(said.contains("\"what day is it\""));
    }

    @Test
    public void nothingHeardAsksAgainForFourSeconds() throws Exception {
        tap();
        // A speech timeout with nothing heard destroys the recognizer and shows the retry message.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        ShadowLooper.idleMainLooper();
        assertEquals(AssistantState.IDLE, AgentController.state);
        assertTrue(recognizer().isDestroyed());
        assertEquals("I didn't catch that. Tap and talk again.", AgentController.lastText);
        // The retry message is still shown at 3900 ms and clears once the 4000 ms mark is reached.
        later(3900);
        assertEquals("I didn't catch that. Tap and talk again.", AgentController.lastText);
        later(100);
        assertEquals("", AgentController.lastText);
    }

    @Test
    public void unreachableServerSaysSoAndGoesIdle() throws Exception {
        // With the server stopped, the request fails, the connection message is shown and the
        // state returns to IDLE.
        server.stop();
        tap();
        tap();
        recognizer().triggerOnResults(heard("hello"));
        until(() -> AgentController.state == AssistantState.IDLE);
        assertEquals("No internet right now. Check the connection and try again.", AgentController.lastText);
    }

    @Test
    public void talkWithoutARecognizerRecordsAndTranscribes() throws Exception {
        // Without the app's own recognition service, the controller records audio with
        // MediaRecorder instead.
        shadowOf(app.getPackageManager()).removeService(new ComponentName(app, AgentRecognitionService.class));
        tap();
        assertEquals(AssistantState.LISTENING, AgentController.state);
        ShadowMediaRecorder rec = shadowOf(AgentController.recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, rec.getState());
        File file = new File(rec.getOutputPath());
        // The recorded file's contents are sent for transcription, and this text comes back in the
        // reply checked below.
        Files.writeString(file.toPath(), "hello from the mic");
        tap();
        assertNull(AgentController.recorder);
        until(() -> said.contains("You said: hello from the mic"));
        // The recording is deleted once it has been sent.
        assertFalse(file.exists());
        // The reply is spoken too; waiting for it keeps its thread out of the next test.
        until(AssistantTest::speaking);
    }

    @Test
    public void recognitionServiceAnswersServerError() throws Exception {
        AgentRecognitionService service = Robolectric.buildService(AgentRecognitionService.class).create().get();
        List<Object> errors = new ArrayList<>();
        // The proxy records the argument of each onError call and returns false for any other
        // method.
        IRecognitionListener listener = (IRecognitionListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IRecognitionListener.class}, (p, m, a) -> m.getName().equals("onError") && errors.add(a[0]));
        // The system's binder hands the service a Callback bound to the caller's listener.
        Constructor<RecognitionService.Callback> callback = RecognitionService.Callback.class.getDeclaredConstructor(
                RecognitionService.class, IRecognitionListener.class, AttributionSource.class);
        // The constructor is not public, so it is opened by reflection.
        callback.setAccessible(true);
        service.onStartListening(new Intent(RecognitionService.SERVICE_INTERFACE),
                callback.newInstance(service, listener, app.getAttributionSource()));
        // A listening request gets exactly one error, ERROR_SERVER.
        assertEquals(List.of(SpeechRecognizer.ERROR_SERVER), errors);
    }

    @Test
    public void toggleBroadcastTogglesListening() {
        // setPackage limits delivery to this app, and each broadcast moves the state on as a tap
        // does.
        app.sendBroadcast(new Intent("il.evlatix.phoneagent.TOGGLE").setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        assertEquals(AssistantState.LISTENING, AgentController.state);
        app.sendBroadcast(new Intent("il.evlatix.phoneagent.TOGGLE").setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        assertEquals(AssistantState.SENDING, AgentController.state);
    }
}
