package app.onboarding;

import android.view.View;

import il.evlatix.phoneagent.MainActivity;

/** Stores the tapped mascot and builds the main screen again, so it shows highlighted. */
public final class MascotClickListener implements View.OnClickListener {
    public final String name;
    public final MainActivity activity;

    public MascotClickListener(String name, MainActivity mainActivity) {
        this.name = name;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        AgentUtils.prefs.edit().putString("mascot", this.name).apply();
        this.activity.recreate();
    }
}
