/*
 * Walks the onboarding screens through the four numbered steps KEY, MIC, A11Y and UPDATES, then
 * READY. It checks how each step reacts to returns from system settings, to recreation and to
 * server answers. Sign-in is tested three ways against the test's BrainServer: by account key, by
 * a purchase found through the install token, and by an SMS code. The static helpers walk the view
 * tree to find views by text, click them and mark the accessibility service enabled, and
 * MainActivityTest reuses them.
 */
package il.evlatix.phoneagent;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.onboarding.AgentUtils;
import app.onboarding.OnboardingStep;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class OnboardingTest extends AppTestBase {
    /**
     * Both must be granted for the MIC step; MainActivityTest shows that granting only the first
     * leaves it unmet.
     */
    static final String[] PERMS = {"android.permission.RECORD_AUDIO", "android.permission.READ_CONTACTS"};

    /**
     * Depth first, with each parent before its children, so find and input return the first match
     * in that order.
     */
    static List<View> views(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** The first view on screen whose text contains the given text. */
    static TextView find(Activity a, String text) {
        for (View v : views(a.getWindow().getDecorView(), new ArrayList<>()))
            if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return (TextView) v;
        return null;
    }

    static EditText input(Activity a) {
        for (View v : views(a.getWindow().getDecorView(), new ArrayList<>()))
            if (v instanceof EditText) return (EditText) v;
        return null;
    }

    /** Runs the main looper until the background work has shown its result (5 s at most). */
    static void await(BooleanSupplier shown) throws InterruptedException {
        for (int i = 0; i < 250 && !shown.getAsBoolean(); i++) settle(20);
        assertTrue(shown.getAsBoolean());
    }

    static void click(Activity a, String text) {
        // The text is also the failure message, so an unhandled click names the view it was meant
        // for.
        assertTrue(text, find(a, text).performClick());
    }

    ActivityController<OnboardingActivity> start(String step) {
        Intent intent = new Intent(app, OnboardingActivity.class);
        // Without a step the activity starts fresh; with one it resumes there, as MainActivity
        // asks it to.
        if (step != null) intent.putExtra("step", step).putExtra("resume", true);
        return Robolectric.buildActivity(OnboardingActivity.class, intent).setup();
    }

    static void enableAccessibility(android.content.Context app) {
        // Writes the secure setting that lists the enabled accessibility services, with this app's
        // service as its only entry.
        Settings.Secure.putString(app.getContentResolver(), "enabled_accessibility_services",
                new ComponentName(app, AgentAccessibilityService.class).flattenToString());
    }

    @Test
    public void walkFromMicToReadyHandlesReturnsFromSettings() {
        signIn();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false); // Robolectric keeps it between tests
        ActivityController<OnboardingActivity> c = start("MIC");
        OnboardingActivity a = c.get();
        assertNotNull(find(a, "Step 2 of 4"));
        click(a, "Allow");
        // Request code 1 is also the code the permission result below is delivered with.
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(PERMS);
        // Robolectric does not call back by itself, so the result is handed in directly, with both
        // permissions granted.
        a.onRequestPermissionsResult(1, PERMS, new int[]{0, 0});
        assertEquals(OnboardingStep.A11Y, a.step);
        assertNotNull(find(a, "Step 3 of 4"));
        click(a, "I agree, turn it on");
        assertTrue(AgentUtils.prefs.getBoolean("a11y_consent", false));
        assertEquals("android.settings.ACCESSIBILITY_DETAILS_SETTINGS", shadowOf(a).getNextStartedActivity().getAction());
        // Back from the settings without turning the service on: the same step again.
        c.pause().resume();
        assertEquals(OnboardingStep.A11Y, a.step);
        click(a, "I agree, turn it on");
        enableAccessibility(app);
        // Now that the service is enabled, returning from the settings moves on to step 4.
        c.pause().resume();
        assertNotNull(find(a, "Step 4 of 4"));
        // The step survives recreation.
        a = c.recreate().get();
        assertEquals(OnboardingStep.UPDATES, a.step);
        click(a, "Allow updates");
        // Allowing updates opens the unknown-sources setting; the change only counts once the
        // screen resumes.
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", shadowOf(a).getNextStartedActivity().getAction());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        c.pause().resume();
        // READY shows no step counter and records onboarding as done.
        assertEquals(OnboardingStep.READY, a.step);
        assertNull(find(a, "Step "));
        assertTrue(AgentUtils.prefs.getBoolean("onboarded", false));
        click(a, "Start using chewy");
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void restrictedAccessibilityIsUnlockedThroughAppInfo() {
        signIn();
        shadowOf(app).grantPermissions(PERMS);
        AgentUtils.prefs.edit().putBoolean("a11y_consent", true).apply();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        // With this app op set to ignored, the accessibility setting is restricted, so the step
        // sends the user to app info first.
        ops.setMode("android:access_restricted_settings", Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        ActivityController<OnboardingActivity> c = start("A11Y");
        OnboardingActivity a = c.get();
        click(a, "Open app info");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        // Back still locked: the retry screen.
        c.pause().resume();
        click(a, "Try again");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        // Once the op is allowed, the next return goes straight on to the accessibility settings.
        ops.setMode("android:access_restricted_settings", Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        c.pause().resume();
        assertEquals("android.settings.ACCESSIBILITY_DETAILS_SETTINGS", shadowOf(a).getNextStartedActivity().getAction());
        enableAccessibility(app);
        c.pause().resume();
        assertEquals(OnboardingStep.UPDATES, a.step);
    }

    @Test
    public void accountKeyIsFormattedCheckedAndRefused() throws Exception {
        OnboardingActivity a = start("KEY").get();
        // With no purchase matching an install token, sign-in starts in phone mode.
        await(() -> a.loginMode.equals("phone"));
        click(a, "Use an account key instead");
        EditText key = input(a);
        key.setText("abcd2345ef");
        // Typing is upper-cased and grouped in fours with dashes.
        assertEquals("ABCD-2345-EF", key.getText().toString());
        click(a, "Continue");
        // Ten characters are refused on the spot, before any request is made.
        assertNotNull(find(a, "An account key has 12 characters"));
        key.setText("abcd2345efgh");
        click(a, "Continue");
        await(() -> find(a, "This key wasn't recognized") != null);
        // A key the server refuses is not stored.
        assertEquals("", AgentUtils.getStoredKey());
        // With the server stopped, the same press shows the connection error, and the step stays
        // KEY.
        server.stop();
        click(a, "Continue");
        await(() -> find(a, "No internet right now") != null);
        assertEquals(OnboardingStep.KEY, a.step);
    }

    @Test
    public void purchaseFoundByTheDeepLinksTokenIsClaimed() throws Exception {
        // The arguments are the buyer's name, phone number, install token and key, in the order
        // the assertions below use them.
        server.registerBuyer("Dana", "0521234567", "abc123", "WXYZ2345ABCD");
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("chewy://install?t=abc123"))).setup().get();
        ActivityController<OnboardingActivity> c = Robolectric.buildActivity(OnboardingActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        // The first screen is the welcome, before the step counter appears.
        assertNull(find(c.get(), "Step "));
        click(c.get(), "Let's start");
        assertNotNull(find(c.get(), "Step 1 of 4"));
        await(() -> c.get().loginMode.equals("found"));
        // The plan's name survives recreation, as on a rotation.
        OnboardingActivity a = c.recreate().get();
        assertNotNull(find(a, "The plan Dana bought"));
        click(a, "Yes, continue");
        await(() -> a.step == OnboardingStep.MIC);
        // Claiming the purchase stores its key and clears the used token.
        assertEquals("WXYZ2345ABCD", AgentUtils.getStoredKey());
        assertEquals("", AgentUtils.prefs.getString("install_token", ""));
    }

    @Test
    public void smsCodeSignsInAndSkipsSatisfiedSteps() throws Exception {
        server.registerBuyer("Dana", "0521234567", "abc123", "WXYZ2345ABCD");
        // This token matches no purchase, so sign-in falls back to phone mode.
        AgentUtils.prefs.edit().putString("install_token", "nobody1").apply();
        // All later steps are already met, so a successful sign-in goes straight to READY.
        shadowOf(app).grantPermissions(PERMS);
        enableAccessibility(app);
        AgentUtils.prefs.edit().putBoolean("a11y_consent", true).apply();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        ActivityController<OnboardingActivity> c = start("KEY");
        await(() -> c.get().loginMode.equals("phone"));
        OnboardingActivity a = c.get();
        // Five digits are refused on the spot, and no code is sent.
        input(a).setText("05212");
        click(a, "Send me a code");
        assertNotNull(find(a, "Type a 10-digit mobile number"));
        assertNull(server.lastCode("0521234567"));
        // Dashes are accepted, and the number is later shown regrouped as 052-1234567.
        input(a).setText("052-123-4567");
        click(a, "Send me a code");
        await(() -> a.loginMode.equals("code"));
        // The sign-in mode and phone survive recreation.
        OnboardingActivity b = c.recreate().get();
        assertNotNull(find(b, "To 052-1234567."));
        input(b).setText("12345");
        click(b, "Continue");
        // Five digits are refused before anything is checked.
        assertNotNull(find(b, "Type all 6 digits"));
        // "Send again" sends a new code that replaces the first, which is then refused and cleared.
        String first = server.lastCode("0521234567");
        click(b, "Didn't get it? Send again");
        click(b, "Send me a code");
        await(() -> b.loginMode.equals("code"));
        // The first code has been replaced, so it is refused and the field is emptied. No Continue
        // press follows, so the code is checked once all six digits are typed.
        input(b).setText(first);
        await(() -> find(b, "That code isn't right") != null);
        assertEquals("", input(b).getText().toString());
        input(b).setText(server.lastCode("0521234567"));
        // The latest code signs in, and the satisfied steps are skipped.
        await(() -> b.step == OnboardingStep.READY);
        assertEquals("WXYZ2345ABCD", AgentUtils.getStoredKey());
    }
}
