/*
 * Helpers shared by the Robolectric tests. A WebView shadow records evaluated scripts and posted
 * web messages. send plays the page's side of the bridge, and reply and awaitReply read the answer
 * back out of the recorded scripts. Other helpers walk the view tree, fake WebResourceRequests as
 * the engine would pass them, and run a loopback HTTP server for the host's outgoing requests.
 */
package cn.quasabex.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** Shared helpers: the WebView engine's part, a loopback server and the page's side of the bridge. */
final class TestSupport {
	/**
	 * A 64-character lower-case hex value that the tests use wherever a token, ticket or state of
	 * that shape is needed.
	 */
	static final String HEX = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

	/** Keeps every script a WebView evaluated and every web message it posted. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		final List<String> scripts = new ArrayList<>();
		final List<String> messages = new ArrayList<>();
		@Implementation
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			// The parent shadow is still called so that getLastEvaluatedJavascript and its
			// callback keep working alongside the full list.
			super.evaluateJavascript(script, callback);
			scripts.add(script);
		}
		@Implementation
		protected void postWebMessage(WebMessage message, Uri targetOrigin) {
			// Messages are only recorded as "data to origin", which is the exact form the
			// visitor-ticket test compares against.
			messages.add(message.getData() + " to " + targetOrigin);
		}
	}

	static RecordingWebView recorded(WebView view) {
		return Shadow.extract(view);
	}

	static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * The payload is spliced in raw, so callers must pass valid JSON text.
	 */
	static void send(MainActivity activity, long id, String action, String payload) {
		((JsBridge) shadowOf(activity.webView).getJavascriptInterface("WuzeHost"))
			.send("{\"id\":" + id + ",\"action\":\"" + action + "\",\"payload\":" + payload + "}");
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// Idling the main looper runs tasks posted by background threads. The 5 ms sleep gives
		// those threads time between checks.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
		}
		throw new AssertionError("timed out");
	}

	/** The latest reply the page got for id through window.wuzeReply, or null. */
	static JSONObject reply(MainActivity activity, long id) {
		// The trailing comma keeps id 1 from matching replies for 12 and above.
		String prefix = "window.wuzeReply(" + id + ",";
		List<String> scripts = recorded(activity.webView).scripts;
		for (int i = scripts.size() - 1; i >= 0; i--) {
			String script = scripts.get(i);
			if (script.startsWith(prefix)) {
				try {
					// The argument is a quoted JSON string. JSONTokener unquotes it, the result is
					// parsed again as an object, and the length minus one drops the closing
					// parenthesis.
					return new JSONObject((String) new JSONTokener(script.substring(prefix.length(), script.length() - 1)).nextValue());
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
		}
		return null;
	}

	static JSONObject awaitReply(MainActivity activity, long id) throws InterruptedException {
		await(() -> reply(activity, id) != null);
		return reply(activity, id);
	}

	/**
	 * Depth-first search that includes the root itself, with results in child order.
	 */
	static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root)) found.add(type.cast(root));
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
		}
		return found;
	}

	/** The open account panel's WebView: the one in the root layout beside the main WebView. */
	static WebView panelView(MainActivity activity) {
		for (WebView view : views(activity.rootLayout, WebView.class)) if (view != activity.webView) return view;
		return null;
	}

	/** A request as the WebView engine hands it to a client. */
	static WebResourceRequest request(String url, boolean mainFrame, boolean gesture, String method, Map<String, String> headers) {
		// isRedirect is always false. Callers choose the main-frame flag, the gesture flag, the
		// method and the headers, which may be null.
		return new WebResourceRequest() {
			public Uri getUrl() {return Uri.parse(url);}
			public boolean isForMainFrame() {return mainFrame;}
			public boolean isRedirect() {return false;}
			public boolean hasGesture() {return gesture;}
			public String getMethod() {return method;}
			public Map<String, String> getRequestHeaders() {return headers;}
		};
	}

	static WebResourceRequest tap(String url) {
		return request(url, true, true, "GET", new HashMap<>());
	}

	/** A loopback HTTP server on an ephemeral port; stop it with stop(0). */
	static HttpServer serve(HttpHandler handler) throws Exception {
		// Port 0 lets the system pick a free port, which base() reads back. A backlog of 0 means
		// the default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", handler);
		server.start();
		return server;
	}

	static void respond(HttpExchange exchange, int status, String type, byte[] body) throws java.io.IOException {
		if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
		// -1 tells HttpExchange that there is no body; otherwise the exact length is declared up
		// front.
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	static String base(HttpServer server) {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}
}
