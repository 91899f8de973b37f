/*
 * One WebViewClient serves two hosts, and owner is cast to match: mode 0 serves an AccountPanel,
 * and any other mode a WebPageTask. In mode 0, each main-frame request re-checks the page against
 * the panel's navigation rules, subresources are filtered by host, and fallback runs as a Runnable
 * for the login return address. Task modes keep the page on its issuing origin until resolvedUri
 * is set. In those modes the first entry load is served by interceptRequest, and only limited GET
 * navigation is allowed.
 */
package cn.quasabex.mobile;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Locale;

final class DispatchingWebViewClient extends WebViewClient {
  final Object owner;
  final Object fallback;
  public final int mode;

  public DispatchingWebViewClient(Object owner, Object fallback, int mode) {
    this.mode = mode;
    this.owner = owner;
    this.fallback = fallback;
  }

  @Override
  public void doUpdateVisitedHistory(final WebView view, final String url, final boolean reload) {
    // History updates reach the task only in mode 1; every other mode uses the default.
    switch (mode) {
      case 1 -> ((WebPageTask) owner).notifyState(url);
      default -> super.doUpdateVisitedHistory(view, url, reload);
    }
  }

    // 页面提交或加载完成后通知对应宿主。
    @Override
    public void onPageCommitVisible(final WebView view, final String url) {
        switch (mode) {
            case 0 -> AccountPanel.dismissStatus((AccountPanel) owner);
            default -> ((WebPageTask) owner).onNavigate(url);
        }
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
        switch (mode) {
            case 0 -> AccountPanel.dismissStatus((AccountPanel) owner);
            default -> ((WebPageTask) owner).onNavigate(url);
        }
    }

    @Override
    public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
        // Mode 0 records the starting URL as the panel's current page and clears its error state
        // before any result arrives.
        switch (mode) {
            case 0 -> {
                final AccountPanel host = (AccountPanel) owner;
                host.pendingUri = Uri.parse(url);
                host.setErrorState(false);
            }
            default -> ((WebPageTask) owner).notifyState(url);
        }
    }

  @Override
  public void onReceivedError(
      final WebView view, final WebResourceRequest request, final WebResourceError err) {
    switch (mode) {
      case 0 -> {
        // Only main-frame failures change state; subresource errors are ignored.
        if (request.isForMainFrame()) ((AccountPanel) owner).setErrorState(true);
      }
      default -> {
        // Failures for URLs where isPendingUrl is true are ignored.
        if (request.isForMainFrame() && !((WebPageTask) owner).isPendingUrl(request.getUrl().toString()))
          ((WebPageTask) owner).fail("网页未加载：" + err.getDescription());
      }
    }
  }

  @Override
  public void onReceivedHttpError(
      final WebView view, final WebResourceRequest request, final WebResourceResponse res) {
    switch (mode) {
      case 0 -> {
        if (request.isForMainFrame() && res.getStatusCode() >= 400) ((AccountPanel) owner).setErrorState(true);
      }
      default -> {
        if (request.isForMainFrame() && !((WebPageTask) owner).isPendingUrl(request.getUrl().toString())) {
          final int status = res.getStatusCode();
          // 已有结果地址时，204 与 3xx 不算失败。
          final boolean responseRedirect = ((WebPageTask) owner).resolvedUri != null && ((status == 204)
              || (status >= 300 && status < 400));
          if (!responseRedirect) ((WebPageTask) owner).fail("网页返回 HTTP " + status);
        }
      }
    }
  }

  @Override
  public WebResourceResponse shouldInterceptRequest(
      final WebView view, final WebResourceRequest request) {
    switch (mode) {
      case 0 -> {
        final Uri uri = request.getUrl();
        // 主框架请求时重新判定当前页面。
        if (request.isForMainFrame()) ((AccountPanel) owner).pendingUri = AccountPanel.shouldAllowNavigation((AccountPanel) owner, uri) ? uri : null;
        final AccountPanel host = (AccountPanel) owner;
        final Uri current = host.pendingUri;
        // Partner authorize requests and iframes require an app page plus isEmbedPersonalLinks for
        // the URL and method. Other subresources pass when they target the app host or the current
        // page is on a partner host, and null lets the load proceed.
        final boolean allowed = request.isForMainFrame() ? host.pendingUri != null
            : ((AccountPanel.isNodegHost(uri) && "/partner/authorize".equals(uri.getEncodedPath())) || "iframe".equals(request.getRequestHeaders().get("Sec-Fetch-Dest")) ? AccountPanel.isAppPage(current) && AccountPanel.isEmbedPersonalLinks(uri, request.getMethod()) : AccountPanel.isSquidsHost(uri) || AccountPanel.isNodegHost(current));
        return allowed ? null
            : new WebResourceResponse("text/plain", "utf-8", HttpURLConnection.HTTP_FORBIDDEN, "Forbidden", null, null);
      }
      default -> {
        try {
          final URI target = URI.create(request.getUrl().toString());
          // Once resolvedUri is set, nothing is intercepted; before that, only same-origin GETs
          // can pass.
          if (((WebPageTask) owner).resolvedUri != null) return null;
          if ("GET".equals(request.getMethod())
              && WebTabManager.isSameOrigin(((WebPageTask) owner).startUri, target)) {
            if (request.isForMainFrame()) {
              // The first allowed main-frame load is answered by interceptRequest, not the WebView.
              if (!((WebPageTask) owner).opened && ((WebPageTask) owner).isAllowed(target))
                return ((WebPageTask) owner).interceptRequest(target);
              // While reloading to another same-origin page that is not a visit URI, the request
              // goes to the network.
              if (((WebPageTask) owner).reloading
                  && !((WebPageTask) owner).startUri.equals(target)
                  && !WebTabManager.isVisitUri(target))
                return null;
            } else if (!((WebPageTask) owner).documentOnly
                && !WebTabManager.isVisitUri(target)
                && target.getPath()
                    .toLowerCase(Locale.ROOT)
                    .matches(".*\\.(css|png|jpe?g|webp|gif|ico|woff2?|ttf|avif)$")) {
              return null;
            }
          }
          // Everything else, including a URI that fails to parse, gets the blocked response.
          return WebTabManager.blockedResponse();
        } catch (Exception ignored) {
          return WebTabManager.blockedResponse();
        }
      }
    }
  }

  @Override
  public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
    switch (mode) {
      case 0 -> {
        // Subframe navigation is allowed only from an app page to an embeddable personal link.
        if (!request.isForMainFrame())
          return !(AccountPanel.isAppPage(((AccountPanel) owner).pendingUri) && AccountPanel.isEmbedPersonalLinks(request.getUrl(), request.getMethod()));
        final Uri target = request.getUrl();
        // A tapped personal link on an app page opens through openPersonalLinks, and the current
        // page stays.
        if (request.hasGesture() && AccountPanel.isAppPage(((AccountPanel) owner).pendingUri) && AccountPanel.isPersonalPath(target)) {
          AccountPanel.openPersonalLinks(target, (AccountPanel) owner, false);
          return true;
        }
        // Exactly this address, compared as a string, runs fallback instead of navigating.
        if ("https://app.example/mobile/?return=client#login"
            .equals(target.toString())) {
          ((Runnable) fallback).run();
          return true;
        }
        return !AccountPanel.shouldAllowNavigation(((AccountPanel) owner), target);
      }
      default -> {
        // Task modes always cancel non-main-frame navigations.
        if (request.isForMainFrame()) try {
          final URI target = URI.create(request.getUrl().toString());
          // With a result address, any http GET proceeds; everything else reports a status and
          // stays.
          if (((WebPageTask) owner).resolvedUri != null) {
            if ("GET".equals(request.getMethod()) && WebTabManager.isHttpUri(target)) return false;
            ((WebPageTask) owner).reportStatus("当前任务只允许打开公开网页");
            return true;
          }
          if (!WebTabManager.isSameOrigin(((WebPageTask) owner).startUri, target)
              || !"GET".equals(request.getMethod())) {
            ((WebPageTask) owner).reportStatus("当前任务只允许访问签发站点");
            return true;
          }
          if (((WebPageTask) owner).opened || !((WebPageTask) owner).isAllowed(target)) {
            // After the entry has opened, a tapped or already-reloading GET to another same-origin
            // page that is not a visit URI proceeds and marks reloading. Any other attempt to
            // reopen the entry is refused.
            if (((WebPageTask) owner).opened && !((WebPageTask) owner).startUri.equals(target)
                && !WebTabManager.isVisitUri(target)
                && (request.hasGesture() || ((WebPageTask) owner).reloading)) {
              ((WebPageTask) owner).reloading = true;
              ((WebPageTask) owner).message = "";
              return false;
            }
            ((WebPageTask) owner).reportStatus("为避免重复记录，不能重新打开签发入口");
            return true;
          }
          // The first navigation to an allowed same-origin entry proceeds, and
          // shouldInterceptRequest then serves it.
          return false;
        } catch (Exception error) {
          ((WebPageTask) owner).reportStatus("无效的导航地址");
          return true;
        }
        else return true;
      }
    }
  }
}
