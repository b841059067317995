/*
 * Turns each edit of the search field into a normalised query on the activity and refilters the
 * app list at once.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

import com.cyleria.playing.MainActivity;

import java.util.Locale;

public final class SearchTextWatcher implements TextWatcher {
    public final MainActivity activity;

    public SearchTextWatcher(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Trimming and lowercasing with Locale.ROOT makes matching independent of the device
        // language, so "  Music " becomes "music".
        String query = charSequence.toString().trim().toLowerCase(Locale.ROOT);
        this.activity.searchQuery = query;
        this.activity.filterApps();
    }
}
