/*
 * Stands in for the app's web API, which cannot be reached from here. This is NOT the real server:
 * a small replacement on the JDK's own HTTP server that answers the request types the app sends, on
 * the paths ApiService names, as {"response": {"status", "message", "data"}}. Employees, geofences
 * and orders come from stubs/api-data.properties; sessions, logs, locations, attendance and approval
 * requests live in memory until it stops.
 *
 * Alone: java stubs/ApiStandIn.java [port]   (from the project folder; port 8080 if none, 127.0.0.1 only)
 * In tests: ApiStandIn api = ApiStandIn.start(0); ... "http://127.0.0.1:" + api.port() + "/" ... api.stop();
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.math.BigDecimal;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;

public class ApiStandIn {

    // Columns of an employee row in the data file.
    private static final int USERNAME = 0, PASSWORD = 1, ID = 2, NAME = 3, NUMBER = 4, EMAIL = 5, DEPARTMENT = 6,
            FIRST_LOGIN = 7, ATTENDANCE = 8, START_HOUR = 9, START_MINUTE = 10, STOP_HOUR = 11, STOP_MINUTE = 12;
    private static final String EXPIRED = "User session expired";

    private final HttpServer server;
    private final Properties data = new Properties();
    // token_id sent at login -> employee row; removed at logout
    private final Map<String, String[]> sessions = new HashMap<>();
    // employee id -> time of the first login here, for employees whose first-login column is empty
    private final Map<String, String> firstLogins = new HashMap<>();
    private final List<Map<String, Object>> logs = new ArrayList<>();
    private final List<Map<String, Object>> locations = new ArrayList<>();
    private final List<Map<String, Object>> attendances = new ArrayList<>();
    private final List<Map<String, Object>> approvals = new ArrayList<>();

    private ApiStandIn(int port) throws IOException {
        Path file = Paths.get("stubs", "api-data.properties");
        if (!Files.exists(file)) {
            file = Paths.get("api-data.properties");
        }
        try (Reader reader = Files.newBufferedReader(file)) {
            data.load(reader);
        }
        // The default executor runs one exchange at a time, so the stores need no locking.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on 127.0.0.1; port 0 takes any free port (see port()). */
    public static ApiStandIn start(int port) throws IOException {
        return new ApiStandIn(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ApiStandIn api = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API stand-in (not the real server) on http://127.0.0.1:" + api.port() + "/  Ctrl-C stops it");
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String body;
        try {
            String path = exchange.getRequestURI().getPath();
            body = answer(path.substring(path.lastIndexOf('/') + 1),
                    form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            if (body == null) {
                code = 404;
                body = reply("failed", "Unknown request " + path, null);
            }
        } catch (RuntimeException e) {
            code = 400;
            body = reply("failed", "Bad request: " + e, null);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The answer to one request, or null when the path and request type are not the app's. */
    private String answer(String endpoint, Map<String, String> f) {
        String type = f.getOrDefault("request_type", "");
        boolean login = type.startsWith("login");
        String[] session = sessions.get(f.get("token_id"));
        // Every request that carries token_id, other than the login that opens it, needs a live session.
        if (f.containsKey("token_id") && !login && session == null) {
            return reply("failed", EXPIRED, null);
        }
        String[] user = session != null ? session : employee(f.get("employee_id"));
        if (user == null && !login) {
            return reply("failed", "Unknown employee " + f.get("employee_id"), null);
        }
        switch (endpoint + " " + type) {
            case "service-login.php login_credential_verification_android":
                for (String[] e : rows("employee.")) {
                    if (e[USERNAME].equals(f.get("username")) && e[PASSWORD].equals(f.get("password"))) {
                        sessions.put(f.get("token_id"), e);
                        String firstLogin = e[FIRST_LOGIN].isEmpty() ? firstLogins.computeIfAbsent(e[ID], id -> now())
                                : e[FIRST_LOGIN];
                        return reply("success", "Login successful", List.of(map("employee_id", e[ID],
                                "employee_name", e[NAME], "employee_number", e[NUMBER], "employee_email", e[EMAIL],
                                "employee_username", e[USERNAME], "employee_first_login", firstLogin,
                                "department_id", e[DEPARTMENT], "is_attendance_enabled", Boolean.valueOf(e[ATTENDANCE]))));
                    }
                }
                return reply("failed", "Invalid username or password", List.of());
            case "service-logout.php logout_android":
                sessions.remove(f.get("token_id"));
                return reply("success", "Logged out " + user[USERNAME], null);
            case "service-settings.php fetch_updated_settings":
                return reply("success", "Schedule of " + user[NAME], map("start_hour", number(user[START_HOUR]),
                        "start_minute", number(user[START_MINUTE]), "stop_hour", number(user[STOP_HOUR]),
                        "stop_minute", number(user[STOP_MINUTE])));
            case "service-app-log.php push_activity_log":
                logs.add(map("employee_id", user[ID], "log_statement", f.get("log_statement"),
                        "log_type", f.get("log_type"), "datetime", f.get("datetime")));
                return reply("success", "Log saved", null);
            case "service-app-log.php push_multiple_activity_logs": {
                // ArrayList.toString() of rows of [log_id, statement, type, datetime, user_id]
                List<String> v = list(f.get("logs"));
                for (int i = 0; i + 4 < v.size(); i += 5) {
                    logs.add(map("employee_id", user[ID], "log_statement", v.get(i + 1), "log_type", v.get(i + 2),
                            "datetime", v.get(i + 3)));
                }
                return reply("success", v.size() / 5 + " logs saved", null);
            }
            case "service-app-log.php push_multiple_location_logs": {
                // rows of [location_id, latitude, longitude, accuracy, provider, datetime, user_id]
                List<String> v = list(f.get("logs"));
                for (int i = 0; i + 6 < v.size(); i += 7) {
                    locations.add(location(user, v.get(i + 5), v.get(i + 1), v.get(i + 2), v.get(i + 3), v.get(i + 4)));
                }
                return reply("success", v.size() / 7 + " locations saved", null);
            }
            case "service-save-location.php save_location_history_android":
                locations.add(location(user, now(), f.get("location_latitude"), f.get("location_longitude"),
                        f.get("location_accuracy"), f.get("location_provider")));
                return reply("success", "Location saved", null);
            case "service-location-history.php get_my_location_history": {
                List<Map<String, Object>> mine = new ArrayList<>();
                locations.stream().filter(l -> user[ID].equals(l.get("employee_id"))).forEach(mine::add);
                return reply("success", mine.size() + " locations", mine);
            }
            case "service-geofences.php get_geofences": {
                List<Map<String, Object>> all = new ArrayList<>();
                for (String[] g : rows("geofence.")) {
                    all.add(map("geofence_id", number(g[0]), "geofence_title", g[1], "geofence_latitude", number(g[2]),
                            "geofence_longitude", number(g[3]), "geofence_radius", number(g[4])));
                }
                return reply("success", all.size() + " geofences", all);
            }
            case "service-my-orders.php get_my_orders": {
                List<Map<String, Object>> mine = new ArrayList<>();
                for (String[] o : rows("order.")) {
                    if (o[0].equals(user[ID])) {
                        mine.add(map("product_name", o[1], "product_quantity", o[2], "order_status", o[3],
                                "client_name", o[4], "product_description", o[5]));
                    }
                }
                return reply("success", mine.size() + " orders", mine);
            }
            case "service-attendance-checkin.php attendance_check_in_request": {
                if (!Boolean.parseBoolean(user[ATTENDANCE])) {
                    return reply("failed", "Attendance is not enabled for " + user[NAME], null);
                }
                if (open(user, null) != null) {
                    return reply("failed", "Already checked in", null);
                }
                String[] g = nearest(f);
                double distance = distance(f, g);
                if (distance > Double.parseDouble(g[4])) {
                    return reply("failed", "Not inside a geofence: " + Math.round(distance) + " m from " + g[1],
                            map("distance", distance, "geofence_id", number(g[0]), "geofence_title", g[1]));
                }
                Map<String, Object> a = map("attendance_id", attendances.size() + 1, "employee_id", user[ID],
                        "geofence_id", number(g[0]), "geofence_title", g[1], "attendance_datetime", now(),
                        "checkout_datetime", null);
                attendances.add(a);
                Map<String, Object> reply = new LinkedHashMap<>(a);
                reply.put("distance", distance);
                reply.put("sum_of_radius", number(g[4]));
                return reply("success", "Checked in at " + g[1], reply);
            }
            case "service-attendance-checkout.php attendance_check_out_request": {
                Map<String, Object> a = open(user, f.get("attendance_id"));
                if (a == null) {
                    return reply("failed", "No open attendance " + f.get("attendance_id"), map("type", "no_open_attendance"));
                }
                String[] g = nearest(f);
                double distance = distance(f, g);
                if (distance > Double.parseDouble(g[4])) {
                    return reply("failed", "Outside the geofence: " + Math.round(distance) + " m from " + g[1],
                            map("type", "out_of_geofence_checkout", "distance", distance, "geofence_id", number(g[0]),
                                    "geofence_title", g[1]));
                }
                a.put("checkout_datetime", now());
                return reply("success", "Checked out at " + g[1], map("attendance_id", a.get("attendance_id"),
                        "0", map("geofence_id", number(g[0]), "geofence_title", g[1])));
            }
            case "service-attendance-checkout-with-approval.php attendance_check_out_request_with_approval": {
                Map<String, Object> a = open(user, f.get("attendance_id"));
                if (a == null) {
                    return reply("failed", "No open attendance " + f.get("attendance_id"), map("type", "no_open_attendance"));
                }
                String time = time(f.get("current_hour"), f.get("current_minute"));
                a.put("checkout_datetime", now().substring(0, 11) + time + ":00");
                approvals.add(map("employee_id", user[ID], "attendance_id", a.get("attendance_id"),
                        "type", "checkout_with_approval", "time", time, "latitude", f.get("latitude"),
                        "longitude", f.get("longitude")));
                return reply("success", "Check-out at " + time + " sent for approval", null);
            }
            case "service-attendance-checkout-approval-request.php attendance_check_out_approval_request": {
                // The app sends the approval type in the checkin_datetime field.
                String time = time(f.get("current_hour"), f.get("current_minute"));
                approvals.add(map("employee_id", user[ID], "attendance_id", f.get("attendance_id"),
                        "type", f.get("checkin_datetime"), "time", time));
                return reply("success", "Approval request for check-out at " + time + " recorded", null);
            }
            default:
                return null;
        }
    }

    private String[] employee(String id) {
        return rows("employee.").stream().filter(e -> e[ID].equals(id)).findFirst().orElse(null);
    }

    /** The employee's attendance still without check-out; with an id, only that one. */
    private Map<String, Object> open(String[] user, String id) {
        return attendances.stream().filter(a -> user[ID].equals(a.get("employee_id")) && a.get("checkout_datetime") == null
                && (id == null || id.equals(String.valueOf(a.get("attendance_id"))))).findFirst().orElse(null);
    }

    private String[] nearest(Map<String, String> f) {
        return rows("geofence.").stream().min(Comparator.comparingDouble(g -> distance(f, g))).orElseThrow();
    }

    /** Haversine distance in metres from the sent latitude/longitude to a geofence's centre. */
    private static double distance(Map<String, String> f, String[] g) {
        double lat1 = Math.toRadians(Double.parseDouble(f.get("latitude"))), lat2 = Math.toRadians(Double.parseDouble(g[2]));
        double dLat = lat2 - lat1, dLng = Math.toRadians(Double.parseDouble(g[3]) - Double.parseDouble(f.get("longitude")));
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static Map<String, Object> location(String[] user, String datetime, String lat, String lng, String accuracy,
                                                String provider) {
        return map("employee_id", user[ID], "datetime", datetime, "location_latitude", number(lat),
                "location_longitude", number(lng), "location_accuracy", number(accuracy), "location_provider", provider);
    }

    /** Rows of the data file under a prefix, in key order, fields split at '|'. */
    private List<String[]> rows(String prefix) {
        List<String[]> rows = new ArrayList<>();
        for (String key : new TreeSet<>(data.stringPropertyNames())) {
            if (key.startsWith(prefix)) {
                String[] row = data.getProperty(key).split("\\|", -1);
                for (int i = 0; i < row.length; i++) {
                    row[i] = row[i].trim();
                }
                rows.add(row);
            }
        }
        return rows;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** The items of a java.util.List's toString() text, "[a, b, c]". */
    private static List<String> list(String text) {
        String inner = text == null ? "" : text.trim().replaceAll("^\\[|\\]$", "");
        return inner.isEmpty() ? List.of() : List.of(inner.split(", ", -1));
    }

    /** A number as written, or null when the text is none (so an accuracy can be JSON null). */
    private static BigDecimal number(String text) {
        try {
            return new BigDecimal(text.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String time(String hour, String minute) {
        return String.format("%02d:%02d", Integer.parseInt(hour), Integer.parseInt(minute));
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static String reply(String status, String message, Object data) {
        return json(map("response", map("status", status, "message", message, "data", data)));
    }

    private static String json(Object o) {
        if (o == null || o instanceof Number || o instanceof Boolean) {
            return String.valueOf(o);
        }
        if (o instanceof Map || o instanceof Collection) {
            boolean isMap = o instanceof Map;
            StringJoiner out = new StringJoiner(",", isMap ? "{" : "[", isMap ? "}" : "]");
            for (Object item : isMap ? ((Map<?, ?>) o).entrySet() : (Collection<?>) o) {
                out.add(isMap ? json(((Map.Entry<?, ?>) item).getKey()) + ":" + json(((Map.Entry<?, ?>) item).getValue())
                        : json(item));
            }
            return out.toString();
        }
        StringBuilder s = new StringBuilder("\"");
        for (char c : o.toString().toCharArray()) {
            s.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return s.append('"').toString();
    }
}
