/*
 * The start: runs MainActivity in Robolectric (the Android host here) against the portal
 * stand-in, prints the portal's address, the seeded sign-in and codes and the texts on the screen,
 * and saves a screenshot to target/start.png. Run it with ./build.sh start.
 */
package in.weldano.portal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.weldano.driver.MainActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private static void texts(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            TextView text = (TextView) view;
            System.out.println("  " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i));
    }

    @Test public void start() throws Exception {
        PortalStub portal = Host.portal();
        System.out.println("Portal stand-in: " + portal.url());
        System.out.println("Sign in: " + PortalStub.EMAIL + " / " + PortalStub.PASSWORD + " (disabled driver: " + PortalStub.DISABLED_EMAIL
            + "); driver code " + PortalStub.DRIVER_CODE + "; buses " + PortalStub.BUS + ", " + PortalStub.MAINTENANCE_BUS + " (maintenance), "
            + PortalStub.OTHER_BUS + " (another operator)");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen:"); texts(root);
        Bitmap shot = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Screenshot: target/start.png");
    }
}
