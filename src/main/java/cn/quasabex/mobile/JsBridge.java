/*
 * Entry point for messages from page JavaScript. send parses a JSON envelope of id, action and
 * payload and routes it by action. UI work is posted with runOnUiThread because these interface
 * methods are called off the UI thread. Session storage goes to fetchPool. http goes to the
 * executor picked from the payload. Malformed messages and any failure while routing are dropped
 * without a reply.
 */
package cn.quasabex.mobile;

import android.webkit.JavascriptInterface;

import java.util.concurrent.Executor;

import org.json.JSONObject;

final class JsBridge {
	final MainActivity activity;
	JsBridge(MainActivity activity) {this.activity = activity;}
	/**
	 * The http request is put in pendingRequests before it is executed, so a later cancel message
	 * that names its id can find it even while it is still queued. Example:
	 * {"id":9,"action":"cancel","payload":{"requestId":4}} cancels the http call sent with id 4.
	 */
	@JavascriptInterface
	public void send(String data) {JSONObject payload;long id;String action;try {JSONObject object = new JSONObject(data);payload = object.getJSONObject("payload");id = object.getLong("id");action = object.getString("action");} catch (Exception ignored) {return;}try {if ("cancel".equals(action)) {CancellableRequest request = activity.pendingRequests.get(payload.getLong("requestId"));if (request != null) {request.cancel();}} else if ("savePoster".equals(action)) {activity.runOnUiThread(new ReplyRunnable(this, payload, id));} else if ("visitorTicket".equals(action)) {String request = payload.getString("request");String ticket = payload.getString("ticket");activity.runOnUiThread(new CallRunnable(this, request, ticket, id));} else if ("sessionLoad".equals(action) || "sessionSave".equals(action) || "sessionClear".equals(action)) {activity.fetchPool.submit(new SessionRunnable(this, action, id, payload));} else if (action.startsWith("page")||"browse".equals(action)) {activity.runOnUiThread(new SessionRunnable(this, id, action, payload));} else if ("http".equals(action)) {Executor executor;try {executor = MainActivity.pickExecutor(activity, payload);} catch (Exception exception) {MainActivity.postError(activity, id, exception);return;}CancellableRequest request = new CancellableRequest();activity.pendingRequests.put(id, request);executor.execute(new CallRunnable(this, id, payload, request));}} catch (Exception ignored) {}}
	
	/**
	 * Mode 0 here and mode 1 below select the palette and screen-on branches of WindowStyleTask.
	 */
	@JavascriptInterface
	public void setLightAppearance(boolean light) {activity.runOnUiThread(new WindowStyleTask(this, light, 0));}
	@JavascriptInterface
	public void setTaskScreenOn(boolean enabled) {activity.runOnUiThread(new WindowStyleTask(this, enabled, 1));}
}
