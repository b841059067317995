/*
 * Supplies rows to the app list from the activity's filteredApps list. Each row is a checkbox that
 * shows the label and package name, and its checked state comes from the selected package set.
 * Rows are reused when Android passes back an earlier row. A fresh AppCheckListener is attached
 * each time a row is filled, so a toggle always updates the app currently shown in that row.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.cyleria.playing.MainActivity;

import io.github.h1ddenadm1n.keepmusicplaying.R;

public final class AppListAdapter extends BaseAdapter {
    public final MainActivity activity;

    public AppListAdapter(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final int getCount() {
        // Count and items both follow filteredApps, so the activity must refresh the adapter after
        // it changes that list.
        return this.activity.filteredApps.size();
    }

    @Override
    public final Object getItem(int i) {
        return this.activity.filteredApps.get(i);
    }

    @Override
    public final long getItemId(int i) {
        // The position doubles as the id, so ids are not stable across filtering.
        return i;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        MainActivity activity = this.activity;
        AppEntry app = activity.filteredApps.get(position);
        CheckBox checkBox;
        LinearLayout layout;
        // A recycled row is reused as is, and its checkbox is found by the id given below when the
        // row was built.
        if (convertView instanceof LinearLayout) {
            layout = (LinearLayout)convertView;
            checkBox = layout.findViewById(R.id.app_check);
        } else {
            layout = new LinearLayout(activity);
            // 1 is LinearLayout's vertical orientation, and the padding is 8dp on the sides and
            // 4dp on the top and bottom.
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(activity.dp(8), activity.dp(4), activity.dp(8), activity.dp(4));
            checkBox = new CheckBox(activity);
            checkBox.setId(R.id.app_check);
            layout.addView(checkBox);
        }

        // The old listener is removed before setChecked, because otherwise restoring the checked
        // state of a reused row would fire the previous app's listener and add or remove the wrong
        // package.
        checkBox.setOnCheckedChangeListener(null);
        CharSequence label = app.label;
        String packageName = app.packageName;
        // The label and the package name are shown on two lines within a single checkbox text.
        checkBox.setText(label + "\n" + packageName);
        checkBox.setTextSize(15.0F);
        checkBox.setChecked(activity.config.packages.contains(packageName));
        // The listener is attached only after the checked state is set, so filling the row causes
        // no save.
        checkBox.setOnCheckedChangeListener(new AppCheckListener(this, app));
        return layout;
    }
}
