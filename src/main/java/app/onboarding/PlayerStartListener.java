/*
 * Starts playback as soon as an asynchronously prepared player is ready.
 */
package app.onboarding;

import android.media.MediaPlayer;

public final class PlayerStartListener implements MediaPlayer.OnPreparedListener {
  @Override
  public final void onPrepared(MediaPlayer mediaPlayer) {
    mediaPlayer.start();
  }
}
