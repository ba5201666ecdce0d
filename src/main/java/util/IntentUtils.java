package util;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import app.onboarding.BrainClient;
import app.onboarding.StateCallback;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class IntentUtils {
    /**
     * The activities other than this app's that answer the intent, ordered by label, each as an
     * explicit intent; the intent itself comes last.
     */
    public static List<Intent> candidateIntents(Intent intent) {
        PackageManager pm = BrainClient.appContext.getPackageManager();
        StateCallback label = new StateCallback(0, pm);
        List<ResolveInfo> found = new ArrayList<>(pm.queryIntentActivities(intent, 0));
        found.sort(Comparator.comparing(r -> (String) label.onText(r)));
        List<Intent> out = new ArrayList<>();
        for (ResolveInfo r : found)
            if (!r.activityInfo.packageName.equals(BrainClient.appContext.getPackageName()))
                out.add(new Intent(intent).setClassName(r.activityInfo.packageName, r.activityInfo.name));
        out.add(intent);
        return out;
    }
}
