/*
 * Keeps a set of named WebViews inside one FrameLayout and runs the page commands the app sends
 * for them. Task tabs are created by pageOpen, keyed by the command's key, capped at ten, and
 * answer that request themselves. A single manual view under the reserved key is opened by browse
 * and can carry a VisitorTicketFlow. pagePlace picks which key is shown and the vertical band it
 * fills, and relayoutAll applies that to every view after each change and whenever the container's
 * height changes. Static helpers check URIs and pull the arrival receipt and site address out of a
 * station page's HTML.
 */
package cn.quasabex.mobile;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

final class WebTabManager {
	private static final int MAX_TABS = 10;
	/**
	 * Reserved key for the manual view; pageOpen refuses it, so no task tab can take it.
	 */
	static final String MANUAL_TAB = "__manual__";
	private static final String SITE_METADATA_NAME = "wuze-site";

	final Activity activity;
	private final FrameLayout container;
	final PageBridge host;
	final HashMap<String, WebPageTask> tabs = new HashMap<>();
	WebView manualWebView;
	VisitorTicketFlow visitorFlow;
	/**
	 * Key of the one view that is shown; it is empty until pagePlace runs, so every view starts
	 * hidden.
	 */
	private String activeTabName = "";
	/**
	 * Fractions of container height for the shown view's top and bottom edges; pagePlace keeps 0
	 * <= topRatio <= bottomRatio <= 1.
	 */
	private double topRatio;
	private double bottomRatio = 1;

	WebTabManager(Activity activity, FrameLayout container, PageBridge host) {
		this.activity = activity;
		this.container = container;
		this.host = host;
		// A change in container height changes the pixel band, so each such layout pass recomputes it.
		container.addOnLayoutChangeListener(new LayoutChangeListener(this));
	}

	/**
	 * Each tab is closed and then failed with a client-closed message before its WebView is
	 * removed and destroyed; the map is cleared only after the loop so iteration is not disturbed.
	 */
	void closeAll() {
		releaseManualView();
		for (WebPageTask tab : tabs.values()) {
			tab.close();
			tab.fail("客户端已关闭");
			WebView view = tab.webView;
			container.removeView(view);
			view.destroy();
		}
		tabs.clear();
	}

	/**
	 * Answers request id with an empty reply on success, or with an IOException carrying the
	 * message of any exception thrown. A missing key gives an empty tabName, which pageOpen
	 * refuses.
	 */
	void handleCommand(long id, String type, JSONObject command) {
		String tabName = command.optString("key");
		WebPageTask existing = tabs.get(tabName);

		try {
			switch (type) {
				case "pageOpen": {
					// Refused for an empty key, the reserved manual key, a key already in use, or
					// when ten tabs are open.
					if (tabName.isEmpty() || MANUAL_TAB.equals(tabName) || existing != null || tabs.size() >= MAX_TABS) {
						throw new Exception("任务标签不可用");
					}
					WebPageTask tab = new WebPageTask(this, tabName, command, id);
					WebView view = tab.webView;
					tabs.put(tabName, tab);
					// The view is added hidden and with zero height; relayoutAll sizes and shows
					// it only if its key is the active one.
					view.setVisibility(WebView.INVISIBLE);
					container.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0));
					relayoutAll();
					view.loadUrl(tab.startUri.toString());
					// The opened tab answers the request itself.
					return;
				}
				case "pagePlace":
					activeTabName = tabName;
					// Both ratios are clamped to [0,1] and bottom to at least top; e.g. top 0.8
					// with bottom 0.5 gives a band from 0.8 to 0.8, an empty view. A key with no
					// view leaves every view hidden.
					topRatio = Math.max(0, Math.min(1, command.optDouble("top", 0)));
					bottomRatio = Math.max(topRatio, Math.min(1, command.optDouble("bottom", 1)));
					relayoutAll();
					break;
				case "pageNav":
					// The manual key goes to manualNavigate; any other key must still name an open
					// tab.
					if (MANUAL_TAB.equals(tabName)) {
						manualNavigate(command.getString("command"));
					} else if (existing != null) {
						existing.handleCommand(command.getString("command"));
					} else {
						throw new Exception("当前标签已关闭");
					}
					break;
				case "pageEnd":
					// For a task tab the map entry is removed first, then the tab is closed,
					// failed and its view destroyed. Ending an unknown key still gets a success
					// reply.
					if (MANUAL_TAB.equals(tabName)) {
						releaseManualView();
					}
					if (existing != null) {
						WebView view = existing.webView;
						tabs.remove(tabName);
						existing.close();
						existing.fail("任务已结束");
						container.removeView(view);
						view.stopLoading();
						view.destroy();
					}
					break;
				case "browse":
					openVisitorPage(command.getString("url"), command.optBoolean("visitorAccount"));
					break;
				default:
					throw new Exception("未知浏览器操作");
			}
			MainActivity.postReply(host.activity, id, new JSONObject());
		} catch (Exception e) {
			MainActivity.postError(host.activity, id, new IOException(e.getMessage()));
		}
	}

	/**
	 * Status 403 with an empty text/plain body and no headers.
	 */
	static WebResourceResponse blockedResponse() {
		return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
	}

	/**
	 * A path of /g/ plus 64 lowercase hex digits qualifies, or any visit_id query parameter, which
	 * is read by re-parsing the address with Android's Uri.
	 */
	static boolean isVisitUri(URI uri) {
		return (uri.getRawPath() != null && uri.getRawPath().matches("/g/[a-f0-9]{64}"))
			|| Uri.parse(uri.toString()).getQueryParameterNames().contains("visit_id");
	}

	/**
	 * Needs http or https, a host, and no user info, so an address with user@ before the host is
	 * refused.
	 */
	static boolean isHttpUri(URI uri) {
		return uri.getHost() != null && uri.getUserInfo() == null
			&& ("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme()));
	}

	static boolean isHttpUrl(Uri uri) {
		return ("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme())) && uri.getHost() != null && uri.getUserInfo() == null;
	}

	/**
	 * Only second is checked for user info, and first.getScheme() is called directly, so first
	 * must be absolute.
	 */
	static boolean isSameOrigin(URI first, URI second) {
		return first.getHost() != null && second.getHost() != null && second.getUserInfo() == null
			&& first.getScheme().equalsIgnoreCase(second.getScheme())
			&& first.getHost().equalsIgnoreCase(second.getHost())
			&& effectivePort(first) == effectivePort(second);
	}

	/**
	 * Fills in the default port: e.g. https without a port gives 443, and any other scheme without
	 * a port gives 80.
	 */
	static int effectivePort(URI uri) {
		return uri.getPort() >= 0 ? uri.getPort() : "https".equals(uri.getScheme()) ? 443 : 80;
	}

	/**
	 * Only the path is checked: exactly /partner/personal/ followed by 64 lowercase hex digits;
	 * the host may be anything.
	 */
	static boolean isPartnerPersonalUri(URI uri) {
		String path = uri.getRawPath();
		return path != null && path.matches("/partner/personal/[a-f0-9]{64}");
	}

	// Reads the arrival receipt and the site address from the station page, records the receipt on the tab.
	static String resolveStationUrl(String html, String expectedIntentId, ValueHolder<WebPageTask> target) throws IOException, JSONException {
		// The receipt must name the intent this tab started; a missing or different one fails the
		// load.
		ArrivalTicket arrival = visitorEntryLocation(html);
		if (arrival == null || !arrival.intentId.equals(expectedIntentId)) {
			throw new IOException("站屿未返回本次访问回执");
		}
		WebPageTask tab = target.value;
		// The receipt is stored before the site address is read, so it stays on the tab even if
		// that step throws.
		tab.visitRecord = arrival;
		// A nonzero earlyArrivalId is passed to postReply as a request id, which is answered
		// with the arrival JSON once the receipt is known.
		if (tab.earlyArrivalId != 0) {
			MainActivity.postReply(tab.owner.host.activity, tab.earlyArrivalId, new JSONObject().put("arrival", arrival.toJson()));
		}
		String station = siteMetadata(html);
		if (station == null) {
			throw new IOException("站屿未返回站点地址");
		}
		return station;
	}

	/**
	 * Uses only the first location.replace( call and parses its string argument as a URI whose
	 * path ends in /account/visitor-entry. The fragment must hold intent_id, receipt, proof and
	 * site_id, each exactly once; any other shape, or any exception, gives null.
	 */
	private static ArrivalTicket visitorEntryLocation(String html) {
		String prefix = "location.replace(";
		int start = html.indexOf(prefix);
		if (start < 0) {
			return null;
		}
		String literal = jsStringLiteral(html.substring(start + prefix.length()));
		if (literal == null) {
			return null;
		}
		try {
			URI uri = URI.create(literal);
			String path = uri.getRawPath() == null ? "" : uri.getRawPath();
			String fragment = uri.getRawFragment();
			if (!path.endsWith("/account/visitor-entry") || fragment == null || fragment.isEmpty()) {
				return null;
			}
			HashMap<String, String> fields = new HashMap<>();
			for (String field : fragment.split("&")) {
				int equals = field.indexOf('=');
				// An empty name, a field without '=', or a repeated name rejects the fragment;
				// e.g. a=1&a=2 puts a twice and returns null.
				if (equals <= 0 || fields.put(field.substring(0, equals), field.substring(equals + 1)) != null) {
					return null;
				}
			}
			// Four distinct names, with all four read below non-null, means no other field is
			// present.
			if (fields.size() != 4) {
				return null;
			}
			String intentId = fields.get("intent_id");
			String receipt = fields.get("receipt");
			String proof = fields.get("proof");
			String siteId = fields.get("site_id");
			if (intentId == null || !intentId.matches("[a-f0-9]{64}")
				|| receipt == null || !receipt.matches("[a-f0-9]{64}")
				|| proof == null || !proof.matches("[a-f0-9]{64}")
				|| siteId == null) {
				return null;
			}
			// site_id must parse as a positive long no larger than 9007199254740991; text that is
			// not a number throws and ends in the catch.
			long stationId = Long.parseLong(siteId);
			return stationId <= 0 || stationId > 9007199254740991L ? null : new ArrivalTicket(intentId, receipt, proof, stationId);
		} catch (Exception ignored) {
			return null;
		}
	}

	// Decodes a quoted JavaScript string at the start of the source; null on any unsupported escape.
	private static String jsStringLiteral(String source) {
		if (source.isEmpty() || source.charAt(0) != '"' && source.charAt(0) != '\'') {
			return null;
		}
		char delimiter = source.charAt(0);
		StringBuilder output = new StringBuilder();
		// Reading stops at the first unescaped delimiter; the other quote character is kept as
		// plain text.
		for (int i = 1; i < source.length(); i++) {
			char value = source.charAt(i);
			if (value == delimiter) {
				return output.toString();
			}
			if (value != '\\') {
				output.append(value);
				continue;
			}
			// A trailing backslash has nothing left to escape.
			if (++i >= source.length()) {
				return null;
			}
			value = source.charAt(i);
			if (value == '\\' || value == '"' || value == '\'' || value == '/') {
				output.append(value);
			} else if (value == 'u' && i + 4 < source.length()) {
				try {
					output.append((char) Integer.parseInt(source.substring(i + 1, i + 5), 16));
					i += 4;
				} catch (NumberFormatException ignored) {
					return null;
				}
			} else {
				return null;
			}
		}
		// Reached only when no closing delimiter was found.
		return null;
	}

	/**
	 * Finds the first name="wuze-site" attribute and reads the content attribute of the meta tag
	 * around it. Only double-quoted content is read, three entity forms are unescaped, and the
	 * value is kept only if isHttpUri accepts it.
	 */
	private static String siteMetadata(String html) {
		int marker = html.indexOf("name=\"" + SITE_METADATA_NAME + "\"");
		// The tag runs from the last <meta before the marker to the first > after it.
		int tagStart = marker >= 0 ? html.lastIndexOf("<meta", marker) : -1;
		int tagEnd = marker >= 0 ? html.indexOf('>', marker) : -1;
		if (tagStart < 0 || tagEnd < tagStart) {
			return null;
		}
		String tag = html.substring(tagStart, tagEnd);
		int valueStart = tag.indexOf("content=\"");
		if (valueStart < 0) {
			return null;
		}
		valueStart += "content=\"".length();
		int valueEnd = tag.indexOf('"', valueStart);
		if (valueEnd < 0) {
			return null;
		}
		String raw = tag.substring(valueStart, valueEnd).replace("&amp;", "&").replace("&quot;", "\"").replace("&#34;", "\"");
		try {
			URI url = URI.create(raw);
			return isHttpUri(url) ? url.toString() : null;
		} catch (Exception ignored) {
			return null;
		}
	}

	/**
	 * Forwards only while a manual view with a visitor flow exists; the flow checks the nonce and
	 * URL itself.
	 */
	void sendTicket(String nonce, String ticket) {
		if (manualWebView != null && visitorFlow != null) {
			visitorFlow.postTicket(manualWebView, nonce, ticket);
		}
	}

	/**
	 * The URL must be http or https with a host and no user info; any previous manual view is
	 * destroyed before the new one is made.
	 */
	private void openVisitorPage(String url, boolean visitorAccount) throws IOException {
		Uri uri = Uri.parse(url);
		if (!isHttpUrl(uri)) {
			throw new IOException("请输入公开网页的网址");
		}
		releaseManualView();
		WebView view = new WebView(activity);
		manualWebView = view;
		// The visitor flow is set up only when requested and the URL is exactly a station site
		// page; such views get a user agent suffix and DOM storage.
		if (visitorAccount && url.matches("https://stations[.]example/sites/[1-9][0-9]{0,15}")) {
			visitorFlow = new VisitorTicketFlow(url, new ValueHolder<>(host));
			view.getSettings().setUserAgentString(view.getSettings().getUserAgentString() + " WuzeVisitorWebView/1");
			view.getSettings().setDomStorageEnabled(true);
		}
		// These settings apply to every manual view, with or without the visitor flow.
		WebSettings settings = view.getSettings();
		settings.setAllowFileAccess(false);
		settings.setAllowContentAccess(false);
		settings.setJavaScriptEnabled(true);
		settings.setSupportMultipleWindows(false);
		view.setWebViewClient(new PageClient(this, 1));
		view.setVisibility(WebView.INVISIBLE);
		container.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0));
		relayoutAll();
		view.loadUrl(url);
	}

	private void manualNavigate(String command) throws IOException {
		if (manualWebView == null) {
			throw new IOException("手动网页已关闭");
		}
		// While the visitor flow is active only "back" is honoured, and it returns to the station page.
		if (visitorFlow != null && visitorFlow.isArmed()) {
			if ("back".equals(command)) {
				visitorFlow.goBackToStation(manualWebView);
			}
			return;
		}
		switch (command) {
			case "back":
				if (manualWebView.canGoBack()) {
					manualWebView.goBack();
				}
				break;
			case "forward":
				if (manualWebView.canGoForward()) {
					manualWebView.goForward();
				}
				break;
			case "reload":
				manualWebView.reload();
				break;
			default:
				throw new IOException("未知浏览器操作");
		}
	}

	/**
	 * The flow is cleared even when no view exists. The field is nulled before the view is
	 * destroyed, so relayoutAll and sendTicket no longer reach it.
	 */
	private void releaseManualView() {
		visitorFlow = null;
		WebView previous = manualWebView;
		if (previous == null) {
			return;
		}
		manualWebView = null;
		container.removeView(previous);
		previous.stopLoading();
		previous.destroy();
	}

	void relayoutAll() {
		for (WebPageTask tab : tabs.values()) {
			// Inactive views are only hidden; their layout params are left as they are.
			layoutWebView(tab.webView, activeTabName.equals(tab.taskKey));
		}
		if (manualWebView != null) {
			layoutWebView(manualWebView, MANUAL_TAB.equals(activeTabName));
		}
	}

	private void layoutWebView(WebView view, boolean active) {
		if (!active) {
			view.setVisibility(WebView.INVISIBLE);
			return;
		}
		// Top rounds up and bottom rounds down; e.g. height 999 with ratios 0.25 and 0.5 gives
		// topMargin 250 and height 499 - 250 = 249.
		int top = (int) Math.ceil(container.getHeight() * topRatio);
		int height = Math.max(0, (int) Math.floor(container.getHeight() * bottomRatio) - top);
		FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) view.getLayoutParams();
		// Params are replaced only when the numbers change, so a pass with the same numbers
		// requests no new layout.
		if (layout == null || layout.topMargin != top || layout.height != height) {
			layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
			layout.topMargin = top;
			view.setLayoutParams(layout);
		}
		view.setVisibility(WebView.VISIBLE);
	}

}
