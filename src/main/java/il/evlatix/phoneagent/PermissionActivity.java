/*
 * The permission result is not stored or passed on anywhere.
 */
package il.evlatix.phoneagent;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;

// Requests the contacts and call permissions, then closes.
public final class PermissionActivity extends Activity {
	@Override
	public final void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		// Request code 1 is never checked in the result callback.
		requestPermissions(
				new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.CALL_PHONE}, 1);
	}

	@Override
	public final void onRequestPermissionsResult(final int code, final String[] perms, final int[] res) {
		super.onRequestPermissionsResult(code, perms, res);
		// Finishes on any outcome, whether granted, denied or cancelled with empty arrays.
		finish();
	}
}
