/*
 * Shows the integer result of a quick settings tile add request as a short toast on the
 * DevActivity.
 */
package app.onboarding;

import android.widget.Toast;

import il.evlatix.phoneagent.DevActivity;

import java.util.function.Consumer;

public final class TileResultConsumer implements Consumer {
  public final DevActivity activity;

  public TileResultConsumer(DevActivity devActivity) {
    this.activity = devActivity;
  }

  @Override
  public final void accept(Object obj) {
    DevActivity devActivity = this.activity;
    // The object is cast to Integer, the type of result code StatusBarManager passes.
    String str = "tile result " + ((Integer) obj);
    Toast.makeText(devActivity, str, Toast.LENGTH_SHORT).show();
  }
}
