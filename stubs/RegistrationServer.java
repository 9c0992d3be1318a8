/*
 * Stand-in for the device registration server at CommonUtilities.SERVER_URL, which is not here.
 * Start it with `java stubs/RegistrationServer.java`; it listens on port 3000 of this machine
 * (stubs/hosts points registration.example here). POST /register-device keeps the device's data
 * under its regId, dropping oldRegId's when given; POST /register-device/unregister drops regId.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegistrationServer {
    private static final Pattern PAIR = Pattern.compile("\"([^\"]*)\":\"([^\"]*)\"");
    private static final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 3000), 0);
        server.createContext("/register-device", exchange -> {
            Map<String, String> data = new LinkedHashMap<>();
            Matcher m = PAIR.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            while (m.find()) {
                data.put(m.group(1), m.group(2));
            }
            String regId = data.getOrDefault("regId", "");
            if (exchange.getRequestURI().getPath().endsWith("/unregister")) {
                devices.remove(regId);
                System.out.println("unregistered " + regId);
            } else {
                if (data.containsKey("oldRegId")) {
                    devices.remove(data.get("oldRegId"));
                }
                devices.put(regId, data);
                System.out.println("registered " + data);
            }
            System.out.println(devices.size() + " device(s) registered");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Registration server on port 3000");
    }
}
