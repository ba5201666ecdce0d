/*
 * Paints a mascot badge in three layers: a filled background circle, an optional stroked ring in
 * the mascot's main color, and the mascot sprite centered on top through
 * AgentUtils.drawGlyphMatrix. The setters only change fields and do not call invalidate.
 */
package app.onboarding;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import il.evlatix.phoneagent.MainActivity;

/** Draws a mascot inside a filled circle, optionally with a colored ring. */
public final class MascotView extends View {

    /**
     * One Paint is reused for every draw pass. onDraw switches its style between FILL and STROKE,
     * so each pass sets the style before drawing.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MascotInfo mascot;
    public MascotView(MainActivity mainActivity, MascotInfo mascot, boolean ring) {
        super(mainActivity);
        this.mascot = mascot;
        this.ring = ring;
    }

    public boolean ring;

    public final boolean getRing() {
        return ring;
    }

    public final void setRing(boolean ring) {
        this.ring = ring;
    }

    public final MascotInfo getMascot() {
        return mascot;
    }

    public final void setMascot(MascotInfo mascotInfo) {
        this.mascot = mascotInfo;
    }

    @Override
    public final void onDraw(Canvas c) {
        float width = this.getWidth(), height = this.getHeight();
        float minSide = Math.min(width, height);
        float radius = minSide / 2;

        Paint paint = this.paint;
        paint.setStyle(Paint.Style.FILL);
        int fill;
        if (ring) {
            int color = mascot.color;
            // With a ring, the background is derived from the main color one channel at a time
            // through shadeChannel (factor 0.14, bit shifts 16, 8 and 0). The channels are then
            // reassembled with full alpha.
            fill = AgentUtils.shadeChannel(color, 0.14f, 16) << 16 | 0xff000000
                    | AgentUtils.shadeChannel(color, 0.14f, 8) << 8
                    | AgentUtils.shadeChannel(color, 0.14f, 0);
        } else {
            fill = 0xfff6f4f0;
        }
        paint.setColor(fill);
        // The fill circle is inset by 2 pixels from the largest circle that fits the view.
        c.drawCircle(width/2, height/2, radius - 2, paint);
        if (ring) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(radius * 0.09f);
            paint.setColor(mascot.color);
            // A stroke is centered on its path. For a 100px view, the radius is 50 and the stroke
            // 4.5, so the path sits at 45.5 and the ring's outer edge at 47.75.
            c.drawCircle(width/2, height/2, radius - paint.getStrokeWidth(), paint);
            paint.setStyle(Paint.Style.FILL);
        }

        // The sprite is 1.25 times the radius, which is 62.5 for a 100px view.
        float sprite = radius * 1.25f;
        AgentUtils.drawGlyphMatrix(c, mascot, width/2, height/2, sprite, paint);
    }
}
