/*
 * Robolectric tests of the task tabs driven by the pageOpen, pagePlace, pageNav and pageEnd
 * messages, of the manual browse view, and of the visitor-ticket handshake. A loopback server acts
 * as the issuing site. Under /partner/personal/ it returns a site meta tag and a script that
 * redirects to an entry URL whose fragment carries the query as intent_id, HEX as receipt, OTHER
 * as proof and site 42. Any other path gets "<p>task</p>". /jump answers 302 off the issued page,
 * /json is served as JSON, and /big is 2 MiB plus one byte. The tests play the engine by calling
 * the tab's client directly, then check replies and recorded page notices.
 */
package cn.quasabex.mobile;

import static cn.quasabex.mobile.TestSupport.HEX;
import static cn.quasabex.mobile.TestSupport.awaitReply;
import static cn.quasabex.mobile.TestSupport.base;
import static cn.quasabex.mobile.TestSupport.recorded;
import static cn.quasabex.mobile.TestSupport.reply;
import static cn.quasabex.mobile.TestSupport.respond;
import static cn.quasabex.mobile.TestSupport.send;
import static cn.quasabex.mobile.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.RecordingWebView.class)
public class WebTabManagerTest {
	/**
	 * A second 64-character hex value, distinct from HEX, so that mismatched values can be built.
	 */
	static final String OTHER = "fedcba9876543210fedcba9876543210fedcba9876543210fedcba9876543210";
	static final String STATION = "https://stations.example/sites/42";
	static final String ENTRY = "https://visitors.example/account/visitor-entry?site_id=42";

	final MainActivity activity = TestSupport.start();
	final HttpServer server;
	String base;
	/**
	 * volatile because the test thread writes it and the server's handler thread reads it.
	 */
	volatile boolean siteMeta = true;
	long nextId = 1;

	public WebTabManagerTest() throws Exception {
		server = TestSupport.serve(exchange -> {
			String path = exchange.getRequestURI().getPath();
			String page = path.startsWith("/partner/personal/") ? "<meta name=\"wuze-site\" content=\"https://site.example/visit?a=1&amp;b=2\">"
				+ "<script>location.replace(\"https://visitors.example/account/visitor-entry#intent_id=" + exchange.getRequestURI().getQuery()
				+ "&receipt=" + HEX + "&proof=" + OTHER + "&site_id=42\")</script>" : "<p>task</p>";
			if (!siteMeta) page = page.substring(page.indexOf("<script>"));
			if (path.equals("/jump")) exchange.getResponseHeaders().set("Location", base + "/elsewhere");
			respond(exchange, path.equals("/jump") ? 302 : 200, path.equals("/json") ? "application/json" : "text/html; charset=utf-8",
				path.equals("/big") ? new byte[2 * 1024 * 1024 + 1] : page.getBytes(StandardCharsets.UTF_8));
		});
		base = base(server);
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/**
	 * Clearing the recorded scripts first means told() sees only this command's effects. A reply
	 * to an earlier id must therefore arrive after the clear to be found.
	 */
	long command(String action, String payload) {
		recorded(activity.webView).scripts.clear();
		send(activity, nextId, action, payload);
		return nextId++;
	}

	long open(String key, String url, String extra) {
		// Every tab opened here names base/start as its clean URL, whatever URL it loads.
		return command("pageOpen", "{\"key\":\"" + key + "\",\"url\":\"" + url + "\",\"clean\":\"" + base + "/start\"" + extra + "}");
	}

	boolean told(String state) {
		// A notice counts only if it is a page script whose last argument is exactly the quoted
		// message.
		return recorded(activity.webView).scripts.stream().anyMatch(s -> s.startsWith("window.wuzePage") && s.endsWith("," + JSONObject.quote(state) + ")"));
	}

	String page(String url, boolean back) {
		// The exact script sent when the manual view changes page: the reserved key, the URL,
		// whether it can go back, then false and an empty string.
		return "window.wuzePage?.(\"__manual__\"," + JSONObject.quote(url) + "," + back + ",false,\"\")";
	}

	WebPageTask tab(String key) {
		return activity.controller.tabs.get(key);
	}

	WebViewClient client(WebView view) {
		return shadowOf(view).getWebViewClient();
	}

	/** Plays the engine's fetch of the tab's first page and answers with the reply or error the page got. */
	JSONObject openAndFetch(String key, String url, String extra) throws Exception {
		// The WebView never fetches on its own here, so interception and the finished callback are
		// called by hand. Without them the open would never be answered.
		long id = open(key, url, extra);
		WebView view = tab(key).webView;
		client(view).shouldInterceptRequest(view, tap(url));
		client(view).onPageFinished(view, url);
		return awaitReply(activity, id);
	}

	String error(long id) throws Exception {
		return awaitReply(activity, id).optString("error");
	}

	@Test
	public void pageOpenServesTheIssuedPageAndAnswersOnArrival() throws Exception {
		long id = open("a", base + "/start", "");
		WebView view = tab("a").webView;
		assertEquals(base + "/start", shadowOf(view).getLastLoadedUrl());
		// The tab serves the page the host fetched for it. The open is answered with "{}" only
		// after the page has finished, not when it is fetched.
		WebResourceResponse page = client(view).shouldInterceptRequest(view, tap(base + "/start"));
		assertEquals(200, page.getStatusCode());
		assertEquals("<p>task</p>", new String(page.getData().readAllBytes(), StandardCharsets.UTF_8));
		assertNull(reply(activity, id));
		client(view).onPageFinished(view, base + "/start");
		assertEquals("{}", reply(activity, id).toString());
	}

	@Test
	public void pageOpenFailuresAnswerTheOpenWithTheError() throws Exception {
		// Each failed fetch is reported as the open's own reply: wrong content type, body over the
		// limit, or a redirect leaving the issued page.
		assertEquals("站点未返回 HTML 网页（HTTP 200）", openAndFetch("a", base + "/json", "").optString("error"));
		assertEquals("任务网页超过大小限制", openAndFetch("b", base + "/big", "").optString("error"));
		assertEquals("任务网页跳转超出签发范围", openAndFetch("c", base + "/jump", "").optString("error"));
		assertEquals("任务地址无效", error(open("d", "ftp://127.0.0.1/start", "")));
		// Bad keys are refused with the same message: empty, the reserved manual key, and a key
		// already open.
		assertEquals("任务标签不可用", error(open("", base + "/start", "")));
		assertEquals("任务标签不可用", error(open("__manual__", base + "/start", "")));
		assertEquals("任务标签不可用", error(open("a", base + "/start", "")));
		// Fills the tabs up to ten and shows that an eleventh key is refused with that same
		// message.
		for (int i = activity.controller.tabs.size(); i < 10; i++) open("t" + i, base + "/start", "");
		assertEquals("任务标签不可用", error(open("k", base + "/start", "")));
	}

	@Test
	public void stationPageResolvesTheSiteAndAnswersWithTheVisitRecord() throws Exception {
		String start = base + "/partner/personal/" + OTHER + "?" + HEX;
		// The key equals the query, which the server copies into intent_id. earlyArrival asks for
		// the record before the site loads.
		long id = open(HEX, start, ",\"earlyArrival\":true");
		WebView view = tab(HEX).webView;
		// The personal page is answered with 204, and the open is answered at once with the record
		// nested under "arrival".
		assertEquals(204, client(view).shouldInterceptRequest(view, tap(start)).getStatusCode());
		JSONObject record = new JSONObject().put("intent_id", HEX).put("receipt", HEX).put("proof", OTHER).put("site_id", 42);
		assertEquals(new JSONObject().put("arrival", record).toString(), reply(activity, id).toString());
		// The site URL comes from the meta tag with &amp; turned back into &, and it loads with
		// JavaScript enabled.
		TestSupport.await(() -> "https://site.example/visit?a=1&b=2".equals(shadowOf(view).getLastLoadedUrl()));
		assertTrue(view.getSettings().getJavaScriptEnabled());
		client(view).onPageFinished(view, "https://site.example/visit?a=1&b=2");
		// When the site finishes loading, a second reply for the same id carries the record
		// itself. reply() returns the newest one.
		assertEquals(record.toString(), reply(activity, id).toString());

		// Here the key differs from the query that becomes intent_id, and the missing-receipt
		// error is expected. With the meta tag stripped and a matching key, the missing-site error
		// is expected instead.
		assertEquals("站屿未返回本次访问回执", openAndFetch(OTHER, base + "/partner/personal/" + HEX + "?" + HEX, "").optString("error"));
		siteMeta = false;
		assertEquals("站屿未返回站点地址", openAndFetch("1".repeat(64), base + "/partner/personal/" + HEX + "?" + "1".repeat(64), "").optString("error"));
	}

	@Test
	public void taskTabStaysOnItsIssuingSite() throws Exception {
		// Before arrival, off-site taps are refused with a notice. The issued URL may load,
		// same-site stylesheets pass, and scripts or other same-site pages get 403.
		long id = open("a", base + "/start", ",\"documentOnly\":false");
		WebView view = tab("a").webView;
		WebViewClient client = client(view);
		assertTrue(client.shouldOverrideUrlLoading(view, tap("https://elsewhere.example/")));
		assertTrue(told("当前任务只允许访问签发站点"));
		assertFalse(client.shouldOverrideUrlLoading(view, tap(base + "/start")));
		assertNull(client.shouldInterceptRequest(view, TestSupport.request(base + "/app.css", false, false, "GET", null)));
		assertEquals(403, client.shouldInterceptRequest(view, TestSupport.request(base + "/app.js", false, false, "GET", null)).getStatusCode());
		assertEquals(403, client.shouldInterceptRequest(view, tap(base + "/other")).getStatusCode());
		client.shouldInterceptRequest(view, tap(base + "/start"));
		client.onPageFinished(view, base + "/start");
		awaitReply(activity, id);
		// After arrival the rule flips: other same-site pages load, while reopening the issued
		// entry is refused with its own notice.
		assertFalse(client.shouldOverrideUrlLoading(view, tap(base + "/other")));
		assertTrue(client.shouldOverrideUrlLoading(view, tap(base + "/start")));
		assertTrue(told("为避免重复记录，不能重新打开签发入口"));
		// A non-main-frame request with a gesture is also overridden, though the same URL in the
		// main frame was allowed.
		assertTrue(client.shouldOverrideUrlLoading(view, TestSupport.request(base + "/other", false, true, "GET", null)));
	}

	@Test
	public void pagePlaceNavAndEndDriveTheTab() throws Exception {
		long id = open("a", base + "/start", "");
		WebView view = tab("a").webView;
		// Back before the first page has loaded only sends the wait notice.
		command("pageNav", "{\"key\":\"a\",\"command\":\"back\"}");
		assertTrue(told("请等待站点打开"));
		client(view).shouldInterceptRequest(view, tap(base + "/start"));
		client(view).onPageFinished(view, base + "/start");
		awaitReply(activity, id);

		command("pagePlace", "{\"key\":\"a\",\"top\":0.25,\"bottom\":0.5}");
		int height = activity.rootLayout.getHeight();
		FrameLayout.LayoutParams band = (FrameLayout.LayoutParams) view.getLayoutParams();
		assertTrue(height > 0);
		assertEquals(WebView.VISIBLE, view.getVisibility());
		// top and bottom are fractions of the root height. The top margin rounds up and the band's
		// end rounds down; for a height of 470 that gives a margin of 118 and a height of 235 -
		// 118 = 117.
		assertEquals((int) Math.ceil(height * 0.25), band.topMargin);
		assertEquals((int) Math.floor(height * 0.5) - band.topMargin, band.height);

		shadowOf(view).pushEntryToHistory(base + "/start");
		shadowOf(view).pushEntryToHistory(base + "/a");
		shadowOf(view).pushEntryToHistory(base + "/g/" + HEX);
		// History ends on a /g/ path. Reloading it is refused, back reaches /a, and a further
		// back, which would land on the issued entry, is refused.
		command("pageNav", "{\"key\":\"a\",\"command\":\"reload\"}");
		assertTrue(told("这个地址用于记录访问，不能重复刷新"));
		command("pageNav", "{\"key\":\"a\",\"command\":\"back\"}");
		assertEquals(base + "/a", view.getUrl());
		command("pageNav", "{\"key\":\"a\",\"command\":\"back\"}");
		assertTrue(told("没有可以安全返回的公开页面"));
		// Forward from /a, back toward the /g/ path, is refused with the same notice, and the view
		// stays on /a.
		command("pageNav", "{\"key\":\"a\",\"command\":\"forward\"}");
		assertTrue(told("没有可以安全返回的公开页面"));
		assertEquals(base + "/a", view.getUrl());
		command("pageNav", "{\"key\":\"a\",\"command\":\"reload\"}");
		assertEquals(1, shadowOf(view).getReloadInvocations());

		// pageEnd answers "{}", removes the tab and destroys its WebView. A later pageNav for that
		// key gets the closed-tab error.
		assertEquals("{}", awaitReply(activity, command("pageEnd", "{\"key\":\"a\"}")).toString());
		assertTrue(activity.controller.tabs.isEmpty());
		assertTrue(shadowOf(view).wasDestroyCalled());
		assertEquals("当前标签已关闭", error(command("pageNav", "{\"key\":\"a\",\"command\":\"back\"}")));
	}

	@Test
	public void browseOpensTheManualViewAndPageNavDrivesIt() throws Exception {
		// browse refuses a non-http address before any view is made.
		assertEquals("请输入公开网页的网址", error(command("browse", "{\"url\":\"ftp://example.org/\"}")));
		command("browse", "{\"url\":\"https://example.org/\"}");
		WebView view = activity.controller.manualWebView;
		assertEquals("https://example.org/", shadowOf(view).getLastLoadedUrl());
		shadowOf(view).pushEntryToHistory("https://example.org/");
		shadowOf(view).pushEntryToHistory("https://example.org/next");
		client(view).onPageStarted(view, "https://example.org/next", null);
		// A page start in the manual view is reported to the main page along with whether it can
		// go back.
		assertEquals(page("https://example.org/next", true), shadowOf(activity.webView).getLastEvaluatedJavascript());
		// The reserved manual key drives the browse view through the same pageNav commands as the
		// tabs.
		command("pageNav", "{\"key\":\"__manual__\",\"command\":\"back\"}");
		assertEquals("https://example.org/", view.getUrl());
		command("pageNav", "{\"key\":\"__manual__\",\"command\":\"forward\"}");
		assertEquals("https://example.org/next", view.getUrl());
		command("pageNav", "{\"key\":\"__manual__\",\"command\":\"reload\"}");
		assertEquals(1, shadowOf(view).getReloadInvocations());
		command("pageEnd", "{\"key\":\"__manual__\"}");
		// After pageEnd, navigation on the manual key gets its own closed-view error.
		assertEquals("手动网页已关闭", error(command("pageNav", "{\"key\":\"__manual__\",\"command\":\"back\"}")));
	}

	@Test
	public void visitorTicketReachesTheEntryPageForTheAskedNonce() throws Exception {
		command("browse", "{\"url\":\"" + STATION + "\",\"visitorAccount\":true}");
		WebView view = activity.controller.manualWebView;
		shadowOf(view).pushEntryToHistory(STATION);
		// On a visitor-account browse, the entry page is overridden when it arrives without a
		// gesture, but a gesture tap may load it.
		assertTrue(client(view).shouldOverrideUrlLoading(view, TestSupport.request(ENTRY, true, false, "GET", new java.util.HashMap<>())));
		assertFalse(client(view).shouldOverrideUrlLoading(view, tap(ENTRY)));
		shadowOf(view).pushEntryToHistory(ENTRY);
		client(view).onPageFinished(view, ENTRY);
		// Finishing the entry page asks the main page for a ticket with a nonce in quotes. The
		// test takes the text between the first and last quote.
		String ask = recorded(activity.webView).scripts.stream().filter(s -> s.startsWith("window.wuzeVisitorTicket?.(")).findFirst().get();
		String nonce = ask.substring(ask.indexOf('"') + 1, ask.lastIndexOf('"'));
		// The page change is reported with the entry URL minus its query.
		assertEquals(page("https://visitors.example/account/visitor-entry", true), shadowOf(activity.webView).getLastEvaluatedJavascript());

		// A ticket for a different request is still answered with "{}" but is not posted to the
		// page. Only the matching nonce posts it, and only to the entry origin.
		long wrong = command("visitorTicket", "{\"request\":\"other\",\"ticket\":\"" + HEX + "\"}");
		assertEquals("{}", awaitReply(activity, wrong).toString());
		assertTrue(recorded(view).messages.isEmpty());
		assertEquals("{}", awaitReply(activity, command("visitorTicket", "{\"request\":\"" + nonce + "\",\"ticket\":\"" + HEX + "\"}")).toString());
		assertEquals("{\"type\":\"wuze.visitor.ticket\",\"ticket\":\"" + HEX + "\"} to https://visitors.example", recorded(view).messages.get(0));

		// After the handshake, off-site links stay overridden, and back returns to the station
		// page.
		assertTrue(client(view).shouldOverrideUrlLoading(view, tap("https://elsewhere.example/")));
		command("pageNav", "{\"key\":\"__manual__\",\"command\":\"back\"}");
		assertEquals(STATION, view.getUrl());
	}
}
