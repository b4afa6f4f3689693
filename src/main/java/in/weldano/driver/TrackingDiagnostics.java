/*
 * Builds a plain-text troubleshooting report from the values JourneyLocationService keeps in the
 * "tracking" preferences. It adds live checks of the battery-optimization exemption and the
 * service's running flag, and on Android 11 and later the latest process exit since tracking
 * started. stopped records stop_reason and stopped_at and is called from the service's pause and
 * onDestroy.
 */
package in.weldano.driver;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

final class TrackingDiagnostics {
    /**
     * True when the app is exempt from battery optimization; the report shows this as screen-off
     * battery access.
     */
    static boolean screenOffAllowed(Context context) {
        return ((PowerManager)
            context.getSystemService(Context.POWER_SERVICE))
            .isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * Both values go into the preferences the service reads, so onDestroy sees a recorded reason
     * and skips its generic one.
     */
    static void stopped(Context context, String reason) {
        context.getSharedPreferences("tracking", Context.MODE_PRIVATE).edit()
            .putString("stop_reason", reason)
            .putLong("stopped_at", System.currentTimeMillis()).apply();
    }

    /**
     * Zero is the default for missing keys and prints "Not yet recorded" instead of a formatted
     * epoch time.
     */
    static String time(long ms) {
        return ms > 0L ? DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
            .format(new Date(ms)) : "Not yet recorded";
    }

    static String details(Context context) {
        SharedPreferences values = context.getSharedPreferences("tracking", Context.MODE_PRIVATE);
        StringBuilder text = new StringBuilder();
        text.append("Driver ").append(BuildConfig.VERSION_NAME).append(" · Android ").append(Build.VERSION.RELEASE)
            .append("\nScreen-off battery access: ").append(screenOffAllowed(context) ? "Allowed" : "Restricted")
            .append("\nTracking service: ").append(JourneyLocationService.running ? "Running" : "Not running")
            .append("\nLast server update: ").append(time(values.getLong("last_success", 0L)))
            .append("\nLast service check: ").append(time(values.getLong("heartbeat", 0L)))
            .append("\nLast status: ").append(values.getString("status", "Not yet recorded"))
            .append("\nStop reason: ").append(values.getString("stop_reason", "No stop reason recorded"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                // Asks for at most one record for this package, the most recent exit.
                List<ApplicationExitInfo> exits = ((ActivityManager)
                    context.getSystemService(Context.ACTIVITY_SERVICE))
                    .getHistoricalProcessExitReasons(context.getPackageName(), 0, 1);
                // Only report an exit that happened after this journey's tracking started.
                if (!exits.isEmpty() && values.getLong("started_at", 0L) > 0L
                    && exits.get(0).getTimestamp() >= values.getLong("started_at", 0L)) {
                    ApplicationExitInfo exit = exits.get(0);
                    text.append("\nLast process exit: ").append(time(exit.getTimestamp()))
                        .append(" · reason ").append(exit.getReason());
                    if (exit.getDescription() != null) text.append(" · ")
                        .append(exit.getDescription());
                }
            } catch (RuntimeException ignored) {
                // A failure of the system query becomes a line in the report instead of losing the
                // whole text.
                text.append("\nProcess-exit details unavailable on this phone.");
            }
        }
        return text.toString();
    }
}
