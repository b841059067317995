/*
 * Drives MainActivity under Robolectric against three fake launcher apps. It checks how the
 * activity loads stored settings, sorts and filters the app list, writes each control's value to
 * local SharedPreferences, and pushes settings and scope to the Xposed service. setUp resets the
 * static service holder and the remote preference group, so no test sees another test's service or
 * settings. start() waits for the activity's background work and drains the main looper before any
 * assertion. Controls are found by walking the header's view tree by type, so the tests depend on
 * the order in which the header adds switches, spinners and buttons.
 */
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import io.github.libxposed.service.RemotePreferences;
import io.github.libxposed.service.XposedService;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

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
    /**
     * Each test assigns this from start() before the helpers list(), header() and local() read it.
     */
    private MainActivity activity;

    /**
     * Adds a launchable activity named pkg + ".Main" to Robolectric's package manager. Both the
     * activity label and the application label are set, so either one the app list reads gives the
     * given text. The MAIN/LAUNCHER filter is what makes the activity answer a launcher query.
     */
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
        // Waits on an empty task submitted to the activity's executor so work queued during setup
        // can run first. Idling the main looper then runs whatever that work posted back, such as
        // the app list and labels.
        activity.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Before
    public void setUp() throws Exception {
        // Clears the static service state, so a service bound or killed in an earlier test does
        // not carry over.
        ServiceHolder.ready = false;
        ServiceHolder.service = null;
        RemotePreferences.group("keep_music_playing").edit().clear().commit();
        // The apps are installed in the order zeta, alpha, beta, which differs from label order,
        // so the sort assertion has something to prove.
        installLauncherApp("com.zeta.player", "zeta Player");
        installLauncherApp("com.alpha.music", "Alpha Music");
        installLauncherApp("org.beta.video", "Beta");
    }

    @Test
    public void opensWithStoredSettingsAndSortedApps() throws Exception {
        // Stores in the local file the values the activity reads at start: disabled, one selected
        // package, mode 2, call policy 1, attenuation 30 and count_protected on. The assertions
        // below expect each value on config and a selected count of one.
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
        // The expected order Alpha Music, Beta, zeta Player differs from the install order, so
        // these three lines check that filteredApps is sorted by label.
        assertEquals("Alpha Music", activity.filteredApps.get(0).label.toString());
        assertEquals("Beta", activity.filteredApps.get(1).label.toString());
        assertEquals("zeta Player", activity.filteredApps.get(2).label.toString());
    }

    /**
     * Collects views in depth-first pre-order, root included, so the list follows layout order and
     * the tests index into it by position. CheckBox extends Button, so a search for Button also
     * returns the checkboxes.
     */
    static <T extends View> List<T> find(View root, Class<T> type, List<T> found) {
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) find(((ViewGroup) root).getChildAt(i), type, found);
        }
        return found;
    }

    private ListView list() {
        // The first child of the content view is taken to be the ListView that holds both the
        // header and the app rows.
        return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The list's header row, which holds every control above the apps. */
    private ViewGroup header() {
        // Position 0 of the list's adapter, built with no convert view, is the header; app rows
        // are fetched from activity.appAdapter directly instead.
        return (ViewGroup) list().getAdapter().getView(0, null, null);
    }

    /**
     * This is the local file the activity writes on each control change; it has the same name as
     * the remote group.
     */
    private SharedPreferences local() {
        return activity.getSharedPreferences("keep_music_playing", Context.MODE_PRIVATE);
    }

    @Test
    public void spinnersClampAStoredValueOutOfRange() throws Exception {
        // Mode 9 lies past the last spinner entry and call_policy -1 lies before the first. The
        // asserts expect the first spinner at its last position (count - 1) and the second at 0.
        RuntimeEnvironment.getApplication().getSharedPreferences("keep_music_playing", Context.MODE_PRIVATE)
            .edit().putInt("mode", 9).putInt("call_policy", -1).commit();
        activity = start();
        ViewGroup header = header();
        List<Spinner> spinners = find(header, Spinner.class, new ArrayList<>());
        assertEquals(spinners.get(0).getCount() - 1, spinners.get(0).getSelectedItemPosition());
        assertEquals(0, spinners.get(1).getSelectedItemPosition());
    }

    @Test
    public void controlsWriteTheirSettingAndSave() throws Exception {
        activity = start();
        ViewGroup header = header();
        // The four assertions map the switches in header order: enabled, lower_playback,
        // lower_recording, count_protected.
        List<CheckBox> switches = find(header, CheckBox.class, new ArrayList<>());
        switches.get(0).setChecked(false);
        switches.get(1).setChecked(true);
        switches.get(2).setChecked(true);
        switches.get(3).setChecked(true);
        assertEquals(false, local().getBoolean("enabled", true));
        assertTrue(local().getBoolean("lower_playback", false));
        assertTrue(local().getBoolean("lower_recording", false));
        assertTrue(local().getBoolean("count_protected", false));

        List<Spinner> spinners = find(header, Spinner.class, new ArrayList<>());
        spinners.get(0).setSelection(2);
        spinners.get(1).setSelection(1);
        // Spinner selection callbacks arrive through the main looper, unlike the checkbox writes
        // above, so the looper is idled before mode and call_policy are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, local().getInt("mode", 0));
        assertEquals(1, local().getInt("call_policy", 0));

        SeekBar bar = find(header, SeekBar.class, new ArrayList<>()).get(0);
        // Moving the bar updates the label at once (30% lowered, 70% left), but attenuation stays
        // 0 in the file. It is only written when the stop-tracking callback runs, so a drag saves
        // once, on release.
        bar.setProgress(30);
        assertEquals("降低幅度：30%（剩余 70%）", activity.attenuationLabel.getText().toString());
        assertEquals(0, local().getInt("attenuation", 0));
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(30, local().getInt("attenuation", 0));
    }

    @Test
    public void searchFiltersAndCheckingAnAppSaves() throws Exception {
        activity = start();
        ListView list = list();
        ViewGroup header = header();
        // The query "  MUSIC " has extra spaces and upper case yet matches only Alpha Music, so
        // the filter is expected to trim and ignore case. "org.beta" then matches by package name,
        // not by label.
        find(header, EditText.class, new ArrayList<>()).get(0).setText("  MUSIC ");
        assertEquals(1, activity.filteredApps.size());
        find(header, EditText.class, new ArrayList<>()).get(0).setText("org.beta");
        assertEquals("Beta", activity.filteredApps.get(0).label.toString());

        // Row 0 of appAdapter is Beta after the package search. Checking it writes the package
        // set. Unchecking writes an empty set rather than removing the key, since isEmpty is
        // called on the result of a null-default read.
        CheckBox row = find(activity.appAdapter.getView(0, null, list), CheckBox.class, new ArrayList<>()).get(0);
        row.setChecked(true);
        assertEquals(new HashSet<>(Arrays.asList("org.beta.video")), local().getStringSet("packages", null));
        assertEquals("已选择 1 个应用", activity.selectedCountLabel.getText().toString());
        row.setChecked(false);
        assertTrue(local().getStringSet("packages", null).isEmpty());
    }

    @Test
    public void saveAndScopeReachTheBoundService() throws Exception {
        activity = start();
        ViewGroup header = header();
        List<Button> buttons = find(header, Button.class, new ArrayList<>());
        List<Button> plain = new ArrayList<>();
        // Drops the checkboxes (Button subclasses), leaving plain.get(0) as save and plain.get(1)
        // as scope sync, in header order.
        for (Button button : buttons) if (!(button instanceof CheckBox)) plain.add(button);
        // A scope sync with no package selected stops with a status message instead of reaching
        // the service.
        plain.get(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请先勾选至少一个目标应用。", activity.statusLabel.getText().toString());

        // Adds the package straight to config, bypassing the row checkbox, then saves. The save is
        // expected to reach both the remote preference group and the remote properties file, whose
        // packages key holds the single name.
        activity.config.packages.add("com.alpha.music");
        plain.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.statusLabel.getText().toString().startsWith("配置已保存"));
        assertTrue(RemotePreferences.group("keep_music_playing").getStringSet("packages", null).contains("com.alpha.music"));
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(XposedService.remoteFile("keep_music_playing.properties"))) {
            properties.load(in);
        }
        assertEquals("com.alpha.music", properties.getProperty("packages"));

        plain.get(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("作用域已同步：1 个应用。", activity.statusLabel.getText().toString());
        assertTrue(XposedService.scope.contains("com.alpha.music"));

        // die() is expected to clear ServiceHolder.service. The next scope sync then reports the
        // disconnected service in the status label.
        XposedService service = ServiceHolder.service;
        service.die();
        assertEquals(null, ServiceHolder.service);
        plain.get(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("LSPosed 服务未连接，请重新打开模块界面。", activity.statusLabel.getText().toString());
    }
}
