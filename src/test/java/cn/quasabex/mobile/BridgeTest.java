/*
 * Robolectric tests of the JavaScript bridge. Each test sends bridge messages with
 * TestSupport.send and reads the reply the page received back from the recorded scripts. A
 * loopback HTTP server echoes the method, the received platform header and the body. It always
 * sets a proof header and a Location header, answers /moved with 302, and holds /slow until the
 * release latch opens. Tests cover the http action, cancel, the session store, saving posters,
 * window appearance and screen flags, and the lifecycle notices and cleanup.
 */
package cn.quasabex.mobile;

import static cn.quasabex.mobile.TestSupport.HEX;
import static cn.quasabex.mobile.TestSupport.await;
import static cn.quasabex.mobile.TestSupport.awaitReply;
import static cn.quasabex.mobile.TestSupport.respond;
import static cn.quasabex.mobile.TestSupport.send;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.RecordingWebView.class)
public class BridgeTest {
	/**
	 * The controller is kept so that tests can drive pause, stop, start and destroy on the same
	 * activity.
	 */
	final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
	final MainActivity activity = controller.get();
	/**
	 * arrived opens when a /slow request reaches the server, and release lets that request finish.
	 * stop() opens release so no handler thread is left blocked for up to 30 seconds.
	 */
	final CountDownLatch arrived = new CountDownLatch(1), release = new CountDownLatch(1);
	final HttpServer server;
	final String base;

	public BridgeTest() throws Exception {
		server = TestSupport.serve(exchange -> {
			if (exchange.getRequestURI().getPath().equals("/slow")) {
				arrived.countDown();
				try {
					release.await(30, TimeUnit.SECONDS);
				} catch (InterruptedException ignored) {
				}
			}
			exchange.getResponseHeaders().set("X-Wuze-Proof", "proof");
			exchange.getResponseHeaders().set("Location", "/next");
			// The echo reads "METHOD platform body". A request sent with the platform header set
			// to ios arrives here as android, which shows that the header is overwritten.
			String body = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Wuze-Platform") + " "
				+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// Both statuses carry Location /next, so a reply can show that a 302 is reported
			// rather than followed.
			respond(exchange, exchange.getRequestURI().getPath().equals("/moved") ? 302 : 200, "text/plain", body.getBytes(StandardCharsets.UTF_8));
		});
		base = TestSupport.base(server);
	}

	@After
	public void stop() {
		release.countDown();
		server.stop(0);
	}

	/**
	 * The URL and kind are spliced raw into the JSON payload, so they must not contain quotes. The
	 * lower-case platform header and the "hello" body go with every call.
	 */
	JSONObject http(long id, String url, String kind, String method, int limit) throws Exception {
		send(activity, id, "http", "{\"url\":\"" + url + "\",\"kind\":\"" + kind + "\",\"method\":\"" + method
			+ "\",\"headers\":{\"x-wuze-platform\":\"ios\",\"Accept\":\"text/plain\"},\"body\":\"hello\",\"limit\":" + limit + "}");
		return awaitReply(activity, id);
	}

	/**
	 * The slow request names no kind and no body, and its limit of 100 bytes is enough for the
	 * short echo.
	 */
	void sendSlow(long id) {
		send(activity, id, "http", "{\"url\":\"" + base + "/slow\",\"method\":\"GET\",\"headers\":{},\"limit\":100}");
	}

	JSONObject call(long id, String action, String payload) throws Exception {
		send(activity, id, action, payload);
		return awaitReply(activity, id);
	}

	@Test
	public void httpAnswersWithStatusBodyProofAndType() throws Exception {
		JSONObject reply = http(1, base + "/v1/echo", "api", "POST", 1000);
		// signature comes from the server's proof header, and location and contentType from its
		// response headers.
		assertEquals(200, reply.getInt("status"));
		assertEquals("POST android hello", reply.getString("body"));
		assertEquals("proof", reply.getString("signature"));
		assertEquals("/next", reply.getString("location"));
		assertEquals("text/plain", reply.getString("contentType"));
		JSONObject moved = http(2, base + "/moved", "entry", "GET", 1000);
		assertEquals(302, moved.getInt("status"));
		assertEquals("/next", moved.getString("location"));
		// For this entry-kind GET the echo shows no platform header at all and an empty body.
		assertEquals("GET null ", moved.getString("body"));
	}

	@Test
	public void httpRefusesBadUrlsAndOversizedBodies() throws Exception {
		// A file URL and an http URL carrying user info both get the same invalid-URL error.
		assertEquals("无效网址", http(1, "file:///etc/hosts", "api", "GET", 1000).getString("error"));
		assertEquals("无效网址", http(2, base.replace("//", "//user@") + "/v1/echo", "api", "GET", 1000).getString("error"));
		// A limit of 5 bytes is smaller than the 18-byte echo "POST android hello", so the size
		// error is returned instead of a body.
		assertEquals("响应超过大小限制", http(3, base + "/v1/echo", "api", "POST", 5).getString("error"));
	}

	@Test
	public void cancelEndsAWaitingRequest() throws Exception {
		sendSlow(4);
		// Waiting for arrived makes sure the cancel reaches a request that is already in flight.
		assertTrue(arrived.await(10, TimeUnit.SECONDS));
		send(activity, 5, "cancel", "{\"requestId\":4}");
		assertTrue(awaitReply(activity, 4).has("error"));
	}

	@Test
	public void sessionIsSavedLoadedAndCleared() throws Exception {
		assertEquals("{}", call(1, "sessionSave", "{\"token\":\"" + HEX + "\",\"username\":\"li.na-1\"}").toString());
		// A username containing a space is refused, and so is an upper-case token. Only the valid
		// pair is stored, and load returns it exactly.
		assertEquals("无法保存登录状态", call(2, "sessionSave", "{\"token\":\"" + HEX + "\",\"username\":\"li na\"}").getString("error"));
		assertEquals("无法保存登录状态", call(3, "sessionSave", "{\"token\":\"" + HEX.toUpperCase() + "\",\"username\":\"lina\"}").getString("error"));
		assertEquals(new JSONObject().put("token", HEX).put("username", "li.na-1").toString(), call(4, "sessionLoad", "{}").toString());
		assertEquals("{}", call(5, "sessionClear", "{}").toString());
		assertEquals("{}", call(6, "sessionLoad", "{}").toString());
	}

	/**
	 * Compresses a blank ARGB bitmap of the given size to PNG and returns it as unwrapped Base64.
	 */
	static String png(int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	@Test
	public void posterIsWrittenToMediaStoreOneAtATime() throws Exception {
		String poster = png(1080, 1560);
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		// The first MediaStore insert gets row 1 under the images content URI, so the poster bytes
		// written there are captured.
		shadowOf(activity.getContentResolver()).registerOutputStream(
			MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build(), written);
		send(activity, 1, "savePoster", "{\"png\":\"" + poster + "\"}");
		// The first save is not awaited before the second is sent, so the second finds a save
		// still running and is refused.
		assertEquals("请先完成上一次保存。", call(2, "savePoster", "{\"png\":\"" + poster + "\"}").getString("error"));
		assertEquals("{\"saved\":true}", awaitReply(activity, 1).toString());
		assertArrayEquals(Base64.decode(poster, Base64.NO_WRAP), written.toByteArray());
		assertEquals("Pictures/Lumora", shadowOf(activity.getContentResolver()).getInsertStatements().get(0)
			.getContentValues().getAsString(MediaStore.Images.Media.RELATIVE_PATH));

		// A square 1080 by 1080 poster ends with the storage failure message, and a short payload
		// that is not a PNG gets the format message.
		assertEquals("海报保存失败，请检查手机存储空间。", call(3, "savePoster", "{\"png\":\"" + png(1080, 1080) + "\"}").getString("error"));
		assertEquals("海报格式无效，请重新打开海报。", call(4, "savePoster", "{\"png\":\"R0lGODlh\"}").getString("error"));
	}

	@Test
	public void appearanceFollowsThePaletteAndScreenStaysOnOnlyWhileVisible() {
		JsBridge bridge = (JsBridge) shadowOf(activity.webView).getJavascriptInterface("WuzeHost");
		int lightBars = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
		bridge.setLightAppearance(true);
		// The light palette sets both bar colours and the light-bar UI flags. A panel opened
		// afterwards uses the same background colour.
		assertEquals(0xfff5f2ee, activity.getWindow().getStatusBarColor());
		assertEquals(0xfff5f2ee, activity.getWindow().getNavigationBarColor());
		assertEquals(lightBars, activity.getWindow().getDecorView().getSystemUiVisibility() & lightBars);
		shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, TestSupport.tap("https://squids.top/account/faq"));
		assertEquals(0xFFF5F2EE, shadowOf(TestSupport.panelView(activity)).getBackgroundColor());
		bridge.setLightAppearance(false);
		assertEquals(0xff111418, activity.getWindow().getStatusBarColor());
		assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & lightBars);

		int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		bridge.setTaskScreenOn(true);
		// The keep-screen-on flag is set while the activity is visible, cleared on stop, and
		// ignored if asked for again while stopped.
		assertEquals(keepOn, activity.getWindow().getAttributes().flags & keepOn);
		controller.pause().stop();
		assertEquals(0, activity.getWindow().getAttributes().flags & keepOn);
		bridge.setTaskScreenOn(true);
		assertEquals(0, activity.getWindow().getAttributes().flags & keepOn);
	}

	@Test
	public void lifecycleTellsThePageAndDestroyEndsRequestsAndTabs() throws Exception {
		controller.pause().stop();
		// Stopping and starting are reported to the page as visibility false and true.
		assertEquals("window.wuzeVisibility?.(false)", shadowOf(activity.webView).getLastEvaluatedJavascript());
		controller.start();
		assertEquals("window.wuzeVisibility?.(true)", shadowOf(activity.webView).getLastEvaluatedJavascript());

		sendSlow(1);
		send(activity, 2, "pageOpen", "{\"key\":\"a\",\"url\":\"" + base + "/start\",\"clean\":\"" + base + "/start\"}");
		WebPageTask tab = activity.controller.tabs.get("a");
		assertTrue(arrived.await(10, TimeUnit.SECONDS));
		// Destroy is tested with one request blocked on /slow and one tab open. It must empty
		// pendingRequests, mark the tab closed and destroy the tab's WebView.
		controller.pause().stop().destroy();
		await(() -> activity.pendingRequests.isEmpty());
		assertTrue(tab.closed);
		assertTrue(shadowOf(tab.webView).wasDestroyCalled());
	}
}
