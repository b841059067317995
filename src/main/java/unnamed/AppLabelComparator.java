/*
 * Orders app entries by label with case ignored, so "alpha" sorts before "Beta".
 */
package unnamed;

import java.util.Comparator;

public final class AppLabelComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        AppEntry firstApp = (AppEntry) first;
        AppEntry secondApp = (AppEntry) second;
        // Both labels are turned into Strings first, so a null label throws NullPointerException.
        return firstApp.label.toString().compareToIgnoreCase(secondApp.label.toString());
    }
}
