/*
 * Click listener that passes its stored action and key to AccountPanel.runOrLoad for the owning
 * panel; the action must be a TaskRunnable when constructed.
 */
package cn.quasabex.mobile;

import android.view.View;

public final class LaunchClickListener implements View.OnClickListener {
    public final AccountPanel owner;
    public final Runnable action;
    public final String key;

    public LaunchClickListener(AccountPanel owner, TaskRunnable action, String key) {
        this.owner = owner;
        this.action = action;
        this.key = key;
    }

    @Override
    public final void onClick(View v) {
        AccountPanel.runOrLoad(owner, action, key);
    }
}
