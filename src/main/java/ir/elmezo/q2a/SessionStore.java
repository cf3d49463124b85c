/*
 * Keeps the signed-in user's id, handle, token and avatar URL in a private SharedPreferences file
 * named by a string resource, plus a first-run flag. saveUser writes all four user values
 * together, and saving empty strings makes isLoggedIn return false.
 */
package ir.elmezo.q2a;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionStore {
    private SharedPreferences prefs;
    public SessionStore(Context context) {
        prefs = context.getSharedPreferences(context.getString(R.string.pref_file), Context.MODE_PRIVATE);
    }
    public boolean isLoggedIn() {
        String userid = prefs.getString("userid", "");
        String handle = prefs.getString("handle", "");
        String token = prefs.getString("token", "");
        // A session counts only when id, handle and token are all non-empty and the token is
        // exactly 34 characters long.
        if (userid.equals("") || handle.equals("") || token.equals("") || token.length() != 34) {
            return false;
        } else {
            return true;
        }
    }

    public boolean isDisabled() {
        return false;
    }
    String getHandle() {
        return prefs.getString("handle", "");
    }
    String getImg() {
        return prefs.getString("img", "");
    }
    public boolean isFirstRun() {
        // Returns true on the first call only, because the stored flag is switched to false before
        // the method returns.
        boolean first = prefs.getBoolean("first_run", true);
        if (first) {
            prefs.edit().putBoolean("first_run", false).apply();
        }
        return first;
    }
    public String getUserId() {
        return prefs.getString("userid", "");
    }
    public String getToken() {
        return prefs.getString("token", "");
    }
    void setImg(String img) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("img", img);
        editor.apply();
    }
    public void saveUser(String userid, String handle, String token, String img) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("userid", userid);
        editor.putString("handle", handle);
        editor.putString("token", token);
        editor.putString("img", img);
        editor.apply();
    }
}
