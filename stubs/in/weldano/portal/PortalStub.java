/*
 * Stand-in for the operator's Tourist Bus Portal: a small working in-memory copy of its driver API
 * (/api/driver/...), served by the JDK's HttpServer on a free port of this machine for the start
 * and the tests. It is seeded with one operator, its drivers, an unused driver code and buses.
 */
package in.weldano.portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class PortalStub {
    static final class Failure extends Exception {
        final int status;
        Failure(int status, String message) { super(message); this.status = status; }
    }
    static final class Driver {
        final String name, operator; String password; boolean enabled = true;
        Driver(String name, String operator, String password) { this.name = name; this.operator = operator; this.password = password; }
    }
    public static final class Bus {
        final String code, registration, name, operator; public String status = "available", note;
        Bus(String code, String registration, String name, String operator) {
            this.code = code; this.registration = registration; this.name = name; this.operator = operator; }
        JSONObject json() throws Exception {
            return new JSONObject().put("code", code).put("registration", registration).put("name", name).put("status", status); }
    }
    public static final class Journey {
        final long id; final Driver driver; final Bus bus; public boolean open = true; public int locations;
        Journey(long id, Driver driver, Bus bus) { this.id = id; this.driver = driver; this.bus = bus; }
    }

    public static final String EMAIL = "driver@fleet.example", PASSWORD = "Driver2024pass", DISABLED_EMAIL = "paused@fleet.example",
        DRIVER_CODE = "JOINFLEET123", BUS = "BUS-101", MAINTENANCE_BUS = "BUS-102", OTHER_BUS = "BUS-900";

    final Map<String, Driver> drivers = new HashMap<>();
    public final Map<String, Driver> tokens = new HashMap<>();
    final Map<String, String> codeOperators = new HashMap<>();
    final Map<String, Long> codeExpiry = new HashMap<>();
    public final Map<String, Bus> buses = new HashMap<>();
    public final Map<Long, Journey> journeys = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    public PortalStub() throws Exception {
        reset();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/driver/", this::handle);
        server.start();
    }

    /** Forgets every change and seeds the data again. */
    public synchronized void reset() {
        drivers.clear(); tokens.clear(); codeOperators.clear(); codeExpiry.clear(); buses.clear(); journeys.clear();
        drivers.put(EMAIL, new Driver("Asha Menon", "Coastline Tours", PASSWORD));
        Driver paused = new Driver("Ravi Nair", "Coastline Tours", PASSWORD); paused.enabled = false;
        drivers.put(DISABLED_EMAIL, paused);
        codeOperators.put(DRIVER_CODE, "Coastline Tours");
        codeExpiry.put(DRIVER_CODE, System.currentTimeMillis() + 24L * 3600_000L);
        buses.put(BUS, new Bus(BUS, "KL 07 AB 1234", "Coastline Cruiser", "Coastline Tours"));
        Bus repair = new Bus(MAINTENANCE_BUS, "KL 07 CD 5678", "Harbour Hopper", "Coastline Tours"); repair.status = "maintenance";
        buses.put(MAINTENANCE_BUS, repair);
        buses.put(OTHER_BUS, new Bus(OTHER_BUS, "KA 01 XY 9999", "Hill Express", "Mountain Lines"));
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange exchange) {
        int status = 200; JSONObject reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath().substring("/api/driver".length()),
                exchange.getRequestHeaders().getFirst("Authorization"), body.isEmpty() ? new JSONObject() : new JSONObject(body));
        } catch (Failure failure) {
            status = failure.status; reply = new JSONObject(Map.of("message", failure.getMessage()));
        } catch (Exception broken) {
            status = 400; reply = new JSONObject(Map.of("message", "Invalid request."));
        }
        System.out.println("portal: " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + status);
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length); out.write(bytes);
        } catch (Exception ignored) {
        }
    }

    private String issue(Driver driver) {
        String token = new java.math.BigInteger(160, random).toString(36);
        tokens.put(token, driver); return token;
    }

    private Journey active(Driver driver) {
        for (Journey journey : journeys.values()) if (journey.open && journey.driver == driver) return journey;
        return null;
    }

    private Bus bus(Driver driver, String code) throws Failure {
        Bus bus = buses.get(code);
        if (bus == null || !bus.operator.equals(driver.operator)) throw new Failure(404, "Bus not found.");
        return bus;
    }

    synchronized JSONObject route(String method, String path, String authorization, JSONObject in) throws Exception {
        String[] part = path.split("/");
        if (method.equals("POST") && path.equals("/login")) {
            Driver driver = drivers.get(in.optString("email"));
            if (driver == null || !driver.password.equals(in.optString("password"))) throw new Failure(422, "These credentials do not match our records.");
            return new JSONObject().put("token", issue(driver));
        }
        if (method.equals("POST") && path.equals("/register")) {
            String code = in.optString("code"), password = in.optString("password");
            Long expiry = codeExpiry.get(code);
            if (expiry == null || expiry < System.currentTimeMillis()) throw new Failure(422, "This driver code is invalid or expired.");
            if (password.length() < 10 || !password.matches(".*[A-Za-z].*") || !password.matches(".*[0-9].*"))
                throw new Failure(422, "The password must have 10 or more characters with letters and numbers.");
            if (!password.equals(in.optString("password_confirmation"))) throw new Failure(422, "The password confirmation does not match.");
            if (in.optString("phone").isEmpty()) throw new Failure(422, "The mobile number is required.");
            Driver driver = new Driver("Driver " + in.getString("phone"), codeOperators.remove(code), password);
            codeExpiry.remove(code); drivers.put(in.getString("phone"), driver);
            return new JSONObject().put("token", issue(driver));
        }
        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
        Driver driver = tokens.get(token);
        if (driver == null) throw new Failure(401, "Unauthenticated.");
        if (method.equals("POST") && path.equals("/logout")) { tokens.remove(token); return new JSONObject(); }
        if (method.equals("GET") && path.equals("/state")) {
            Journey journey = active(driver);
            return new JSONObject().put("driver", driver.name).put("operator", driver.operator).put("enabled", driver.enabled)
                .put("journey", journey == null ? JSONObject.NULL : new JSONObject().put("id", journey.id).put("bus", journey.bus.json()));
        }
        if (part.length == 3 && part[1].equals("bus") && method.equals("GET")) {
            Bus bus = bus(driver, part[2]);
            return bus.json().put("can_start", driver.enabled && active(driver) == null && bus.status.equals("available"));
        }
        if (part.length == 4 && part[1].equals("bus") && part[3].equals("start") && method.equals("POST")) {
            Bus bus = bus(driver, part[2]);
            if (!driver.enabled) throw new Failure(403, "Your driver access is disabled.");
            if (active(driver) != null || !bus.status.equals("available")) throw new Failure(409, "This bus cannot start a journey now.");
            Journey journey = new Journey(journeys.size() + 1, driver, bus);
            journeys.put(journey.id, journey); bus.status = "on_journey";
            return new JSONObject().put("journey", new JSONObject().put("id", journey.id).put("bus", bus.json()));
        }
        if (part.length == 4 && part[1].equals("bus") && part[3].equals("maintenance") && method.equals("PATCH")) {
            Bus bus = bus(driver, part[2]);
            if (in.getInt("maintenance") == 1) { bus.status = "maintenance"; bus.note = in.optString("note"); }
            else { bus.note = null; bus.status = activeOn(bus) ? "on_journey" : "available"; }
            return bus.json();
        }
        if (part.length == 4 && part[1].equals("journey") && method.equals("POST")) {
            Journey journey = journeys.get(Long.parseLong(part[2]));
            if (part[3].equals("stop")) {
                if (journey == null || journey.driver != driver || !journey.open) throw new Failure(409, "Journey closed");
                journey.open = false;
                if (!journey.bus.status.equals("maintenance")) journey.bus.status = "available";
                return new JSONObject().put("stopped", journey.id);
            }
            if (part[3].equals("location")) {
                if (journey == null || journey.driver != driver || !journey.open) throw new Failure(409, "Journey closed");
                double latitude = in.getDouble("latitude"), longitude = in.getDouble("longitude");
                if (Math.abs(latitude) > 90 || Math.abs(longitude) > 180 || in.getDouble("accuracy") < 0) throw new Failure(422, "Invalid coordinates.");
                journey.locations++;
                return new JSONObject().put("received", journey.locations);
            }
        }
        throw new Failure(404, "Not found.");
    }

    private boolean activeOn(Bus bus) {
        for (Journey journey : journeys.values()) if (journey.open && journey.bus == bus) return true;
        return false;
    }
}
