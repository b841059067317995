/*
 * Handles two buttons chosen by kind. Kind 0 saves the configuration and shows a status message.
 * Any other kind asks the Xposed service to add the selected packages to the module scope, with
 * the result reported through ScopeRequestListener. When no package is selected, or no service is
 * held in ServiceHolder, it shows a message and sends no request.
 */
package unnamed;

import android.view.View;

import com.cyleria.playing.MainActivity;

import io.github.libxposed.service.XposedService;

import java.util.ArrayList;
import java.util.HashSet;

public final class ButtonClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final byte kind;

    public ButtonClickListener(MainActivity activity, byte kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        switch (this.kind) {
            case 0: {
                activity.saveConfig();
                activity.statusLabel.setText("配置已保存。新勾选的目标应用请重启一次；已有 Hook 的设置约 2 秒生效。");
                return;
            }
            default: {
                // With nothing selected, a status message is shown and no scope request is made.
                if (activity.config.packages.isEmpty()) {
                    activity.statusLabel.setText("请先勾选至少一个目标应用。");
                } else {
                    HashSet scopes = activity.config.packages;
                    ScopeRequestListener listener = new ScopeRequestListener(activity);
                    XposedService service = ServiceHolder.service;
                    if (service == null) {
                        // A missing service goes through the listener's failure callback, so the
                        // message reaches the label through the same UI-thread path as a real
                        // failure.
                        listener.onScopeRequestFailed("LSPosed 服务未连接，请重新打开模块界面。");
                    } else {
                        // The selected set is copied into a new ArrayList, and that copy is what
                        // the request receives.
                        service.requestScope(new ArrayList(scopes), listener);
                    }
                }
                return;
            }
        }
    }
}
