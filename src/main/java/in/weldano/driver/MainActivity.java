/*
 * Runs a single-activity driver app that signs in or registers a driver, loads the fleet state
 * from the server and rebuilds one scrolling vertical column for each screen. Every network
 * request goes through call(), which runs it on one background thread and returns the JSON to the
 * UI thread. A 401 API response wipes the session and returns to sign-in. With an active journey,
 * the screen shows the bus, stop and maintenance controls, and a tracking status that is refreshed
 * every 5 seconds from the "tracking" preferences. Without one, the driver scans or types a bus
 * code to open a bus and start a journey. Starting or resuming tracking has to pass
 * locationPermission and then runAfterPermission, and the foreground service is started only while
 * the activity is resumed.
 */
package in.weldano.driver;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Task produces a server response off the UI thread, and Done consumes it on the UI thread;
     * call() turns any exception from either into an error dialog.
     */
    interface Task { JSONObject run() throws Exception; }
    interface Done { void accept(JSONObject result) throws Exception; }

    /**
     * A single thread means requests run one at a time in submission order and never overlap;
     * onDestroy shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper so that showTracking can touch views directly.
     */
    private final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * afterPermission holds the action deferred behind the location permission and provider
     * checks, and it is cleared only just before it runs.
     */
    private ScrollView scroll; private LinearLayout content; private Runnable afterPermission;
    /**
     * selectedCode is the bus code used by the maintenance requests and by stopJourney to return
     * to the bus screen.
     */
    private JSONObject currentJourney; private String selectedCode;
    /**
     * These views are recreated by each screen() call; placeName and placeDetail stay null unless
     * the current screen has a location card.
     */
    private TextView status, placeName, placeDetail; private Button resumeTracking, screenOffSetup;
    /**
     * resumed mirrors onResume/onPause; showingDriver is true only while a fleet-state screen is
     * shown; primaryButton lets the first eligible button after screen() take primary styling.
     */
    private String driverName, operatorName; private boolean resumed, showingDriver, primaryButton;
    /**
     * Created in onCreate; its callback writes into placeName and placeDetail only when they
     * exist.
     */
    private DriverPlace driverPlace;
    /**
     * Reschedules itself every 5000 ms for as long as it stays posted; onResume posts it and
     * onPause removes it, so it only runs in the foreground.
     */
    private final Runnable showTracking = new Runnable() { public void run() {
        if (currentJourney != null && status != null) updateTrackingStatus();
        timer.postDelayed(this, 5000);
    }};

    /**
     * Runs the task on the worker thread and posts the outcome back to the UI thread, dropping it
     * if the activity has been destroyed in the meantime.
     */
    private void call(Task task, Done done) {
        worker.execute(() -> {
            // A Done that throws, for example because a JSON key is missing, gets a generic
            // display error rather than a connection error.
            try { JSONObject result = task.run(); runOnUiThread(() -> { if (!isDestroyed()) try { done.accept(result); }
                    catch (Exception e) { error("Unable to display the portal response. Refresh and try again."); } }); }
            catch (Exception e) { runOnUiThread(() -> { if (isDestroyed()) return; boolean invalidToken = e instanceof Api.Failure && ((Api.Failure)e).status == 401 && ((Api.Failure)e).apiResponse;
                // An expired sign-in stops tracking, records why, clears the token and the
                // journey, and shows sign-in; the error dialog below still appears on top of it.
                if (invalidToken) { TrackingDiagnostics.stopped(this, "Sign-in session expired. Sign in again."); stopService(new Intent(this, JourneyLocationService.class)); TokenStore.clear(this); currentJourney = null; login(); }
                // Exceptions that are not Api.Failure, such as I/O errors, are reported as
                // connectivity problems.
                error((e instanceof Api.Failure) ? e.getMessage() : "Unable to connect. Check your internet connection and try again."); }); }
        });
    }
    /**
     * Converts dp to pixels with rounding; for example, 16 dp at density 2.625 gives 42 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Text of 18 or more is drawn bold in ink and smaller text in muted colour; text starting with
     * "Operator: " or "Status: " also gets extra styling.
     */
    private void text(String message, int size) { TextView view = DriverUi.label(this, message, size, size >= 18 ? DriverUi.INK : DriverUi.MUTED, size >= 18);
        if (message.startsWith("Operator: ")) { view.setPadding(dp(12), dp(12), dp(12), dp(12)); view.setBackground(DriverUi.shape(this, Color.WHITE, 18, 0)); }
        if (message.startsWith("Status: ")) { view.setTextColor(DriverUi.RED); view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); }
        content.addView(view, DriverUi.spacing(this, ViewGroup.LayoutParams.WRAP_CONTENT, DriverUi.gap(this))); }

    /**
     * getString throws if "registration" or "name" is missing, and call() then shows the display
     * error.
     */
    private void busInformation(JSONObject bus) throws Exception {
        content.addView(DriverUi.numberPlate(this, bus.getString("registration")), DriverUi.spacing(this, ViewGroup.LayoutParams.WRAP_CONTENT, DriverUi.gap(this)));
        text(bus.getString("name"), 20);
    }

    /**
     * Does nothing until renderFleetState has set driverName, so the bus screen opened before the
     * first state load has no profile card.
     */
    private void driverProfile() {
        if (driverName == null) return;
        LinearLayout profile = DriverUi.card(this);
        TextView eyebrow = DriverUi.label(this, "YOUR DRIVER PROFILE", 10, DriverUi.RED, true);
        eyebrow.setLetterSpacing(.12f); profile.addView(eyebrow);
        profile.addView(DriverUi.label(this, driverName, 20, DriverUi.INK, true), DriverUi.spacing(this, ViewGroup.LayoutParams.WRAP_CONTENT, 6));
        profile.addView(DriverUi.label(this, "Operator · " + operatorName, 13, DriverUi.MUTED, false), DriverUi.spacing(this, ViewGroup.LayoutParams.WRAP_CONTENT, 4));
        content.addView(profile, DriverUi.spacing(this, ViewGroup.LayoutParams.WRAP_CONTENT, 12));
    }
    /**
     * Stores the new name and detail labels so that the DriverPlace callback can update them in
     * place; an update starts at once only if the activity is resumed.
     */
    private void currentLocation() {
        LinearLayout card = DriverUi.card(this); TextView eyebrow = DriverUi.label(this, "CURRENT LOCATION", 10, DriverUi.MUTED, true); eyebrow.setLetterSpacing(.12f); card.addView(eyebrow);
        placeName = DriverUi.label(this, driverPlace.name, 16, DriverUi.INK, true); placeDetail = DriverUi.label(this, driverPlace.detail, 12, DriverUi.MUTED, false);
        card.addView(placeName, DriverUi.spacing(this, ViewGroup.LayoutParams.WRAP_CONTENT, 6)); card.addView(placeDetail, DriverUi.spacing(this, ViewGroup.LayoutParams.WRAP_CONTENT, 4));
        // Tapping the card refreshes the place when permission is held, and otherwise asks for
        // location with request code 44, which onRequestPermissionsResult handles.
        card.setMinimumHeight(dp(76)); card.setClickable(true); card.setFocusable(true); card.setOnClickListener(v -> { if (driverPlace.permitted()) driverPlace.refresh(); else requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 44); });
        content.addView(card, DriverUi.spacing(this, ViewGroup.LayoutParams.WRAP_CONTENT, 10)); if (resumed) driverPlace.refreshIfNeeded();
    }

    /**
     * Overrides the width to wrap content so that the badge keeps its own size instead of
     * stretching across the column.
     */
    private void busStatus(String value) {
        TextView badge = DriverUi.statusBadge(this, value);
        LinearLayout.LayoutParams params = DriverUi.spacing(this, ViewGroup.LayoutParams.WRAP_CONTENT, 8);
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        content.addView(badge, params);
    }
    /**
     * A white button is given ink text and a light border so that it stays visible on the light
     * background; every centred button is 216 dp wide with a 52 dp minimum height.
     */
    private Button centeredButton(String label, int color, Runnable action) {
        Button button = DriverUi.actionButton(this, label, color); if (color == Color.WHITE) { button.setTextColor(DriverUi.INK); button.setBackground(DriverUi.shape(this, Color.WHITE, 14, Color.rgb(219,225,233))); }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(216), ViewGroup.LayoutParams.WRAP_CONTENT); params.gravity = Gravity.CENTER_HORIZONTAL; params.topMargin = dp(10);
        button.setMinHeight(dp(52)); button.setMinimumHeight(dp(52)); content.addView(button, params); button.setOnClickListener(ignored -> action.run()); return button;
    }

    /**
     * Puts a bold label above the input and repeats the same text as the hint.
     */
    private EditText field(String hint, int type) { TextView label = DriverUi.label(this, hint, 13, DriverUi.INK, true); content.addView(label, DriverUi.spacing(this, ViewGroup.LayoutParams.WRAP_CONTENT, 12)); EditText input = new EditText(this); input.setHint(hint); input.setInputType(type); input.setSingleLine(true); input.setMinHeight(dp(48)); input.setTextSize(DriverUi.textSize(this, 16)); input.setTextColor(DriverUi.INK); input.setHintTextColor(DriverUi.MUTED); input.setPadding(dp(12), dp(10), dp(12), dp(10));
        // The background tint is cleared so that the theme does not recolour the custom rounded
        // shape.
        input.setBackground(DriverUi.shape(this, Color.WHITE, 14, Color.rgb(219,222,227))); input.setBackgroundTintList(null); content.addView(input, DriverUi.spacing(this, ViewGroup.LayoutParams.WRAP_CONTENT, 6)); return input; }
    /**
     * "Resume tracking" never takes or uses up the primary flag. On a journey screen,
     * journeyActions clears the flag before any later button is made, so none of them becomes
     * primary. On a no-journey screen with access enabled, "Scan bus QR" becomes the primary
     * button.
     */
    private Button button(String label, Runnable action) { boolean primary = primaryButton && !label.equals("Resume tracking"); Button button = label.equals("Refresh status") ? refreshControl(action) : DriverUi.button(this, label, primary);
        if (primary) primaryButton = false;
        // "Refresh status" becomes the icon button from refreshControl, not a DriverUi.button.
        content.addView(button, DriverUi.spacing(this, ViewGroup.LayoutParams.WRAP_CONTENT, DriverUi.gap(this)));
        button.setOnClickListener(ignored -> action.run()); return button; }

    /**
     * Lays out two equal-weight buttons, each 88 dp tall: Start in green or Stop in red, and the
     * refresh control beside it. The row is centred at 216 dp wide.
     */
    private void journeyActions(boolean active, Runnable primary, Runnable secondary) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        Button action = DriverUi.actionButton(this, active ? "Stop" : "Start", active ? DriverUi.ACTION_RED : DriverUi.GREEN);
        action.setContentDescription(active ? "Stop journey" : "Start journey");
        action.setOnClickListener(ignored -> primary.run());
        LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(0, dp(88), 1f);
        left.setMarginEnd(dp(12));
        row.addView(action, left);
        row.addView(refreshControl(secondary), new LinearLayout.LayoutParams(0, dp(88), 1f));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(216), ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.topMargin = dp(DriverUi.gap(this));
        content.addView(row, params);
        // Buttons added after this row are never primary, because the Start or Stop action is the
        // main one.
        primaryButton = false;
    }

    /**
     * Puts the 24 dp icon above the text; the content description gives screen readers the full
     * action name.
     */
    private Button refreshControl(Runnable action) {
        Button refresh = DriverUi.actionButton(this, "Refresh", DriverUi.ACTION_RED);
        refresh.setContentDescription("Refresh status");
        Drawable icon = getDrawable(R.drawable.ic_refresh);
        icon.setBounds(0, 0, dp(24), dp(24)); refresh.setCompoundDrawables(null, icon, null, null);
        refresh.setCompoundDrawablePadding(dp(4));
        refresh.setOnClickListener(ignored -> action.run());
        return refresh;
    }

    /**
     * Reads the id and bus code before the dialog opens; optLong returns 0 if the journey has no
     * id. A successful stop halts the service, empties all tracking preferences and reopens the
     * same bus.
     */
    private void stopJourney() {
        long id = currentJourney.optLong("id"); String code = selectedCode;
        new AlertDialog.Builder(this).setTitle("End this journey?")
            .setMessage("Location sharing will stop. The bus becomes available unless it is under maintenance.")
            .setNegativeButton("Keep journey", null)
            .setPositiveButton("Stop", (dialog, which) -> call(() -> Api.request(this, "POST", "/journey/" + id + "/stop", new JSONObject()),
                response -> { stopService(new Intent(this, JourneyLocationService.class)); currentJourney = null;
                    getSharedPreferences("tracking", MODE_PRIVATE).edit().clear().apply(); openBus(code); })).show();
    }

    /**
     * Resets the references for each screen so that the timer and DriverPlace callbacks never
     * write into views from an earlier screen, and scrolls back to the top.
     */
    private void screen(String heading) {
        content.removeAllViews(); primaryButton = true; resumeTracking = null; screenOffSetup = null; placeName = null; placeDetail = null; scroll.scrollTo(0, 0);
        LinearLayout brand = new LinearLayout(this); brand.setGravity(Gravity.CENTER_VERTICAL); ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.bus_icon); brand.addView(icon, new LinearLayout.LayoutParams(dp(32), dp(32)));
        brand.addView(DriverUi.label(this, "  TOURIST BUS DRIVER", 12, DriverUi.RED, true));
        content.addView(brand, DriverUi.spacing(this, ViewGroup.LayoutParams.WRAP_CONTENT, 4));
        text(heading, 30);
        // The status box stays hidden unless renderFleetState shows a journey.
        status = DriverUi.label(this, "", 13, DriverUi.MUTED, false); status.setPadding(dp(12), dp(10), dp(12), dp(10)); status.setVisibility(View.GONE);
        status.setBackground(DriverUi.shape(this, Color.WHITE, 16, 0)); content.addView(status, DriverUi.spacing(this, ViewGroup.LayoutParams.WRAP_CONTENT, DriverUi.gap(this)));
    }

    /**
     * Each call opens its own modal dialog, so several errors can stack up.
     */
    private void error(String message) {
        new AlertDialog.Builder(this).setTitle("Please check").setMessage(message).setPositiveButton("OK", null).show();
    }

    /**
     * The DriverPlace callback checks placeName for null because location updates can arrive while
     * a screen without a location card is shown.
     */
    @Override public void onCreate(Bundle state) { super.onCreate(state);
        driverPlace = new DriverPlace(this, (title, detail) -> { if (placeName != null) { placeName.setText(title); placeDetail.setText(detail); } });
        getWindow().setStatusBarColor(DriverUi.BACKGROUND); getWindow().setNavigationBarColor(DriverUi.BACKGROUND);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        scroll = new ScrollView(this); scroll.setFillViewport(true);
        scroll.setBackgroundColor(DriverUi.BACKGROUND); content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), dp(12), dp(16), dp(16)); scroll.addView(content); setContentView(scroll);
        // The scroll view is padded for system insets so that content clears the system bars.
        scroll.setOnApplyWindowInsetsListener((view, insets) -> {
            // On API 30 and later, the bottom padding is the larger of the navigation bar and the
            // keyboard, which keeps the focused field above the keyboard.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { Insets systemInsets = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                int ime = insets.getInsets(WindowInsets.Type.ime()).bottom;
                scroll.setPadding(systemInsets.left, systemInsets.top, systemInsets.right, Math.max(systemInsets.bottom, ime)); }
            else scroll.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        // With a stored token, the app loads the state directly; if the token is stale, the 401
        // path in call() brings back sign-in.
        if (TokenStore.read(this) == null) login(); else refresh();
    }

    /**
     * Wipes the driver identity and stops location updates so that nothing from the previous
     * session stays on screen.
     */
    private void login() { showingDriver = false; driverName = null; operatorName = null; driverPlace.stop(); screen("Welcome back"); text("Sign in or join your fleet with a driver code.", 16);
        EditText email = field("Driver email", android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText password = field("Password", android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The email is trimmed but the password is sent exactly as typed.
        button("Sign in", () -> call(() -> Api.request(this, "POST", "/login", new JSONObject()
            .put("email", email.getText().toString().trim()).put("password", password.getText().toString())),
            response -> { TokenStore.save(this, response.getString("token")); refresh(); }));
        button("Join using driver code", this::register);
        // Opens the privacy notice in an external viewer.
        button("Privacy notice", () -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://fleet-app.example/privacy"))));
    }

    /**
     * Registration signs the driver in with the returned token, in the same way as login.
     */
    private void register() { screen("Join your operator"); text("Enter the code from your operator. It works once, within 24 hours.", 16);
        EditText code = field("12-character driver code", android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        EditText phone = field("Mobile number", android.text.InputType.TYPE_CLASS_PHONE);
        EditText password = field("Password (10+ letters and numbers)", android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        EditText confirm = field("Confirm password", android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        button("Link my driver account", () -> call(() -> Api.request(this, "POST", "/register", new JSONObject()
            .put("code", code.getText().toString().trim().toUpperCase(Locale.ROOT)).put("phone", phone.getText().toString().trim())
            .put("password", password.getText().toString()).put("password_confirmation", confirm.getText().toString())),
            response -> { TokenStore.save(this, response.getString("token")); refresh(); }));
        button("Back to sign in", this::login); }

    /**
     * Shows a placeholder heading until the /state response replaces the screen.
     */
    private void refresh() { screen("Checking your fleet…");
        call(() -> Api.request(this, "GET", "/state", null), this::renderFleetState); }

    /**
     * Expects "driver" and "operator" strings, a nullable "journey" object, and "enabled", which
     * is read only when there is no journey.
     */
    void renderFleetState(JSONObject response) throws Exception {
        currentJourney = response.isNull("journey") ? null : response.getJSONObject("journey");
        driverName = response.getString("driver");
        operatorName = response.getString("operator");
        showingDriver = true;
        screen("My journey");
        driverProfile();
        if (currentJourney != null) {
            status.setVisibility(View.VISIBLE);
            JSONObject bus = currentJourney.getJSONObject("bus");
            // Stores the journey's bus code so that the maintenance and stop actions target this
            // bus.
            selectedCode = bus.getString("code");
            busInformation(bus);
            busStatus(bus.getString("status"));
            // The journey id is read when the button is tapped, after the permission and provider
            // checks have passed.
            resumeTracking = button("Resume tracking", () -> locationPermission(() -> startTracking(currentJourney.optLong("id"))));
            // resumeTracking must be assigned before this call so that its visibility is set;
            // screenOffSetup does not exist yet, so its visibility is set directly below.
            updateTrackingStatus();
            journeyActions(true, this::stopJourney, this::refresh); maintenance(bus.getString("status")); currentLocation();
            screenOffSetup = button("Enable screen-off tracking", this::requestScreenOffAccess);
            screenOffSetup.setVisibility(TrackingDiagnostics.screenOffAllowed(this) ? View.GONE : View.VISIBLE);
            button("Tracking details", () -> new AlertDialog.Builder(this).setTitle("Tracking details")
                .setMessage(TrackingDiagnostics.details(this)).setPositiveButton("OK", null).show());
        } else {
            // With no journey, any tracking service still running is stopped.
            stopService(new Intent(this, JourneyLocationService.class)); currentLocation(); text("Ready for your next journey", 20);
            text("Scan your fleet's bus QR to start a journey.", 16);
            // When "enabled" is false, the scan and code-entry controls are left out entirely.
            if (response.getBoolean("enabled")) { button("Scan bus QR", this::scanBus);
                EditText fallback = field("Bus code (if camera unavailable)", android.text.InputType.TYPE_CLASS_TEXT);
                button("Open bus code", () -> openBus(fallback.getText().toString())); }
            else text("Your driver or operator access is disabled. Contact your operator.", 16);
            // The token is cleared only after the server confirms logout; if logout fails, an
            // error is shown and the session stays.
            button("Sign out", () -> call(() -> Api.request(this, "POST", "/logout", new JSONObject()),
                ignored -> { TokenStore.clear(this); login(); }));
        }
        // Only the no-journey screen needs this button, because the journey row already has a
        // refresh control.
        if (currentJourney == null) button("Refresh status", this::refresh);
        if (currentJourney != null) {
            TextView help = DriverUi.label(this, "Location sharing help", 13, DriverUi.RED, true); help.setGravity(Gravity.CENTER); help.setPadding(dp(8), dp(12), dp(8), dp(12));
            help.setMinimumHeight(dp(48)); content.addView(help, DriverUi.spacing(this, ViewGroup.LayoutParams.WRAP_CONTENT, 4));
            help.setOnClickListener(ignored -> new AlertDialog.Builder(this).setTitle("Journey tracking")
            .setMessage("Your operator receives your location during this journey, even with the screen locked. Keep precise location, phone location and internet enabled. In your phone's app battery settings, allow unrestricted background use for Tourist Bus Driver. A running notification alone does not mean a position reached the server: check the last server update time. Force-stopping the app interrupts tracking. End the journey to stop sharing.")
            .setPositiveButton("OK", null).setNeutralButton("Battery settings", (dialog, which) -> {
            // If the app details settings screen cannot be opened, the driver is told how to get
            // there by hand.
            try { startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()))); } catch (RuntimeException unavailable) { error("Open phone Settings, Apps, Tourist Bus Driver, Battery, then allow background use."); } }).show()); }
    }

    /**
     * Builds the status text from the "tracking" preferences: the service's last status while it
     * runs, and otherwise the last stop reason behind a paused prefix.
     */
    private void updateTrackingStatus() {
        String message = JourneyLocationService.running ? getSharedPreferences("tracking", MODE_PRIVATE).getString("status", "Waiting for GPS…") :
            "Tracking paused · Tap Resume tracking\n" + getSharedPreferences("tracking", MODE_PRIVATE).getString("stop_reason", "Tracking service is not running. Open Tracking details for the last status.");
        // Falls back to the journey start time when no position has been confirmed yet; a value of
        // 0 means neither time is known, so the status is never stale.
        long successAt = getSharedPreferences("tracking", MODE_PRIVATE).getLong("last_success",
            getSharedPreferences("tracking", MODE_PRIVATE).getLong("started_at", 0));
        // The service runs but the server has not confirmed a position for 90 seconds.
        boolean stale = JourneyLocationService.running && successAt > 0 && System.currentTimeMillis() - successAt > 90_000;
        if (stale) message = "No recent server update. Tap Resume tracking.\n" + message;
        message = message.replace("Location shared ", "Updated ");
        // Joins a trailing distance unit to its number, so "… 12 m" becomes "… 12m".
        if (message.endsWith(" m")) message = message.substring(0, message.length() - 2) + "m";
        status.setText(message);
        // Resume is hidden only while the service runs and its last confirmation is recent.
        if (resumeTracking != null) resumeTracking.setVisibility(JourneyLocationService.running && !stale ? View.GONE : View.VISIBLE);
        if (screenOffSetup != null) screenOffSetup.setVisibility(TrackingDiagnostics.screenOffAllowed(this) ? View.GONE : View.VISIBLE);
    }

    /**
     * Returns at once if access has already been granted.
     */
    private void requestScreenOffAccess() {
        if (TrackingDiagnostics.screenOffAllowed(this)) return;
        new AlertDialog.Builder(this).setTitle("Allow tracking with the screen off?")
            .setMessage("During an active journey, this app needs battery access to send your bus location while the screen is locked. Tap Allow on Android's next screen. This may use more battery. Ending the journey stops location sharing.")
            .setNegativeButton("Later", null).setPositiveButton("Continue", (dialog, which) -> {
                // Tries the direct per-app request first; if no activity can handle it, falls back
                // to the general battery optimisation list, and after that to written directions.
                try { startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName()))); }
                catch (RuntimeException malformed) { try { startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); } catch (RuntimeException unavailable) { error("Open phone Settings, Battery, then allow background use for Tourist Bus Driver."); } }
            }).show();
    }

    /**
     * BusCode.parse returns null for input it rejects, and then no request is sent; the parsed
     * code is reused for the request and for the bus screen.
     */
    private void openBus(String raw) {
        String code = BusCode.parse(raw); if (code == null) { error("This is not a bus QR code from Tourist Bus Portal."); return; }
        screen("Checking your bus…");
        call(() -> Api.request(this, "GET", "/bus/" + code, null), bus -> renderBusDetails(bus, code));
    }

    /**
     * The "can_start" flag from the server decides between the Start row and an unavailable
     * message; the second button in the row reloads this same bus.
     */
    void renderBusDetails(JSONObject bus, String code) throws Exception {
        selectedCode = code;
        screen("Bus details");
        busInformation(bus);
        busStatus(bus.getString("status"));
        if (bus.getBoolean("can_start")) journeyActions(false,
            () -> locationPermission(() -> call(() -> Api.request(this, "POST", "/bus/" + code + "/start", new JSONObject()),
                response -> { currentJourney = response.getJSONObject("journey"); startTracking(currentJourney.getLong("id")); refresh(); })),
            () -> openBus(code));
        else text("This bus is unavailable. An active journey or maintenance must be resolved before starting.", 16);
        maintenance(bus.getString("status")); centeredButton("Back to my journey", Color.WHITE, this::refresh); driverProfile(); currentLocation();
    }

    /**
     * Checks for a camera first, then asks for the camera permission with request code 43, which
     * calls this method again once it is granted.
     */
    void scanBus() { if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            error("No camera was found. Enter the bus code printed on the QR sticker instead."); return; }
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) { requestPermissions(new String[]{Manifest.permission.CAMERA}, 43); return; }
        // Starts the scanner for QR codes only; the result comes back through onActivityResult.
        try { new IntentIntegrator(this).setCaptureActivity(BusScannerActivity.class).setDesiredBarcodeFormats("QR_CODE")
            .setPrompt("Align the bus QR inside the frame").setBeepEnabled(false).setOrientationLocked(false).initiateScan(); }
        catch (RuntimeException unavailable) { error("The camera could not open. Try again, or enter the bus code printed on the QR sticker."); }
    }

    /**
     * Both actions send a PATCH with selectedCode: "maintenance" 0 clears it, and 1 reports a
     * fault with the trimmed note, which may be empty. On success, both reload the fleet state.
     */
    private void maintenance(String current) {
        if ("maintenance".equals(current)) centeredButton("Clear maintenance", Color.BLACK, () -> new AlertDialog.Builder(this).setTitle("Issue resolved?")
                .setMessage("Clear maintenance only after the reported fault has been fixed. An active journey will keep the bus hidden.")
                .setNegativeButton("Cancel", null).setPositiveButton("Clear", (dialog, which) -> call(() -> Api.request(this, "PATCH", "/bus/" + selectedCode + "/maintenance", new JSONObject().put("maintenance", 0)),
                    response -> refresh())).show());
        else centeredButton("Report fault", Color.BLACK, () -> { EditText note = new EditText(this); note.setHint("Describe the fault or complaint"); note.setMaxLines(5);
            new AlertDialog.Builder(this).setTitle("Put bus under maintenance").setView(note).setNegativeButton("Cancel", null)
                .setPositiveButton("Report", (dialog, which) -> call(() -> Api.request(this, "PATCH", "/bus/" + selectedCode + "/maintenance",
                    new JSONObject().put("maintenance", 1).put("note", note.getText().toString().trim())), response -> refresh())).show(); });
    }

    /**
     * Only the fine location permission is checked, so a grant of approximate location alone does
     * not let the action run. On API 33 and later, the notification permission is requested
     * together with location.
     */
    private void locationPermission(Runnable action) { afterPermission = action;
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) runAfterPermission();
        else new AlertDialog.Builder(this).setTitle("Journey location sharing")
            .setMessage("Your operator will receive this phone's location during the active journey, including when the screen is locked. End the journey to stop sharing. Allow precise location on the next screen.")
            .setNegativeButton("Cancel", null).setPositiveButton("Allow location", (dialog, which) ->
            requestPermissions(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 42)).show(); }

    /**
     * Requires the GPS or network provider to be on; if both are off, the action stays stored and
     * is replaced by the next locationPermission call.
     */
    private void runAfterPermission() {
        LocationManager location = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (!location.isProviderEnabled(LocationManager.GPS_PROVIDER) && !location.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            error("Turn on phone location before starting or resuming your journey."); return;
        }
        // The field is cleared before the action runs, so one grant triggers the action only once.
        Runnable action = afterPermission; afterPermission = null; if (action != null) action.run();
    }

    /**
     * The service is started only while the app is in the foreground; otherwise the driver is
     * asked to come back and resume.
     */
    private void startTracking(long journeyId) {
        if (!resumed) { error("Return to the app and tap Resume location tracking."); return; }
        // The journey id is passed to the service as the "journey" extra.
        try { startForegroundService(new Intent(this, JourneyLocationService.class).putExtra("journey", journeyId)); }
        catch (Exception blocked) { error("Tracking could not start. Check location permission, then tap Resume location tracking."); }
    }

    /**
     * Handles request code 44 for the location card, 43 for the camera and 42 for journey
     * location. Each result is checked by querying the permission again, not by reading the
     * results array.
     */
    @Override public void onRequestPermissionsResult(int request, String[] names, int[] results) { super.onRequestPermissionsResult(request, names, results);
        if (request == 44 && resumed && showingDriver) driverPlace.refresh();
        if (request == 43) { if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) scanBus();
            else error("Camera permission was not allowed. Enable it in Android app settings, or use the bus code field."); }
        if (request != 42) return; if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) runAfterPermission();
        else error("Precise location permission is needed for journey tracking. You can enable it in Android app settings.");
    }

    /**
     * parseActivityResult returns non-null only for the scanner's request; null contents means the
     * scan was cancelled, and nothing happens.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) { IntentResult scan = IntentIntegrator.parseActivityResult(request, result, data);
        if (scan != null) { if (scan.getContents() != null) openBus(scan.getContents()); }
        else super.onActivityResult(request, result, data);
    }

    /**
     * Posts the status timer so it runs at once and then every 5 seconds, and refreshes the place
     * only on fleet-state screens.
     */
    @Override protected void onResume() { super.onResume(); resumed = true; timer.post(showTracking); if (showingDriver && driverPlace != null) driverPlace.refreshIfNeeded(); }
    /**
     * Stops the timer and location updates while the activity is not visible.
     */
    @Override protected void onPause() { resumed = false; timer.removeCallbacks(showTracking); if (driverPlace != null) driverPlace.stop(); super.onPause(); }
    /**
     * shutdown lets queued requests finish, but call() drops their results once isDestroyed() is
     * true.
     */
    @Override protected void onDestroy() { worker.shutdown(); timer.removeCallbacks(showTracking); if (driverPlace != null) driverPlace.close(); super.onDestroy(); }
}
