/*
 * Ties a save result back to the bridge request that asked for it. An error message is posted as
 * an IOException error for that request id, and success is posted as a reply object {"saved":
 * saved}.
 */
package cn.quasabex.mobile;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class SaveCallback {
	public final JsBridge bridge;
	public final long requestId;
	public SaveCallback(JsBridge bridge, long requestId) {
		this.bridge = bridge;
		this.requestId = requestId;
	}
	public final void complete(String error, boolean saved) {MainActivity activity = bridge.activity;if (error != null) {MainActivity.postError(activity, requestId, new IOException(error));} else {JSONObject object = new JSONObject();try {object.put("saved", saved);} catch (JSONException ignored) {}MainActivity.postReply(activity, requestId, object);}}
}
