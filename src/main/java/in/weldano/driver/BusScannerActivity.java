/*
 * The scanner screen that IntentIntegrator opens for "Scan bus QR"; the manifest declares it with an
 * unlocked orientation.
 */
package in.weldano.driver;

import com.journeyapps.barcodescanner.CaptureActivity;

public class BusScannerActivity extends CaptureActivity {
}
