/*
 * Runs a foreground location service for one journey: it registers GPS and network updates, keeps
 * the newest fresh fix, and uploads it through Api on one worker thread, with at most one upload
 * in flight and at least 15 seconds between dispatches. A main-thread recovery runnable repeats
 * every 15 seconds: it writes a heartbeat, then re-sends a still-fresh cached fix or re-registers
 * providers. Status, timestamps and stop reasons go to the "tracking" preferences that
 * TrackingDiagnostics reads, and every stop goes through pause, which records a reason before
 * stopSelf.
 */
package in.weldano.driver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class JourneyLocationService extends Service implements LocationListener {
    private static final int NOTICE = 21;
    private static final String CHANNEL = "journey-location";
    /**
     * It is static so TrackingDiagnostics can read it. It is set true only after updates are
     * registered and false at the start of onDestroy, and queued uploads and the recovery loop
     * stand down when it is false.
     */
    static volatile boolean running;

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Held from dispatch until the upload task finishes, so at most one upload is queued or
     * running.
     */
    private final AtomicBoolean sending = new AtomicBoolean();
    private final Handler recovery = new Handler(Looper.getMainLooper());
    private LocationManager manager;
    private PowerManager.WakeLock trackingWakeLock;
    private ConnectivityManager connectivity;
    /**
     * Copy of the newest fresh fix, kept so recoverTracking can send it again when no new fix
     * arrives.
     */
    private Location latestFix;
    private long journeyId;
    private long lastAttempt;
    private long lastProviderRequest;

    /**
     * A stored 0 means no upload has succeeded for this journey, since the preferences are cleared
     * when the journey changes.
     */
    private String lastShared() {
        long ms = getSharedPreferences("tracking", MODE_PRIVATE).getLong("last_success", 0L);
        if (ms == 0L) return "not yet sent";
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(ms));
    }

    /**
     * The reason is written before stopSelf so onDestroy finds stop_reason and keeps it instead of
     * writing its generic message.
     */
    private void pause(String reason) {
        TrackingDiagnostics.stopped(this, reason); status(reason); stopSelf();
    }

    private boolean fresh(Location location) {
        return TrackingHealth.fresh(SystemClock.elapsedRealtimeNanos(),
            location.getElapsedRealtimeNanos(), location.getAccuracy());
    }

    /**
     * Throws SecurityException without precise location, and callers turn that into pause. Old
     * registrations are removed first so repeated calls don't stack listeners, and each existing
     * GPS or network provider is registered at a 15-second minimum interval with no distance
     * limit. Returns true if at least one registration succeeded.
     */
    private boolean requestUpdates() {
        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) throw new SecurityException("Precise location is required");
        lastProviderRequest = SystemClock.elapsedRealtime();
        manager.removeUpdates(this);
        boolean found = false;
        for (String provider : new String[]{
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (!manager.getAllProviders().contains(provider)) continue;
            try {
                manager.requestLocationUpdates(
                    provider, 15_000, 0, this);
                found = true;
            } catch (IllegalArgumentException ignored) {
            }
        }
        return found;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    private Notification notice(String text) {
        PendingIntent open = PendingIntent.getActivity(this, 0,
            new Intent(this, MainActivity.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.bus_icon)
            .setContentTitle("Bus journey location is active")
            .setContentText(text).setContentIntent(open).setOngoing(true)
            .setOnlyAlertOnce(true).setCategory(Notification.CATEGORY_SERVICE).build();
    }

    /**
     * Saves the text for diagnostics and reposts the notification under the same id, which
     * replaces its text.
     */
    private void status(String text) {
        getSharedPreferences("tracking", MODE_PRIVATE).edit().putString("status", text).apply();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
            .notify(NOTICE, notice(text));
    }

    @Override public void onCreate() {
        super.onCreate();
        NotificationChannel channel = new NotificationChannel(
            CHANNEL, "Journey location", NotificationManager.IMPORTANCE_LOW);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
            .createNotificationChannel(channel);
        manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
        trackingWakeLock = power.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":journey");
        // Not reference counted, so each timed acquire from recoverTracking refreshes one lock and
        // a single release in onDestroy frees it.
        trackingWakeLock.setReferenceCounted(false);
        connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        try { connectivity.registerDefaultNetworkCallback(networkCallback); }
        catch (RuntimeException ignored) {}
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent there is no journey id; each early exit returns START_NOT_STICKY so
        // Android does not restart the service for it.
        if (intent == null) {
            pause("Android restarted tracking without a journey. Tap Resume tracking.");
            return START_NOT_STICKY;
        }
        long selected = intent.getLongExtra("journey", 0L);
        if (selected <= 0L || TokenStore.read(this) == null) {
            pause("Journey or sign-in session unavailable. Reopen the app.");
            return START_NOT_STICKY;
        }
        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            pause("Precise location permission is required. Tap Resume tracking.");
            return START_NOT_STICKY;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTICE, notice("Waiting for a GPS position…"),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTICE, notice("Waiting for a GPS position…"));
            }
        } catch (SecurityException exception) {
            pause("Android blocked starting location tracking. Keep the app visible and tap Resume tracking.");
            return START_NOT_STICKY;
        }
        // The same journey is already running, so the current registrations are kept and only a
        // recovery pass runs.
        if (running && journeyId == selected) {
            recovery.post(recoverTracking);
            return START_REDELIVER_INTENT;
        }
        journeyId = selected;
        boolean started = false;
        try { started = requestUpdates(); } catch (SecurityException exception) {
            pause("Location permission changed. Open the app."); return START_NOT_STICKY; }
        if (!started) {
            pause("No location provider available. Enable phone location and resume tracking.");
            return START_NOT_STICKY;
        }
        running = true;
        // Switching journeys clears every tracking value: with journey 7 stored and 9 selected,
        // journey 7's last success, status and started_at are dropped before the new values are
        // written.
        if (getSharedPreferences("tracking", MODE_PRIVATE).getLong("journey", 0L) != journeyId)
            getSharedPreferences("tracking", MODE_PRIVATE).edit().clear().apply();
        // started_at survives restarts of the same journey, and diagnostics use it to show only
        // process exits after tracking began.
        if (!getSharedPreferences("tracking", MODE_PRIVATE).contains("started_at"))
            getSharedPreferences("tracking", MODE_PRIVATE).edit()
                .putLong("started_at", System.currentTimeMillis()).apply();
        getSharedPreferences("tracking", MODE_PRIVATE).edit()
            .putLong("journey", journeyId).apply();
        // Clearing the old reason lets onDestroy tell whether this run stopped with a recorded
        // reason.
        getSharedPreferences("tracking", MODE_PRIVATE).edit()
            .remove("stop_reason").remove("stopped_at").apply();
        status("Waiting for a fresh GPS position. Tap to open the app.");
        recovery.post(recoverTracking);
        return START_REDELIVER_INTENT;
    }

    @Override public void onLocationChanged(Location location) {
        long now = SystemClock.elapsedRealtime();
        if (!running || !fresh(location)) return;
        latestFix = new Location(location);
        // Every fresh fix is cached, but a fix is sent only when 15 s have passed since the last
        // dispatch and no upload is running. After a send at 100,000 ms, a fix at 110,000 ms is
        // only cached and one at 116,000 ms is sent. The time test comes first, so a fix that is
        // too early never takes the flag.
        if (now - lastAttempt < 15_000 || !sending.compareAndSet(false, true)) return;
        lastAttempt = now;
        // Captured so that an upload queued for one journey is dropped, or its result is not
        // reported, if the journey changes meanwhile.
        long taskJourney = journeyId;
        worker.execute(() -> {
            try {
                // Freshness is checked again because the task may have waited in the queue.
                if (!running || journeyId != taskJourney || !fresh(location)) return;
                JSONObject body = new JSONObject()
                    .put("latitude", location.getLatitude())
                    .put("longitude", location.getLongitude())
                    .put("accuracy", Math.round(location.getAccuracy()));
                Api.request(this, "POST", "/journey/" + taskJourney + "/location", body);
                if (running && journeyId == taskJourney) {
                    getSharedPreferences("tracking", MODE_PRIVATE).edit()
                        .putLong("last_success", System.currentTimeMillis()).apply();
                    status("Location shared " + lastShared()
                        + " · ±" + Math.round(location.getAccuracy()) + " m");
                }
            } catch (Api.Failure error) {
                if (!running || journeyId != taskJourney) return;
                status("Upload interrupted. Last server update: "
                    + lastShared() + ". " + error.getMessage());
                if (error.endsTracking()) pause("Server stopped tracking (HTTP "
                    + error.status + "): " + error.getMessage());
            } catch (Exception ignored) {
                if (running && journeyId == taskJourney) status("No connection. Retrying automatically. Last server update: "
                    + lastShared());
            } finally { sending.set(false); }
        });
    }

    @Override public void onProviderDisabled(String provider) {
        status("Phone location unavailable. Check location settings.");
    }

    @Override public void onProviderEnabled(String provider) {
        status("Location enabled. Waiting for a new position.");
        recovery.post(recoverTracking);
    }

    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override public void onDestroy() {
        // Cleared first so upload tasks and the recovery loop stop reporting; the generic reason
        // is written only if pause recorded none.
        running = false;
        if (!getSharedPreferences("tracking", MODE_PRIVATE).contains("stop_reason")) {
            TrackingDiagnostics.stopped(this,
                "Tracking service stopped. Android did not provide an in-app reason; open Tracking details.");
        }
        recovery.removeCallbacksAndMessages(null);
        if (trackingWakeLock != null && trackingWakeLock.isHeld()) trackingWakeLock.release();
        if (connectivity != null) {
            try { connectivity.unregisterNetworkCallback(networkCallback); }
            catch (RuntimeException ignored) {}
        }
        if (manager != null) manager.removeUpdates(this);
        worker.shutdown(); stopForeground(STOP_FOREGROUND_REMOVE); super.onDestroy();
    }

    private final ConnectivityManager.NetworkCallback networkCallback =
        new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) {
                recovery.post(recoverTracking);
            }
        };

    private final Runnable recoverTracking = new Runnable() {
        @Override public void run() {
            if (!running) return;
            // Removing pending copies first keeps a single 15-second chain even when the start
            // path, provider and network callbacks all post it.
            recovery.removeCallbacks(this);
            getSharedPreferences("tracking", MODE_PRIVATE).edit()
                .putLong("heartbeat", System.currentTimeMillis()).apply();
            if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
                pause("Precise location permission was removed. Open the app to resume.");
                return;
            }
            // The 90-second timed hold is renewed on every 15-second tick, so it lapses on its own
            // if the loop stops.
            if (trackingWakeLock != null) trackingWakeLock.acquire(90_000L);
            long now = SystemClock.elapsedRealtime();
            if (latestFix != null && fresh(latestFix)) {
                // The cached fix goes through the same freshness and 15-second checks, so the last
                // position keeps being uploaded until it is 60 seconds old.
                onLocationChanged(latestFix);
            } else {
                // While no fresh fix exists, providers are re-registered at most once a minute.
                if (now - lastProviderRequest >= 60_000L) {
                    try { requestUpdates(); }
                    catch (SecurityException exception) {
                        pause("Location permission changed. Open the app to resume.");
                        return;
                    }
                }
                status("Waiting for fresh GPS. Last server update: " + lastShared());
            }
            recovery.postDelayed(this, 15_000L);
        }
    };
}
