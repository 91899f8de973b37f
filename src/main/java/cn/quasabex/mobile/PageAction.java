/*
 * Runnable posted to a WebPageTask's WebView: kind 0 loads the URI payload and any other kind
 * reports the exception payload as a failure. Once the task is closed, it does nothing.
 */
package cn.quasabex.mobile;

import java.io.Serializable;
import java.net.URI;

    /**
     * 在 WebView 线程执行页面操作：发起导航或报告失败。
     */
    
public final class PageAction implements Runnable {
        public PageAction(WebPageTask task, Serializable payload, int kind) {
            this.task = task;
            this.payload = payload;
            this.kind = kind;
        }

        @Override
        public final void run() {
            if (kind == 0) {
                URI uri = (URI) payload;
                if (!task.closed) task.webView.loadUrl(uri.toString());
            } else {
                Exception e = (Exception) payload;
                // An exception with a null message is still reported, using the fixed not-loaded
                // text.
                if (!task.closed) task.fail(e.getMessage() == null ? "网页未加载" : e.getMessage());
            }
        }

        public final int kind;
        public final Serializable payload;
        public final WebPageTask task;
    }
