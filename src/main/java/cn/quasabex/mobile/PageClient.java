/*
 * Handles WebView callbacks for two owners, chosen by kind: kind 0 guards a MainActivity's main
 * page and kind 1 reports and filters navigation for a WebTabManager. In kind 0 a link never
 * navigates the WebView itself. Recognised links open an AccountPanel, a few download and wallet
 * links go to an external app, and everything else is dropped. In kind 1 history, start and finish
 * events of the manual WebView go to the host through notifyPage, and loading defers to the
 * visitor flow when one is set.
 */
package cn.quasabex.mobile;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

/** WebViewClient for the main page (kind 0) and the manual tab pages (kind 1). */
final class PageClient extends WebViewClient {
  public final int kind;
  final Object owner;
  public PageClient(Object owner, int kind) { this.kind = kind; this.owner = owner; }
  private void reportNavigation(WebView view, String url) {
    WebTabManager tabs = (WebTabManager) owner;
    // Other WebViews owned by the manager, and null URLs, report nothing.
    if (view == tabs.manualWebView && url != null) {
      // With a visitor flow, toEntryUrl translates the reported URL, Back is offered while the
      // flow is armed even without history, and Forward is always reported false.
      tabs.host.notifyPage(WebTabManager.MANUAL_TAB, tabs.visitorFlow != null
          ? tabs.visitorFlow.toEntryUrl(url) : url, view.canGoBack()
          || tabs.visitorFlow != null && tabs.visitorFlow.isArmed(),
          tabs.visitorFlow == null && view.canGoForward(), "");
    }
  }
  @Override public final void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
    switch (kind) {
      case 1: reportNavigation(view, url); break;
      default: super.doUpdateVisitedHistory(view, url, isReload); break;
    }
  }
  @Override public final void onPageFinished(WebView view, String url) {
    switch (kind) {
      case 1:
        WebTabManager tabs = (WebTabManager) owner;
        // The ticket is injected before the finish is reported, only into the manual WebView and
        // only while a visitor flow exists.
        if (view == tabs.manualWebView && tabs.visitorFlow != null) tabs.visitorFlow.injectTicket(view, url);
        reportNavigation(view, url);
        break;
      default: super.onPageFinished(view, url); break;
    }
  }
  @Override public final void onPageStarted(WebView view, String url, Bitmap favicon) {
    switch (kind) {
      case 1: reportNavigation(view, url); break;
      default: super.onPageStarted(view, url, favicon); break;
    }
  }
  @Override
  public final boolean shouldOverrideUrlLoading(
      WebView view, WebResourceRequest request) {
    switch (kind) {
      case 0:
        // String.valueOf turns a null current URL into "null", which never equals the welcome
        // asset.
        String current = String.valueOf(view.getUrl());
        boolean welcome = "file:///android_asset/index.html".equals(current.split("#", 2)[0]);
        // Ticket URLs are allowed only while the welcome asset is showing, whatever its fragment;
        // every other URL needs a user gesture. For example, a tapped invite link passes and a
        // script-driven redirect does not.
        boolean allow = !request.getUrl().toString().matches(
            "https://squids[.]top/account/partner#app-ticket=[a-f0-9]{64}")
            ? request.hasGesture() : welcome;
        if (request.isForMainFrame() && allow) {
          String url = request.getUrl().toString();
          // Ticket URLs open the account panel as they are; known links map to app pages.
          if (!url.matches("https://squids[.]top/account/partner#app-ticket=[a-f0-9]{64}")) {
            switch (url) {
              case "https://squids.top/mobile/#register": url = "https://squids.top/mobile/?client=app#register"; break;
              case "https://squids.top/account/invite": url = "https://squids.top/mobile/?page=invite&client=app"; break;
              case "https://squids.top/account/orders": url = "https://squids.top/mobile/?page=orders&client=app"; break;
              case "https://squids.top/account/#profile": url = "https://squids.top/mobile/?client=app#account"; break;
              case "https://squids.top/account/partner": url = "https://squids.top/mobile/?client=app#partner-auth"; break;
              case "https://squids.top/account/licenses": url = "https://squids.top/mobile/?page=licenses&client=app"; break;
              case "https://squids.top/account/#recharge": url = "https://squids.top/mobile/?client=app#recharge"; break;
              case "https://squids.top/account/join": url = "https://squids.top/mobile/?page=join&client=app"; break;
              case "https://squids.top/account/#records": url = "https://squids.top/mobile/?client=app#recharge-records"; break;
              case "https://squids.top/account/faq": url = "https://squids.top/mobile/?client=app#faq"; break;
              case "https://squids.top/mobile/#login": url = "https://squids.top/mobile/?client=app#login"; break;
              // Unknown links end as null and fall through to the external-open check below.
              default: url = null; break;
            }
          }
          if (url != null) {
            MainActivity activity = (MainActivity) owner;
            // A second panel is never stacked: while accountFlow is set, the request is dropped.
            // The main WebView is hidden and removed from accessibility so that only the panel is
            // read.
            if (activity.accountFlow == null) {
              activity.webView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
              activity.webView.setVisibility(View.INVISIBLE);
              activity.accountFlow = new AccountPanel(activity, activity.rootLayout, url, activity.lightAppearance,
                  new TaskRunnable(activity, 0), new TaskRunnable(this, 1));
            }
          } else {
            url = request.getUrl().toString();
            // Only the exact download file names, with an optional three-part version, and the one
            // wallet URL leave the app; other links are ignored.
            if (url.matches("https://squids[.]top/downloads/wuze-(android(-[0-9]+[.][0-9]+[.][0-9]+)?[.]apk|ios(-[0-9]+[.][0-9]+[.][0-9]+)?-unsigned[.]ipa)")
                || "https://nodeg.vip/mobile/#/pages/workspace/index?screen=wallet".equals(url)) {
              try {
                ((MainActivity) owner).startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl())
                    .addCategory(Intent.CATEGORY_BROWSABLE));
              } catch (ActivityNotFoundException ignored) {
                // With no app to handle the intent, a short toast reports it instead of the
                // exception escaping.
                Toast.makeText((MainActivity) owner, "系统无法打开此链接", Toast.LENGTH_SHORT).show();
              }
            }
          }
        }
        // Always true, so a link never navigates the main WebView itself.
        return true;
      default:
        // Non-http links are swallowed; http links load normally unless the visitor flow claims
        // them.
        if (!WebTabManager.isHttpUrl(request.getUrl())) return true;
        WebTabManager tabs = (WebTabManager) owner;
        return tabs.visitorFlow != null && tabs.visitorFlow.shouldOverride(view, request);
    }
  }
}
