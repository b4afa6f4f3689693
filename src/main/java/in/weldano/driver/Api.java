/*
 * Sends one JSON request to the portal's driver API, with the stored bearer token if there is one,
 * and returns the parsed reply or throws. Failure's apiResponse flag separates a JSON error that
 * the portal wrote from an unreadable reply, and endsTracking combines that flag with the status.
 */
package in.weldano.driver;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class Api {
    static final String SITE = BuildConfig.PORTAL_URL;

    static JSONObject request(Context context, String method,
                              String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection)
            new URL(SITE + "/api/driver" + path).openConnection();
        try {
            // Redirects are not followed, so a 3xx reply goes through the error-stream path and
            // becomes a non-API Failure unless its body is JSON.
            c.setInstanceFollowRedirects(false);
            c.setRequestMethod(method);
            c.setConnectTimeout(15000);
            c.setReadTimeout(20000);
            c.setRequestProperty("Accept", "application/json");
            String token = TokenStore.read(context);
            if (token != null) {
                c.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                c.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = c.getOutputStream()) { out.write(bytes); }
            }
            int status = c.getResponseCode();
            // Non-2xx bodies come from the error stream, which can be null; then text stays empty
            // and parsing fails below.
            InputStream stream = status >= 200 && status < 300
                ? c.getInputStream() : c.getErrorStream();
            String text = "";
            if (stream != null) {
                try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                    byte[] data = new byte[4096];
                    int read;
                    while ((read = stream.read(data)) != -1) {
                        buffer.write(data, 0, read);
                        // The size is checked after each chunk of up to 4096 bytes, so reading
                        // stops once the buffer passes 200,000 bytes.
                        if (buffer.size() > 200_000) throw new Exception("Response too large.");
                    }
                    text = buffer.toString("UTF-8");
                } finally {
                    stream.close();
                }
            }
            JSONObject json;
            try {
                // An empty or non-JSON body, even one with a 2xx status, ends here as a Failure
                // with apiResponse false.
                json = new JSONObject(text);
            } catch (Exception parse) {
                throw new Failure(status,
                    "The portal is unavailable (HTTP " + status + "). Retrying is safe.",
                    false);
            }
            if (status < 200 || status >= 300) {
                throw new Failure(status,
                    json.optString("message", "Request failed. Please try again."),
                    json.opt("message") instanceof String);
            }
            return json;
        } finally {
            c.disconnect();
        }
    }

    static final class Failure extends Exception {
        final int status;
        final boolean apiResponse;

        Failure(int status, String message, boolean apiResponse) {
            super(message);
            this.status = status;
            this.apiResponse = apiResponse;
        }

        /**
         * This is true only for a portal-written error with one of these statuses: a 409 with
         * {"message":"Journey closed"} ends tracking, while a 409 HTML page or a 500 JSON error
         * does not.
         */
        boolean endsTracking() {
            return apiResponse && (status == 401 || status == 403
                || status == 404 || status == 409);
        }
    }
}
