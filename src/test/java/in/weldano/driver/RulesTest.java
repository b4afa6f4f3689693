package in.weldano.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import in.weldano.portal.Host;
import in.weldano.portal.PortalStub;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PortalStub portal;

    /**
     * Each test gets a freshly seeded portal, so the first journey started has id 1.
     */
    @Before public void setUp() throws Exception { portal = Host.portal(); }

    /**
     * Returns the Failure that Api throws; a request that succeeds fails the test, and the return
     * null after fail only satisfies the compiler.
     */
    private Api.Failure failure(String method, String path, JSONObject body) throws Exception {
        try { Api.request(app, method, path, body); } catch (Api.Failure failure) { return failure; }
        fail(method + " " + path + " succeeded"); return null;
    }

    private String token() throws Exception {
        return Api.request(app, "POST", "/login", new JSONObject().put("email", PortalStub.EMAIL).put("password", PortalStub.PASSWORD)).getString("token");
    }

    private String stopReason() { return app.getSharedPreferences("tracking", 0).getString("stop_reason", null); }

    /** A 409 "Journey closed" that ends tracking is in the service test below. */
    @Test public void apiErrorsShowThePortalMessageAndOnlyPortalRefusalsEndTracking() throws Exception {
        Api.Failure refused = failure("POST", "/login", new JSONObject().put("email", PortalStub.EMAIL).put("password", "wrong"));
        assertEquals("These credentials do not match our records.", refused.getMessage());
        // A 422 with the portal's JSON message counts as an API response, but it does not end
        // tracking.
        assertTrue(refused.apiResponse && refused.status == 422 && !refused.endsTracking());

        // Outside the portal's API the web server answers with its own 404 page, not JSON.
        Api.Failure page = failure("GET", "-missing", null);
        // The message carries the HTTP status and says a retry is safe, because no API answered.
        assertEquals("The portal is unavailable (HTTP 404). Retrying is safe.", page.getMessage());
        assertFalse(page.apiResponse || page.endsTracking());
    }

    @Test public void fixIsFreshForSixtySecondsWithASaneAccuracy() {
        // Times are in nanoseconds: second is 1e9 and now is 1 000 s.
        long second = 1_000_000_000L, now = 1_000 * second;
        // Both bounds are inclusive: a fix exactly 60 s old, with accuracy exactly 10 000 m, is
        // still fresh.
        assertTrue(TrackingHealth.fresh(now, now - 60 * second, 10_000f));
        assertFalse(TrackingHealth.fresh(now, now - 61 * second, 5f));
        // A fix stamped in the future, a zero stamp, or an accuracy above 10 000, below zero or
        // NaN is never fresh.
        assertFalse(TrackingHealth.fresh(now, now + second, 5f));
        assertFalse(TrackingHealth.fresh(now, 0L, 5f));
        assertFalse(TrackingHealth.fresh(now, now, 10_001f));
        assertFalse(TrackingHealth.fresh(now, now, -1f));
        assertFalse(TrackingHealth.fresh(now, now, Float.NaN));
    }

    @Test public void busCodeComesFromACodeOrAPortalLinkOnly() {
        assertEquals(PortalStub.BUS, BusCode.parse(" " + PortalStub.BUS + " "));
        assertEquals(PortalStub.BUS, BusCode.parse(portal.url() + "/bus/" + PortalStub.BUS));
        // %20 decodes to a space, so the last segment fails the letters, digits and hyphens
        // pattern.
        assertNull(BusCode.parse(portal.url() + "/bus/BUS%20101"));
        // An empty string fails the pattern, and as a link it has no host.
        assertNull(BusCode.parse(""));
        assertNull(BusCode.parse(null));
    }

    @Test public void servicePausesWithoutJourneyOrSessionAndWhenThePortalClosesTheJourney() throws Exception {
        JourneyLocationService service = Robolectric.buildService(JourneyLocationService.class).create().get();
        // A null intent stands in for Android restarting the service on its own.
        service.onStartCommand(null, 0, 1);
        assertEquals("Android restarted tracking without a journey. Tap Resume tracking.", stopReason());
        assertTrue(shadowOf(service).isStoppedBySelf());
        Intent journey = new Intent(app, JourneyLocationService.class).putExtra("journey", 1L);
        service.onStartCommand(journey, 0, 2);
        // A journey id with no stored token stops the service with a different reason.
        assertEquals("Journey or sign-in session unavailable. Reopen the app.", stopReason());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TokenStore.save(app, token());
        // Starts journey 1 on the portal so the service has one to track.
        Api.request(app, "POST", "/bus/" + PortalStub.BUS + "/start", new JSONObject());
        service.onStartCommand(journey, 0, 3);
        // No stop reason means the service is tracking.
        assertNull(stopReason());
        // Closes the journey on the portal behind the service's back, so the next upload gets a
        // 409.
        Api.request(app, "POST", "/journey/1/stop", new JSONObject());
        // Moving the clock 20 s ahead lets the next fix be uploaded rather than held back by the
        // spacing between uploads.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setAccuracy(5f); fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        service.onLocationChanged(fix);
        // Waits up to about 5 s for the refused upload to write its stop reason.
        for (int i = 0; i < 250 && stopReason() == null; i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
        assertEquals("Server stopped tracking (HTTP 409): Journey closed", stopReason());

        // A 409 for the old journey that arrives after the switch to a new one leaves the new one tracking.
        long next = Api.request(app, "POST", "/bus/" + PortalStub.BUS + "/start", new JSONObject()).getJSONObject("journey").getLong("id");
        // route is synchronized on the portal, so holding its lock stops the old journey's upload
        // inside route until the switch below is made.
        synchronized (portal) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            service.onLocationChanged(fix);
            // Waits until the old journey's upload is held at the portal.
            while (Thread.getAllStackTraces().values().stream().noneMatch(stack -> stack.length > 0 && stack[0].getMethodName().equals("route"))) Thread.sleep(5);
            // Switches the service to the new journey while the old upload is still held.
            service.onStartCommand(new Intent(journey).putExtra("journey", next), 0, 4);
        }
        // After the lock is released the late 409 comes back. The loop keeps sending fixes 20 s
        // apart until the new journey records one.
        for (int i = 0; i < 250 && portal.journeys.get(next).locations == 0; i++) {
            Thread.sleep(20); ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos()); service.onLocationChanged(fix);
        }
        // The late 409 for the old journey set no stop reason.
        assertNull(stopReason());
        service.onDestroy();
    }
}
