/*
 * Lets a cancel message abort an HTTP call from another thread. Both methods lock this instance,
 * so a cancel and the attaching of a connection cannot interleave.
 */
package cn.quasabex.mobile;

import java.io.IOException;
import java.net.HttpURLConnection;

final class CancellableRequest {
	private boolean cancelled;
	private HttpURLConnection connection;
	/**
	 * If cancel came first, attaching a connection throws, so the caller stops before using it.
	 */
	final synchronized void setConnection(HttpURLConnection connection) throws IOException {if (cancelled) throw new IOException("请求已取消");this.connection = connection;}
	final synchronized void cancel() {cancelled = true;HttpURLConnection current = connection;if (current != null) current.disconnect();}
}
