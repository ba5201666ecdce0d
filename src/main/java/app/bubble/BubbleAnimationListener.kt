package app.bubble

import android.animation.ValueAnimator
import app.onboarding.AgentController
import il.evlatix.phoneagent.AgentBubbleView

class BubbleAnimationListener : ValueAnimator.AnimatorUpdateListener {
    @JvmField
    val kind: Int
    @JvmField
    val target: Any

    constructor(b: AgentBubbleView) {
        this.kind = 1
        this.target = b
    }

    override fun onAnimationUpdate(animator: ValueAnimator) {
        val kind = this.kind
        val target = this.target
        // Kind 1 drives the bubble's phase and smoothed level on each frame.
        when (kind) {
            else -> {
                val b = target as AgentBubbleView
                b.phase = animator.animatedValue as Float
                val f = b.level * 0.6f
                val rms: Float
                // When a level source is set, its RMS is used and the recorder is not polled.
                if (AgentController.recognizer != null) {
                    rms = AgentController.rms
                } else {
                    var amplitude = 0.0f
                    try {
                        val recorder = AgentController.recorder
                        // Dividing by 32767, the largest 16-bit sample, maps the peak to 0..1; a
                        // null recorder gives 0.
                        amplitude = (recorder?.maxAmplitude ?: 0) / 32767.0f
                    } catch (e: Exception) {
                        // The level stays at 0 when the recorder can't be read
                    }
                    rms = amplitude
                }
                // Smooth the level: 60% of the previous value, 40% of the new input
                b.level = rms * 0.4f + f
                b.invalidate()
            }
        }
    }
}
