/*
 * Entry screen, driven entirely by AgentUtils.prefs. Deep links are read on creation and on each
 * new intent. Every resume checks the setup in a fixed order: onboarding flag, key, permissions,
 * accessibility, then install permission. If anything fails, it hands off to OnboardingActivity
 * and finishes. Otherwise it starts the bubble, shows or fetches update info, and builds the
 * settings, masked key, mascot picker and version views in code.
 */
package il.evlatix.phoneagent;

import app.onboarding.AgentNotifications;
import app.onboarding.AgentUtils;
import app.onboarding.ClickRouter;
import app.onboarding.HomeNavigationAction;
import app.onboarding.LongClickListener;
import app.onboarding.MascotClickListener;
import app.onboarding.MascotInfo;
import app.onboarding.MascotRegistry;
import app.onboarding.MascotView;
import app.onboarding.OnboardingStep;
import app.onboarding.TaskRunnable;
import app.onboarding.SpeechResultHandler;
import app.onboarding.UpdateInfo;

import kotlin.Pair;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import kotlin.collections.MapsKt;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;


import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public final class MainActivity extends Activity {
	// Deep link with scheme "chewy" and query parameter t: while no key is stored yet,
	// a well-formed install token is remembered.
	public static void handleDeepLink(final Intent intent) {
		// Guards callers passing a null intent, since getIntent and onNewIntent results are fed
		// straight in.
		if (intent == null) return;
		final Uri data = intent.getData();
		if (data == null || !"chewy".equals(data.getScheme())) return;
		final String token = data.getQueryParameter("t");
		if (token == null) return;
		final String storedKey = AgentUtils.prefs.getString("key", "");
		// The token must be 6 to 32 lowercase letters or digits: "abc123" is stored, while
		// "ABC123" and "abc" are ignored. Once a key exists, tokens are dropped.
		if ((storedKey != null ? storedKey : "").isEmpty() && Pattern.compile("^[a-z0-9]{6,32}$").matcher(token).matches())
			AgentUtils.prefs.edit().putString("install_token", token).apply();
	}

	@Override
	public final void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		// Only covers the launching intent; links arriving while the activity is alive go through
		// onNewIntent.
		handleDeepLink(getIntent());
	}

	@Override
	public final void onNewIntent(final Intent i) {
		super.onNewIntent(i);
		// Replaces the stored intent so later getIntent calls see this link rather than the
		// launching one.
		setIntent(i);
		handleDeepLink(i);
	}

	@Override
	public final void onResume() {
		super.onResume();
		// Without the onboarded flag the full onboarding starts with no step extra.
		if (!AgentUtils.prefs.getBoolean("onboarded", false)) {
			startActivity(new Intent(this, OnboardingActivity.class));
			finish();
			return;
		}
		// If something later went missing (revoked permission, cleared key...), bounce back into
		// onboarding at the right step instead of leaving an unusable face.
		OnboardingStep nextStep = null;
		final String storedKey = AgentUtils.prefs.getString("key", "");
		// The first failing check wins. An empty key yields KEY even when permissions are also
		// missing.
		if ((storedKey != null ? storedKey : "").isEmpty()) nextStep = OnboardingStep.KEY;
		else {
			final List<String> perms = CollectionsKt.listOf(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS});
			boolean granted = true;
			// Both permissions are checked without breaking out early; either one missing routes
			// to the MIC step.
			for (final String p : perms) if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) granted = false;
			// Accessibility needs both the running service and the stored consent flag.
			// Package-install permission is checked last.
			if (!granted) nextStep = OnboardingStep.MIC;
			else if (!AgentUtils.isAccessibilityServiceEnabled(this) || !AgentUtils.prefs.getBoolean("a11y_consent", false)) nextStep = OnboardingStep.A11Y;
			else if (!getPackageManager().canRequestPackageInstalls()) nextStep = OnboardingStep.UPDATES;
		}
		if (nextStep != null) {
			startActivity(new Intent(this, OnboardingActivity.class)
					.putExtra("step", nextStep.name()).putExtra("resume", true));
			finish(); return;
		}
		// Arriving at the main screen un-hides and starts the corner bubble so the assistant
		// is always one tap away.
		AgentUtils.prefs.edit().putBoolean("bubble_hidden", false).apply();
		// The flag was cleared just above, so only overlay permission or a live accessibility
		// instance decides whether the service starts.
		if (!AgentUtils.prefs.getBoolean("bubble_hidden", false)
				&& (Settings.canDrawOverlays(this) || AgentAccessibilityService.instance != null))
			try { startForegroundService(new Intent(this, OverlayBubbleService.class)); } catch (Exception e) { Log.w("Setup", "bubble", e); }
		// Update awareness: within an hour of the last check a cached newer release is shown,
		// otherwise a check runs in the background.
		final Context appCtx = getApplicationContext();
		final SpeechResultHandler updateBus = new SpeechResultHandler(appCtx, 1);
		// 3600000 ms is one hour. A cached release counts only when its versionCode is above 17.
		if (System.currentTimeMillis() - AgentUtils.lastCheckTime < 3600000L) {
			final UpdateInfo cached = AgentUtils.updateInfo;
			if (cached != null && cached.versionCode > 17) updateBus.onText(cached);
		} else new Thread(new TaskRunnable(1, updateBus)).start();
		final ViewGroup root = AgentNotifications.createScrollLayout(this);
		final String appName = getString(R.string.app_name);
		root.addView(AgentNotifications.createTextView(this, appName, 34, 0, 0, 48));
		root.addView(AgentNotifications.createTextView(this, getString(R.string.subtitle), 22, 0xFF5E5D59, 16, 8));
		final View settings = AgentNotifications.createButton(this, getString(R.string.open_settings), 40, new HomeNavigationAction(this, 0));
		root.addView(settings);
		final String key = AgentUtils.formatKey(AgentUtils.getStoredKey());
		// Keeps the first 5 and last up to 4 characters: "abcd-efgh-ijkl" becomes
		// "abcd-••••-ijkl". Math.min keeps keys shorter than 4 from a negative index.
		final String summary = StringsKt.take(key, 5) + "••••-" + key.substring(key.length() - Math.min(4, key.length()));
		final View keySummary = AgentNotifications.createTextView(this, getString(R.string.key_connected, summary), 17, 0xFF5E5D59, 48, 8);
		keySummary.setOnClickListener(new ClickRouter(2, this));
		root.addView(keySummary);
		// localize receives Hebrew, English and Russian variants.
		root.addView(AgentNotifications.createTextView(this, AgentUtils.localize("הדמות של צ׳ואי", "chewy's character", "Персонаж chewy"), 18, 0xFF5E5D59, 36, 8));
		// Mascot picker: the chosen one is highlighted.
		final LinearLayout picker = new LinearLayout(this);
		picker.setOrientation(LinearLayout.HORIZONTAL);
		final Map<String, String> names = MapsKt.mapOf(new Pair[]{
				new Pair("owl", AgentUtils.localize("ינשוף", "Owl", "Сова")),
				new Pair("crab", AgentUtils.localize("סרטן", "Crab", "Краб")),
				new Pair("seal", AgentUtils.localize("כלב ים", "Seal", "Тюлень")),
				new Pair("jellyfish", AgentUtils.localize("מדוזה", "Jellyfish", "Медуза"))});
		// Adds one face per registry entry in the map's iteration order. An entry whose key is
		// missing from names gets a null content description.
		for (final Map.Entry<String, MascotInfo> entry : MascotRegistry.MASCOTS.entrySet()) {
			final int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getResources().getDisplayMetrics());
			final String chosen = AgentUtils.prefs.getString("mascot", "owl");
			// Marks the face selected when its key matches the "mascot" pref, which defaults to
			// "owl".
			final MascotView face = new MascotView(this, entry.getValue(), (chosen != null ? chosen : "owl").equals(entry.getKey()));
			face.setContentDescription(names.get(entry.getKey()));
			face.setClickable(true);
			face.setOnClickListener(new MascotClickListener(entry.getKey(), this));
			// Zero width with weight 1 splits the row evenly, and each face is 64dp tall converted
			// to pixels.
			final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, height, 1f);
			// 4dp gaps on the left and right only.
			lp.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()), 0,
					(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()), 0);
			face.setLayoutParams(lp);
			picker.addView(face);
		}
		final LinearLayout.LayoutParams pickerLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		pickerLp.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
		root.addView(picker, pickerLp);
		final View version = AgentNotifications.createTextView(this, "chewy 1.1.5", 15, 0xFF5E5D59, 6, 8);
		version.setOnLongClickListener(new LongClickListener(this));
		root.addView(version);
	}
}
