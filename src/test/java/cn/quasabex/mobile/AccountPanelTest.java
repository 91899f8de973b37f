/*
 * Robolectric tests of the account panel that MainActivity opens over its main WebView. Each test
 * feeds simulated taps to the main WebView's client and reads the panel back as the second WebView
 * in the root layout. They check when a panel opens and which URLs its own client lets load,
 * refuses or answers with 403. They also check how load errors, retry and the close button hand
 * control back to the main page through evaluated scripts. The remaining tests cover personal
 * links opening a dialog WebView, downloads and unhandled links leaving the app, and back presses
 * passing through the panel before asking the page.
 */
package cn.quasabex.mobile;

import static cn.quasabex.mobile.TestSupport.HEX;
import static cn.quasabex.mobile.TestSupport.request;
import static cn.quasabex.mobile.TestSupport.start;
import static cn.quasabex.mobile.TestSupport.tap;
import static cn.quasabex.mobile.TestSupport.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * RecordingWebView replaces the WebView shadow so that every script the activity evaluates is
 * kept, not only the last one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.RecordingWebView.class)
public class AccountPanelTest {
	/**
	 * The ticket travels in the URL fragment as the 64-character HEX value; appending "x" makes
	 * the ticket malformed, and the first test expects that form to open nothing.
	 */
	static final String TICKET = "https://squids.top/account/partner#app-ticket=" + HEX;
	/**
	 * The code_challenge has the 43 characters of an S256 PKCE challenge, and state is HEX. The
	 * tests build variants by appending a display parameter, a second state or a fragment, and the
	 * panel guard refuses each of them.
	 */
	static final String AUTHORIZE = "https://nodeg.vip/partner/authorize?client_id=wuze&response_type=code"
		+ "&redirect_uri=https%3A%2F%2Fsquids.top%2Faccount%2Fpartner%2Fcallback&code_challenge_method=S256"
		+ "&code_challenge=abcdefghijklmnopqrstuvwxyzABCDEFGHIJ0123456&state=" + HEX;

	/**
	 * JUnit builds a new instance for every test method, so each test gets its own freshly set-up
	 * activity.
	 */
	final MainActivity activity = start();

	/**
	 * Asks the main WebView's client about a main-frame GET with or without a user gesture; true
	 * means the app took the URL over instead of letting the WebView load it.
	 */
	boolean tapMain(String url, boolean gesture) {
		return shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView,
			request(url, true, gesture, "GET", new HashMap<>()));
	}

	WebView panelView() {
		return TestSupport.panelView(activity);
	}

	WebViewClient panelClient() {
		return shadowOf(panelView()).getWebViewClient();
	}

	/**
	 * getText returns a CharSequence, so contentEquals is used rather than equals.
	 */
	boolean shows(View root, String text) {
		for (TextView view : views(root, TextView.class)) if (text.contentEquals(view.getText())) return true;
		return false;
	}

	/**
	 * Matches on visible text or on content description, so buttons labelled only by description
	 * are found too; returns null when nothing matches.
	 */
	Button button(View root, String text) {
		for (Button view : views(root, Button.class)) {
			if (text.contentEquals(view.getText()) || text.equals(view.getContentDescription())) return view;
		}
		return null;
	}

	@Test
	public void tappedAccountLinkOpensOnePanelOnItsAppPage() {
		// These three taps lack a gesture, use an unknown account path, or carry a malformed
		// ticket. Each is still overridden, yet none opens a panel or starts an outside activity.
		assertTrue(tapMain("https://squids.top/account/orders", false));
		assertTrue(tapMain("https://squids.top/account/unknown", true));
		assertTrue(tapMain(TICKET + "x", true));
		assertNull(activity.accountFlow);
		assertNull(shadowOf(activity).getNextStartedActivity());

		// With a gesture, a known account path opens the panel. The main view turns INVISIBLE (not
		// GONE), and the panel loads the mobile page with page=orders and client=app.
		assertTrue(tapMain("https://squids.top/account/orders", true));
		AccountPanel panel = activity.accountFlow;
		assertNotNull(panel);
		assertEquals(View.INVISIBLE, activity.webView.getVisibility());
		assertEquals("https://squids.top/mobile/?page=orders&client=app", shadowOf(panelView()).getLastLoadedUrl());
		assertTrue(shows(activity.rootLayout, "查询授权订单"));
		// A second account tap while a panel is open keeps the same panel instance instead of
		// replacing it.
		tapMain("https://squids.top/account/faq", true);
		assertSame(panel, activity.accountFlow);
	}

	@Test
	public void ticketOpensBindingPanelOnlyOnTheWelcomePage() {
		// While the main view's current entry is the mobile site, a ticket is ignored. It is
		// accepted only when the bundled start page is current, and then even without a gesture.
		shadowOf(activity.webView).pushEntryToHistory("https://squids.top/mobile/");
		tapMain(TICKET, true);
		assertNull(activity.accountFlow);
		shadowOf(activity.webView).pushEntryToHistory("file:///android_asset/index.html#start");
		tapMain(TICKET, false);
		assertNotNull(activity.accountFlow);
		assertTrue(shows(activity.rootLayout, "站屿访问者账号"));
		// The binding panel marks itself to the page by appending a suffix to the WebView user
		// agent.
		assertTrue(panelView().getSettings().getUserAgentString().endsWith(" WuzeBinding/dark"));
	}

	@Test
	public void navigationGuardFollowsTheAppAndPartnerRules() {
		tapMain("https://squids.top/mobile/#login", true);
		WebViewClient client = panelClient();
		WebView view = panelView();
		// false from shouldOverrideUrlLoading means the panel lets its WebView load the URL
		// itself.
		assertFalse(client.shouldOverrideUrlLoading(view, tap("https://squids.top/account/licenses")));
		assertFalse(client.shouldOverrideUrlLoading(view, tap(AUTHORIZE)));
		// A login URL whose next parameter is the encoded path and query of AUTHORIZE, obtained by
		// cutting off the scheme and host prefix, is allowed.
		String login = "https://nodeg.vip/login?next=" + Uri.encode(AUTHORIZE.substring("https://nodeg.vip".length()));
		assertFalse(client.shouldOverrideUrlLoading(view, tap(login)));
		// Each URL from here down to the port variant is refused. They add a display parameter,
		// repeat state, add a fragment, use an unlisted account path, drop to plain http, or name
		// a non-default port.
		assertTrue(client.shouldOverrideUrlLoading(view, tap(login + Uri.encode("&display=page"))));
		assertTrue(client.shouldOverrideUrlLoading(view, tap(AUTHORIZE + "&display=page")));
		assertTrue(client.shouldOverrideUrlLoading(view, tap(AUTHORIZE + "&state=" + HEX)));
		assertTrue(client.shouldOverrideUrlLoading(view, tap(AUTHORIZE + "#top")));
		assertTrue(client.shouldOverrideUrlLoading(view, tap("https://squids.top/account/other")));
		assertTrue(client.shouldOverrideUrlLoading(view, tap("http://squids.top/mobile/")));
		assertTrue(client.shouldOverrideUrlLoading(view, tap("https://squids.top:8443/mobile/")));

		// Off-site main-frame loads are answered with a 403 response, and no pending URI is
		// remembered for them.
		WebResourceResponse refused = client.shouldInterceptRequest(view, tap("https://elsewhere.example/"));
		assertEquals(403, refused.getStatusCode());
		assertNull(activity.accountFlow.pendingUri);
		// null from shouldInterceptRequest lets the engine fetch normally. Same-site stylesheets
		// pass, while a script from another host gets 403.
		assertNull(client.shouldInterceptRequest(view, tap("https://squids.top/mobile/?client=app#login")));
		assertNull(client.shouldInterceptRequest(view, request("https://squids.top/app.css", false, false, "GET", new HashMap<>())));
		assertEquals(403, client.shouldInterceptRequest(view, request("https://cdn.example/app.js", false, false, "GET", new HashMap<>())).getStatusCode());
		// The embed form of the authorize page is fetched as an iframe, marked by Sec-Fetch-Dest.
		// POST passes, PUT is refused, and a non-main-frame GET is not overridden.
		Map<String, String> iframe = new HashMap<>();
		iframe.put("Sec-Fetch-Dest", "iframe");
		String embed = AUTHORIZE + "&display=embed&scope=personal_links";
		assertNull(client.shouldInterceptRequest(view, request(embed, false, false, "POST", iframe)));
		assertEquals(403, client.shouldInterceptRequest(view, request(embed, false, false, "PUT", iframe)).getStatusCode());
		assertFalse(client.shouldOverrideUrlLoading(view, request(embed, false, false, "GET", iframe)));
	}

	@Test
	public void bindingPageAllowsOnlyItsThreeUrlsAndRetryReturnsToTheApp() {
		tapMain(TICKET, true);
		WebViewClient client = panelClient();
		WebView view = panelView();
		// The binding panel accepts the partner URL bare, with the app-personal fragment, and with
		// a ticket. Any other page, even on the same host, is overridden.
		assertFalse(client.shouldOverrideUrlLoading(view, tap("https://squids.top/account/partner")));
		assertFalse(client.shouldOverrideUrlLoading(view, tap("https://squids.top/account/partner#app-personal")));
		assertFalse(client.shouldOverrideUrlLoading(view, tap(TICKET)));
		assertTrue(client.shouldOverrideUrlLoading(view, tap("https://squids.top/mobile/")));

		// A main-frame error hides the panel view. On the binding panel the retry button then
		// closes the panel and reports true to the main page.
		client.onReceivedError(view, tap(TICKET), null);
		assertEquals(View.INVISIBLE, view.getVisibility());
		button(activity.rootLayout, "重新加载").performClick();
		assertNull(activity.accountFlow);
		assertEquals(View.VISIBLE, activity.webView.getVisibility());
		assertEquals("window.wuzeAccountReturned?.(true)", shadowOf(activity.webView).getLastEvaluatedJavascript());
	}

	@Test
	public void errorPanelRetryReloadsThePageAndHeaderBackCloses() {
		tapMain("https://squids.top/account/join", true);
		WebView view = panelView();
		// An error for a subresource leaves the panel visible. Only a main-frame error brings up
		// the retry button.
		panelClient().onReceivedError(view, request("https://squids.top/x.png", false, false, "GET", new HashMap<>()), null);
		assertEquals(View.VISIBLE, view.getVisibility());
		panelClient().onReceivedError(view, tap("https://squids.top/mobile/?page=join&client=app"), null);
		Button retry = button(activity.rootLayout, "重新加载");
		assertEquals(View.VISIBLE, retry.getVisibility());
		// The panel is moved to another page first, so the retry is shown to reload the panel's
		// original app URL rather than the current one.
		view.loadUrl("https://squids.top/mobile/");
		retry.performClick();
		assertEquals("https://squids.top/mobile/?page=join&client=app", shadowOf(view).getLastLoadedUrl());

		// The header back button closes the panel and reports false to the main page, where the
		// binding retry reported true.
		button(activity.rootLayout, "返回客户端").performClick();
		assertNull(activity.accountFlow);
		assertEquals("window.wuzeAccountReturned?.(false)", shadowOf(activity.webView).getLastEvaluatedJavascript());
	}

	@Test
	public void personalLinkFromAnAppPageOpensTheLinksDialog() throws Exception {
		tapMain("https://squids.top/account/licenses", true);
		WebView view = panelView();
		String personal = "https://nodeg.vip/partner/personal/" + HEX;
		// onPageStarted records the licenses app page as the panel's current page, and a personal
		// link is intercepted only from such a page.
		panelClient().onPageStarted(view, "https://squids.top/mobile/?page=licenses&client=app", null);
		assertTrue(panelClient().shouldOverrideUrlLoading(view, tap(personal)));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		WebView child = views(dialog.getWindow().getDecorView(), WebView.class).get(0);
		assertEquals(personal, shadowOf(child).getLastLoadedUrl());
		shadowOf(child).pushEntryToHistory(personal);
		shadowOf(child).pushEntryToHistory(personal + "/next");
		// Back inside the dialog steps back through the child WebView's own history instead of
		// closing the dialog.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(personal, child.getUrl());
		button(dialog.getWindow().getDecorView(), "‹  返回个人链接").performClick();
		assertFalse(dialog.isShowing());
		// The child WebView is destroyed after the dialog closes rather than at once, so the test
		// polls the looper for it.
		TestSupport.await(() -> shadowOf(child).wasDestroyCalled());

		Message message = Message.obtain(new Handler(Looper.getMainLooper()));
		WebView.WebViewTransport transport = view.new WebViewTransport();
		message.obj = transport;
		// The hit-test result supplies the URL of the tapped anchor that asked for a new window.
		shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, personal));
		// A window request without a user gesture is refused. With a gesture, a WebView is handed
		// back through the transport and the dialog is shown.
		assertFalse(shadowOf(view).getWebChromeClient().onCreateWindow(view, false, false, message));
		assertTrue(shadowOf(view).getWebChromeClient().onCreateWindow(view, false, true, message));
		assertNotNull(transport.getWebView());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void downloadAndWalletLinksLeaveTheApp() {
		// An apk link whose version has three parts is sent out as a browsable ACTION_VIEW intent;
		// a two-part version starts nothing.
		tapMain("https://squids.top/downloads/wuze-android-1.2.3.apk", true);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
		tapMain("https://squids.top/downloads/wuze-android-1.2.apk", true);
		assertNull(shadowOf(activity).getNextStartedActivity());
		// checkActivities(true) makes intents with no matching activity fail to start, so the
		// wallet link falls back to the expected toast text.
		shadowOf(activity.getApplication()).checkActivities(true);
		tapMain("https://nodeg.vip/mobile/#/pages/workspace/index?screen=wallet", true);
		assertEquals("系统无法打开此链接", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backGoesThroughThePanelThenAsksThePage() {
		tapMain("https://squids.top/account/invite", true);
		// Two history entries mean the first back press goes back once inside the panel, and the
		// second, with nothing left to go back to, closes the panel.
		shadowOf(panelView()).pushEntryToHistory("https://squids.top/mobile/?page=invite&client=app");
		shadowOf(panelView()).pushEntryToHistory("https://squids.top/mobile/");
		activity.onBackPressed();
		assertEquals(1, shadowOf(panelView()).getGoBackInvocations());
		activity.onBackPressed();
		assertNull(activity.accountFlow);

		// With no panel open, back asks the page through a script. Only the string "true" keeps
		// the activity; any other result, such as "null", finishes it.
		activity.onBackPressed();
		assertEquals("window.wuzeBack?.() === true", shadowOf(activity.webView).getLastEvaluatedJavascript());
		shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
		assertFalse(activity.isFinishing());
		shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
		assertTrue(activity.isFinishing());
	}
}
