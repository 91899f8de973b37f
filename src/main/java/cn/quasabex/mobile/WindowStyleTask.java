/*
 * Applies window appearance changes for the page's bridge calls and always runs on the UI thread,
 * where window and view calls have to happen. Mode 0 switches between a light and a dark palette.
 * Any other mode turns keep-screen-on on or off.
 */
package cn.quasabex.mobile;

import android.view.View;
import android.view.WindowManager;

public final class WindowStyleTask implements Runnable {
	public final int mode;
	public final JsBridge bridge;
	public final boolean enabled;
	public WindowStyleTask(JsBridge bridge, boolean enabled, int mode) {
		this.mode = mode;
		this.bridge = bridge;
		this.enabled = enabled;
	}
	@Override
	public final void run() {switch (mode) {case 0:MainActivity activity = bridge.activity;int color;activity.lightAppearance = enabled;
			// One color is used for the WebView background and for both system bars, so the area
			// behind the page and the bars stays one surface in either palette.
			color = enabled ? 0xfff5f2ee : 0xff111418;
			activity.webView.setBackgroundColor(color);
			activity.getWindow().setStatusBarColor(color);
			activity.getWindow().setNavigationBarColor(color);
			View decorView = activity.getWindow().getDecorView();int visibility = decorView.getSystemUiVisibility();
			// The light-bar flags give dark icons on the light color. The bit mask clears only
			// these two flags and leaves the other visibility bits as they were.
			decorView.setSystemUiVisibility(enabled ? (visibility | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) : (visibility & ~(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)));
			return;default:activity = bridge.activity;
			// The screen is kept on only while the activity is visible and the flag is requested;
			// otherwise the flag is cleared. Nothing is touched once the activity is destroyed.
			if (!activity.isDestroyed()) {if (activity.visible && enabled) {activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);} else {activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);}}
			return;}}}
