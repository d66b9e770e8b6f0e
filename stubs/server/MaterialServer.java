/*
 * Stand-in for the material server, which can't be had here: a small HTTP server on 127.0.0.1 that answers
 * the library's requests from the data in stubs/materials.json and serves the package files in stubs/packages.
 * Its licence side always refuses: it never issues a token or a licence.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

public class MaterialServer {

    private final HttpServer server;
    private final File dir;
    private final JSONObject data;

    /** Starts on a free port of 127.0.0.1, serving the data kept in the folder stubs. */
    public MaterialServer() throws IOException, JSONException {
        dir = new File("stubs");
        data = new JSONObject(new String(Files.readAllBytes(new File(dir, "materials.json").toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/packages/")) {
                File file = new File(new File(dir, "packages"), new File(path).getName());
                send(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
                return;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            JSONObject request = new JSONObject(body.toString("UTF-8"));
            switch (path) {
                case "/auth":
                    boolean empty = request.optString("app_id").isEmpty() || request.optString("app_key").isEmpty();
                    answer(exchange, empty ? 400 : 401, empty ? "INVALID_ARGUMENT" : "UNAUTHORIZED", null);
                    break;
                case "/groups":
                    JSONArray groups = new JSONArray();
                    for (int i = 0; i < data.getJSONArray("groups").length(); i++) {
                        JSONObject group = new JSONObject(data.getJSONArray("groups").getJSONObject(i).toString());
                        group.remove("material_ids");
                        groups.put(absolute(group, "icon_url"));
                    }
                    answer(exchange, 200, "OK", groups);
                    break;
                case "/materials":
                    JSONObject group = find("groups", "group_id", request.optString("group_id"));
                    if (group == null) {
                        answer(exchange, 404, "GROUP_NOT_FOUND", null);
                        break;
                    }
                    JSONArray materials = new JSONArray();
                    JSONArray ids = group.getJSONArray("material_ids");
                    for (int i = 0; i < ids.length(); i++) {
                        JSONObject material = material(ids.getString(i));
                        if (material.getInt("type") == request.optInt("type")) {
                            materials.put(material);
                        }
                    }
                    answer(exchange, 200, "OK", materials);
                    break;
                case "/material":
                    JSONObject material = material(request.optString("id"));
                    answer(exchange, material == null ? 404 : 200, material == null ? "MATERIAL_NOT_FOUND" : "OK", material);
                    break;
                default:
                    answer(exchange, 404, "NOT_FOUND", null);
            }
        } catch (JSONException e) {
            send(exchange, 400, e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject find(String list, String key, String value) throws JSONException {
        JSONArray array = data.getJSONArray(list);
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).getString(key).equals(value)) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    /** A copy of the material record with its URLs on this server and a request id. */
    private JSONObject material(String id) throws JSONException {
        JSONObject record = find("materials", "id", id);
        if (record == null) {
            return null;
        }
        JSONObject material = absolute(absolute(new JSONObject(record.toString()), "thumbnail"), "materials");
        return material.put("request_id", UUID.randomUUID().toString());
    }

    private JSONObject absolute(JSONObject object, String key) throws JSONException {
        return object.put(key, getAddress() + "/" + object.getString(key));
    }

    private void answer(HttpExchange exchange, int code, String status, Object data) throws IOException, JSONException {
        JSONObject answer = new JSONObject().put("status", status).put("request_id", UUID.randomUUID().toString());
        if (data != null) {
            answer.put("data", data);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, code, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
