/*
 * Guards a SpeechResultHandler with a Flag that is also held elsewhere, so only the first caller
 * delivers text and later calls do nothing.
 */
package app.onboarding;

import callbacks.ResultListener;
import kotlin.Unit;
import refs.Flag;

// Forwards only the first text it receives.
public final class OnceResultHandler implements ResultListener {
  public final Flag done;
  public final SpeechResultHandler next;

  public OnceResultHandler(Flag flag, SpeechResultHandler speechResultHandler) {
    this.done = flag;
    this.next = speechResultHandler;
  }

  @Override
  public final Object onText(Object obj) {
    String str = (String) obj;
    Flag flag = this.done;
    if (!flag.value) {
      // The flag is set before forwarding, so a nested call made during forwarding does not
      // forward again.
      flag.value = true;
      this.next.onText(str);
    }
    return Unit.INSTANCE;
  }
}
