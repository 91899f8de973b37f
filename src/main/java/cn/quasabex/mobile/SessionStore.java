/*
 * Persists the login token and username in private shared preferences and returns them only when
 * both match strict formats. The token must be 64 lowercase hex characters, and the name 3 to 64
 * letters, digits, underscores, dots or hyphens.
 */
package cn.quasabex.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/** 登录状态的持久化。 */
final class SessionStore {
  private final SharedPreferences prefs;

  SessionStore(final Context c) {
    prefs = c.getApplicationContext().getSharedPreferences("wuze-session", Context.MODE_PRIVATE);
  }

  void clear() {
    // commit writes synchronously, so the removal is stored when clear returns.
    prefs.edit().remove("token").remove("username").commit();
  }

  JSONObject load() throws JSONException {
    final String token = prefs.getString("token", "");
    final String username = prefs.getString("username", "");
    // Missing or malformed values yield an empty object, never a partial one.
    return TOKEN.matcher(token).matches() && NAME.matcher(username).matches()
        ? new JSONObject().put("token", token).put("username", username)
        : new JSONObject();
  }

  /**
   * Returns false without writing on null or malformed input; otherwise it returns commit's
   * result.
   */
  boolean save(final String token, final String username) {
    if (token == null
        || username == null
        || !TOKEN.matcher(token).matches()
        || !NAME.matcher(username).matches()) return false;
    return prefs.edit().putString("token", token).putString("username", username).commit();
  }

  private static final java.util.regex.Pattern TOKEN =
      java.util.regex.Pattern.compile("^[a-f0-9]{64}$");
  private static final java.util.regex.Pattern NAME =
      java.util.regex.Pattern.compile("^[A-Za-z0-9_.-]{3,64}$");
}
