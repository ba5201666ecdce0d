package fonts;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.TypedValue;

import java.util.function.Consumer;

public final class FontResources {

    /**
     * Loads the font resource id in the given style. value receives the resource's value and the
     * callback, when given, the typeface. The platform loader has no separate path for layout
     * inflation, so fromLayoutInflater changes nothing.
     */
    public static Typeface loadFont(Context context, int id, TypedValue value, int style, Consumer<Typeface> callback, boolean fromLayoutInflater) {
        Resources res = context.getResources();
        res.getValue(id, value, true);
        Typeface font = Typeface.create(res.getFont(id), style);
        if (callback != null) {
            callback.accept(font);
        }
        return font;
    }
}
