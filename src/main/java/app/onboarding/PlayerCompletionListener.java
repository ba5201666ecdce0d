/*
 * When playback finishes, passes the player to BrainClient.onPlayerDone.
 */
package app.onboarding;

import android.media.MediaPlayer;

public final class PlayerCompletionListener implements MediaPlayer.OnCompletionListener {
  @Override
  public final void onCompletion(MediaPlayer mediaPlayer) {
    String str = BrainClient.pendingPath;
    BrainClient.onPlayerDone(mediaPlayer);
  }
}
