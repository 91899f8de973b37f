/*
 * Calls the page script's window.wuzePage with the page name, URL, back and forward flags, and
 * state. JSONObject.quote turns each string into a valid JS literal, and the optional call does
 * nothing when the function is absent.
 */
package cn.quasabex.mobile;

import org.json.JSONObject;

/** Reports the currently loaded page to the main WebView's script. */
final class PageBridge {
  final MainActivity activity;
  PageBridge(MainActivity activity) { this.activity = activity; }

  public final void notifyPage(String page, String url, boolean canGoBack,
      boolean canGoForward, String state) {
    activity.webView.evaluateJavascript(
        "window.wuzePage?.(" + JSONObject.quote(page) + ","
            + JSONObject.quote(url) + "," + canGoBack + "," + canGoForward + ","
            + JSONObject.quote(state) + ")", null);
  }
}
