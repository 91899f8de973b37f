/*
 * Starts the real MainActivity in Robolectric (Android's stand-in here) and prints what its WebView
 * loaded. Run with: mvn -q test -Dtest=Launch
 */
package cn.quasabex.mobile;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() {
		MainActivity activity = TestSupport.start();
		System.out.println("loaded: " + shadowOf(activity.webView).getLastLoadedUrl());
		System.out.println("WuzeHost bridge installed: " + (shadowOf(activity.webView).getJavascriptInterface("WuzeHost") != null));
	}
}
