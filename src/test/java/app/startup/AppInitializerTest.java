/*
 * Checks that AppInitializer reads a metadata Bundle and creates each enabled initializer after
 * the ones it depends on. It also checks that a later discovery reuses what was already made, and
 * that a dependency cycle is refused. Clock and Speech append to the static created list, which
 * keeps creation order across calls, so a test that reads it clears it first. Ping and Pong depend
 * on each other to form the cycle.
 */
package app.startup;

import android.content.Context;
import android.os.Bundle;

import il.evlatix.phoneagent.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class AppInitializerTest {
    /**
     * Static, so it outlives each instance and each test, and every create call of Clock and
     * Speech appends to this one list.
     */
    static final List<String> created = new ArrayList<>();

    public static class Clock implements Initializer<String> {
        public String create(Context context) { created.add("clock"); return "clock"; }
        public List<Class<? extends Initializer<?>>> dependencies() { return Collections.emptyList(); }
    }

    public static class Speech implements Initializer<String> {
        public String create(Context context) { created.add("speech"); return "speech"; }
        public List<Class<? extends Initializer<?>>> dependencies() { return Collections.singletonList(Clock.class); }
    }

    public static class Ping implements Initializer<String> {
        public String create(Context context) { return "ping"; }
        public List<Class<? extends Initializer<?>>> dependencies() { return Collections.singletonList(Pong.class); }
    }

    public static class Pong implements Initializer<String> {
        public String create(Context context) { return "pong"; }
        public List<Class<? extends Initializer<?>>> dependencies() { return Collections.singletonList(Ping.class); }
    }

    /**
     * Marks each given class as enabled with the same resource string the initializer compares
     * against, then adds two entries that must have no effect.
     */
    Bundle metadata(Class<?>... initializers) {
        Context app = RuntimeEnvironment.getApplication();
        Bundle metadata = new Bundle();
        for (Class<?> c : initializers) metadata.putString(c.getName(), app.getString(R.string.initializer_service_enabled));
        // Entries with another value, or classes that are no Initializer, are left alone.
        metadata.putString(Clock.class.getName() + "Other", "other");
        metadata.putString(String.class.getName(), app.getString(R.string.initializer_service_enabled));
        return metadata;
    }

    @Test
    public void discoveredInitializersAreCreatedAfterTheirDependencies() {
        created.clear();
        AppInitializer initializer = new AppInitializer(RuntimeEnvironment.getApplication());
        // Only Speech is listed, yet Clock is created first because Speech names it as a
        // dependency.
        initializer.discoverInitializers(metadata(Speech.class));
        assertEquals(List.of("clock", "speech"), created);
        assertEquals("speech", initializer.initialized.get(Speech.class));
        // A second discovery returns what was made, without creating it again.
        initializer.discoverInitializers(metadata(Speech.class, Clock.class));
        // The count stays at two, although Clock is now listed directly as well.
        assertEquals(2, created.size());
    }

    @Test
    public void aDependencyCycleIsRefused() {
        try {
            new AppInitializer(RuntimeEnvironment.getApplication()).discoverInitializers(metadata(Ping.class));
            fail();
        } catch (UnreachableStateException e) {
            // The cycle error can arrive wrapped in other exceptions, so the innermost cause is
            // the one whose message is checked.
            Throwable cause = e;
            while (cause.getCause() != null) cause = cause.getCause();
            assertTrue(cause.getMessage(), cause.getMessage().contains("Cycle detected"));
        }
    }
}
