/*
 * Keeps the driver's bearer token in the app's private "session" preferences, which the backup
 * rules leave out of backups.
 */
package in.weldano.driver;

import android.content.Context;
import android.content.SharedPreferences;

final class TokenStore {
    private static SharedPreferences values(Context context) {
        return context.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    static String read(Context context) { return values(context).getString("token", null); }

    static void save(Context context, String token) { values(context).edit().putString("token", token).apply(); }

    static void clear(Context context) { values(context).edit().remove("token").apply(); }
}
