package in.weldano.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import in.weldano.portal.Host;
import in.weldano.portal.PortalStub;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private PortalStub portal;
    private MainActivity activity;

    @Before public void setUp() throws Exception {
        portal = Host.portal();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
        assertTrue("timed out", done.getAsBoolean());
    }

    private View find(View view, String text) {
        if (view instanceof EditText ? text.equals("hint:" + ((EditText) view).getHint())
            : view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text); if (found != null) return found; }
        return null;
    }

    private boolean shows(String text) { return find(activity.getWindow().getDecorView(), text) != null; }

    private void type(String hint, String value) { ((EditText) find(activity.getWindow().getDecorView(), "hint:" + hint)).setText(value); }

    private void tap(String text) { find(activity.getWindow().getDecorView(), text).performClick(); shadowOf(Looper.getMainLooper()).idle(); }

    private String dialogMessage() { return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString(); }

    private void signIn() throws Exception {
        type("Driver email", PortalStub.EMAIL); type("Password", PortalStub.PASSWORD); tap("Sign in");
        await(() -> shows("My journey"));
    }

    @Test public void signInSavesTokenAndShowsFleetState() throws Exception {
        signIn();
        assertNotNull(TokenStore.read(activity));
        assertTrue(shows("Asha Menon") && shows("Operator · Coastline Tours") && shows("Scan bus QR"));
    }

    @Test public void joinWithDriverCodeSignsIn() throws Exception {
        tap("Join using driver code");
        type("12-character driver code", PortalStub.DRIVER_CODE.toLowerCase()); type("Mobile number", "9876543210");
        type("Password (10+ letters and numbers)", "Newdriver2025"); type("Confirm password", "Newdriver2025");
        tap("Link my driver account");
        await(() -> shows("My journey"));
        assertTrue(shows("Driver 9876543210"));
    }

    @Test public void typedBusCodeOpensBusAndBadCodeSendsNothing() throws Exception {
        signIn();
        type("Bus code (if camera unavailable)", "https://elsewhere.example/bus/" + PortalStub.BUS);
        tap("Open bus code");
        assertEquals("This is not a bus QR code from Tourist Bus Portal.", dialogMessage());
        assertTrue(shows("My journey"));
        type("Bus code (if camera unavailable)", PortalStub.MAINTENANCE_BUS);
        tap("Open bus code");
        await(() -> shows("Bus details"));
        assertTrue(shows("KL 07 CD 5678") && shows("MAINTENANCE") && shows("Clear maintenance"));
    }

    @Test public void journeyStartsTracksAndStops() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        signIn();
        type("Bus code (if camera unavailable)", PortalStub.BUS); tap("Open bus code");
        await(() -> shows("Bus details"));
        tap("Start");
        await(() -> shows("Resume tracking"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(1L, started.getLongExtra("journey", 0L));
        JourneyLocationService service = Robolectric.buildService(JourneyLocationService.class, started).create().get();
        service.onStartCommand(started, 0, 1);
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(20));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(9.97); fix.setLongitude(76.28); fix.setAccuracy(8f);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        service.onLocationChanged(fix);
        await(() -> portal.journeys.get(1L).locations == 1);
        service.onLocationChanged(fix);
        Thread.sleep(200);
        assertEquals("a second fix within 15 s is not sent", 1, portal.journeys.get(1L).locations);

        tap("Stop");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> shows("Bus details"));
        assertTrue(!portal.journeys.get(1L).open && shows("AVAILABLE"));
        assertNull(app.getSharedPreferences("tracking", 0).getString("status", null));
        service.onDestroy();
    }

    @Test public void revokedTokenReturnsToSignIn() throws Exception {
        signIn();
        portal.tokens.clear();
        tap("Refresh");
        await(() -> shows("Welcome back"));
        assertNull(TokenStore.read(activity));
    }
}
