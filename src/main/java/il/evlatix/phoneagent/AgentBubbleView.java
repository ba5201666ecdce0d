package il.evlatix.phoneagent;

import app.bubble.BubbleAnimationListener;

import app.onboarding.AgentController;
import app.onboarding.AssistantState;
import app.onboarding.AgentUtils;
import app.onboarding.MascotRegistry;
import app.onboarding.StateCallback;

import kotlin.ranges.RangesKt;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The floating state bubble's face. {@link AssistantState#IDLE} draws the
 * selected mascot's glyph, {@code LISTENING} draws waveform bars driven by
 * the live voice level and {@code SENDING} draws spinning arcs.
 */
public final class AgentBubbleView extends View {

    /** One animator cycle is one full rotation of the bubble animation. */
    private static final long ANIMATION_DURATION_MS = 1_000L;

    /**
     * Shared by the circle fill and its stroke; style, width and color are set again on every
     * draw.
     */
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint glyphPaint;
public AssistantState state = AssistantState.IDLE;
    /** Animation position in full rotations, advanced by the animator. */
    public float phase;
    /** Smoothed normalized speech amplitude from the live mic. */
    public float level = 0f;
    public final ValueAnimator animator;

    public AgentBubbleView(Context ctx) { this(ctx, null); }

    public AgentBubbleView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        glyphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        glyphPaint.setColor(0xFFFFFFFF);
        glyphPaint.setStrokeCap(Paint.Cap.ROUND);
        // Runs 0 to 1 once per second, repeating without end; phase follows this value.
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(ANIMATION_DURATION_MS);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new BubbleAnimationListener(this));
    }

    /** Listens for agent state changes while the view is attached. */
    public final StateCallback stateCallback = new StateCallback(1, this);

    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        AgentController.addListener(stateCallback);
    }

    @Override public void onDetachedFromWindow() {
        AgentController.removeListener(stateCallback);
        // Stop the endless animator so it no longer drives a detached view.
        animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override public void onDraw(Canvas c) {
        float w = getWidth(), h = getHeight();
        float r = Math.min(w, h) / 2f - 1f; // inset for stroke
        float cx = w / 2f, cy = h / 2f;

        // fill
        fillPaint.setStyle(Paint.Style.FILL);
        switch (state) {
            case IDLE:      fillPaint.setColor(0xFFFBF7F2); break;
            case LISTENING: {
                // Tint from the selected mascot's accent color.
                int accent = MascotRegistry.selectedMascot().color;
                // Each RGB channel is shaded separately (shifts 16, 8, 0) and alpha is forced to
                // opaque.
                fillPaint.setColor(0xFF000000
                        | (AgentUtils.shadeChannel(accent, 0.18f, 16) << 16)
                        | (AgentUtils.shadeChannel(accent, 0.18f, 8) << 8)
                        | AgentUtils.shadeChannel(accent, 0.18f, 0));
                break;
            }
            case SENDING:   fillPaint.setColor(0xFFE4EDFF); break;
        }
        c.drawCircle(cx, cy, r, fillPaint);

        // stroke
        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStrokeWidth(1.5f);
        switch (state) {
            case IDLE:      fillPaint.setColor(0xFFE8DED3); break;
            case LISTENING: fillPaint.setColor(0xFFF3C4B4); break;
            case SENDING:   fillPaint.setColor(0xFFC7D7F7); break;
        }
        c.drawCircle(cx, cy, r, fillPaint);

        // Inner glyph per state:
        //   IDLE      -- the selected mascot's glyph
        //   LISTENING -- waveform bars following the voice level
        //   SENDING   -- spinning arcs
        fillPaint.setStyle(Paint.Style.FILL);
        switch (state) {
            case IDLE:
                glyphPaint.setStyle(Paint.Style.FILL);
                AgentUtils.drawGlyphMatrix(c, MascotRegistry.selectedMascot(),
                                    cx, cy, r * 1.3f, glyphPaint);
                break;
            case LISTENING:
                // Five bars; each height follows the voice level and a sine
                // wave shifted per bar.
                float gap = r * 0.28f;
                float barHalf;
                float heightScale;
                glyphPaint.setStrokeWidth(r * 0.15f);
                int accent = MascotRegistry.selectedMascot().color;
                int darkAccent = 0xFF000000
                        | (AgentUtils.shadeChannel(accent, 0.7f, 16) << 16)
                        | (AgentUtils.shadeChannel(accent, 0.7f, 8) << 8)
                        | AgentUtils.shadeChannel(accent, 0.7f, 0);
                // Bars alternate the accent and its darker shade, with accent on both ends and the
                // center.
                int[] voicePalette = {accent, darkAccent, accent, darkAccent, accent};
                for (int i = 0; i < 5; i++) {
                    // Offsets -2..2 times gap place the five bars symmetrically around cx.
                    float x = cx + (i - 2f) * gap;
                    glyphPaint.setColor(voicePalette[i]);
                    // sin in [-1, 1] maps to [0.25, 1], so a bar never shrinks to nothing; each
                    // bar is offset 1.3 rad and one animator cycle is one full wave.
                    float shape = ((float) Math.sin((float) (i * 1.3 + phase * 2f * Math.PI)) + 1)
                            / 2f * 0.75f + 0.25f;
                    float amp = RangesKt.coerceIn(level, 0f, 1f);
                    // Silence still gives 0.2. With shape 1, level 0 gives barHalf 0.44 * 0.9r / 2
                    // = 0.198r and level 1 gives 0.45r.
                    heightScale = 0.2f + amp * 0.8f;
                    barHalf = (heightScale * 0.7f + 0.3f) * (r * 0.9f) * shape / 2f;
                    c.drawLine(x, cy - barHalf, x, cy + barHalf, glyphPaint);
                }
                break;
            case SENDING:
                // three arcs rotating with the animation phase
                float arcR = r * 0.52f;
                glyphPaint.setStrokeWidth(r * 0.13f);
                glyphPaint.setStyle(Paint.Style.STROKE);
                RectF arc = new RectF(cx - arcR, cy - arcR, cx + arcR, cy + arcR);
                glyphPaint.setColor(0xFF4285F4);
                // Arcs cover 0-110, 130-240 and 260-340 degrees, leaving three 20-degree gaps; the
                // whole set turns 360 degrees per cycle.
                c.drawArc(arc, phase * 360f, 110f, false, glyphPaint);
                glyphPaint.setColor(MascotRegistry.selectedMascot().color);
                c.drawArc(arc, 130f + phase * 360f, 110f, false, glyphPaint);
                glyphPaint.setColor(0xFF34A853);
                c.drawArc(arc, 260f + phase * 360f, 80f, false, glyphPaint);
                // Restore FILL, since the IDLE glyph does not set the style itself.
                glyphPaint.setStyle(Paint.Style.FILL);
                break;
        }

        // Reset to white because the IDLE glyph draws with whatever color the paint still holds.
        glyphPaint.setColor(0xFFFFFFFF);
    }

}
