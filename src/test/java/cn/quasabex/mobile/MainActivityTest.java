/*
 * A smoke test that the activity loads the bundled index.html, installs a JsBridge as its
 * JavaScript interface, and ships a page that defines the reply hook.
 */
package cn.quasabex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startsAndLoadsTheBundledPage() throws Exception {
		MainActivity activity = TestSupport.start();
		assertEquals("file:///android_asset/index.html", shadowOf(activity.webView).getLastLoadedUrl());
		assertTrue(shadowOf(activity.webView).getJavascriptInterface("WuzeHost") instanceof JsBridge);
		// The asset is read directly, so the check is on the packaged page text, not on anything
		// the WebView ran.
		try (InputStream page = activity.getAssets().open("index.html")) {
			assertTrue(new String(page.readAllBytes(), "UTF-8").contains("window.wuzeReply"));
		}
	}
}
