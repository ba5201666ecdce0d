/*
 * Runs the initializer classes listed in a metadata bundle. Each one runs once, after its
 * dependencies, and its result is cached. discoverInitializers keeps the bundle keys whose value
 * equals the enabled string resource and whose class is an Initializer. It then calls
 * initializeComponent for each one. initializeComponent walks dependencies depth-first, using a
 * set of classes on the current path to detect cycles. A single instance is created through
 * double-checked locking on LOCK.
 */
package app.startup;

import android.content.Context;
import android.os.Bundle;
import android.os.Trace;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import il.evlatix.phoneagent.R;

/**
 * Initializes components in an app's manifest
 * and also discovers any dependencies they have.
 */
public final class AppInitializer {

    public static final Object LOCK = new Object();

    /**
     * Volatile so that the unsynchronized first check sees a fully constructed instance.
     */
    public static volatile AppInitializer instance;

    public final Context appContext;

    public final HashSet<Class<?>> discovered;
    public final HashMap<Class<?>, Object> initialized;

    public AppInitializer(Context context) {
        // Keeps only the application context, so the Context passed in is not retained.
        appContext = context.getApplicationContext();
        discovered = new HashSet<>();
        initialized = new HashMap<>();
    }

    /**
     * Only the first caller's context is used; contexts passed on later calls are ignored.
     */
    public static AppInitializer getInstance(Context context) {
        if (instance == null)
            synchronized (LOCK) {
                if (instance == null)
                    instance = new AppInitializer(context);
            }
        return instance;
    }

    public final void discoverInitializers(Bundle metadata) {
        String enabled = appContext.getString(R.string.initializer_service_enabled);
        if (metadata != null)
            try {
                // A fresh path set is used for each discovery pass.
                HashSet<Class<?>> initializedIfService = new HashSet<>();
                for (String key : metadata.keySet())
                    if (enabled.equals(metadata.getString(key, null))) {
                        Class<?> component = Class.forName(key);
                        // Named classes that do not implement Initializer are skipped without
                        // error.
                        if (Initializer.class.isAssignableFrom(component))
                            discovered.add(component);
                    }
                // Walks every class discovered so far, including those from earlier calls. Classes
                // already initialized just return their cached result.
                for (Class<?> initializerClass : discovered)
                    initializeComponent(initializerClass, initializedIfService);
            } catch (ClassNotFoundException exception) {
                throw new UnreachableStateException(exception);
            }
    }

    /** {@code stack} holds the classes being initialized on the current path, for cycle detection. */
    public final Object initializeComponent(Class<?> wantIsInitializer, HashSet<Class<?>> stack) {
        boolean traced = Trace.isEnabled();
        try {
            if (traced)
                Trace.beginSection(wantIsInitializer.getSimpleName());
            // Example: A depends on B and B depends on A. A and B are both on the path when B asks
            // for A, so this throws. Because that nested call runs inside the try below, the
            // caller receives it wrapped in UnreachableStateException.
            if (stack.contains(wantIsInitializer))
                throw new IllegalStateException("Cannot initialize "+wantIsInitializer.getName()+". Cycle detected.");
            if (!initialized.containsKey(wantIsInitializer)) {
                stack.add(wantIsInitializer);
                try {
                    // Requires a public or accessible no-argument constructor. Any reflection or
                    // create failure is wrapped at the catch below.
                    Initializer<?> initializer = (Initializer<?>) wantIsInitializer.getDeclaredConstructor().newInstance();
                    List<Class<? extends Initializer<?>>> dependencies = initializer.dependencies();
                    if (!dependencies.isEmpty())
                        for (Class<? extends Initializer<?>> dependency : dependencies)
                            if (!initialized.containsKey(dependency))
                                initializeComponent(dependency, stack);
                    // create runs only after every dependency has finished, so their results are
                    // already in initialized.
                    Object result = initializer.create(appContext);
                    stack.remove(wantIsInitializer);
                    initialized.put(wantIsInitializer, result);
                } catch (Throwable caught) {
                    throw new UnreachableStateException(caught);
                }
            }
            // May return null if create returned null; the entry still counts as initialized.
            return initialized.get(wantIsInitializer);
        } finally {
            Trace.endSection();
        }
    }
}
