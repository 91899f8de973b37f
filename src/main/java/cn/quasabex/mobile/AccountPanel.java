/*
 * Builds a full-screen account page over the activity's container: a header with a title and a
 * back button, a WebView, and a rounded status panel laid over the top of the WebView. The URL
 * decides the mode. A partner URL carrying a 64-hex app ticket is a binding page, which changes
 * the user agent, adds a status row, makes retry run the loadFailed callback, disables history
 * back and limits navigation to three exact URLs. The static predicates judge URIs for the WebView
 * clients. setErrorState and dismissStatus toggle the panel and do nothing once destroy has set
 * destroyed.
 */
package cn.quasabex.mobile;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/** Full-screen account page shown over the main WebView. */
final class AccountPanel {
  private final Activity activity;
  private final FrameLayout container;
  private final String url;
  private final boolean isBinding;
  private final int background;
  private final int panelColor;
  private final int textColor;
  private final LinearLayout root;
  private final WebView webView;
  private final LinearLayout statusPanel;
  private final TextView errorView;
  private final Button retryButton;
  /**
   * Set only by destroy, and checked by setErrorState and dismissStatus so that late calls do not
   * touch released views.
   */
  boolean destroyed;
  /**
   * Once the user dismisses the binding banner, it stays hidden on later non-error setErrorState
   * calls.
   */
  private boolean bannerDismissed;
  private boolean showError;
  volatile Uri pendingUri;
  AccountPanel(MainActivity activity, FrameLayout container, String url, boolean light,
               TaskRunnable close, TaskRunnable loadFailed) {
    this.activity = activity;
    this.container = container;
    this.url = url;
    // Matches the whole string, including a fragment of exactly 64 lowercase hex characters; any
    // query or trailing text makes the page a normal one.
    isBinding = url.matches("https://squids[.]top/account/partner#app-ticket=[a-f0-9]{64}");
    background = light ? 0xFFF5F2EE : 0xFF141416;
    panelColor = light ? 0xFFFFFDFA : 0xFF1D1E22;
    textColor = light ? 0xFF251D1A : 0xFFF0F0F2;
    root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(background);
    FrameLayout header = new FrameLayout(activity);
    root.addView(header, new LinearLayout.LayoutParams(
        MATCH_PARENT, dp(60)));
    String title = isBinding ? "站屿访问者账号" : titleFor(url);
    TextView titleView = createLabel(title, 20);
    titleView.setGravity(Gravity.CENTER);
    titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    titleView.setAccessibilityHeading(true);
    header.addView(titleView, new FrameLayout.LayoutParams(
        WRAP_CONTENT, MATCH_PARENT, Gravity.CENTER));
    Button back = createButton("‹");
    back.setTextSize(26);
    back.setMinWidth(0);
    back.setPadding(0, 0, 0, 0);
    back.setContentDescription("返回客户端");
    FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(
        dp(44), dp(44), Gravity.CENTER_VERTICAL | Gravity.START);
    backParams.setMarginStart(dp(16));
    header.addView(back, backParams);
    back.setOnClickListener(new RunOrDismissListener(close, 0));
    FrameLayout frame = new FrameLayout(activity);
    // A height of 0 with weight 1 lets the frame take all the vertical space left below the 60 dp
    // header.
    root.addView(frame, new LinearLayout.LayoutParams(
        MATCH_PARENT, 0, 1));
    webView = new WebView(activity);
    webView.setBackgroundColor(background);
    // Binding pages get the theme appended to the default user agent, for example ending in
    // WuzeBinding/dark when light is false.
    if (isBinding) {
      webView.getSettings().setUserAgentString(
          webView.getSettings().getUserAgentString()
              + " WuzeBinding/" + (light ? "light" : "dark"));
    }
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setDomStorageEnabled(true);
    webView.getSettings().setAllowContentAccess(false);
    webView.getSettings().setAllowFileAccess(false);
    // With multiple windows supported, window-open requests reach PopupChromeClient instead of
    // loading in this WebView.
    webView.getSettings().setSupportMultipleWindows(true);
    webView.setWebChromeClient(new PopupChromeClient(this));
    frame.addView(webView, new FrameLayout.LayoutParams(
        MATCH_PARENT, MATCH_PARENT));
    statusPanel = new LinearLayout(activity);
    GradientDrawable panel = new GradientDrawable();
    panel.setColor(panelColor);
    panel.setCornerRadius(dp(16));
    statusPanel.setBackground(panel);
    statusPanel.setPadding(dp(16), dp(14), dp(16), dp(14));
    statusPanel.setOrientation(LinearLayout.VERTICAL);
    // A polite live region makes screen readers announce the error text and retry button when they
    // become visible.
    statusPanel.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    if (isBinding) {
      LinearLayout status = new LinearLayout(activity);
      TextView label = createLabel("绑定状态", 16);
      label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
      status.addView(label, new LinearLayout.LayoutParams(
          0, WRAP_CONTENT, 1));
      status.addView(createLabel("—", 16));
      statusPanel.addView(status);
    }
    errorView = createLabel("账户页面加载失败，请检查网络。", 15);
    statusPanel.addView(errorView);
    retryButton = createButton("重新加载");
    LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(44));
    retryParams.topMargin = dp(12);
    statusPanel.addView(retryButton, retryParams);
    // Retry on binding pages defers to the loadFailed callback; other pages reload their starting
    // URL in place.
    retryButton.setOnClickListener(new LaunchClickListener(this, loadFailed, url));
    FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(
        MATCH_PARENT, WRAP_CONTENT);
    statusParams.setMargins(dp(16), dp(12), dp(16), 0);
    // Added after the WebView, so the panel draws on top of it with a 12 dp top margin rather than
    // pushing it down.
    frame.addView(statusPanel, statusParams);
    // Sets the starting visibility before any load: the WebView shows, the error text and retry
    // button hide, and the panel shows only on binding pages.
    setErrorState(false);
    webView.setWebViewClient(new DispatchingWebViewClient(this, close, 0));
    // The panel is attached to the container before loadUrl starts the first request.
    container.addView(root, new FrameLayout.LayoutParams(MATCH_PARENT,
        MATCH_PARENT));
    webView.loadUrl(url);
  }
  /** Runs the callback on binding pages, otherwise loads the given URL. */
  public static void runOrLoad(AccountPanel panel, Runnable callback, String url) {
    // Binding pages never reload their own URL here; the callback decides what happens.
    if (panel.isBinding) callback.run();
    else panel.webView.loadUrl(url);
  }
  /** Whether the URI is the app's mobile page or the partner page. */
  static boolean isAppPage(Uri uri) {
    String path;
    // The assignment inside the condition keeps path non-null for the comparisons. The encoded
    // authority must equal the host exactly, so a port or user info fails, while query and
    // fragment are not checked.
    return uri != null && (path = uri.getEncodedPath()) != null
        && ("https".equals(uri.getScheme()) && "squids.top".equals(uri.getEncodedAuthority()))
        && ("/mobile".equals(path) || "/mobile/".equals(path) || "/account/partner".equals(path));
  }
  /** Opens a full-screen dialog WebView; loads the URI unless told not to. */
  static WebView openPersonalLinks(Uri uri, AccountPanel panel, boolean canLoad) {
    Dialog dialog = new Dialog(panel.activity, android.R.style.Theme_Material_NoActionBar);
    LinearLayout page = new LinearLayout(panel.activity);
    page.setOrientation(LinearLayout.VERTICAL);
    page.setBackgroundColor(panel.background);
    Button back = panel.createButton("‹  返回个人链接");
    back.setOnClickListener(new RunOrDismissListener(dialog, 1));
    page.addView(back, new LinearLayout.LayoutParams(
        WRAP_CONTENT, panel.dp(48)));
    WebView child = new WebView(panel.activity);
    child.getSettings().setJavaScriptEnabled(true);
    child.getSettings().setDomStorageEnabled(true);
    child.getSettings().setAllowContentAccess(false);
    child.getSettings().setAllowFileAccess(false);
    // canLoad is also passed to TaskPageClient; this method loads the URI itself only when canLoad
    // is false.
    child.setWebViewClient(new TaskPageClient(uri, panel, canLoad));
    page.addView(child, new LinearLayout.LayoutParams(
        MATCH_PARENT, 0, 1));
    dialog.setContentView(page);
    // Back steps through the dialog WebView's history when it has any; otherwise the dialog
    // handles it.
    dialog.setOnKeyListener(new BackKeyListener(child));
    // Teardown order: stop loading, detach the WebView from the page, then destroy it once it is
    // out of the view tree.
    dialog.setOnDismissListener(new DialogDismissListener(child, page));
    dialog.show();
    if (!canLoad) child.loadUrl(uri.toString());
    // The returned WebView is destroyed by the dismiss listener, so it is usable only while the
    // dialog is open.
    return child;
  }
  /** Whether the account WebView may navigate to the given URI. */
  static boolean shouldAllowNavigation(AccountPanel panel, Uri uri) {
    String url = panel.url;
    // Binding mode compares whole strings, so only the bare partner page, its #app-personal
    // fragment or the exact starting ticket URL pass; the scheme and host checks below are not
    // reached.
    if (url.matches("https://squids[.]top/account/partner#app-ticket=[a-f0-9]{64}")) {
      return "https://squids.top/account/partner".equals(uri.toString())
          || "https://squids.top/account/partner#app-personal".equals(uri.toString())
          || url.equals(uri.toString());
    }
    if (!"https".equals(uri.getScheme())) return false;
    String path = uri.getEncodedPath();
    // On the nodeg host any fragment rejects the URI. The authorize path passes only without a
    // display parameter. Otherwise only /login qualifies, and only when its single next value is
    // itself a valid authorize URL without display.
    if ("nodeg.vip".equals(uri.getEncodedAuthority()) && uri.getEncodedFragment() == null) {
      if ("/partner/authorize".equals(path)) {
        return !uri.getQueryParameterNames().contains("display") && isValidAuthorize(uri);
      }
      // getQueryValue returns "" when next is missing or repeated, and "" fails the startsWith
      // test.
      String next = getQueryValue(uri, "next");
      return "/login".equals(path) && next.startsWith("/partner/authorize?")
          && !Uri.parse(next).getQueryParameterNames().contains("display")
          && isValidAuthorize(Uri.parse(next));
    }
    // Other hosts are rejected. On the squids host only the listed paths pass, with query and
    // fragment left unchecked.
    if (!"squids.top".equals(uri.getEncodedAuthority()) || path == null) return false;
    switch (path) {
      case "/mobile":
      case "/mobile/":
      case "/account/":
      case "/account/partner":
      case "/account/partner/callback":
      case "/account/licenses":
      case "/account/orders":
      case "/account/join":
      case "/account/faq":
      case "/account/tutorials":
      case "/account/invite":
        return true;
      default:
        return false;
    }
  }
  /**
   * Same host test as isAppPage but with no path check and no null guard, so uri must not be null.
   */
  static boolean isSquidsHost(Uri uri) {
    return "https".equals(uri.getScheme()) && "squids.top".equals(uri.getEncodedAuthority());
  }
  /** Embedded personal-links authorization request sent with GET or POST. */
  static boolean isEmbedPersonalLinks(Uri uri, String method) {
    // Any other method, such as PUT or HEAD, returns false before the query is read.
    if (!("GET".equals(method) || "POST".equals(method))
        || !isNodegHost(uri)) return false;
    // All three checks read single-valued parameters, so a repeated display or scope parameter
    // fails.
    return "embed".equals(getQueryValue(uri, "display"))
        && "personal_links".equals(getQueryValue(uri, "scope"))
        && isValidAuthorize(uri);
  }
  static boolean isNodegHost(Uri uri) {
    return uri != null && "https".equals(uri.getScheme())
        && "nodeg.vip".equals(uri.getEncodedAuthority());
  }
  static boolean isPersonalPath(Uri uri) {
    // Requires a bare path: any query or fragment fails, and the last segment must be exactly 64
    // lowercase hex characters.
    return isNodegHost(uri) && uri.getEncodedQuery() == null
        && uri.getEncodedFragment() == null
        && uri.getEncodedPath().matches("/partner/personal/[a-f0-9]{64}");
  }
  private static boolean isValidAuthorize(Uri uri) {
    // Every parameter must appear exactly once. Client, response type, redirect and S256 method
    // are fixed values; code_challenge must be 43 base64url characters and state 64 lowercase hex.
    return "/partner/authorize".equals(uri.getEncodedPath())
        && uri.getEncodedFragment() == null
        && "wuze".equals(getQueryValue(uri, "client_id"))
        && "code".equals(getQueryValue(uri, "response_type"))
        && "https://squids.top/account/partner/callback".equals(
            getQueryValue(uri, "redirect_uri"))
        && "S256".equals(getQueryValue(uri, "code_challenge_method"))
        && getQueryValue(uri, "code_challenge").matches("[a-zA-Z0-9_-]{43}")
        && getQueryValue(uri, "state").matches("[a-f0-9]{64}");
  }
  private static String getQueryValue(Uri uri, String key) {
    List<String> values = uri.getQueryParameters(key);
    // A single occurrence returns the decoded value; zero or several return "", which then fails
    // every equality and pattern test that uses it.
    return values.size() == 1 ? values.get(0) : "";
  }
  void setErrorState(boolean error) {
    // After destroy the WebView has been released, so the call does nothing.
    if (destroyed) return;
    showError = error;
    // INVISIBLE rather than GONE keeps the WebView's space in the frame while the error panel
    // covers it.
    webView.setVisibility(error ? View.INVISIBLE : View.VISIBLE);
    errorView.setVisibility(error ? View.VISIBLE : View.GONE);
    retryButton.setVisibility(error ? View.VISIBLE : View.GONE);
    // The panel shows for any error, and on binding pages also as a banner until dismissStatus
    // runs; for example, binding with bannerDismissed true and error false gives GONE.
    statusPanel.setVisibility(error || (isBinding && !bannerDismissed) ? View.VISIBLE : View.GONE);
  }
  static void dismissStatus(AccountPanel panel) {
    // A visible error is never dismissed here, so the retry button stays reachable.
    if (!panel.showError && !panel.destroyed) {
      panel.bannerDismissed = true;
      panel.statusPanel.setVisibility(View.GONE);
    }
  }

  private static String titleFor(String url) {
    Uri uri = Uri.parse(url);
    // The page query parameter wins over the fragment: ?page=orders&client=app gives orders,
    // ?client=app#faq gives faq, and a URL with neither gets the default title.
    String path = uri.getQueryParameter("page");
    if (path == null) path = uri.getFragment();
    if (path == null) path = "";
    switch (path) {
      case "orders": return "查询授权订单";
      case "licenses": return "授权与直属账号";
      case "join": return "开通授权";
      case "invite": return "接受邀请";
      case "faq": return "常见问题";
      case "recharge": return "USDT 充值";
      case "recharge-records": return "充值记录";
      case "login": return "登录账号";
      case "register": return "注册账号";
      case "partner-auth": return "站屿访问者账号";
      default: return "账户中心";
    }
  }

  private TextView createLabel(String text, int sizeSp) {
    TextView view = new TextView(activity);
    view.setText(text);
    view.setTextSize(sizeSp);
    view.setTextColor(textColor);
    return view;
  }

  private Button createButton(String label) {
    Button button = new Button(activity);
    button.setAllCaps(false);
    button.setText(label);
    button.setTextColor(textColor);
    button.setTextSize(15);
    button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    button.setPadding(dp(16), 0, dp(16), 0);
    // A corner radius of 22 dp is half the 44 dp height used for the back and retry buttons, which
    // gives rounded pill ends.
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(panelColor);
    drawable.setCornerRadius(dp(22));
    // Removing the state list animator drops the default press elevation change, leaving only the
    // ripple.
    button.setStateListAnimator(null);
    // With a null mask the ripple is bounded by the rounded content drawable.
    button.setBackground(new RippleDrawable(
        ColorStateList.valueOf(0x33FFFFFF), drawable, null));
    return button;
  }

  private int dp(int value) {
    // Converts dp to pixels with rounding; at density 2.75, dp(44) is 121 px and dp(16) is 44 px.
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }
  boolean tryGoBack() {
    // Returns whether Back was consumed. Binding pages never step back in history, so the caller
    // handles Back for them.
    if (!isBinding && webView.canGoBack()) {
      webView.goBack();
      return true;
    }
    return false;
  }

  void destroy() {
    // Set first so that setErrorState and dismissStatus ignore any call that arrives during
    // teardown.
    destroyed = true;
    container.removeView(root);
    webView.stopLoading();
    ((FrameLayout) webView.getParent()).removeView(webView);
    webView.destroy();
  }
}
