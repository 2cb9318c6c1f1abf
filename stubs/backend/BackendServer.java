/*
 * Stand-in for the app's backend (http://backend.example/, a server that can't be had here): a small
 * HTTP server on a free loopback port. Every answer is computed from catalogue.json beside this file
 * and from the request. The app's clients reach it through the JVM's http.proxyHost/http.proxyPort,
 * which useAsProxy() points at it.
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class BackendServer {
    public static final File CATALOGUE = new File("stubs/backend/catalogue.json");
    private static final String HOST = "http://backend.example/";
    /** The salt the app signs parse requests with (its own placeholder, used as it stands). */
    private static final String SIGN_SALT = "YOUR_SIGN_SALT";
    private static final Pattern HOME = Pattern.compile("/api/(c/)?getHome(\\w+)\\.php");
    private static final int MEDIA_SIZE = 200 * 1024;

    private final JSONObject catalogue;
    private final HttpServer server;

    public BackendServer(File catalogueFile) throws IOException {
        catalogue = JSON.parseObject(new String(Files.readAllBytes(catalogueFile.toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Points this JVM's HTTP clients (OkHttp, Glide, FileDownloader) at this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        Matcher home = HOME.matcher(path);
        try {
            if (home.matches()) {
                send(exchange, 200, "application/json", homeList(home).toJSONString());
            } else if (path.equals("/api/getDowndata.php")) {
                send(exchange, 200, "application/json", playData(query.get("key")).toJSONString());
            } else if (path.equals("/api/getSearch.php")) {
                String word = query.getOrDefault("key", "");
                send(exchange, 200, "application/json", videos(v -> v.getString("v_name").contains(word), 0).toJSONString());
            } else if (path.equals("/version.php")) {
                send(exchange, 200, "text/plain", catalogue.getString("version"));
            } else if (path.equals("/exad")) {
                JSONObject ad = catalogue.getJSONObject("ad");
                send(exchange, 200, "text/plain", HOST + ad.getString("image") + "$$" + HOST + ad.getString("link"));
            } else if (path.equals("/expurl/1.php")) {
                send(exchange, 200, "application/json", qqFiles(query.get("vid")));
            } else if (path.equals("/expurl/key.php")) {
                send(exchange, 200, "application/javascript", query.get("callback") + "({\"key\":\"" + key(query.get("vid")) + "\"})");
            } else if (path.equals("/expurl2/6.php")) {
                boolean signed = md5(SIGN_SALT + query.get("vid")).equals(query.get("sign"));
                send(exchange, signed ? 200 : 403, "text/plain", signed ? HOST + "media/" + query.get("vid") + ".mp4" : "");
            } else if (path.startsWith("/media/") && path.endsWith(".mp4")) {
                String vid = path.substring(7, path.length() - 4);
                boolean keyed = !query.containsKey("vkey") || key(vid).equals(query.get("vkey"));
                send(exchange, keyed ? 200 : 403, "video/mp4", keyed ? media(vid) : new byte[0]);
            } else if (path.startsWith("/img/") && path.endsWith(".png")) {
                send(exchange, 200, "image/png", image(path));
            } else {
                send(exchange, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    /**
     * getHomeBan: every banner; getHome{Movie,Tv,Dm,Zy}: the first six of that category; under c/,
     * getHome{M,T,D,Z}Ban: that category's banners, getHome{Movie,Tv,Dm,Zy}: all of it.
     */
    private JSONArray homeList(Matcher home) {
        String name = home.group(2);
        boolean banner = name.endsWith("Ban");
        String category = name.equals("Ban") ? null : name.substring(0, 1);
        int limit = home.group(1) == null && !banner ? 6 : 0;
        return videos(v -> (category == null || category.equals(v.getString("cat")))
                && (!banner || v.getBooleanValue("banner")), limit);
    }

    /** The videos that pass the filter, as the app reads them (at most limit when limit > 0). */
    private JSONArray videos(Predicate<JSONObject> filter, int limit) {
        JSONArray list = new JSONArray();
        for (Object o : catalogue.getJSONArray("videos")) {
            JSONObject v = (JSONObject) o;
            if (filter.test(v) && (limit == 0 || list.size() < limit)) {
                JSONObject item = new JSONObject(true);
                item.put("v_id", v.getString("v_id"));
                item.put("v_name", v.getString("v_name"));
                item.put("v_state", v.getString("v_state"));
                item.put("v_pic", HOST + "img/" + v.getString("v_id") + ".png");
                item.put("v_spic", HOST + "img/" + v.getString("v_id") + "s.png");
                list.add(item);
            }
        }
        return list;
    }

    /**
     * [{v_id, v_name, v_playdata}] with v_playdata "site$$第1集$addr#第2集$addr...": the address is a
     * media URL for 猫云, else the video id that the site's parse request resolves.
     */
    private JSONArray playData(String id) {
        JSONArray list = new JSONArray();
        for (Object o : catalogue.getJSONArray("videos")) {
            JSONObject v = (JSONObject) o;
            if (v.getString("v_id").equals(id)) {
                StringBuilder episodes = new StringBuilder();
                for (int i = 1; i <= v.getIntValue("episodes"); i++) {
                    String vid = id + "-" + i;
                    episodes.append(i > 1 ? "#" : "").append("第").append(i).append("集$")
                            .append(v.getString("site").equals("猫云") ? HOST + "media/" + vid + ".mp4" : vid);
                }
                JSONObject item = new JSONObject(true);
                item.put("v_id", id);
                item.put("v_name", v.getString("v_name"));
                item.put("v_playdata", v.getString("site") + "$$" + episodes);
                list.add(item);
            }
        }
        return list;
    }

    /** The 腾讯 parse answer: a JSONP api that gives the key, and the address that wants it. */
    private String qqFiles(String vid) {
        JSONObject file = new JSONObject(true);
        file.put("api", HOST + "expurl/key.php?vid=" + vid + "&callback=jsonp1");
        file.put("url", HOST + "media/" + vid + ".mp4?vkey=REP_VKEY");
        JSONObject result = new JSONObject();
        result.put("files", new JSONArray().fluentAdd(file));
        return new JSONObject().fluentPut("result", result).toJSONString();
    }

    private static String key(String vid) {
        return md5("vkey" + vid).substring(0, 16);
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The bytes of a media file: its name, repeated. */
    private static byte[] media(String vid) {
        byte[] line = ("yuebo media " + vid + "\n").getBytes(StandardCharsets.UTF_8);
        byte[] bytes = new byte[MEDIA_SIZE];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = line[i % line.length];
        }
        return bytes;
    }

    /** A solid PNG whose colour comes from its name. */
    private static byte[] image(String path) throws IOException {
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        send(exchange, code, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
