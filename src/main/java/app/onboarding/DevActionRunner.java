/*
 * Runs one developer-screen action against the DevActivity, chosen by mode. The actions request
 * permissions, start the overlay bubble, show a bubble or notification, ask to add the quick
 * settings tile, pin the widget, or open the accessibility or voice input settings. Every branch
 * returns Unit.INSTANCE, so callers get no success signal; outcomes appear as system dialogs,
 * settings screens or toasts.
 */
package app.onboarding;

import android.app.StatusBarManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import callbacks.Action;
import il.evlatix.phoneagent.AgentTileService;
import il.evlatix.phoneagent.AgentWidget;
import il.evlatix.phoneagent.DevActivity;
import il.evlatix.phoneagent.OverlayBubbleService;
import il.evlatix.phoneagent.R;
import kotlin.Unit;

import java.util.concurrent.Executor;

public final class DevActionRunner implements Action {
  public final int mode;

  public final DevActivity activity;

  public DevActionRunner(DevActivity devActivity, int i) {
    this.mode = i;
    this.activity = devActivity;
  }

  @Override
  public final Object execute() {
    int i = this.mode;
    DevActivity devActivity = this.activity;
    switch (i) {
      case 0:
        // Request code 1 identifies this request in the activity's permission result callback.
        devActivity.requestPermissions(new String[] {"android.permission.RECORD_AUDIO", "android.permission.POST_NOTIFICATIONS"}, 1);
        break;
      case 1:
        // Without overlay permission the service is not started; the user is sent to this
        // package's overlay settings page and must run the action again.
        if (!Settings.canDrawOverlays(devActivity)) {
          Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + devActivity.getPackageName()));
          devActivity.startActivity(intent);
          return Unit.INSTANCE;
        }
        devActivity.startForegroundService(new Intent(devActivity, OverlayBubbleService.class));
        return Unit.INSTANCE;
      case 2:
        AgentNotifications.showBubble(devActivity);
        break;
      case 3:
        // The system asks the user to add the tile; the result code arrives on the main executor
        // and is shown as a toast.
        StatusBarManager statusBarManager = devActivity.getSystemService(StatusBarManager.class);
        ComponentName componentName = new ComponentName(devActivity, AgentTileService.class);
        String string = devActivity.getString(R.string.tile_label);
        Icon createWithResource = Icon.createWithResource(devActivity, R.drawable.ic_tile);
        Executor mainExecutor = devActivity.getMainExecutor();
        TileResultConsumer tileResultConsumer = new TileResultConsumer(devActivity);
        statusBarManager.requestAddTileService(componentName, string, createWithResource, mainExecutor, tileResultConsumer);
        break;
      case 4:
        AgentNotifications.showOngoingNotification(devActivity);
        break;
      case 5:
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(devActivity);
        // If pinning is not supported, a toast asks the user to add the widget from the launcher.
        if (appWidgetManager.isRequestPinAppWidgetSupported()) {
          appWidgetManager.requestPinAppWidget(new ComponentName(devActivity, AgentWidget.class), null, null);
        } else {
          Toast.makeText(devActivity, "pin not supported; add from launcher", Toast.LENGTH_SHORT).show();
        }
        return Unit.INSTANCE;
      case 6:
        devActivity.startActivity(new Intent("android.settings.ACCESSIBILITY_SETTINGS"));
        break;
      // Any mode above 6 opens the voice input settings.
      default:
        devActivity.startActivity(new Intent("android.settings.VOICE_INPUT_SETTINGS"));
        break;
    }
    return Unit.INSTANCE;
  }
}
