/*
 * Orders app entries by label with case ignored, so "alpha" sorts before "Beta".
 */
package unnamed;

import com.cyleria.playing.MainActivity;

import java.util.Comparator;

public final class AppLabelComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        AppEntry firstApp = (AppEntry) first;
        AppEntry secondApp = (AppEntry) second;
        int index = MainActivity.DEFAULT_INDEX;
        // Both labels are turned into Strings first, so a null label throws NullPointerException.
        return firstApp.label.toString().compareToIgnoreCase(secondApp.label.toString());
    }
}
