package com.cyleria.playing;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the settings screen with a few launchable apps and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class ShowSettingsScreen {
    @Test
    public void show() throws Exception {
        MainActivityTest.installLauncherApp("com.zeta.player", "zeta Player");
        MainActivityTest.installLauncherApp("com.alpha.music", "Alpha Music");
        MainActivity activity = MainActivityTest.start();
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        print((View) list.getAdapter().getView(0, null, list));
        for (int i = 0; i < activity.appAdapter.getCount(); i++) print(activity.appAdapter.getView(i, null, list));
    }

    private static void print(View view) {
        if (view instanceof CompoundButton) {
            System.out.println("[" + (((CompoundButton) view).isChecked() ? "x" : " ") + "] " + ((TextView) view).getText());
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            System.out.println(text.length() > 0 ? text : "(" + ((TextView) view).getHint() + ")");
        } else if (view instanceof Spinner) {
            System.out.println("  ▼ " + ((Spinner) view).getSelectedItem());
        } else if (view instanceof SeekBar) {
            System.out.println("  slider " + ((SeekBar) view).getProgress() + "/" + ((SeekBar) view).getMax());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
