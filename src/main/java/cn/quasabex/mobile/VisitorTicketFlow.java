/*
 * Guards a manual WebView while a visitor enters a site from a station page, and hands that page a
 * ticket obtained from the app page. The flow arms when the user taps from the exact station URL
 * to the entry URL built from its site number. injectTicket then asks the app's own WebView for a
 * ticket under a fresh nonce, and postTicket sends the answer for that nonce to the entry page as
 * a web message. While armed, shouldOverride restricts main-frame loads; returning to the station
 * or going back disarms it.
 */
package cn.quasabex.mobile;

import android.net.Uri;
import android.webkit.WebBackForwardList;
import android.webkit.WebMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.UUID;

import org.json.JSONObject;

final class VisitorTicketFlow {
	private final ValueHolder<PageBridge> bridge;
	private final String stationUrl;
	private final String visitorEntryUrl;
	private boolean armed;
	private boolean ticketSent;
	private String pendingNonce;

	VisitorTicketFlow(String stationUrl, ValueHolder<PageBridge> bridge) {
		if (stationUrl == null || !stationUrl.matches("https://stations[.]example/sites/[1-9][0-9]{0,15}")) {
			throw new IllegalArgumentException("invalid station detail");
		}
		this.bridge = bridge;
		this.stationUrl = stationUrl;
		// site_id is the station URL's last path segment; e.g. a station URL ending /sites/42
		// gives site_id=42.
		visitorEntryUrl = "https://visitors.example/account/visitor-entry?site_id=" + Uri.parse(stationUrl).getLastPathSegment();
	}

	/**
	 * Any entry URL maps to the bare entry address and any partner personal page to the station
	 * root; other URLs pass through unchanged.
	 */
	static String toEntryUrl(String url) {
		if (isEntryUri(Uri.parse(url))) {
			return "https://visitors.example/account/visitor-entry";
		}
		return url.startsWith("https://stations.example/partner/personal/") ? "https://stations.example" : url;
	}

	private static boolean isEntryUri(Uri uri) {
		// Scheme, raw authority and path are compared exactly, so any port, user info or extra
		// path fails.
		return "https".equals(uri.getScheme()) && "visitors.example".equals(uri.getEncodedAuthority()) && "/account/visitor-entry".equals(uri.getEncodedPath());
	}

	boolean isArmed() {
		return armed;
	}

	// Asks the app page for a ticket once the visitor entry page has loaded.
	void injectTicket(WebView view, String url) {
		// Only one ticket request per arming, and only when both the loaded URL and the view's
		// current URL are the entry URL.
		if (!armed || ticketSent || !visitorEntryUrl.equals(url) || !visitorEntryUrl.equals(view.getUrl())) {
			return;
		}
		ticketSent = true;
		pendingNonce = UUID.randomUUID().toString();
		bridge.value.activity.webView.evaluateJavascript("window.wuzeVisitorTicket?.(" + JSONObject.quote(pendingNonce) + ")", null);
	}

	void postTicket(WebView view, String nonce, String ticket) {
		// The nonce is cleared on the first matching reply, so a second reply is ignored. An empty
		// ticket is sent as is; any other must be 64 lowercase hex digits.
		if (!armed || pendingNonce == null || !pendingNonce.equals(nonce) || !visitorEntryUrl.equals(view.getUrl())) {
			return;
		}
		pendingNonce = null;
		if (!ticket.isEmpty() && !ticket.matches("[0-9a-f]{64}")) {
			return;
		}
		view.postWebMessage(new WebMessage("{\"type\":\"wuze.visitor.ticket\",\"ticket\":" + JSONObject.quote(ticket) + "}"), Uri.parse("https://visitors.example"));
	}

	// The entry page may only be opened by a user GET from the station page; while armed only the entry page and partner pages may load.
	boolean shouldOverride(WebView view, WebResourceRequest request) {
		// Subframe loads are never intercepted.
		if (!request.isForMainFrame()) {
			return false;
		}
		String next = request.getUrl().toString();
		if (visitorEntryUrl.equals(next)) {
			if (!stationUrl.equals(view.getUrl()) || !request.hasGesture() || request.isRedirect() || !"GET".equals(request.getMethod())) {
				return true;
			}
			armed = true;
			pendingNonce = null;
			ticketSent = false;
			return false;
		}
		// Loading the station page again disarms the flow.
		if (next.equals(stationUrl)) {
			armed = false;
			pendingNonce = null;
			return false;
		}
		// Unarmed, only entry URLs are blocked; the exact entry URL was handled above.
		if (!armed) {
			return isEntryUri(request.getUrl());
		}
		// Any other armed navigation drops the pending nonce; only the entry URL without a query,
		// or a partner personal page on the station host, may load.
		pendingNonce = null;
		return !(isEntryUri(request.getUrl()) && request.getUrl().getEncodedQuery() == null)
			&& !("https".equals(request.getUrl().getScheme()) && "stations.example".equals(request.getUrl().getEncodedAuthority()) && request.getUrl().getEncodedPath().matches("/partner/personal/[a-f0-9]{64}"));
	}

	/**
	 * Searches history backwards for the nearest station entry and jumps by its offset, e.g.
	 * current index 5 with the station at 2 gives goBackOrForward(-3); if none is found the
	 * station page is loaded again.
	 */
	void goBackToStation(WebView view) {
		armed = false;
		pendingNonce = null;
		WebBackForwardList history = view.copyBackForwardList();
		for (int i = history.getCurrentIndex() - 1; i >= 0; i--) {
			if (stationUrl.equals(history.getItemAtIndex(i).getUrl())) {
				view.goBackOrForward(i - history.getCurrentIndex());
				return;
			}
		}
		view.loadUrl(stationUrl);
	}
}
