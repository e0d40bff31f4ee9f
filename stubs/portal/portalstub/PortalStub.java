/*
 * Stand-in for the portal backend (a server that can't be had here): a JDK HttpServer with its data
 * from stubs/portal/portal.json, kept in memory; it checks basic authentication and the Device header.
 */
package portalstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;

public class PortalStub {

    public static final int PORT = 18080;
    private static final ObjectMapper JSON = new ObjectMapper();
    private static HttpServer server;

    /** The portal's data; tests read what the app sent from here. */
    public static ObjectNode data;
    /** Device id (Device header) to its DeviceInfo. */
    public static ObjectNode devices;
    /** The push notifications received. */
    public static ArrayNode notifications;

    /**
     * Starts the server once and (re)loads its data.
     */
    public static synchronized void start() throws IOException {
        data = (ObjectNode) JSON.readTree(new File("stubs/portal/portal.json"));
        devices = JSON.createObjectNode();
        notifications = JSON.createArrayNode();
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
            server.createContext("/", PortalStub::handle);
            server.start();
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
            byte[] body = IOUtils.toByteArray(exchange.getRequestBody());
            synchronized (PortalStub.class) {
                route(exchange, path, body);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void route(HttpExchange exchange, String[] path, byte[] body) throws IOException {
        String method = exchange.getRequestMethod();
        String user = user(exchange);
        String device = exchange.getRequestHeaders().getFirst("Device");
        switch (path[0]) {
            case "currentApp":
                if (user == null) { send(exchange, 401, null, null); return; }
                sendJson(exchange, data.get("app"));
                return;
            case "configureV2":
                if (user == null) { send(exchange, 401, null, null); return; }
                sendJson(exchange, path.length == 3 ? data.path("specifications").get(path[1]) : null);
                return;
            case "pushNotification":
                if (user == null || !data.get("admins").toString().contains("\"" + user + "\"")) { send(exchange, 401, null, null); return; }
                if (!"POST".equals(method) || !path[1].equals(data.get("app").get("id").asText())) { send(exchange, 404, null, null); return; }
                ObjectNode notification = (ObjectNode) JSON.readTree(body);
                notification.put("id", "n" + (notifications.size() + 1));
                notifications.add(notification);
                sendJson(exchange, notification);
                return;
            case "component":
                if (user == null) {
                    exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"portal\"");
                    send(exchange, 401, null, null);
                    return;
                }
                JsonNode page = data.path("pages").get(path[1]);
                send(exchange, page == null ? 404 : 200, "text/html", page == null ? null : page.asText().getBytes(StandardCharsets.UTF_8));
                return;
            case "image":
                send(exchange, 200, "image/png", picture(path[1]));
                return;
            default:
        }
        if (device == null || device.isEmpty()) {
            send(exchange, 400, null, null);
            return;
        }
        ObjectNode deviceInfo = deviceInfo(device);
        if (path[0].equals("device") && "POST".equals(method)) {
            deviceInfo.put("fcmToken", new String(body, StandardCharsets.UTF_8));
            sendJson(exchange, deviceInfo);
        } else if (path[0].equals("activation")) {
            JsonNode activated = data.path("activationCodes").get(path[1]);
            if (activated == null) { send(exchange, 404, null, null); return; }
            for (JsonNode component : activated) {
                if (!deviceInfo.get("components").toString().contains(component.toString())) {
                    deviceInfo.withArray("components").add(component);
                }
            }
            ObjectNode response = JSON.createObjectNode();
            response.set("activatedComponents", activated);
            response.set("deviceInfo", deviceInfo);
            sendJson(exchange, response);
        } else if (path[0].equals("itemtracker")) {
            itemTracker(exchange, path, body);
        } else {
            send(exchange, 404, null, null);
        }
    }

    private static void itemTracker(HttpExchange exchange, String[] path, byte[] body) throws IOException {
        if (path[1].equals("position")) {
            JsonNode posted = JSON.readTree(body);
            ObjectNode item = item(posted.path("itemTrackerId").asText(), posted.path("id").asText());
            if (item == null || !item.path("deviceId").asText().equals(posted.path("deviceId").asText())) {
                send(exchange, 403, null, null);
                return;
            }
            item.set("position", posted.get("position"));
            item.put("lastPositionUpdate", System.currentTimeMillis());
            send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
        } else if (path.length == 3 && path[2].equals("items")) {
            ArrayNode items = JSON.createArrayNode();
            for (JsonNode item : data.path("items").path(path[1])) {
                items.add(((ObjectNode) item.deepCopy()).without("pinCode"));
            }
            sendJson(exchange, items);
        } else if (path.length == 3 && path[2].equals("register")) {
            JsonNode request = JSON.readTree(body);
            for (JsonNode item : data.path("items").path(path[1])) {
                if (item.path("pinCode").asText().equals(request.path("pinCode").asText(null))) {
                    ((ObjectNode) item).put("deviceId", request.path("deviceId").asText());
                    sendJson(exchange, ((ObjectNode) item.deepCopy()).without("pinCode"));
                    return;
                }
            }
            send(exchange, 204, null, null);
        } else {
            send(exchange, 404, null, null);
        }
    }

    public static ObjectNode item(String itemTrackerId, String id) {
        for (JsonNode item : data.path("items").path(itemTrackerId)) {
            if (item.path("id").asText().equals(id)) {
                return (ObjectNode) item;
            }
        }
        return null;
    }

    private static ObjectNode deviceInfo(String device) {
        if (!devices.has(device)) {
            ObjectNode deviceInfo = devices.putObject(device);
            deviceInfo.put("connectToken", UUID.randomUUID().toString());
            deviceInfo.putObject("webToken").put("tokenValue", UUID.randomUUID().toString());
            deviceInfo.putArray("components");
        }
        return (ObjectNode) devices.get(device);
    }

    /**
     * The user of valid basic credentials, else null.
     */
    private static String user(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        JsonNode password = data.path("users").get(credentials[0]);
        return password != null && credentials.length == 2 && password.asText().equals(credentials[1]) ? credentials[0] : null;
    }

    /**
     * A picture in a colour of its own for each name.
     */
    private static byte[] picture(String name) throws IOException {
        BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.6f, 0.9f));
        graphics.fillRect(0, 0, 160, 90);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange exchange, JsonNode node) throws IOException {
        send(exchange, node == null ? 404 : 200, "application/json", node == null ? null : JSON.writeValueAsBytes(node));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
