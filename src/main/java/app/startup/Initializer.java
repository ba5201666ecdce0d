package app.startup;

import android.content.Context;

import java.util.List;

/** A component that AppInitializer creates once, after the initializers it depends on. */
public interface Initializer<T> {
    T create(Context context);

    List<Class<? extends Initializer<?>>> dependencies();
}
