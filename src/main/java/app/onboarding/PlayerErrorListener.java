/*
 * Logs playback errors with their two codes and ends the player through the same path used on
 * completion.
 */
package app.onboarding;

import android.media.MediaPlayer;
import android.util.Log;

public final class PlayerErrorListener implements MediaPlayer.OnErrorListener {
  @Override
  public final boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
    Log.w("Brain", "tts play " + i + "/" + i2);
    String str = BrainClient.pendingPath;
    BrainClient.onPlayerDone(mediaPlayer);
    // Returning true marks the error handled, so MediaPlayer skips the completion callback and
    // onPlayerDone is not called twice.
    return true;
  }
}
