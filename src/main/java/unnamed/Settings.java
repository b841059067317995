/*
 * Holds the current module settings and fills them either from SharedPreferences or from a remote
 * properties file read through the Xposed module. Every field is volatile, so a value written by
 * loadFromRemote is seen by other threads that later read it. A remote load parses every key into
 * locals first and only then assigns the fields, so a bad value leaves all settings as they were.
 * isPackageEnabled combines the master switch with package membership.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;

import com.cyleria.playing.ModuleMain;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public final class Settings {
   /**
    * Holds a mutable HashSet after fromPreferences but an unmodifiable set after a successful
    * remote load that has the packages key.
    */
   public volatile Set packages;
   public volatile boolean countProtected;
   public volatile int attenuation;
   public volatile boolean lowerRecording;
   public volatile int mode;
   public volatile boolean lowerPlayback;
   public volatile boolean enabled;
   public volatile int callPolicy;

   /**
    * The defaults match SettingsState: enabled is true, the package set is empty and the other
    * values are 0 or false.
    */
   public static Settings fromPreferences(SharedPreferences preferences) {
      Settings settings = new Settings();
      settings.enabled = preferences.getBoolean("enabled", true);
      // The stored set is copied into a new HashSet rather than kept as returned.
      settings.packages = new HashSet(preferences.getStringSet("packages", Collections.emptySet()));
      settings.mode = preferences.getInt("mode", 0);
      settings.callPolicy = preferences.getInt("call_policy", 0);
      settings.lowerPlayback = preferences.getBoolean("lower_playback", false);
      settings.lowerRecording = preferences.getBoolean("lower_recording", false);
      settings.attenuation = preferences.getInt("attenuation", 0);
      settings.countProtected = preferences.getBoolean("count_protected", false);
      return settings;
   }

   public final boolean isPackageEnabled(String packageName) {
      // A null name gives false before the set is consulted, and a disabled master switch gives
      // false for every package.
      return this.enabled && packageName != null && this.packages.contains(packageName);
   }

   public final void loadFromRemote(ModuleMain main) {
      Properties properties;
      // Both resources are closed by try-with-resources whether or not loading succeeds.
      try (ParcelFileDescriptor descriptor = main.openRemoteFile("keep_music_playing.properties");
           FileInputStream stream = new FileInputStream(descriptor.getFileDescriptor())) {
         properties = new Properties();
         properties.load(stream);
      } catch (IOException | RuntimeException e) {
         // remote file missing or unreadable
         properties = null;
      }
      // A missing or unreadable file leaves properties null, and the current settings are kept.
      if (properties != null) {
         try {
            // Each missing key falls back to the current field value, so a partial file changes
            // only the keys it contains.
            boolean enabled = Boolean.parseBoolean(properties.getProperty("enabled", Boolean.toString(this.enabled)));
            String packageList = properties.getProperty("packages");
            // Entries are split on newlines, for example "a\nb" gives the set {a, b}, while an
            // empty value gives an empty set and a missing one keeps the current set.
            Set packages = packageList == null ? this.packages : packageList.isEmpty() ? Collections.emptySet()
                  : Collections.unmodifiableSet(new HashSet<>(Arrays.asList(packageList.split("\n"))));
            // A non-numeric value makes parseInt throw NumberFormatException, and the catch below
            // skips every assignment.
            int mode = Integer.parseInt(properties.getProperty("mode", Integer.toString(this.mode)));
            int callPolicy = Integer.parseInt(properties.getProperty("call_policy", Integer.toString(this.callPolicy)));
            boolean lowerPlayback = Boolean.parseBoolean(properties.getProperty("lower_playback",
                  Boolean.toString(this.lowerPlayback)));
            boolean lowerRecording = Boolean.parseBoolean(properties.getProperty("lower_recording",
                  Boolean.toString(this.lowerRecording)));
            int attenuation = Integer.parseInt(properties.getProperty("attenuation", Integer.toString(this.attenuation)));
            boolean countProtected = Boolean.parseBoolean(properties.getProperty("count_protected",
                  Boolean.toString(this.countProtected)));
            // The fields are assigned only after every value has parsed, but the eight writes are
            // separate, so a concurrent reader may see some new and some old values.
            this.enabled = enabled;
            this.packages = packages;
            this.mode = mode;
            this.callPolicy = callPolicy;
            this.lowerPlayback = lowerPlayback;
            this.lowerRecording = lowerRecording;
            this.attenuation = attenuation;
            this.countProtected = countProtected;
         } catch (RuntimeException e) {
            // malformed values: keep the current settings
         }
      }
   }
}
