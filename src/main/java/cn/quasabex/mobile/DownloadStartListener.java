/*
 * Treats any download the WebView starts as a failure of the owning WebPageTask, giving fail a
 * fixed message and ignoring the URL and other download details.
 */
package cn.quasabex.mobile;

import android.webkit.DownloadListener;

public final class DownloadStartListener implements DownloadListener {
	public final WebPageTask host;
	public DownloadStartListener(WebPageTask host) {
		this.host = host;
	}
	@Override
	public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {host.fail("任务站点返回了下载文件");}
}
