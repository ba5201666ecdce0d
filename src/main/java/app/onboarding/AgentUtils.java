/*
 * Shared helpers for onboarding, the floating bubble and the home-screen widget. They check
 * whether the accessibility service is on and whether restricted settings block turning it on,
 * read the stored access key and turn it into an Authorization header, normalize and dash-group
 * typed codes, draw the character-grid mascot, pick localized strings, and build the update
 * notification and widget views. The static prefs must be assigned before any key read.
 * CodeFormatWatcher chains normalizeCode into formatKey, and authHeaders reuses formatKey on the
 * stored key.
 */
package app.onboarding;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.provider.Settings;
import android.widget.RemoteViews;

import il.evlatix.phoneagent.AgentAccessibilityService;
import il.evlatix.phoneagent.TriggerReceiver;
import il.evlatix.phoneagent.R;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;
import app.startup.UnreachableStateException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class AgentUtils {
    /**
     * Must be assigned before getStoredKey, authHeaders or the bubble's dismiss path runs; while
     * it is null, those reads throw an uninitialized-property exception naming prefs.
     */
    public static SharedPreferences prefs;
    /**
     * Volatile, so a write on one thread is visible to reads on other threads; this class itself
     * never reads or writes these three fields.
     */
    public static volatile UpdateInfo updateInfo;
    public static volatile long lastCheckTime;
    public static volatile boolean updating;
    /**
     * Platform permission names for the microphone, notifications, contact read and write, and
     * placing calls.
     */
    public static final String[] REQUIRED_PERMISSIONS = {"android.permission.RECORD_AUDIO", "android.permission.POST_NOTIFICATIONS", "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS", "android.permission.CALL_PHONE"};

    /**
     * A live service instance counts as enabled without consulting settings. Otherwise the secure
     * setting's colon-separated list is searched for this service's flattened component name,
     * compared case-insensitively. A missing setting becomes "", which splits into one empty entry
     * and so gives false.
     */
    public static boolean isAccessibilityServiceEnabled(Context context) {
        if (AgentAccessibilityService.instance == null) {
            String expected = new ComponentName(context, AgentAccessibilityService.class).flattenToString();
            Intrinsics.checkNotNullExpressionValue(expected, "flattenToString(...)");
            String enabled = Settings.Secure.getString(context.getContentResolver(), "enabled_accessibility_services");
            if (enabled == null) {
                enabled = "";
            }
            // split the colon-separated list of enabled services
            String separator = String.valueOf(':');
            int index = StringsKt.indexOf(enabled, separator, 0, false);
            List parts;
            if (index != -1) {
                ArrayList list = new ArrayList<>(10);
                parts = list;
                int start = 0;
                do {
                    // Keeps each segment between separators, including empty ones from doubled or
                    // trailing colons; "a:b" yields "a" here and "b" after the loop.
                    list.add(enabled.subSequence(start, index).toString());
                    start = separator.length() + index;
                    index = StringsKt.indexOf(enabled, separator, start, false);
                } while (index != -1);
                // The text after the last colon is added separately because the loop stops as soon
                // as no further separator is found.
                list.add(enabled.subSequence(start, enabled.length()).toString());
            } else {
                parts = CollectionsKt.listOf(enabled);
            }
            if (!parts.isEmpty()) {
                for (Object part : parts) {
                    String it = (String) part;
                    if (it != null && it.equalsIgnoreCase(expected)) {
                        return true;
                    }
                }
                return false;
            }
            return false;
        }
        return true;
    }

    public static List accessibilityIntents(Context context) {
        // The order matters for startFirstActivity: this service's details page first, then the
        // general accessibility list.
        return ArraysKt.asList(new Intent[]{new Intent("android.settings.ACCESSIBILITY_DETAILS_SETTINGS").putExtra("android.intent.extra.COMPONENT_NAME", new ComponentName(context, AgentAccessibilityService.class).flattenToString()), new Intent("android.settings.ACCESSIBILITY_SETTINGS")});
    }

    /**
     * Checks only on API 33+ and only while the service is off. The restricted-settings app-op
     * decides first: MODE_ALLOWED (0) means not restricted, and MODE_IGNORED (1) or MODE_ERRORED
     * (2) means restricted. Any other mode, or an exception, falls through to the install-source
     * check.
     */
    public static boolean needsAccessibilityUnlock(Context context) {
        boolean restricted = false;
        if (Build.VERSION.SDK_INT >= 33 && !isAccessibilityServiceEnabled(context)) {
            try {
                AppOpsManager ops = context.getSystemService(AppOpsManager.class);
                int mode = ops.unsafeCheckOpNoThrow("android:access_restricted_settings", android.os.Process.myUid(), context.getPackageName());
                if (mode == 0) {
                    return restricted;
                }
                if (mode == 1 || mode == 2) {
                    return true;
                }
            } catch (Exception e) {
            }
            try {
                // Sources 4 and 3 are PackageInstaller's downloaded-file and local-file package
                // sources. Any other source, or a failure, leaves the result false.
                int source = context.getPackageManager().getInstallSourceInfo(context.getPackageName()).getPackageSource();
                if (source == 4 || source == 3) {
                    restricted = true;
                }
            } catch (Exception e) {
            }
        }
        return restricted;
    }

    /**
     * Returns "" when no key is stored, and throws if prefs has not been assigned.
     */
    public static String getStoredKey() {
        SharedPreferences sharedPreferences = prefs;
        if (sharedPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("prefs");
            sharedPreferences = null;
        }
        String stringOrNull = sharedPreferences.getString("key", "");
        if (stringOrNull == null) {
            return "";
        }
        return stringOrNull;
    }

    /**
     * An empty key yields no headers at all rather than an empty bearer. Otherwise the key is
     * dash-grouped before it is sent: a stored "ABCDEFGH" becomes "Bearer ABCD-EFGH".
     */
    public static Map authHeaders() {
        String key = getStoredKey();
        if (key.length() == 0) {
            return Collections.emptyMap();
        }
        Map map = Collections.singletonMap("Authorization", "Bearer " + formatKey(getStoredKey()));
        Intrinsics.checkNotNullExpressionValue(map, "singletonMap(...)");
        return map;
    }

    /**
     * Draws the mascot's character grid centred on (centerX, centerY). The first row's length sets
     * the cell size, rounded down to a half pixel: size 100 over 12 columns gives floor(16.67) / 2
     * = 8.0, so the grid starts 48 px left of centre. rows must be non-empty, and characters with
     * no colour entry are left undrawn.
     */
    public static void drawGlyphMatrix(Canvas canvas, MascotInfo m, float centerX, float centerY, float size, Paint p) {
        Intrinsics.checkNotNullParameter(m, "m");
        Intrinsics.checkNotNullParameter(p, "p");
        List rows = m.rows;
        float half = 2;
        // cell size rounded down to half a pixel
        float cell = (float) Math.floor(size / ((String) rows.get(0)).length() * half) / half;
        float left = centerX - ((String) rows.get(0)).length() * cell / half;
        float top = centerY - rows.size() * cell / half;
        int rowCount = rows.size();
        for (int y = 0; y < rowCount; y++) {
            int length = ((CharSequence) rows.get(y)).length();
            for (int x = 0; x < length; x++) {
                // charAt is autoboxed to a Character, so colors must be keyed by Character for
                // lookups to hit.
                Integer color = (Integer) ((Map) m.colors).get(((String) rows.get(y)).charAt(x));
                if (color != null) {
                    p.setColor(color.intValue());
                    // Each rectangle extends half a pixel to the right and down, so neighbouring
                    // cells overlap and no gap shows between them.
                    canvas.drawRect(x * cell + left, y * cell + top, (x + 1) * cell + left + 0.5F, (y + 1) * cell + top + 0.5F, p);
                }
            }
        }
    }

    /**
     * Needs API 26 for channels. Re-creating an existing channel id does not reset settings the
     * user has changed, so calling this repeatedly is harmless. The fixed id 7 makes a repeat call
     * replace the earlier notification, and auto-cancel removes it once tapped.
     */
    public static void showUpdateNotification(Context context, PendingIntent contentIntent) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel("updates", context.getString(R.string.update_channel), NotificationManager.IMPORTANCE_DEFAULT);
        manager.createNotificationChannel(channel);

        Notification.Builder builder = new Notification.Builder(context, "updates")
                .setSmallIcon(R.drawable.ic_state_idle)
                .setContentTitle(context.getString(R.string.update_notif_title))
                .setContentText(context.getString(R.string.update_notif_text))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        manager.notify(7, builder.build());
    }

    // starts the first intent that can be launched
    public static void startFirstActivity(Context ctx, List list) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        for (Intent intent : (List<Intent>) list) {
            try {
                // NEW_TASK lets a non-activity context start the screen. An exception, such as no
                // activity resolving the intent, moves on to the next intent. The first success
                // ends the loop, and if every intent fails nothing is started.
                ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception e) {
                continue;
            }
            break;
        }
    }

    /**
     * Upper-cases with Locale.ROOT so the device language cannot change letters, drops every
     * character outside the allowed alphabet, and keeps at most 12. For example "ab-cd 12" becomes
     * "ABCD2", because '-', ' ' and '1' are dropped.
     */
    public static String normalizeCode(String raw) {
        Intrinsics.checkNotNullParameter(raw, "raw");
        String upper = raw.toUpperCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(upper, "toUpperCase(...)");

        StringBuilder clean = new StringBuilder();
        for (int i = 0; i < upper.length(); i++) {
            char c = upper.charAt(i);
            if ("23456789ABCDEFGHJKMNPQRSTUVWXYZ".indexOf(c, 0) >= 0) {
                clean.append(c);
            }
        }
        return StringsKt.take(clean.toString(), 12);
    }

    /**
     * Splits the key into groups of four joined by dashes; the last group may be shorter, and an
     * empty key stays empty. For example "ABCDEFGHIJ" becomes "ABCD-EFGH-IJ".
     */
    public static String formatKey(String key) {
        int len = key.length();
        // ceil(len / 4), used only as the list's initial capacity.
        int parts = (len / 4) + (len % 4 == 0 ? 0 : 1);

        ArrayList<String> chunks = new ArrayList<>(parts);
        int start = 0;
        while (start >= 0 && start < len) {
            int end = start + 4;
            // end < 0 catches int overflow from start + 4, and end > len clamps the final short
            // group.
            if (end < 0 || end > len) {
                end = len;
            }
            CharSequence range = key.subSequence(start, end);
            Intrinsics.checkNotNullParameter(range, "it");
            chunks.add(range.toString());
            start = end;
        }

        return String.join("-", chunks);
    }

    // lightens one colour channel towards white by the given factor
    public static final int shadeChannel(int color, float amount, int shift) {
        // Extracts the 8-bit channel at shift and scales its distance from 255 by amount: channel
        // 55 with amount 0.5 gives 255 - 200 * 0.5 = 155. An amount of 0 gives 255 and 1 leaves
        // the channel unchanged. Results outside 0..255 are clamped, and fractions are truncated
        // by the int cast.
        return RangesKt.coerceIn((int) (255 - (255 - (color >> shift & 0xff)) * amount), 0, 255);
    }

    /**
     * ru may be null, and then Russian locales get the English text. Both "he" and the legacy "iw"
     * select Hebrew, because Locale.getLanguage can report either. Each hash case is rechecked
     * with equals, so another language whose hash matches still falls through to English.
     */
    public static final String localize(String he, String en, String ru) {
        Intrinsics.checkNotNullParameter(he, "he");
        Intrinsics.checkNotNullParameter(en, "en");
        String langCode = Locale.getDefault().getLanguage();
        if (langCode != null) {
            switch (langCode.hashCode()) {
                case 3325:
                    if (langCode.equals("he")) return he;
                    break;
                case 3374:
                    if (langCode.equals("iw")) return he;
                    break;
                case 3651:
                    if (langCode.equals("ru") && ru != null) return ru;
                    break;
                default:
                    break;
            }
        }
        return en;
    }

    /**
     * Builds a fresh widget layout. Tapping its root broadcasts the TOGGLE action to
     * TriggerReceiver, and its icon, label and background follow AgentController.state at the
     * moment of the call.
     */
    public static RemoteViews buildWidgetViews(Context context) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        int hubIcon = R.id.widget_root;

        // The fixed request code 3 with FLAG_UPDATE_CURRENT means every build reuses the same
        // PendingIntent instead of adding a new one.
        PendingIntent toggleIntent = PendingIntent.getBroadcast(context, 3,
                new Intent(context, TriggerReceiver.class).setAction("il.evlatix.phoneagent.TOGGLE"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(hubIcon, toggleIntent);

        int iconRes;
        String label;
        int background;
        // Ordinals follow AssistantState order. SENDING reuses the IDLE background, and adding a
        // constant without a case here makes this throw.
        switch (AgentController.state.ordinal()) {
            case 0:
                iconRes = R.drawable.ic_state_idle;
                label = context.getString(R.string.tap_to_talk);
                background = R.drawable.bg_widget;
                break;
            case 1:
                iconRes = R.drawable.ic_state_listening;
                label = context.getString(R.string.listening);
                background = R.drawable.bg_widget_listening;
                break;
            case 2:
                iconRes = R.drawable.ic_state_sending;
                label = context.getString(R.string.sending);
                background = R.drawable.bg_widget;
                break;
            default:
                throw new UnreachableStateException();
        }

        views.setImageViewResource(R.id.widget_icon, iconRes);
        views.setTextViewText(R.id.widget_label, label);
        // RemoteViews cannot take a drawable directly, so the background is set by naming the view
        // method setBackgroundResource, which RemoteViews invokes with the resource id.
        views.setInt(hubIcon, "setBackgroundResource", background);

        return views;
    }
}
