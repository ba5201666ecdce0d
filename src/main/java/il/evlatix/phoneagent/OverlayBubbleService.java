package il.evlatix.phoneagent;

import app.onboarding.AgentController;
import app.onboarding.AgentNotifications;
import app.onboarding.AssistantState;
import app.onboarding.BubbleCallback;
import app.onboarding.BubbleTouchListener;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

/**
 * Foreground service that keeps the floating bubble on screen: an {@link AgentBubbleView} with a
 * label beside it in an overlay window. While a drag is on, {@link BubbleTouchListener} adds the
 * ✕ dismiss target as {@link #labelView}.
 */
public final class OverlayBubbleService extends Service {

    /** The running service, or null while it is stopped. */
    public static OverlayBubbleService instance;

    public WindowManager windowManager;
    /** The bubble's window: the face and its label in one row. */
    public View bubbleView;
    /** The text beside the face. */
    public TextView stateLabel;
    /** The ✕ dismiss target, shown only during a drag. */
    public View labelView;

    public final BubbleCallback stateCallback = new BubbleCallback(this, 0);
    public final BubbleCallback bubbleListener = new BubbleCallback(this, 1);

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        windowManager = getSystemService(WindowManager.class);
        AgentNotifications.createChannels(this);
        Notification n = new Notification.Builder(this, "agent")
                .setSmallIcon(R.drawable.ic_mic_off)
                .setContentTitle(getString(R.string.notif_title))
                .setContentText(getString(R.string.notif_text))
                .setOngoing(true)
                .build();
        startForeground(3, n);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (bubbleView == null) {
            showBubble();
            updateLabel();
        }
        return START_STICKY;
    }

    /**
     * Adds the bubble window, as an accessibility overlay while the accessibility service is
     * connected, else as an application overlay, and registers for state and text.
     */
    public final void showBubble() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int size = (int) (dm.density * 64);
        AgentBubbleView face = new AgentBubbleView(this);
        TextView label = new TextView(this);
        label.setTextSize(15);
        label.setTextColor(0xFF1F1F1F);
        label.setMaxWidth((int) (dm.density * 220));
        label.setPadding((int) (dm.density * 12), (int) (dm.density * 8), (int) (dm.density * 12), (int) (dm.density * 8));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dm.density * 16);
        bg.setColor(0xF2FFFFFF);
        label.setBackground(bg);
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(face, new LinearLayout.LayoutParams(size, size));
        row.addView(label);
        int type = AgentAccessibilityService.instance != null
                ? WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
                : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // x and y count from the top left corner of the screen.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = 12;
        params.y = (int) (dm.density * 160);
        face.setOnTouchListener(new BubbleTouchListener(new Ref.FloatRef(), new Ref.FloatRef(), new Ref.IntRef(),
                params, new Ref.IntRef(), new Ref.BooleanRef(), this, dm.widthPixels, row));
        windowManager.addView(row, params);
        bubbleView = row;
        stateLabel = label;
        AgentController.addListener(stateCallback);
        AgentController.pendingListeners.add(bubbleListener);
    }

    /** Shows the last text, else the state while it is not idle; an empty label is hidden. */
    public final void updateLabel() {
        TextView label = stateLabel;
        if (label == null) return;
        String text = AgentController.lastText;
        if (StringsKt.isBlank(text))
            text = AgentController.state == AssistantState.IDLE ? "" : AgentNotifications.getStateLabel(this);
        label.setText(text);
        label.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** Removes the ✕ dismiss target, if one is shown. */
    public final void removeLabel() {
        View target = labelView;
        labelView = null;
        if (target != null) {
            try { windowManager.removeView(target); } catch (Exception ignored) {}
        }
    }

    /** True within 64 dp of the ✕ target's centre, 120 dp above the bottom middle of the screen. */
    public final boolean isInDismissZone(float rawX, float rawY) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float dx = rawX - dm.widthPixels / 2f;
        float dy = rawY - (dm.heightPixels - dm.density * 120);
        return Math.hypot(dx, dy) <= dm.density * 64;
    }

    @Override public void onDestroy() {
        removeLabel();
        AgentController.removeListener(stateCallback);
        AgentController.pendingListeners.remove(bubbleListener);
        if (bubbleView != null) {
            try { windowManager.removeView(bubbleView); } catch (Exception ignored) {}
            bubbleView = null;
        }
        instance = null;
        super.onDestroy();
    }
}
