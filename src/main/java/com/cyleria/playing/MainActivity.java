/*
 * Builds the module's settings screen entirely in code and keeps it in sync with stored
 * preferences. onCreate loads the eight settings from the private "keep_music_playing" preferences
 * into a SettingsState, places every control in a non-selectable ListView header, and sets an
 * AppListAdapter to show the app rows below it. It then starts a LauncherLoader on a single
 * background thread. filterApps derives filteredApps from allApps and searchQuery. saveConfig
 * always writes the settings locally; when ServiceHolder holds a bound Xposed service, it also
 * writes them to the service's remote preferences and to a remote properties file.
 */
package com.cyleria.playing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.AppEntry;
import unnamed.ActivityBinding;
import unnamed.AppListAdapter;
import unnamed.ButtonClickListener;
import unnamed.LauncherLoader;
import unnamed.SearchTextWatcher;
import unnamed.SeekBarListener;
import unnamed.ServiceBindListener;
import unnamed.ServiceHolder;
import unnamed.SettingsState;
import unnamed.SpinnerListener;
import unnamed.SwitchListener;

public final class MainActivity extends Activity {
    public static final int DEFAULT_INDEX = 0;
    /**
     * Single worker thread, so background jobs such as the launcher load run one at a time;
     * onDestroy calls shutdownNow, which interrupts a job still running.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public AppListAdapter appAdapter;
    public SettingsState config;
    public TextView statusLabel;
    public TextView selectedCountLabel;
    public TextView attenuationLabel;

    /**
     * Full app list; filteredApps is rebuilt from it by filterApps, so filterApps must run again
     * after this list changes.
     */
    public final ArrayList<AppEntry> allApps = new ArrayList<>();
    public final ArrayList<AppEntry> filteredApps = new ArrayList<>();
    /**
     * filterApps lowercases only the label and package side before calling contains, so only a
     * query stored in lowercase can match letters that differ in case.
     */
    public String searchQuery = "";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static ready flag outlives this Activity instance, so a recreated activity (for
        // example after rotation) does not register a second service listener in the same process.
        if (!ServiceHolder.ready) {
            ServiceHolder.ready = true;
            XposedServiceHelper.registerListener(new ServiceBindListener());
        }
        SharedPreferences prefs = getSharedPreferences("keep_music_playing", Context.MODE_PRIVATE);

        // Defaults when a key has never been saved: protection enabled, no packages, mode and call
        // policy 0, both lowering switches off, attenuation 0, countProtected off.
        SettingsState cfg = new SettingsState();
        cfg.enabled = prefs.getBoolean("enabled", true);
        // Android's docs say the set returned by getStringSet must not be modified, so its entries
        // are copied into cfg.packages and later edits touch only that copy.
        Set<String> pkgs = prefs.getStringSet("packages", Collections.<String>emptySet());
        cfg.packages.addAll(pkgs);
        cfg.mode = prefs.getInt("mode", 0);
        cfg.callPolicy = prefs.getInt("call_policy", 0);
        cfg.lowerPlayback = prefs.getBoolean("lower_playback", false);
        cfg.lowerRecording = prefs.getBoolean("lower_recording", false);
        cfg.attenuation = prefs.getInt("attenuation", 0);
        cfg.countProtected = prefs.getBoolean("count_protected", false);
        this.config = cfg;

        ListView list = new ListView(this);
        list.setDivider(null);
        list.setDividerHeight(0);

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setPadding(dp(8), dp(12), dp(8), dp(16));

        TextView title = createText("Keep-Music-Playing", 26, true);
        title.setTextColor(0xffffffff);
        header.addView(title);

        TextView subtitle = createText("目标应用优先保护 · Android 16 / LSPosed", 14, false);
        subtitle.setAlpha(0.75f);
        header.addView(subtitle);

        header.addView(createSpacer(12));

        TextView notice = createText("先在 LSPosed 中勾选目标应用和“系统框架”。共存模式会启用系统多音频焦点；极限实验会静音其他媒体应用；0% 表示不降低目标音量。", 14, false);
        notice.setBackgroundColor(0x22ffb74d);
        notice.setPadding(dp(12), dp(10), dp(12), dp(10));
        header.addView(notice);

        header.addView(createSpacer(16));
        header.addView(createSectionHeader("基础策略"));
        // Each switch and spinner gets its own ActivityBinding code (0 to 5 across this screen),
        // so one class serves every settings control.
        header.addView(createSwitchRow("启用模块保护", config.enabled, new ActivityBinding(this, (byte) 0)));
        header.addView(createSpinnerRow(
            "媒体竞争模式",
            new String[]{"共存模式（推荐）", "独占保护模式", "极限实验（静音非目标应用）"},
            config.mode,
            new ActivityBinding(this, (byte) 1)
        ));
        header.addView(createSpinnerRow(
            "电话策略",
            new String[]{"通话优先，结束自动恢复", "VoIP 增强", "极限实验（可能无效）"},
            config.callPolicy,
            new ActivityBinding(this, (byte) 2)
        ));

        header.addView(createSpacer(8));
        header.addView(createSectionHeader("竞争音量"));
        header.addView(createSwitchRow("其他应用播放时降低目标音量", config.lowerPlayback, new ActivityBinding(this, (byte) 3)));
        header.addView(createSwitchRow("其他应用录音时降低目标音量", config.lowerRecording, new ActivityBinding(this, (byte) 4)));
        // The label is assigned before updateAttenuationLabel is called; otherwise the null guard
        // there would skip setting the initial text.
        attenuationLabel = createText("", 15, true);
        updateAttenuationLabel();
        header.addView(attenuationLabel);

        SeekBar attenuation = new SeekBar(this);
        // A max of 100 makes the progress a percentage. For example, a saved attenuation of 30
        // restores the thumb at 30, and updateAttenuationLabel shows 30% lowered with 70%
        // remaining.
        attenuation.setMax(100);
        attenuation.setProgress(config.attenuation);
        attenuation.setContentDescription("音量降低幅度");
        attenuation.setOnSeekBarChangeListener(new SeekBarListener(this));
        header.addView(attenuation);

        header.addView(createSwitchRow("其他受保护应用也算竞争源", config.countProtected, new ActivityBinding(this, (byte) 5)));
        TextView volumeHint = createText("30% 表示降至原音量的 70%。多个竞争源只衰减一次，不会叠加。", 13, false);
        volumeHint.setAlpha(0.72f);
        header.addView(volumeHint);

        header.addView(createSpacer(12));
        header.addView(createSectionHeader("目标应用"));
        // Starts at 0. It shows the real count only after updateSelectedCountLabel runs from
        // filterApps or saveConfig.
        selectedCountLabel = createText("已选择 0 个应用", 14, true);
        header.addView(selectedCountLabel);

        EditText search = new EditText(this);
        search.setSingleLine(true);
        search.setHint("搜索应用名称或包名");
        search.setContentDescription("搜索目标应用");
        search.addTextChangedListener(new SearchTextWatcher(this));
        header.addView(search);

        statusLabel = createText("正在读取已安装应用…", 13, false);
        statusLabel.setAlpha(0.7f);
        header.addView(statusLabel);

        Button save = new Button(this);
        save.setText("保存配置");
        save.setOnClickListener(new ButtonClickListener(this, (byte) 0));
        header.addView(save);

        Button scope = new Button(this);
        scope.setText("同步已选应用到 LSPosed 作用域");
        scope.setOnClickListener(new ButtonClickListener(this, (byte) 1));
        header.addView(scope);

        TextView tip = createText("测试顺序：先只勾选一个音乐应用，验证其他音乐/视频共存；再开启 20% 竞争降音量；最后测试来电恢复。", 13, false);
        tip.setAlpha(0.72f);
        header.addView(tip);

        // Passing false for isSelectable keeps the header from acting as a clickable list item.
        // Adding it before setAdapter is the order older ListView versions require.
        list.addHeaderView(header, null, false);
        appAdapter = new AppListAdapter(this);
        list.setAdapter(appAdapter);
        setContentView(list);

        // The loader starts last, after the adapter and the status and count labels exist for it
        // to use.
        executor.execute(new LauncherLoader(this, (byte) 1));
    }

    @Override
    public final void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Empty query: every app is copied. Otherwise an app stays if its lowercased label or package
     * contains the query. For example, "music" keeps an app labelled "My Music" and also one whose
     * package is "com.example.music".
     */
    public final void filterApps() {
        filteredApps.clear();
        for (AppEntry app : allApps) {
            if (searchQuery.isEmpty()) {
                filteredApps.add(app);
            } else {
                String label = app.label.toString().toLowerCase(Locale.ROOT);
                String pkg = app.packageName.toLowerCase(Locale.ROOT);
                if (label.contains(searchQuery) || pkg.contains(searchQuery)) {
                    filteredApps.add(app);
                }
            }
        }
        // Null when this runs before onCreate has created the adapter; the list is then simply
        // rebuilt without a refresh.
        if (appAdapter != null) appAdapter.notifyDataSetChanged();

        // The count shown comes from config.packages, not from filteredApps, so it stays the same
        // while the search narrows the list.
        updateSelectedCountLabel();
    }

    public final LinearLayout createSpinnerRow(String label, String[] values, int selected, ActivityBinding selectionHandler) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.addView(createText(label, 15, true));

        Spinner spinner = new Spinner(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, values);
        spinner.setAdapter(adapter);

        // 防止索引越界
        int safeSelected = Math.max(DEFAULT_INDEX, Math.min(selected, values.length - 1));
        // With three options and a stored value of 5, min(5, 2) gives 2. A value of -1 gives
        // max(0, -1) = 0. An empty array gives min(selected, -1) = -1, which is raised to 0.
        spinner.setSelection(safeSelected);
        spinner.setOnItemSelectedListener(new SpinnerListener(selectionHandler));

        row.addView(spinner);
        return row;
    }

    public final LinearLayout createSwitchRow(String label, boolean checked, ActivityBinding toggleHandler) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(52));
        TextView text = createText(label, 15, false);
        // Zero width with weight 1 lets the label take all space left over, which pushes the
        // checkbox to the row's end.
        text.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(text);
        CheckBox box = new CheckBox(this);
        // The state is set before the listener is attached, so this restore of the saved value
        // does not reach toggleHandler as a user change.
        box.setChecked(checked);
        box.setOnCheckedChangeListener(new SwitchListener(toggleHandler));
        row.addView(box);
        return row;
    }

    public final TextView createSectionHeader(String value) {
        TextView text = createText(value, 18, true);
        text.setTextColor(0xff4c9aff);
        text.setPadding(0, dp(8), 0, dp(6));
        return text;
    }

    public final View createSpacer(int height) {
        View spacer = new View(this);
        // One pixel wide, with only the height converted from dp; it exists just to add vertical
        // space between header rows.
        spacer.setLayoutParams(new LinearLayout.LayoutParams(1, dp(height)));
        return spacer;
    }

    public final TextView createText(String value, int size, boolean bold) {
        TextView text = new TextView(this);
        text.setText(value);
        // setTextSize(float) takes scaled pixels, so size follows the user's font-size setting.
        // Bold keeps the current typeface family and only adds the bold style.
        text.setTextSize(size);
        if (bold) text.setTypeface(text.getTypeface(), Typeface.BOLD);
        text.setPadding(0, dp(5), 0, dp(5));
        return text;
    }

    public final int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        // Scales by screen density and rounds to whole pixels. For example, 12 dp at density 2.75
        // is 33.0 and becomes 33 px.
        return Math.round(value * density);
    }

    public final void saveConfig() {
        SettingsState cfg = config;
        Set<String> packages = cfg.packages;
        // apply() commits the edit in the background without reporting failure. The package set is
        // copied into a new HashSet so the stored value is separate from config.packages.
        getSharedPreferences("keep_music_playing", Context.MODE_PRIVATE).edit()
            .putBoolean("enabled", cfg.enabled)
            .putStringSet("packages", new HashSet<>(packages))
            .putInt("mode", cfg.mode)
            .putInt("call_policy", cfg.callPolicy)
            .putBoolean("lower_playback", cfg.lowerPlayback)
            .putBoolean("lower_recording", cfg.lowerRecording)
            .putInt("attenuation", cfg.attenuation)
            .putBoolean("count_protected", cfg.countProtected)
            .apply();
        XposedService service = ServiceHolder.service;
        // Without a bound service, only local preferences are written. The remote preferences and
        // the properties file then keep their previous contents.
        if (service != null) {
            service.getRemotePreferences("keep_music_playing").edit()
                .putBoolean("enabled", cfg.enabled)
                .putStringSet("packages", new HashSet<>(packages))
                .putInt("mode", cfg.mode)
                .putInt("call_policy", cfg.callPolicy)
                .putBoolean("lower_playback", cfg.lowerPlayback)
                .putBoolean("lower_recording", cfg.lowerRecording)
                .putInt("attenuation", cfg.attenuation)
                .putBoolean("count_protected", cfg.countProtected)
                .apply();
            // The same settings as a properties file, readable without the remote preferences
            Properties properties = new Properties();
            properties.setProperty("enabled", Boolean.toString(cfg.enabled));
            // Entries are joined with newlines, and Properties.store escapes those newlines, so
            // the value is stored on one line. An empty selection stores an empty string.
            properties.setProperty("packages", String.join("\n", packages));
            properties.setProperty("mode", Integer.toString(cfg.mode));
            properties.setProperty("call_policy", Integer.toString(cfg.callPolicy));
            properties.setProperty("lower_playback", Boolean.toString(cfg.lowerPlayback));
            properties.setProperty("lower_recording", Boolean.toString(cfg.lowerRecording));
            properties.setProperty("attenuation", Integer.toString(cfg.attenuation));
            properties.setProperty("count_protected", Boolean.toString(cfg.countProtected));
            try (ParcelFileDescriptor descriptor = service.openRemoteFile("keep_music_playing.properties");
                 FileOutputStream stream = new FileOutputStream(descriptor.getFileDescriptor())) {
                FileChannel channel = stream.getChannel();
                // The file is rewound and cut to zero before writing, so no tail from an earlier,
                // longer file is left after the new content.
                channel.position(0L);
                channel.truncate(0L);
                properties.store(stream, null);
                // force(true) flushes both the content and the file metadata to storage before the
                // descriptor is closed.
                channel.force(true);
            } catch (IOException | RuntimeException error) {
                // Failures are only logged. The remote preferences already applied above stay as
                // they are, and the count label below is still updated.
                Log.w("KMP-Config", "Unable to publish remote config", error);
            }
        }
        updateSelectedCountLabel();
    }

    public final void updateSelectedCountLabel() {
        if (selectedCountLabel != null) {
            selectedCountLabel.setText("已选择 " + config.packages.size() + " 个应用");
        }
    }

    public final void updateAttenuationLabel() {
        if (attenuationLabel != null) {
            // The second figure is 100 minus attenuation. For example, 20 shows 20% lowered and
            // 80% remaining.
            attenuationLabel.setText("降低幅度：" + config.attenuation + "%（剩余 " + (100 - config.attenuation) + "%）");
        }
    }
}
