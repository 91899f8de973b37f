/*
 * Runs one issued page in a locked-down WebView and fetches its HTML directly with
 * HttpURLConnection instead of letting the WebView load it. interceptRequest runs the network
 * side: it checks redirects and content, caps the size, and hands its results back by posting
 * PageAction or TaskRunnable to the WebView thread. onNavigate then checks each main-document URL,
 * and on first arrival it answers the waiting query id with postReply. fail answers that id with
 * postError instead. pendingArrival is the one-shot link between query and answer, and whichever
 * path runs first zeroes it. After opening, handleCommand and canNavigateBy allow reload, back and
 * forward only to same-origin public pages.
 */
package cn.quasabex.mobile;

import android.net.Uri;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

    /**
     * 承载单个任务签发网页及其 WebView。
     */
    
final class WebPageTask {
        /**
         * Throws if url or clean is missing or unparsable, if the start scheme is not http or
         * https, or if the two URLs fail the isSameOrigin check. Only startUri's scheme is tested;
         * cleanUri is checked only through origin.
         */
        WebPageTask(WebTabManager owner, String taskKey, JSONObject request, long queryId) throws Exception {
            this.owner = owner;
            this.taskKey = taskKey;
            startUri = new URI(request.getString("url"));
            cleanUri = new URI(request.getString("clean"));
            if (!Arrays.asList("http", "https").contains(startUri.getScheme())
                    || !WebTabManager.isSameOrigin(startUri, cleanUri)) {
                throw new Exception("任务地址无效");
            }
            documentOnly = request.optBoolean("documentOnly", true);
            // earlyArrivalId keeps the query id only when earlyArrival is true and is 0
            // otherwise. pendingArrival always starts as the query id, and 0 later means the query
            // was already answered.
            earlyArrivalId = request.optBoolean("earlyArrival") ? queryId : 0;
            pendingArrival = queryId;
            webView = new WebView(owner.activity);
            WebSettings settings = webView.getSettings();
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setJavaScriptEnabled(false);
            settings.setDomStorageEnabled(false);
            settings.setSupportMultipleWindows(false);
            // Only layout "desktop" turns on both wide viewport and overview mode; a missing or
            // different value leaves both off.
            settings.setUseWideViewPort("desktop".equals(request.optString("layout")));
            settings.setLoadWithOverviewMode("desktop".equals(request.optString("layout")));
            settings.setTextZoom(request.optInt("zoom", 100));
            // documentOnly defaults to true, which blocks network images.
            settings.setBlockNetworkImage(documentOnly);
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.setDownloadListener(new DownloadStartListener(this));
            webView.setWebViewClient(new DispatchingWebViewClient(this, owner, 1));
        }

        void onNavigate(String url) {
            // Ignores calls after this task has been replaced in or removed from owner.tabs, and
            // ignores null URLs.
            if (owner.tabs.get(taskKey) != this || url == null) return;
            try {
                URI uri = URI.create(url);
                // Before opening, after a station page has set resolvedUri, any URI passing
                // isHttpUri is accepted; otherwise the URI must pass isAllowed. After opening, no
                // scope check is made here.
                if (!opened && (resolvedUri != null ? !WebTabManager.isHttpUri(uri) : !isAllowed(uri))) {
                    fail("主文档跳转超出签发范围");
                    return;
                }
                if (!opened && pendingArrival != 0) {
                    // 经门站解析后，离开门站和任务站点才算到达
                    boolean ready = resolvedUri != null
                                    ? !(WebTabManager.isPartnerPersonalUri(uri)
                                            || WebTabManager.isSameOrigin(startUri, uri))
                                    : uri.equals(lastPageUri);
                    if (!ready) return;
                    JSONObject message = new JSONObject();
                    // Only a partner start URI needs a visit record in the reply; other tasks
                    // reply with an empty JSON object.
                    if (WebTabManager.isPartnerPersonalUri(startUri)) {
                        if (visitRecord == null) {
                            fail("示例平台未返回本次访问回执");
                            return;
                        }
                        message = visitRecord.toJson();
                    }
                    // opened is set and pendingArrival cleared before posting, so a later
                    // navigation or fail cannot answer the same query twice.
                    opened = true;
                    long requestId = pendingArrival;
                    pendingArrival = 0;
                    MainActivity.postReply(owner.host.activity, requestId, message);
                }
                notifyState(url);
            } catch (Exception error) {
                // Catches URI.create rejecting a malformed URL, as well as failures from building
                // or posting the reply.
                fail("网页地址无效");
            }
        }

        boolean isAllowed(URI uri) {
            if (startUri.equals(uri)) return true;
            boolean singleVisitTask =
                    Uri.parse(startUri.toString()).getQueryParameters("visit_id").size() == 1
                    && !startUri.equals(cleanUri) && WebTabManager.isSameOrigin(startUri, uri)
                    && uri.getFragment() == null
                    && (cleanUri.equals(uri) || (uri.getRawPath() != null
                            && uri.getRawPath().matches("/g/[a-f0-9]{64}") && uri.getRawQuery() == null));
            return singleVisitTask;
        }

        void close() {
            // closed is set before reading activeConnection, while interceptRequest stores the
            // connection before reading closed. Either close sees the connection or the fetch sees
            // closed. Disconnecting unblocks a read in progress.
            closed = true;
            HttpURLConnection active = activeConnection;
            if (active != null) active.disconnect();
        }

        void reportStatus(String text) {
            // The message is kept, so every later notifyState also carries it.
            message = text;
            notifyState(webView.getUrl());
        }

        void fail(String text) {
            // While a query waits, the failure goes to that query as an IOException; afterwards it
            // becomes a status message, but only for the task still registered under taskKey.
            if (pendingArrival != 0) {
                long requestId = pendingArrival;
                pendingArrival = 0;
                MainActivity.postError(owner.host.activity, requestId, new IOException(text));
            } else if (owner.tabs.get(taskKey) == this) {
                reportStatus(text);
            }
        }

        WebResourceResponse interceptRequest(URI uri) {
            synchronized (seenUris) {
                // A repeated URI is blocked, and so is any third distinct URI. This allows the
                // start page plus one redirect or station target.
                if (!seenUris.add(uri) || seenUris.size() > 2) return WebTabManager.blockedResponse();
            }
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) uri.toURL().openConnection();
                activeConnection = connection;
                if (closed) return WebTabManager.blockedResponse();
                connection.setUseCaches(false);
                // Redirects are not followed automatically, so each Location can be checked below.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(40000);
                connection.setRequestProperty("Accept", "text/html");
                // 不支持解压时不能接受压缩响应
                connection.setRequestProperty("Accept-Encoding", "identity");
                if (WebTabManager.isPartnerPersonalUri(uri)) {
                    // 以主文档导航的方式请求门站页面
                    connection.setRequestProperty("Sec-Fetch-Mode", "navigate");
                    connection.setRequestProperty("Sec-Fetch-Dest", "document");
                    connection.setRequestProperty("Sec-Fetch-User", "?1");
                }
                int status = connection.getResponseCode();
                if (status >= 300 && status < 400) {
                    String location = connection.getHeaderField("Location");
                    URI next = location == null ? null : uri.resolve(location);
                    // Only startUri may redirect, and only to a different URI that passes
                    // isAllowed. The WebView gets an empty 204 while PageAction loads the target
                    // on its own thread, and pendingUri records the source.
                    if (!startUri.equals(uri) || next == null || startUri.equals(next) || !isAllowed(next)) {
                        throw new IOException("任务网页跳转超出签发范围");
                    }
                    pendingUri = uri;
                    webView.post(new PageAction(this, next, 0));
                    return new WebResourceResponse("text/plain", "UTF-8", 204, "No Content", Collections.emptyMap(),
                            null);
                }
                String contentType = connection.getContentType();
                // Only the part before ';' is compared. For example, "text/html; charset=gbk"
                // passes, while "application/xhtml+xml" or a missing type fails.
                if (status < 200 || status >= 300 || contentType == null
                        || !contentType.split(";", 2)[0].trim().equalsIgnoreCase("text/html")) {
                    throw new IOException("站点未返回 HTML 网页（HTTP " + status + "）");
                }
                // The declared length is checked first. An unknown length of -1 passes here and is
                // limited by the read loop.
                if (connection.getContentLengthLong() > 2L * 1024 * 1024) {
                    throw new IOException("任务网页超过大小限制");
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream stream = connection.getInputStream()) {
                    byte[] buffer = new byte[16384];
                    int len;
                    while ((len = stream.read(buffer)) != -1) {
                        // Example: with 2,090,000 bytes buffered, a 16,384-byte read makes
                        // 2,106,384, which is over 2,097,152 and throws. A close during the read
                        // also stops it here.
                        if (closed || body.size() + len > 2 * 1024 * 1024) {
                            throw new IOException("网页已关闭或超过大小限制");
                        }
                        body.write(buffer, 0, len);
                    }
                }
                Map<String, String> headers = new HashMap<>();
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                    // Set-Cookie is not passed on. The length and framing headers are dropped
                    // because the body is served again fully buffered and uncompressed. Repeated
                    // headers are joined with ", ".
                    if (header.getKey() != null && !Arrays.asList("set-cookie", "content-length", "content-encoding",
                            "transfer-encoding", "connection").contains(header.getKey().toLowerCase(Locale.ROOT))) {
                        headers.put(header.getKey(), String.join(", ", header.getValue()));
                    }
                }
                // Example: text/html; charset="UTF-8" gives UTF-8. Without a charset the encoding
                // stays null.
                Matcher charset = Pattern.compile("(?i)charset=\\s*[\"']?([a-z0-9._-]+)").matcher(contentType);
                String encoding = charset.find() ? charset.group(1) : null;
                byte[] html = body.toByteArray();
                // A station page is decoded as UTF-8 whatever its charset, and is never shown. Its
                // resolved address is stored and the WebView gets an empty 204.
                if (WebTabManager.isPartnerPersonalUri(uri)) {
                    // 从门站页面解析出实际要打开的地址
                    resolvedUri = URI.create(WebTabManager.resolveStationUrl(
                            new String(html, StandardCharsets.UTF_8), taskKey, new ValueHolder<>(this)));
                    webView.post(new TaskRunnable(this, 2));
                    pendingUri = uri;
                    return new WebResourceResponse("text/plain", "UTF-8", 204, "No Content", Collections.emptyMap(),
                            null);
                }
                // onNavigate uses this to tell when the WebView has reached the page served here.
                lastPageUri = uri;
                return new WebResourceResponse("text/html", encoding, status, "OK", headers,
                        new ByteArrayInputStream(html));
            } catch (Exception error) {
                // Every failure, including timeouts and the scope checks above, is passed to fail
                // on the WebView thread through PageAction kind 1.
                webView.post(new PageAction(this, error, 1));
                return WebTabManager.blockedResponse();
            } finally {
                // Runs on every return path, so the connection is always released and close cannot
                // disconnect a finished request. A later fetch's connection, such as a redirect's, is
                // left for close.
                if (connection != null) connection.disconnect();
                if (activeConnection == connection) activeConnection = null;
            }
        }

        boolean isPendingUrl(String url) {
            // An unset pendingUri never matches, because String.valueOf gives "null". After
            // station resolution, every partner or start-origin URL also counts as pending.
            if (url.equals(String.valueOf(pendingUri))) return true;
            if (resolvedUri == null) return false;
            try {
                URI uri = URI.create(url);
                return WebTabManager.isPartnerPersonalUri(uri) || WebTabManager.isSameOrigin(startUri, uri);
            } catch (Exception error) {
                return false;
            }
        }

        void handleCommand(String command) {
            // All commands are refused until onNavigate has marked the page opened.
            if (!opened) {
                reportStatus("请等待站点打开");
                return;
            }
            if ("reload".equals(command)) {
                URI current = URI.create(webView.getUrl());
                // Reload is refused on visit URIs and on startUri, so the recording address is
                // never requested again.
                if (WebTabManager.isVisitUri(current) || startUri.equals(current)) {
                    reportStatus("这个地址用于记录访问，不能重复刷新");
                } else {
                    reloading = true;
                    webView.reload();
                }
                return;
            }
            // Any command other than reload or back moves forward one step.
            int direction = "back".equals(command) ? -1 : 1;
            if (!canNavigateBy(direction)) {
                reportStatus("没有可以安全返回的公开页面");
                return;
            }
            reloading = true;
            webView.goBackOrForward(direction);
        }

        void notifyState(String currentUrl) {
            // A null current URL, such as before the first load, is reported as startUri.
            owner.host.notifyPage(taskKey, currentUrl == null ? startUri.toString() : currentUrl, canNavigateBy(-1),
                    canNavigateBy(1), message);
        }

        /**
         * Checks the history entry step places from the current one. It is allowed only if it is
         * in range, same origin, not startUri and not a visit URI. Example: with history
         * [startUri, A] at index 1, step -1 reaches startUri and gives false. An unparsable entry
         * also gives false.
         */
        boolean canNavigateBy(int step) {
            WebBackForwardList history = webView.copyBackForwardList();
            int index = history.getCurrentIndex() + step;
            if (index < 0 || index >= history.getSize()) return false;
            try {
                URI target = URI.create(history.getItemAtIndex(index).getUrl());
                return WebTabManager.isSameOrigin(startUri, target) && !startUri.equals(target)
                        && !WebTabManager.isVisitUri(target);
            } catch (Exception ignored) {
                return false;
            }
        }

        final WebTabManager owner;
        final WebView webView;
        final URI startUri;
        final URI cleanUri;
        final String taskKey;
        final boolean documentOnly;
        final long earlyArrivalId;
        /**
         * These volatile fields are written on the request thread in interceptRequest and read on
         * the WebView thread.
         */
        volatile URI resolvedUri;
        volatile URI pendingUri;
        volatile boolean opened;
        volatile boolean closed;
        long pendingArrival;
        volatile boolean reloading;
        /**
         * Guarded by its own lock, because requests can be intercepted on several threads.
         */
        private final HashSet<URI> seenUris = new HashSet<>();
        volatile URI lastPageUri;
        volatile ArrivalTicket visitRecord;
        private volatile HttpURLConnection activeConnection;
        String message = "";
    }
