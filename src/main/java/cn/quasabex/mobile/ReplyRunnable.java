/*
 * Carries one reply step for a request id. The JsBridge constructor (kind 0) saves the payload's
 * png string through the activity's result handler, with a SaveCallback bound to the same id. The
 * MainActivity constructor (kind 1) sends the payload as the reply.
 */
package cn.quasabex.mobile;

import org.json.JSONObject;

/** Runnable that either saves a PNG or delivers a reply, chosen by kind. */
public final class ReplyRunnable implements Runnable {
  public final int kind;
  public final Object target;
  public final long requestId;
  public final JSONObject payload;
  public ReplyRunnable(JsBridge bridge, JSONObject payload, long requestId) {
    kind = 0; target = bridge; this.payload = payload; this.requestId = requestId;
  }
  public ReplyRunnable(MainActivity activity, long requestId, JSONObject payload) {
    kind = 1; target = activity; this.requestId = requestId; this.payload = payload;
  }
  @Override public final void run() {
    switch (kind) {
      case 0: JsBridge bridge = (JsBridge) target;
        bridge.activity.resultHandler.savePoster(payload.optString("png"),
            new SaveCallback(bridge, requestId)); break;
      default: MainActivity.sendReply((MainActivity) target, requestId, payload); break;
    }
  }
}
