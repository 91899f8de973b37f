/*
 * Runs one bridge call for a request id, with the kind chosen by constructor. Kind 0 sends a
 * ticket for its nonce through the controller and answers with an empty object. Kind 1
 * performs a cancellable request and answers with its response or its error.
 */
package cn.quasabex.mobile;

import org.json.JSONObject;

public final class CallRunnable implements Runnable {
  public final int kind;
  public final JsBridge bridge;
  public final long requestId;
  public final Object data, extra;
  public CallRunnable(JsBridge bridge, long requestId, JSONObject payload, CancellableRequest request) {
    kind = 1; this.bridge = bridge; this.requestId = requestId; data = payload; extra = request;
  }
  public CallRunnable(JsBridge bridge, String nonce, String ticket, long requestId) {
    kind = 0; this.bridge = bridge; data = nonce; extra = ticket; this.requestId = requestId;
  }
  @Override public final void run() {
    switch (kind) {
      case 0: MainActivity activity = bridge.activity;
        activity.controller.sendTicket((String) data, (String) extra);
        MainActivity.postReply(activity, requestId, new JSONObject()); break;
      default: MainActivity target = bridge.activity;
        try {
          JSONObject response = MainActivity.performRequest(target,
              (JSONObject) data, (CancellableRequest) extra);
          MainActivity.postReply(target, requestId, response);
        } catch (Exception error) {
          MainActivity.postError(target, requestId, error);
        } finally {
          // Runs on success and failure alike, so the request id is removed from pendingRequests
          // however the call ends.
          target.pendingRequests.remove(requestId);
        }
    }
  }
}
