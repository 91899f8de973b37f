/*
 * Click listener that passes its stored action and URL to AccountPanel.runOrLoad for the owning
 * panel; the action must be a TaskRunnable when constructed.
 */
package cn.quasabex.mobile;

import android.view.View;

public final class LaunchClickListener implements View.OnClickListener {
    public final AccountPanel owner;
    public final Runnable action;
    public final String url;

    public LaunchClickListener(AccountPanel owner, TaskRunnable action, String url) {
        this.owner = owner;
        this.action = action;
        this.url = url;
    }

    @Override
    public final void onClick(View v) {
        AccountPanel.runOrLoad(owner, action, url);
    }
}
