package com.cyleria.playing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;

import io.github.libxposed.service.RemotePreferences;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.ServiceHolder;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    static void installLauncherApp(String pkg, String label) {
        Context context = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        android.content.pm.ActivityInfo info = shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
        info.nonLocalizedLabel = label;
        info.applicationInfo.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    static MainActivity start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Before
    public void setUp() throws Exception {
        ServiceHolder.ready = false;
        ServiceHolder.service = null;
        RemotePreferences.group("keep_music_playing").edit().clear().commit();
        installLauncherApp("com.zeta.player", "zeta Player");
        installLauncherApp("com.alpha.music", "Alpha Music");
        installLauncherApp("org.beta.video", "Beta");
    }

    @Test
    public void opensWithStoredSettingsAndSortedApps() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("keep_music_playing", Context.MODE_PRIVATE).edit()
            .putBoolean("enabled", false).putStringSet("packages", new HashSet<>(Arrays.asList("org.beta.video")))
            .putInt("mode", 2).putInt("call_policy", 1).putInt("attenuation", 30).putBoolean("count_protected", true)
            .commit();
        activity = start();
        assertEquals(false, activity.config.enabled);
        assertEquals(2, activity.config.mode);
        assertEquals(1, activity.config.callPolicy);
        assertEquals(30, activity.config.attenuation);
        assertTrue(activity.config.countProtected);
        assertEquals("共 3 个可启动应用", activity.statusLabel.getText().toString());
        assertEquals("已选择 1 个应用", activity.selectedCountLabel.getText().toString());
        assertEquals("Alpha Music", activity.filteredApps.get(0).label.toString());
        assertEquals("Beta", activity.filteredApps.get(1).label.toString());
        assertEquals("zeta Player", activity.filteredApps.get(2).label.toString());
    }
}
