package il.evlatix.phoneagent;

import app.onboarding.AgentUtils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

// PackageInstaller status sink. For STATUS_PENDING_USER_ACTION a notification carrying the
// installer's confirmation is posted and the confirmation is also started directly;
// any other status ends the update.
public final class UpdateReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(final Context ctx, final Intent intent) {
		// A missing status extra is read as STATUS_FAILURE, so it is logged as a failure.
		final int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
		if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
			final Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
			// Without a confirmation intent the updating flag is left unchanged.
			if (confirm == null) return;
			AgentUtils.updating = false;
			// NEW_TASK is needed because a receiver context has no task. With FLAG_UPDATE_CURRENT,
			// a pending intent with code 8 takes the newest confirmation.
			final PendingIntent pi = PendingIntent.getActivity(ctx, 8, confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			AgentUtils.showUpdateNotification(ctx, pi);
			try { ctx.startActivity(confirm); } catch (final Exception e) {} // best effort
		} else if (status == PackageInstaller.STATUS_SUCCESS) AgentUtils.updating = false;
		else { // failure: log it
			AgentUtils.updating = false;
			Log.w("Updater", "install status " + status + ": " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
		}
	}
}
