/*
 * Runs one of three deferred actions. Kind 0 calls cancelAccount on a MainActivity target. Kind 1
 * passes a PageClient's owner to a static MainActivity method. Any other kind reloads a
 * WebPageTask's page.
 */
package cn.quasabex.mobile;

import android.webkit.WebSettings;

/** Runnable that performs one of several actions, chosen by kind. */
public final class TaskRunnable implements Runnable {
  public final int kind;
  public final Object target;
  public TaskRunnable(Object target, int kind) { this.kind = kind; this.target = target; }
  @Override public final void run() {
    switch (kind) {
      case 0: MainActivity.cancelAccount((MainActivity) target); break;
      case 1: MainActivity.finishAccount((MainActivity) ((PageClient) target).owner); break;
      default:
        WebPageTask task = (WebPageTask) target;
        // Closed tasks are skipped; otherwise JavaScript and network images are enabled again
        // before the page URI loads.
        if (!task.closed) {
          WebSettings settings = task.webView.getSettings();
          settings.setJavaScriptEnabled(true);
          settings.setBlockNetworkImage(false);
          task.webView.loadUrl(task.resolvedUri.toString());
        }
        break;
    }
  }
}
