/*
 * Runnable with two jobs chosen by mode. Mode 0 delivers text to the pending listeners. Any other
 * mode asks the server to synthesize speech for the text, then plays the returned audio or queues
 * it.
 */
package app.onboarding;

import android.util.Log;

import callbacks.ResultListener;
import kotlin.collections.CollectionsKt;

import java.util.Iterator;

import org.json.JSONObject;

public final class SpeechJob implements Runnable {
  public final int mode;

  public final String text;

  public SpeechJob(String str, int i) {
    this.mode = i;
    this.text = str;
  }

  @Override
  public final void run() {
    int i = this.mode;
    String str = this.text;
    switch (i) {
      case 0:
        // Iterating over a copy lets a listener add or remove listeners without breaking the loop.
        Iterator it = CollectionsKt.toList(AgentController.pendingListeners).iterator();
        while (it.hasNext()) {
          ((ResultListener) it.next()).onText(str);
        }
        return;
      default:
        String string = "";
        try {
          StringBuilder sb = new StringBuilder();
          sb.append(BrainClient.getServer());
          sb.append("/speak");
          JSONObject put = new JSONObject().put("text", str);
          // optString returns an empty string when the reply has no audio field, and a failed
          // request also leaves it empty, so nothing plays in either case.
          string = BrainClient.postWithRetry(sb.toString(), put).optString("audio");
        } catch (Exception e) {
          Log.w("Brain", "speak", e);
        }
        if (string.length() > 0) {
          synchronized (BrainClient.lock) {
            if (BrainClient.player == null) {
              BrainClient.playSpeech(BrainClient.getServer() + string);
            } else {
              BrainClient.pendingSpeech = BrainClient.getServer() + string;
            }
          }
        }
    }
  }
}
