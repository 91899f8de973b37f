/*
 * Handles one session request for a bridge call; the kind is chosen only by constructor argument
 * order. Action before requestId gives kind 0, which loads, clears or saves the stored session and
 * posts the reply or error for the id. requestId first gives kind 1, which hands the command to
 * the controller.
 */
package cn.quasabex.mobile;

import java.io.IOException;

import org.json.JSONObject;

public final class SessionRunnable implements Runnable {
  public final int kind;
  public final JsBridge bridge;
  public final JSONObject params;
  public final long requestId;
  public final String action;

  public SessionRunnable(JsBridge bridge, String action, long requestId, JSONObject params) {
    kind = 0;
    this.bridge = bridge;
    this.action = action;
    this.requestId = requestId;
    this.params = params;
  }

  public SessionRunnable(JsBridge bridge, long requestId, String action, JSONObject params) {
    kind = 1;
    this.bridge = bridge;
    this.requestId = requestId;
    this.action = action;
    this.params = params;
  }

  @Override public final void run() {
    switch (kind) {
      case 0:
        MainActivity activity = bridge.activity;
        try {
          SessionStore store = new SessionStore(activity);
          JSONObject reply;
          if ("sessionLoad".equals(action)) {
            reply = store.load();
          } else if ("sessionClear".equals(action)) {
            store.clear();
            reply = new JSONObject();
          } else {
            if (!store.save(params.optString("token"), params.optString("username"))) {
              MainActivity.postError(activity, requestId,
                  new IOException("无法保存登录状态"));
              // A failed save posts its own error and returns, so no success reply follows.
              return;
            }
            reply = new JSONObject();
          }
          MainActivity.postReply(activity, requestId, reply);
        } catch (Exception error) {
          MainActivity.postError(activity, requestId, error);
        }
        break;
      default:
        bridge.activity.controller.handleCommand(requestId, action, params);
    }
  }
}
