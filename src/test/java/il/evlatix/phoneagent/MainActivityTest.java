/*
 * Checks MainActivity's routing and main screen. It checks that a deep link's install token is
 * kept only when it is well formed and no key is stored. An incomplete setup is sent back to its
 * first unmet onboarding step. A finished setup starts the bubble and offers the key, mascot,
 * developer and home actions. View helpers and permissions come from OnboardingTest.
 */
package il.evlatix.phoneagent;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;

import app.onboarding.AgentUtils;
import app.onboarding.MascotView;

import static il.evlatix.phoneagent.OnboardingTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {
    static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    String token() {
        return AgentUtils.prefs.getString("install_token", "");
    }

    @Test
    public void deepLinkKeepsAWellFormedTokenWhileNoKeyIsStored() {
        // Refused in turn: an upper-case token, a five-character one and a link with the wrong
        // scheme. Only the six-character lower-case chewy link below is kept.
        Robolectric.buildActivity(MainActivity.class, link("chewy://install?t=ABC123")).setup();
        MainActivity.handleDeepLink(link("chewy://install?t=abc12"));
        MainActivity.handleDeepLink(link("https://install?t=abc123"));
        assertEquals("", token());
        Robolectric.buildActivity(MainActivity.class, link("chewy://install?t=abc123")).setup();
        assertEquals("abc123", token());
        // Once a key is stored, a later link leaves the kept token as it was.
        signIn();
        MainActivity.handleDeepLink(link("chewy://install?t=zzz999"));
        assertEquals("abc123", token());
    }

    /** The step MainActivity sends an onboarded but incomplete setup back to. */
    String resumedStep() {
        // Setup runs onCreate, which at once starts onboarding and finishes.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        // The resume flag and step extra are the same ones OnboardingTest passes to open a given
        // step.
        assertTrue(next.getBooleanExtra("resume", false));
        return next.getStringExtra("step");
    }

    @Test
    public void newOrIncompleteSetupGoesToOnboarding() {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false); // Robolectric keeps it between tests
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());
        // A new install carries no step, so onboarding begins from its start.
        assertNull(next.getStringExtra("step"));
        assertTrue(main.isFinishing());
        AgentUtils.prefs.edit().putBoolean("onboarded", true).apply();
        // Onboarded but with no key, the first missing step is KEY.
        assertEquals("KEY", resumedStep());
        signIn();
        shadowOf(app).grantPermissions(PERMS[0]);
        // Only the first of the two permissions is granted, so MIC is still unmet.
        assertEquals("MIC", resumedStep());
        shadowOf(app).grantPermissions(PERMS);
        enableAccessibility(app);
        // The permissions and the service are on, but consent is not recorded, so A11Y remains.
        assertEquals("A11Y", resumedStep());
        AgentUtils.prefs.edit().putBoolean("a11y_consent", true).apply();
        // Package installs are still refused from the start of this test, so UPDATES is next.
        assertEquals("UPDATES", resumedStep());
    }

    @Test
    public void mainScreenStartsTheBubbleAndOffersItsActions() throws Exception {
        AgentUtils.prefs.edit().putBoolean("onboarded", true).putBoolean("a11y_consent", true).apply();
        signIn();
        shadowOf(app).grantPermissions(PERMS);
        enableAccessibility(app);
        // Every step is met and overlays may be drawn, so opening the screen starts the bubble
        // service.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        assertEquals(OverlayBubbleService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The key is shown with its first and last four characters and the middle masked.
        click(main, "Account key: ABCD-••••-EFGH");
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("KEY", next.getStringExtra("step"));
        // The ring marks the chosen mascot, and with no mascot stored that is the owl.
        assertTrue(mascot(main, "Owl").ring);
        assertFalse(mascot(main, "Crab").ring);
        assertTrue(mascot(main, "Crab").performClick());
        assertEquals("crab", AgentUtils.prefs.getString("mascot", ""));
        // Posted work runs before the rings are checked again.
        settle(0);
        main = c.get();
        assertTrue(mascot(main, "Crab").ring);
        assertFalse(mascot(main, "Owl").ring);
        // A long press on the version line opens the developer screen.
        assertTrue(find(main, "chewy 1.1.5").performLongClick());
        assertEquals(DevActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Going home starts the home category and finishes this screen.
        click(main, "Go to the home screen");
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(main.isFinishing());
    }

    static MascotView mascot(MainActivity a, String name) {
        for (View v : views(a.getWindow().getDecorView(), new ArrayList<>()))
            if (v instanceof MascotView && name.equals(v.getContentDescription())) return (MascotView) v;
        return null;
    }
}
