/*
 * Drives the floating assistant bubble by touch. A tap toggles listening. A drag moves the overlay
 * window and shows a dismiss target near the bottom. Dropping the bubble on that target hides it
 * and stops the service, and dropping it anywhere else snaps it to the nearer side. The Ref
 * holders belong to the creator, so the down position, start position and drag flag persist across
 * the separate down, move and up events of one gesture.
 */
package app.onboarding;

import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import il.evlatix.phoneagent.AgentAccessibilityService;
import il.evlatix.phoneagent.OverlayBubbleService;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Ref.FloatRef;
import kotlin.jvm.internal.Ref.IntRef;
import kotlin.ranges.RangesKt;

public final class BubbleTouchListener implements View.OnTouchListener {
    /**
     * Raw screen coordinates of the last ACTION_DOWN, the reference point for the drag deltas.
     */
    public final FloatRef downRawX;
    public final FloatRef downRawY;
    /**
     * Window x at ACTION_DOWN; the drag delta is added to it to get the new position.
     */
    public final IntRef startParamX;
    public final WindowManager.LayoutParams params;
    public final IntRef startParamY;
    /**
     * Set once movement passes 10 px; on release it decides between a tap and a drag.
     */
    public final BooleanRef dragged;
    public final OverlayBubbleService service;
    /**
     * Width used to clamp horizontal moves and to choose the snap side.
     */
    public final int width;
    public final View view;

    public BubbleTouchListener(FloatRef downX, FloatRef downY, IntRef paramX, WindowManager.LayoutParams layoutParams, IntRef paramY, BooleanRef dragged, OverlayBubbleService service, int width, View view) {
        this.downRawX = downX;
        this.downRawY = downY;
        this.startParamX = paramX;
        this.params = layoutParams;
        this.startParamY = paramY;
        this.dragged = dragged;
        this.service = service;
        this.width = width;
        this.view = view;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent e) {
        FloatRef floatRef = this.downRawX;
        FloatRef floatRef2 = this.downRawY;
        IntRef intRef = this.startParamX;
        WindowManager.LayoutParams layoutParams = this.params;
        IntRef intRef2 = this.startParamY;
        BooleanRef flag = this.dragged;
        OverlayBubbleService overlayBubbleService = this.service;
        int width = this.width;
        View view = this.view;

        // Action codes 0, 1 and 2 are ACTION_DOWN, ACTION_UP and ACTION_MOVE; every other action
        // returns false.
        switch (e.getActionMasked()) {
            case 0: {
                floatRef.element = e.getRawX();
                floatRef2.element = e.getRawY();
                intRef.element = layoutParams.x;
                intRef2.element = layoutParams.y;
                // Reset so that each gesture starts out as a possible tap.
                flag.element = false;
                break;
            }
            case 1: {
                // Computed before anything else on release; only a gesture that was dragged can
                // dismiss.
                boolean inDismiss = flag.element && overlayBubbleService.isInDismissZone(e.getRawX(), e.getRawY());
                overlayBubbleService.removeLabel();
                // No movement past the threshold counts as a tap: performClick keeps accessibility
                // click behaviour, then listening is toggled.
                if (!flag.element) {
                    v.performClick();
                    AgentController.toggleListening(overlayBubbleService);
                    break;
                } else {
                    if (inDismiss) {
                        SharedPreferences sharedPreferences = AgentUtils.prefs;
                        if (sharedPreferences == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("prefs");
                            sharedPreferences = null;
                        }
                        // Persists bubble_hidden = true before the service stops itself. If a
                        // request is in flight (SENDING), BrainClient is released first.
                        sharedPreferences.edit().putBoolean("bubble_hidden", true).apply();
                        if (AgentController.state == AssistantState.SENDING) {
                            BrainClient.release();
                        }
                        Toast.makeText(overlayBubbleService, AgentUtils.localize("הכפתור הוסתר. כדי להחזיר אותו פותחים את צ׳ואי.", "Button hidden. Open chewy to bring it back.", "Кнопка скрыта. Чтобы вернуть, откройте chewy."), Toast.LENGTH_LONG).show();
                        overlayBubbleService.stopSelf();
                        break;
                    } else {
                        // snap the bubble to the nearer screen edge
                        int width2 = width / 2;
                        // Picks the right side when x is past half the width minus the bubble's
                        // own width. With width 1080 and a 150 px bubble, an x above 390 snaps to
                        // 1080 - 150 - 28 = 902, otherwise to 12, and the layout direction is
                        // mirrored to match.
                        boolean rightSide = layoutParams.x > width2 - v.getWidth();
                        layoutParams.x = rightSide ? (width - v.getWidth()) - 28 : 12;
                        ((LinearLayout) view).setLayoutDirection(rightSide ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
                        WindowManager windowManager = overlayBubbleService.windowManager;
                        if (windowManager == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("wm");
                            windowManager = null;
                        }
                        windowManager.updateViewLayout(view, layoutParams);
                        break;
                    }
                }
            }
            case 2: {
                // Both deltas are current minus start, so the window follows the finger.
                float dx = e.getRawX() - floatRef.element;
                float dy = e.getRawY() - floatRef2.element;
                // A 10 px threshold on either axis separates a drag from a tap; once it is
                // crossed, dragged stays true for the rest of the gesture.
                if (Math.abs(dx) > 10.0f || Math.abs(dy) > 10.0f) {
                    // The dismiss target is created only on the first crossing and only if none is
                    // showing. It is a 64 dp circle whose bottom offset is 120 dp minus half its
                    // size; at density 2 that is 128 px wide at y 176. It is not touchable or
                    // focusable, so the bubble keeps receiving the drag.
                    if (!flag.element && overlayBubbleService.labelView == null) {
                        int dim = (int) (overlayBubbleService.getResources().getDisplayMetrics().density * 64);
                        TextView dismissView = new TextView(overlayBubbleService);
                        dismissView.setText("✕");
                        dismissView.setTextSize(26.0f);
                        dismissView.setTextColor(-1);
                        dismissView.setGravity(Gravity.CENTER);
                        GradientDrawable gd = new GradientDrawable();
                        gd.setShape(GradientDrawable.OVAL);
                        gd.setColor(-870375649);
                        gd.setStroke((int) (overlayBubbleService.getResources().getDisplayMetrics().density * 2), 1728053247);
                        dismissView.setBackground(gd);
                        dismissView.setContentDescription(AgentUtils.localize("גררו לכאן כדי להסתיר את הכפתור", "Drag here to hide the button", "Перетащите сюда, чтобы скрыть кнопку"));

                        int type = AgentAccessibilityService.instance != null ? WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;

                        WindowManager.LayoutParams labelParams = new WindowManager.LayoutParams(dim, dim, type, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                        labelParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                        labelParams.y = (int) (overlayBubbleService.getResources().getDisplayMetrics().density * 120 - dim / 2);
                        try {
                            WindowManager windowManager2 = overlayBubbleService.windowManager;
                            if (windowManager2 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("wm");
                                windowManager2 = null;
                            }
                            // If adding the view fails, the error is ignored and the drag
                            // continues without a target. No retry follows, because dragged is
                            // already true on later moves.
                            windowManager2.addView(dismissView, labelParams);
                            overlayBubbleService.labelView = dismissView;
                        } catch (Exception e2) {
                        }
                    }
                    flag.element = true;
                }
                if (flag.element) {
                    // x is clamped to 100 px inside ±width; y is floored at 0 but has no upper
                    // limit.
                    layoutParams.x = RangesKt.coerceIn((int) (intRef.element + dx), (-width) + 100, width - 100);
                    int newY = (int) (intRef2.element + dy);
                    if (newY < 0) {
                        newY = 0;
                    }
                    layoutParams.y = newY;
                    WindowManager windowManager3 = overlayBubbleService.windowManager;
                    if (windowManager3 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("wm");
                        windowManager3 = null;
                    }
                    windowManager3.updateViewLayout(view, layoutParams);

                    float rawX = e.getRawX();
                    float rawY = e.getRawY();
                    View labelView = overlayBubbleService.labelView;
                    if (labelView != null) {
                        // The target grows to 1.3x while the finger is over it, as drop feedback.
                        float scale = overlayBubbleService.isInDismissZone(rawX, rawY) ? 1.3f : 1.0f;
                        labelView.setScaleX(scale);
                        labelView.setScaleY(scale);
                    }
                    return true;
                }
                return true;
            }
            default: {
                return false;
            }
        }
        // DOWN and UP end here. Returning true on DOWN is what keeps the rest of the gesture
        // coming to this listener.
        return true;
    }
}
