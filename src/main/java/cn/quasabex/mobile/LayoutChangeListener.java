/*
 * Tells WebTabManager to lay out all its content again when the watched view's height changes. For
 * example, bottom going from 1800 to 1200 with top 0 is a new height and triggers it. A move with
 * the same height does not.
 */
package cn.quasabex.mobile;

import android.view.View;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
	public final WebTabManager host;
	public LayoutChangeListener(WebTabManager host) {
		this.host = host;
	}
	@Override
	public final void onLayoutChange(View view, int left, int top, int right, int bottom, int previousLeft, int previousTop, int previousRight, int previousBottom) {if ((bottom - top) != (previousBottom - previousTop)) {host.relayoutAll();}}
}
