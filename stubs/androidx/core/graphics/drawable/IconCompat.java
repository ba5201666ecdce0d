/*
 * Stand-in for androidx.core's IconCompat. androidx.core is served only as an AAR, and there the
 * constructor and fields that AgentNotifications sets one by one are package-private, so the app
 * cannot reach them. This class keeps just those members, public, and turns the adaptive bitmap
 * the app builds into a platform Icon.
 */
package androidx.core.graphics.drawable;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Icon;
import android.os.Parcelable;

public class IconCompat {
    public static final PorterDuff.Mode DEFAULT_TINT_MODE = PorterDuff.Mode.SRC_IN;

    /** 1 bitmap, 2 resource, 3 data, 4 uri, 5 adaptive bitmap, 6 adaptive uri. */
    public int mType;
    /** The Bitmap (1, 5), the resource package name (2), the bytes (3) or the uri string (4, 6). */
    public Object mObj1;
    public byte[] mData;
    public Parcelable mParcelable;
    /** The resource id (2) or the offset into the bytes (3). */
    public int mInt1;
    /** The length of the bytes (3). */
    public int mInt2;
    public ColorStateList mTintList;
    public PorterDuff.Mode mTintMode = DEFAULT_TINT_MODE;
    public String mTintModeStr;
    public String mString1;

    public IconCompat(int type) {
        mType = type;
    }

    /** The app builds only type 5 (adaptive bitmap) and sets no tint. */
    public Icon toIcon() {
        if (mType != 5) {
            throw new IllegalArgumentException("Unknown type " + mType);
        }
        return Icon.createWithAdaptiveBitmap((Bitmap) mObj1);
    }
}
