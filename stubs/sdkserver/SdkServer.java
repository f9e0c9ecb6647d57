/*
 * Stand-in for the SDK's web server, which can't be had here: a JDK HTTP server on 127.0.0.1, on a
 * port that it picks. It checks a form POST's Sign as HttpRequester makes it and answers with the
 * fields it received, or, for ServerAddress.aspx, the base addresses it was told; the reply is
 * encrypted with the Sign unless isDebug=true. A GET of a .png gets a small solid image.
 */
package sdkserver;

import com.norvinor.sdk.AiwuJNI;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class SdkServer {
    /** The base addresses that a ServerAddress.aspx lookup answers, in order. */
    public final List<String> addresses = new CopyOnWriteArrayList<>();
    /** This server's base address, http://127.0.0.1:port. */
    public final String address;

    private final HttpServer server;

    public SdkServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        address = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (exchange.getRequestMethod().equals("GET") && path.endsWith(".png")) {
            BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
            Graphics graphics = image.getGraphics();
            graphics.setColor(Color.ORANGE);
            graphics.fillRect(0, 0, 4, 3);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            reply(exchange, 200, png.toByteArray());
        } else if (exchange.getRequestMethod().equals("POST") && path.endsWith(".aspx")) {
            Map<String, String> fields = new TreeMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] nameValue = pair.split("=", 2);
                fields.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", StandardCharsets.UTF_8));
            }
            String sign = fields.remove("Sign");
            StringBuilder signed = new StringBuilder();
            for (Map.Entry<String, String> field : fields.entrySet()) {
                if (!field.getValue().isEmpty()) {
                    signed.append(signed.length() > 0 ? "&" : "").append(field.getKey()).append('=').append(field.getValue());
                }
            }
            String time = fields.getOrDefault("Time", "");
            if (!time.matches("\\d+") || !AiwuJNI.a().wlbHt(signed.toString(), Long.parseLong(time)).equals(sign)) {
                reply(exchange, 500, "{\"Code\":1,\"Message\":\"Sign mismatch\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Object data = path.endsWith("ServerAddress.aspx") ? new JSONArray(addresses) : new JSONObject(fields);
            String json = "{\"Code\":0,\"Data\":" + data + "}";
            reply(exchange, 200, ("true".equals(fields.get("isDebug")) ? json : encrypt(sign, json)).getBytes(StandardCharsets.UTF_8));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    /** The inverse of AiwuJNI.a(key, data): Base64 of AES/ECB/PKCS5Padding under the MD5 of key. */
    private static String encrypt(String key, String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            byte[] md5 = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(md5, "AES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
