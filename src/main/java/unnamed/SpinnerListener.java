/*
 * Stores a spinner's selected position in the activity's settings and saves at once. Kind 1 writes
 * mode and any other kind writes callPolicy.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

public final class SpinnerListener implements AdapterView.OnItemSelectedListener {
    public final ActivityBinding holder;

    public SpinnerListener(ActivityBinding holder) {
        this.holder = holder;
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        switch (this.holder.kind) {
            case 1: {
                // The position is stored as given, so the item order of the spinner defines the
                // values. For example, picking the third item stores 2.
                this.holder.activity.config.mode = position;
                this.holder.activity.saveConfig();
                return;
            }
            default: {
                // Every kind other than 1 lands here, including the switch kinds.
                this.holder.activity.config.callPolicy = position;
                this.holder.activity.saveConfig();
            }
        }
    }

    /**
     * With nothing selected, the stored value stays as it was.
     */
    @Override
    public final void onNothingSelected(AdapterView adapterView) {
    }
}
