package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyvazo.gumione.Constants;

/**
 * Static access to the app's preferences, kept in the same file as the settings screen and
 * AppPreferences ("<package>_preferences"). init must run before the getters and setters; each
 * init also reloads the server address setting ("server_host") into Constants.serverHost.
 */
public class PrefsStore {
	public static final String KEY_SERVER_HOST = "server_host";
	public static final String DEFAULT_SERVER_HOST = "203.0.113.10";

	/**
	 * Null until init, so any getter or putter called earlier throws NullPointerException.
	 */
	protected static SharedPreferences prefs = null;

	public static synchronized void init(Context context) {
		// The application context keeps this static field from holding on to an activity.
		prefs = context.getApplicationContext().getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		// The default applies only when the key has never been stored.
		Constants.serverHost = prefs.getString(KEY_SERVER_HOST, DEFAULT_SERVER_HOST);
	}

	public static boolean getBoolean(String key, boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}

	public static void putBoolean(String key, boolean value) {
		// commit writes before returning, so the value is on disk when the call ends.
		prefs.edit().putBoolean(key, value).commit();
	}

	public static int getInt(String key, int defValue) {
		return prefs.getInt(key, defValue);
	}

	public static void putInt(String key, int value) {
		prefs.edit().putInt(key, value).commit();
	}
}
