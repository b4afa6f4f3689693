/*
 * Judges whether a location fix is recent and precise enough to upload, comparing times from one
 * elapsed-realtime nanosecond clock.
 */
package in.weldano.driver;

final class TrackingHealth {
    // A fix counts as fresh if it is at most 60 seconds old with a finite accuracy of 0 to 10 km.
    static boolean fresh(long nowElapsedNanos, long fixElapsedNanos, float accuracyMeters) {
        long age = nowElapsedNanos - fixElapsedNanos;
        // A fix with no time, or a time after now, is rejected.
        return fixElapsedNanos > 0L && age >= 0L && age <= 60L * 1_000_000_000L
            && Float.isFinite(accuracyMeters) && accuracyMeters >= 0f
            && accuracyMeters <= 10_000f;
    }
}
