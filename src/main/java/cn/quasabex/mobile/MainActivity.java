/*
 * Hosts the single WebView that loads the bundled index.html and serves as the native side of the
 * WuzeHost bridge. JSON request descriptions are validated and routed by pickExecutor to one of
 * three thread pools. performRequest runs them over HttpURLConnection, and postReply returns the
 * answers on the UI thread through window.wuzeReply, keyed by a numeric id. pendingRequests holds
 * the in-flight CancellableRequest objects, which onDestroy cancels before the pools shut down. An
 * AccountPanel may cover the WebView; hideAccount removes it and reports the outcome to the page,
 * and lifecycle and back events are forwarded to optional page callbacks.
 */
package cn.quasabex.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/** 主窗口：WebView、标签、原生账户流程和任务状态都在这里汇合。 */
public final class MainActivity extends Activity {
  final PosterSaver resultHandler = new PosterSaver(this);
  /**
   * Package-visible default pool for requests that are neither task polls nor entry or partner
   * calls.
   */
  final ExecutorService fetchPool = Executors.newFixedThreadPool(4);

  private final ExecutorService apiPool = Executors.newFixedThreadPool(10);
  private final ExecutorService taskPool = Executors.newFixedThreadPool(5);
  WebView webView;
  FrameLayout rootLayout;
  WebTabManager controller;
  boolean visible;
  /**
   * In-flight requests by bridge id; onDestroy cancels each one.
   */
  final ConcurrentHashMap<Long, CancellableRequest> pendingRequests = new ConcurrentHashMap<>();
  boolean lightAppearance;
  // 当前打开的账户面板，关闭时销毁。
  AccountPanel accountFlow;

  /**
   * Does nothing once the activity is destroyed. The reply is serialized and then quoted again by
   * JSONObject.quote, so the page receives a JS string literal that it must parse itself, while
   * the id is inlined as a number. This must run on the UI thread, which postReply ensures.
   */
  public static void sendReply(final MainActivity act, final long id, final JSONObject reply) {
    if (!act.isDestroyed())
      act.webView.evaluateJavascript(
          "window.wuzeReply(" + id + "," + JSONObject.quote(reply.toString()) + ")", null);
  }

  static void postReply(final MainActivity act, final long id, final JSONObject reply) {
    act.runOnUiThread(new ReplyRunnable(act, id, reply));
  }

  static void postError(final MainActivity act, final long id, final Exception e) {
    final JSONObject err = new JSONObject();
    try {
      // Falls back to a fixed message when the exception has none, so the page always receives an
      // error field.
      err.put("error", e.getLocalizedMessage() == null ? "网络请求失败" : e.getLocalizedMessage());
    } catch (Exception ignored) {
    }
    postReply(act, id, err);
  }

  static void finishAccount(final MainActivity act) {
    act.hideAccount(true);
  }

  static void cancelAccount(final MainActivity act) {
    act.hideAccount(false);
  }

  // 任务轮询、入口与合作方请求、其余请求分别走各自的线程池。
  static ExecutorService pickExecutor(final MainActivity act, final JSONObject param)
      throws IOException, JSONException {
    final URL target = parseHttpUrl(param.getString("url"));
    final String kind = param.optString("kind");
    // Example: kind "api" with /v1/tasks/42 goes to taskPool. Kind "entry" with any path, or any
    // kind with /v1/partner/x, goes to apiPool. Everything else, such as kind "api" with
    // /v1/status, goes to fetchPool. A bad url throws here, before any pool is chosen.
    return "api".equals(kind) && target.getPath().startsWith("/v1/tasks/")
        ? act.taskPool
        : "entry".equals(kind) || target.getPath().startsWith("/v1/partner/")
            ? act.apiPool
            : act.fetchPool;
  }

  /**
   * Registers the connection with tracker so it can be cancelled from outside, and always
   * disconnects in finally. Redirects are not followed; the 3xx status and Location header are
   * returned instead. Requires url, method, headers and an integer limit in param, while body is
   * optional.
   */
  static JSONObject performRequest(
      final MainActivity act, final JSONObject param, final CancellableRequest tracker)
      throws IOException, JSONException {
    final URL target = parseHttpUrl(param.getString("url"));
    final HttpURLConnection conn = (HttpURLConnection) target.openConnection();
    try {
      tracker.setConnection(conn);
      conn.setInstanceFollowRedirects(false);
      conn.setUseCaches(false);
      final boolean pull =
          "api".equals(param.optString("kind"))
              && (target.getPath().equals("/v1/status")
                  || target.getPath().startsWith("/v1/tasks/"));
      // Status and task polls use 4 s connect and 6 s read timeouts so a stalled poll fails fast;
      // other requests get 10 s and 40 s.
      conn.setConnectTimeout(pull ? 4000 : 10000);
      conn.setReadTimeout(pull ? 6000 : 40000);
      conn.setRequestMethod(param.getString("method"));
      final JSONObject hdr = param.getJSONObject("headers");
      // Page headers are copied as given, except that the platform header is skipped in any letter
      // case.
      for (final Iterator<String> it = hdr.keys(); it.hasNext(); ) {
        final String k = it.next();
        // 页面 JS 不得伪装成 Android 或其它客户端。
        if (!"X-Wuze-Platform".equalsIgnoreCase(k)) conn.setRequestProperty(k, hdr.getString(k));
      }
      // 最终值由宿主写入，页面无法通过同名头覆盖。
      if ("api".equals(param.optString("kind")) && target.getPath().startsWith("/v1/"))
        conn.setRequestProperty("X-Wuze-Platform", "android");
      // Only POST sends a body, and a missing body is written as zero bytes.
      if ("POST".equals(conn.getRequestMethod())) {
        conn.setDoOutput(true);
        try (final OutputStream os = conn.getOutputStream()) {
          os.write(param.optString("body").getBytes(StandardCharsets.UTF_8));
        }
      }
      final int statusCode = conn.getResponseCode();
      // The cap is the page's limit but never above 16 MiB; a limit of zero or less makes any
      // non-empty response fail.
      final int cap = Math.min(16 * 1024 * 1024, param.getInt("limit"));
      final ByteArrayOutputStream collected = new ByteArrayOutputStream();
      try (final InputStream src =
          statusCode >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
        if (src != null) {
          final byte[] buf = new byte[16 * 1024];
          int len;
          while ((len = src.read(buf)) != -1) {
            // Checked before writing. With limit 20000, the first 16384-byte read passes and the
            // next read throws as soon as the total would exceed 20000.
            if (collected.size() + len > cap) throw new IOException("响应超过大小限制");
            collected.write(buf, 0, len);
          }
        }
      }
      // The body is decoded as UTF-8 whatever the content type. A header that is absent leaves its
      // key out, because put with null removes the key.
      return new JSONObject()
          .put("status", statusCode)
          .put("body", collected.toString("UTF-8"))
          .put("signature", conn.getHeaderField("X-Wuze-Proof"))
          .put("location", conn.getHeaderField("Location"))
          .put("contentType", conn.getContentType());
    } catch (SocketTimeoutException e) {
      // Timeouts are rewrapped with a readable message; other IO errors propagate unchanged.
      throw new IOException("连接超时，请检查网络后重试。", e);
    } finally {
      conn.disconnect();
    }
  }

  // account panel
  final void hideAccount(final boolean succeeded) {
    // Returns at once when no panel is open, so onDestroy and onBackPressed can call this
    // unconditionally.
    if (accountFlow == null) return;
    accountFlow.destroy();
    accountFlow = null;
    // Makes the WebView visible, accessible and focused again before telling the page the outcome
    // through the optional wuzeAccountReturned callback.
    webView.setVisibility(View.VISIBLE);
    webView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
    webView.requestFocus();
    webView.evaluateJavascript("window.wuzeAccountReturned?.(" + succeeded + ")", null);
  }

  private static URL parseHttpUrl(final String s) throws IOException {
    final URL u = new URL(s);
    // Accepts only http and https without user info; a malformed string also ends in IOException,
    // since MalformedURLException is one.
    if (u.getUserInfo() != null || !("http".equals(u.getProtocol()) || "https".equals(u.getProtocol())))
      throw new IOException("无效网址");
    return u;
  }

  @Override
  protected final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Forwards every activity result to resultHandler without checking the request code.
    resultHandler.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public final void onBackPressed() {
    if (accountFlow != null) {
      // With a panel open, back first navigates inside it and closes it as cancelled when it
      // cannot go back.
      if (!accountFlow.tryGoBack()) hideAccount(false);
      return;
    }
    // Otherwise the page decides. The callback gets "true" only when wuzeBack exists and returns
    // exactly true; any other result falls through to default back handling unless the activity is
    // finishing or destroyed.
    webView.evaluateJavascript(
        "window.wuzeBack?.() === true",
        result -> {
          if (!isFinishing() && !isDestroyed() && !"true".equals(result)) super.onBackPressed();
        });
  }

  @SuppressWarnings("SetJavaScriptEnabled")
  @Override
  public final void onCreate(final Bundle b) {
    super.onCreate(b);
    // 仅调试包开启 WebView 远程调试。
    if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
      WebView.setWebContentsDebuggingEnabled(true);
    final int chrome = 0xff111418;
    webView = new WebView(this);
    webView.setBackgroundColor(chrome);
    final WebSettings ws = webView.getSettings();
    ws.setJavaScriptEnabled(true);
    ws.setDomStorageEnabled(true);
    // Content URIs and cross-file access from file URLs stay disabled, even though the page itself
    // is loaded from a file URL.
    ws.setAllowContentAccess(false);
    ws.setAllowFileAccessFromFileURLs(false);
    ws.setAllowUniversalAccessFromFileURLs(false);
    webView.setWebViewClient(new PageClient(this, 0));
    webView.addJavascriptInterface(new JsBridge(this), "WuzeHost");
    rootLayout = new FrameLayout(this);
    rootLayout.addView(webView, new FrameLayout.LayoutParams(-1, -1));
    setContentView(rootLayout);
    controller = new WebTabManager(this, rootLayout, new PageBridge(this));
    // Loaded after the bridge and clients are installed, so WuzeHost exists when the page starts
    // running.
    webView.loadUrl("file:///android_asset/index.html");
  }

  @Override
  public final void onDestroy() {
    // Cancels in-flight requests before the pools are interrupted. It then closes the panel and
    // tabs and removes the bridge before destroying the WebView.
    for (final CancellableRequest request : pendingRequests.values())
      request.cancel();
    fetchPool.shutdownNow();
    apiPool.shutdownNow();
    taskPool.shutdownNow();
    hideAccount(false);
    controller.closeAll();
    webView.removeJavascriptInterface("WuzeHost");
    webView.destroy();
    super.onDestroy();
  }

  // 可见性变化时通知页面。
  @Override
  public final void onStart() {
    super.onStart();
    visible = true;
    if (webView != null)
      webView.evaluateJavascript("window.wuzeVisibility?.(true)", null);
  }

  @Override
  public final void onStop() {
    visible = false;
    // Leaving the foreground always drops the keep-screen-on flag, regardless of who set it.
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    super.onStop();
    webView.evaluateJavascript("window.wuzeVisibility?.(false)", null);
  }
}
