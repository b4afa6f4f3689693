/*
 * Drives MainActivity through whole driver tasks under Robolectric against the in-memory portal:
 * it finds views by their text, or an EditText by its hint, then types and clicks as a driver
 * would. Each test starts from a freshly seeded portal and a newly set-up activity. Replies come
 * back on other threads, so await sleeps and idles the main looper until the expected text shows.
 * The helpers build on each other: signIn ends on "My journey", openBus on "Bus details", and
 * startJourney also creates JourneyLocationService by hand from the intent the activity sent,
 * because Robolectric only records started services.
 */
package in.weldano.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import in.weldano.portal.Host;
import in.weldano.portal.PortalStub;

import java.text.DateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /** The phone's geocoder: answers with the place the test gives it. */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        /**
         * Static, so it carries over between tests; the place-naming test sets it before each
         * lookup and sets it back to an empty list, which makes DriverPlace keep the coordinates.
         */
        static List<Address> answer = List.of();
        /**
         * Reports a geocoder so DriverPlace asks for a place; getFromLocation ignores the
         * coordinates and the count and returns answer.
         */
        @Implementation protected static boolean isPresent() { return true; }
        @Implementation protected List<Address> getFromLocation(double latitude, double longitude, int most) { return answer; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private PortalStub portal;
    private MainActivity activity;
    private JourneyLocationService service;

    @Before public void setUp() throws Exception {
        // The portal is reset for each test, so journey ids start again at 1 and the seeded buses
        // have their first status back.
        portal = Host.portal();
        // setup runs create, start and resume, so the first screen is built before any lookup by
        // text.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The service is created by hand in startJourney, so it is destroyed here; tests that destroy
     * it earlier set the field to null so this does not run twice.
     */
    @After public void tearDown() { if (service != null) service.onDestroy(); }

    private void await(BooleanSupplier done) throws Exception {
        // At most 250 rounds of 20 ms, about 5 s. The sleep lets a background request finish, and
        // the idle runs the UI updates it posted. The final assert fails the test if the condition
        // never held.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * An EditText is matched only as "hint:" plus its hint, so typed text never matches it. Other
     * TextViews, buttons included, match on exact text. The search is depth-first and returns the
     * first match.
     */
    private View find(View view, String text) {
        if (view instanceof EditText ? text.equals("hint:" + ((EditText) view).getHint())
            : view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text); if (found != null) return found; }
        return null;
    }

    /**
     * Only the activity window is searched; dialog contents are found by passing the dialog's
     * decor view to the other overload.
     */
    private View find(String text) { return find(activity.getWindow().getDecorView(), text); }

    private boolean shows(String text) { return find(text) != null; }

    private void type(String hint, String value) { ((EditText) find("hint:" + hint)).setText(value); }

    /**
     * Idling after the click runs whatever the click posted; a missing text makes find return null
     * and the click throws.
     */
    private void tap(String text) { find(text).performClick(); shadowOf(Looper.getMainLooper()).idle(); }

    private void press(int button) { ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick(); shadowOf(Looper.getMainLooper()).idle(); }

    private String dialogMessage() { return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString(); }

    private void signIn() throws Exception { signIn(PortalStub.EMAIL); }

    private void signIn(String email) throws Exception {
        type("Driver email", email); type("Password", PortalStub.PASSWORD); tap("Sign in");
        // "My journey" appears only once the sign-in request has succeeded.
        await(() -> shows("My journey"));
    }

    private void openBus(String code) throws Exception {
        type("Bus code (if camera unavailable)", code); tap("Open bus code");
        await(() -> shows("Bus details"));
    }

    private void allowLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Both providers are enabled, so DriverPlace and the service both find one to use.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
            shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(provider, true);
    }

    /** Starts a journey on BUS-101 and does Android's part: starts the service from the intent the activity sent. */
    private void startJourney() throws Exception {
        allowLocation();
        signIn();
        openBus(PortalStub.BUS);
        tap("Start");
        // "Resume tracking" shows only once the journey screen is up after the start request.
        await(() -> shows("Resume tracking"));
        Intent started = shadowOf(app).getNextStartedService();
        // Id 1 because the reset portal has no journeys and numbers new ones from its count plus
        // one.
        assertEquals(1L, started.getLongExtra("journey", 0L));
        service = Robolectric.buildService(JourneyLocationService.class, started).create().get();
        // Calls onStartCommand as Android would after create, with the same intent the activity
        // sent.
        service.onStartCommand(started, 0, 1);
        // Moves the clock 20 s ahead so the spacing between uploads, checked in
        // journeyStartsTracksAndStops, does not hold back the first fix.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
    }

    private Location fix() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(9.97); fix.setLongitude(76.28); fix.setAccuracy(8f);
        // Stamped with the current elapsed time so the fix is fresh; RulesTest shows that a fix
        // counts as fresh only within 60 s. The accuracy of 8 later shows as "±8m".
        fix.setTime(System.currentTimeMillis()); fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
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
        openBus(PortalStub.MAINTENANCE_BUS);
        assertTrue(shows("KL 07 CD 5678") && shows("MAINTENANCE") && shows("Clear maintenance"));
    }

    @Test public void journeyStartsTracksAndStops() throws Exception {
        startJourney();
        Location fix = fix();
        service.onLocationChanged(fix);
        // The portal counts one location for journey 1 once the first fix has been uploaded.
        await(() -> portal.journeys.get(1L).locations == 1);
        service.onLocationChanged(fix);
        // Gives a wrongly sent second upload 200 ms to arrive before the count is checked.
        Thread.sleep(200);
        assertEquals("a second fix within 15 s is not sent", 1, portal.journeys.get(1L).locations);

        tap("Stop");
        // Confirms the stop dialog; the journey is closed only after this.
        press(DialogInterface.BUTTON_POSITIVE);
        await(() -> shows("Bus details"));
        assertTrue(!portal.journeys.get(1L).open && shows("AVAILABLE"));
        // Stopping clears the tracking status the service kept in preferences.
        assertNull(app.getSharedPreferences("tracking", 0).getString("status", null));
    }

    @Test public void trackingStatusDetailsAndResume() throws Exception {
        startJourney();
        service.onLocationChanged(fix());
        // The status starts with "Location shared" only after an upload has succeeded.
        await(() -> app.getSharedPreferences("tracking", 0).getString("status", "").startsWith("Location shared"));
        // Runs main-looper tasks due within the next 5 s, so the screen can pick up the new
        // status.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The expected line is built from the stored last_success time in the same short time
        // format the screen uses.
        String shared = DateFormat.getTimeInstance(DateFormat.SHORT)
            .format(new Date(app.getSharedPreferences("tracking", 0).getLong("last_success", 0L)));
        assertTrue(shows("Updated " + shared + " · ±8m"));
        assertEquals(View.GONE, find("Resume tracking").getVisibility());
        tap("Tracking details");
        assertTrue(dialogMessage().contains("Tracking service: Running\nLast server update: "));

        // Destroying the service stands in for Android stopping it.
        service.onDestroy(); service = null;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, find("Resume tracking").getVisibility());
        assertTrue(shows("Tracking paused · Tap Resume tracking\nTracking service stopped. Android did not provide an in-app reason; open Tracking details."));
        tap("Resume tracking");
        // Resume starts the service again for the same journey 1.
        assertEquals(1L, shadowOf(app).getNextStartedService().getLongExtra("journey", 0L));
    }

    @Test public void faultIsReportedWithNoteAndCleared() throws Exception {
        signIn();
        openBus(PortalStub.BUS);
        tap("Report fault");
        ((EditText) find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "hint:Describe the fault or complaint")).setText(" Brake light out ");
        press(DialogInterface.BUTTON_POSITIVE);
        await(() -> shows("My journey"));
        PortalStub.Bus bus = portal.buses.get(PortalStub.BUS);
        assertEquals("maintenance", bus.status); assertEquals("Brake light out", bus.note);
        openBus(PortalStub.BUS);
        // Reopened after the fault report, the bus is in maintenance, so its screen offers "Clear
        // maintenance".
        tap("Clear maintenance");
        press(DialogInterface.BUTTON_POSITIVE);
        await(() -> shows("My journey"));
        assertEquals("available", bus.status);
    }

    @Test public void disabledDriverSeesProfileWithoutScanControls() throws Exception {
        signIn(PortalStub.DISABLED_EMAIL);
        assertTrue(shows("Ravi Nair") && shows("Operator · Coastline Tours") && shows("Refresh"));
        assertTrue(shows("Your driver or operator access is disabled. Contact your operator."));
        // A disabled driver gets neither the scan button nor the bus code field.
        assertTrue(!shows("Scan bus QR") && !shows("hint:Bus code (if camera unavailable)"));
    }

    @Test public void scannedBusQrOpensTheBus() throws Exception {
        // With a camera feature and camera permission, tapping scan opens the scanner straight
        // away without a dialog.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        signIn();
        tap("Scan bus QR");
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BusScannerActivity.class.getName(), scan.intent.getComponent().getClassName());
        // A cancelled scan leaves the screen as it was and opens no dialog.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        assertTrue(shows("My journey") && ShadowAlertDialog.getLatestAlertDialog() == null);
        // The scanner returns a full portal link in SCAN_RESULT, and the app takes the bus code
        // from its last path segment.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", portal.url() + "/bus/" + PortalStub.BUS));
        await(() -> shows("Bus details"));
        assertTrue(shows("KL 07 AB 1234"));
        // The scanner is built from the same intent to check that its barcode view inflates, then
        // taken through to destroy.
        ActivityController<BusScannerActivity> scanner = Robolectric.buildActivity(BusScannerActivity.class, scan.intent).setup();
        assertNotNull(scanner.get().findViewById(com.google.zxing.client.android.R.id.zxing_barcode_scanner));
        scanner.pause().stop().destroy();
    }

    @Test public void scanExplainsMissingCameraAndRefusedPermission() throws Exception {
        signIn();
        tap("Scan bus QR");
        // Robolectric reports no camera until the feature is set, so the first tap only explains
        // the fallback.
        assertEquals("No camera was found. Enter the bus code printed on the QR sticker instead.", dialogMessage());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        tap("Scan bus QR");
        assertEquals(43, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The result is delivered by hand, as Robolectric does not answer permission requests; 43
        // is the camera request code asserted above.
        activity.onRequestPermissionsResult(43, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Camera permission was not allowed. Enable it in Android app settings, or use the bus code field.", dialogMessage());
    }

    /**
     * The geocoder shadow applies to this test only.
     */
    @Test @Config(shadows = PlaceGeocoder.class)
    public void locationCardAsksPermissionThenNamesThePlace() throws Exception {
        signIn();
        // Before permission is granted, the location card asks for it.
        await(() -> shows("Location permission needed"));
        ((View) find("Location permission needed").getParent()).performClick();
        // 44 is the location request code, separate from the camera's 43.
        assertEquals(44, shadowOf(activity).getLastRequestedPermission().requestCode);

        allowLocation();
        Location here = fix(); here.setAccuracy(12f);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Address kochi = new Address(Locale.ROOT); kochi.setLocality("Kochi");
        PlaceGeocoder.answer = List.of(kochi);
        // Granting through the shadow calls no handler, so the grant result is passed in directly;
        // the card then reads the last known GPS fix and names it with the shadow's answer.
        activity.onRequestPermissionsResult(44, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        await(() -> shows("Kochi"));
        // Child 2 of the card holds the detail line; accuracy 12 gives "±12 m · ".
        assertTrue(((TextView) ((ViewGroup) find("Kochi").getParent()).getChildAt(2)).getText().toString().startsWith("±12 m · "));

        PlaceGeocoder.answer = List.of();
        ((View) find("Kochi").getParent()).performClick();
        // With an empty geocoder answer the refreshed card falls back to the fix's coordinates,
        // formatted to five decimals.
        await(() -> shows("9.97000, 76.28000"));
    }

    @Test public void systemLinksOpenPrivacyAndBatterySettings() throws Exception {
        tap("Privacy notice");
        // The privacy link works before sign-in.
        assertEquals("https://fleet-app.example/privacy", shadowOf(activity).getNextStartedActivity().getDataString());
        startJourney();
        tap("Enable screen-off tracking");
        press(DialogInterface.BUTTON_POSITIVE);
        Intent battery = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        // The request names this app's own package as a package URI.
        assertEquals("package:in.weldano.driver", battery.getDataString());
        tap("Location sharing help");
        // The neutral button of the help dialog opens this app's settings page.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test public void signOutAndRevokedTokenReturnToSignIn() throws Exception {
        signIn();
        tap("Sign out");
        await(() -> shows("Welcome back"));
        // Signing out removes the token on the portal as well as on the phone.
        assertTrue(portal.tokens.isEmpty());
        assertNull(TokenStore.read(activity));
        signIn();
        // Dropping every token on the portal imitates a revoked session: the next refresh gets a
        // 401, and the app returns to sign-in and forgets its stored token.
        portal.tokens.clear();
        tap("Refresh");
        await(() -> shows("Welcome back"));
        assertNull(TokenStore.read(activity));
    }
}
