/*
 * Immutable pair of a package name and display label for one launchable app in the list built by
 * LauncherLoader.
 */
package unnamed;

public final class AppEntry {
    public final String packageName;
    public final CharSequence label;

    public AppEntry(String packageName, CharSequence label) {
        this.packageName = packageName;
        this.label = label;
    }
}
