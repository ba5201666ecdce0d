package il.evlatix.phoneagent;

import app.onboarding.AgentUtils;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

/**
 * Home-screen widget; every instance gets the views built by
 * {@link AgentUtils#buildWidgetViews}.
 */
public final class AgentWidget extends AppWidgetProvider {

    @Override public void onUpdate(Context ctx,
                                   AppWidgetManager mgr, int[] ids) {
        // Each id gets its own freshly built views; an empty ids array updates nothing.
        for (int id : ids) mgr.updateAppWidget(id, AgentUtils.buildWidgetViews(ctx));
    }
}
