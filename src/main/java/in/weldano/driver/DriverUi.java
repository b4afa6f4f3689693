/*
 * The look that MainActivity builds each screen with: colours, labels, rounded shapes, cards,
 * the number plate, status badges and buttons.
 */
package in.weldano.driver;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

final class DriverUi {
    /**
     * Public colours for the screens; AMBER is private because only statusBadge uses it.
     */
    static final int INK = Color.rgb(23, 28, 38);
    static final int MUTED = Color.rgb(94, 102, 115);
    static final int RED = Color.rgb(200, 16, 46);
    static final int GREEN = Color.rgb(20, 128, 62);
    static final int ACTION_RED = Color.rgb(214, 40, 40);
    static final int BACKGROUND = Color.rgb(244, 245, 247);
    private static final int AMBER = Color.rgb(168, 92, 0);

    /**
     * Converts density-independent units to pixels, rounded: 16 dp at density 2.0 gives 32 px.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Returns the value unchanged because TextView.setTextSize(float) already reads it as sp; the
     * context is unused.
     */
    static float textSize(Context context, int sp) { return sp; }

    /**
     * Always 12, whatever the context; it is not passed through dp here.
     */
    static int gap(Context context) { return 12; }

    static TextView label(Context context, String text, int sizeSp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(text); view.setTextSize(textSize(context, sizeSp)); view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    static Drawable shape(Context context, int fill, int radiusDp, int stroke) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill); shape.setCornerRadius(dp(context, radiusDp));
        // A stroke colour of 0 means no border, so a border in fully transparent black cannot be
        // asked for; any other colour draws a 1 dp line.
        if (stroke != 0) shape.setStroke(dp(context, 1), stroke);
        return shape;
    }

    static LinearLayout.LayoutParams spacing(Context context, int height, int topMarginDp) {
        // Width always fills the parent, and height is used as given (pixels or a LayoutParams
        // constant). Only the top margin is converted from dp.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        params.topMargin = dp(context, topMarginDp);
        return params;
    }

    static LinearLayout card(Context context) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(context, 16), dp(context, 14), dp(context, 16), dp(context, 14));
        // White body, 18 dp corners and a light grey 1 dp border; the padding is 16 dp at the
        // sides and 14 dp at the top and bottom.
        card.setBackground(shape(context, Color.WHITE, 18, Color.rgb(226, 229, 234)));
        return card;
    }

    static View numberPlate(Context context, String registration) {
        TextView plate = label(context, registration, 24, Color.BLACK, true);
        plate.setGravity(Gravity.CENTER); plate.setLetterSpacing(.08f);
        plate.setPadding(dp(context, 12), dp(context, 8), dp(context, 12), dp(context, 8));
        // Yellow plate with a black border; letter spacing .08 em spreads the registration
        // characters apart.
        plate.setBackground(shape(context, Color.rgb(255, 214, 0), 8, Color.BLACK));
        return plate;
    }

    static TextView statusBadge(Context context, String status) {
        // "maintenance" is amber, "available" green, and any other status, such as "on_journey",
        // is muted grey. status must not be null, because the next line calls replace on it.
        int color = "maintenance".equals(status) ? AMBER : "available".equals(status) ? GREEN : MUTED;
        // "on_journey" is shown as "ON JOURNEY"; Locale.ROOT keeps the upper-casing the same on
        // every device language.
        TextView badge = label(context, status.replace('_', ' ').toUpperCase(java.util.Locale.ROOT), 11, Color.WHITE, true);
        badge.setPadding(dp(context, 10), dp(context, 4), dp(context, 10), dp(context, 4));
        badge.setBackground(shape(context, color, 12, 0));
        return badge;
    }

    static Button actionButton(Context context, String label, int color) {
        Button button = new Button(context);
        // setAllCaps(false) keeps the label's case as written instead of the platform's
        // capitalised button text.
        button.setText(label); button.setAllCaps(false); button.setTextColor(Color.WHITE);
        button.setTextSize(textSize(context, 16)); button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setBackground(shape(context, color, 14, 0));
        return button;
    }

    static Button button(Context context, String label, boolean primary) {
        if (primary) return actionButton(context, label, RED);
        // A secondary button reuses actionButton for size and weight, then replaces its white text
        // and fill with dark ink on white inside a bordered shape.
        Button button = actionButton(context, label, Color.WHITE);
        button.setTextColor(INK); button.setBackground(shape(context, Color.WHITE, 14, Color.rgb(219, 225, 233)));
        return button;
    }
}
