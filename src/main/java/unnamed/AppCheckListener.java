/*
 * Adds or removes one app's package name in the selected set when its checkbox changes, then saves
 * the configuration.
 */
package unnamed;

import android.widget.CompoundButton;

import com.cyleria.playing.MainActivity;

public final class AppCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final AppListAdapter adapter;
    public final AppEntry entry;

    public AppCheckListener(AppListAdapter adapter, AppEntry entry) {
        this.adapter = adapter;
        this.entry = entry;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        String pkg = this.entry.packageName;
        MainActivity activity = this.adapter.activity;
        SettingsState config = activity.config;
        if (isChecked) {
            // Because the set is a HashSet, adding a package that is already there or removing one
            // that is absent leaves it unchanged.
            config.packages.add(pkg);
        } else {
            config.packages.remove(pkg);
        }
        // Saving runs on every toggle, in both directions.
        activity.saveConfig();
    }
}
