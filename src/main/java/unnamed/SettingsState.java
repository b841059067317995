/*
 * Holds the settings that the UI listeners edit in place before the activity saves them. Defaults
 * are enabled true, an empty package set, and zero or false for the rest.
 */
package unnamed;

import java.util.HashSet;

public final class SettingsState {
   public boolean lowerPlayback;
   public int callPolicy = 0;
   /**
    * The set itself is final, and listeners change it only by adding or removing names.
    */
   public final HashSet packages = new HashSet();
   public int mode = 0;
   public boolean countProtected;
   public boolean enabled = true;
   public boolean lowerRecording;
   public int attenuation;
}
