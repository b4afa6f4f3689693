/*
 * Feeds the "CURRENT LOCATION" card: it asks LocationManager for a current position, names it with
 * Geocoder off the UI thread when one answers, else shows the coordinates, and reports the title
 * and detail to the callback on the UI thread.
 */
package in.weldano.driver;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The class both requests fixes and receives them: refresh passes this object to
 * requestSingleUpdate, and each fix goes through onLocationChanged to the geocoder thread, whose
 * result comes back through report on the main looper.
 */
final class DriverPlace implements LocationListener {
    interface Callback { void update(String title, String detail); }

    private final Context context;
    private final Callback callback;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One worker thread runs the lookups in turn, so titles are reported in the order the fixes
     * arrived.
     */
    private final ExecutorService geocoder = Executors.newSingleThreadExecutor();
    private final LocationManager manager;
    /**
     * Elapsed-realtime milliseconds of the latest fix; 0 means no fix has come in since
     * construction.
     */
    private long lastFix;
    /**
     * name and detail keep the last reported pair so a rebuilt card can show it again; report
     * changes them only on the main thread.
     */
    String name = "Finding your location…";
    String detail = "Tap to refresh.";

    DriverPlace(Context context, Callback callback) {
        this.context = context; this.callback = callback;
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    boolean permitted() {
        // Either fine or coarse permission is enough to ask for a position.
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void report(String title, String text) {
        // Posting keeps the fields and the callback on the UI thread even when report is called
        // from the geocoder thread.
        main.post(() -> { name = title; detail = text; callback.update(title, text); });
    }

    void refreshIfNeeded() {
        // A fix is reused for 120 000 ms: one taken at 10 000 ms elapsed triggers no refresh until
        // after 130 000 ms.
        if (lastFix == 0L || SystemClock.elapsedRealtime() - lastFix > 120_000L) refresh();
    }

    void refresh() {
        if (!permitted()) { report("Location permission needed", "Tap here to allow location for this card."); return; }
        // GPS is preferred, the network provider is the fallback, and null means both are
        // disabled.
        String provider = manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER
            : manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : null;
        if (provider == null) { report("Phone location is off", "Turn on location in phone settings, then tap here."); return; }
        Location known = manager.getLastKnownLocation(provider);
        // The last known position fills the card at once, and the single update below may replace
        // it, so the callback can fire twice per refresh.
        if (known != null) onLocationChanged(known);
        manager.requestSingleUpdate(provider, this, Looper.getMainLooper());
    }

    @Override public void onLocationChanged(Location location) {
        lastFix = SystemClock.elapsedRealtime();
        // Accuracy is rounded to whole metres before the task starts: 8.4 becomes "±8 m · "
        // followed by the fix's time in the device's short time format.
        String text = "±" + Math.round(location.getAccuracy()) + " m · "
            + DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(location.getTime()));
        geocoder.execute(() -> {
            // Locale.ROOT keeps a dot as the decimal separator: 9.97, 76.28 becomes "9.97000,
            // 76.28000", the title used unless the geocoder names the place.
            String title = String.format(Locale.ROOT, "%.5f, %.5f", location.getLatitude(), location.getLongitude());
            try {
                if (Geocoder.isPresent()) {
                    List<Address> found = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (found != null && !found.isEmpty()) {
                        Address place = found.get(0);
                        // Locality is preferred over the first address line; if both are null the
                        // coordinates stay.
                        String line = place.getLocality() != null ? place.getLocality() : place.getAddressLine(0);
                        if (line != null) title = line;
                    }
                }
            } catch (Exception ignored) {
                // Without a geocoder answer the card keeps the coordinates.
            }
            // Runs on every path, including after a failed lookup.
            report(title, text);
        });
    }

    @Override public void onProviderDisabled(String provider) {}
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onStatusChanged(String provider, int status, android.os.Bundle extras) {}

    /**
     * Only cancels location updates; lookups already queued still report.
     */
    void stop() { manager.removeUpdates(this); }

    /**
     * Ends the worker and drops queued UI posts, so no callback reaches the screen after close.
     */
    void close() { stop(); geocoder.shutdownNow(); main.removeCallbacksAndMessages(null); }
}
