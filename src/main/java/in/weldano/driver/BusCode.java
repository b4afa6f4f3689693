/*
 * Reads a bus code from what the driver types or the QR holds: a bare code of letters, digits and
 * hyphens, or a link to the portal whose last path segment is such a code. Anything else gives
 * null, so only a plain code ever reaches a request path.
 */
package in.weldano.driver;

import android.net.Uri;

final class BusCode {
    static String parse(String raw) {
        if (raw == null) return null;
        String text = raw.trim();
        if (text.matches("[A-Za-z0-9-]+")) return text;
        Uri link = Uri.parse(text);
        String host = Uri.parse(BuildConfig.PORTAL_URL).getHost();
        if (link.getHost() == null || !link.getHost().equalsIgnoreCase(host)) return null;
        String code = link.getLastPathSegment();
        return code != null && code.matches("[A-Za-z0-9-]+") ? code : null;
    }
}
