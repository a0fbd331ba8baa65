// Stand-in for the app's backend (datastore, log/email APIs, video formats), the image hosts
// and the SMTP server, used by tests and the start command.
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import javax.imageio.ImageIO;

public final class Backend implements AutoCloseable {
  private final Map<String, String> store = new ConcurrentHashMap<>();
  private final List<String> logs = new CopyOnWriteArrayList<>(), emails = new CopyOnWriteArrayList<>(),
      mails = new CopyOnWriteArrayList<>();
  private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r);
    t.setDaemon(true);
    return t;
  });
  private JsonObject videos, thumbs;
  private byte[] png;
  private HttpServer http;
  private ServerSocket smtp;

  public static Backend start(Path seedJson, int httpPort, int smtpPort) throws IOException {
    System.setProperty("java.awt.headless", "true");
    Backend b = new Backend();
    JsonObject seed = JsonParser.parseString(Files.readString(seedJson)).getAsJsonObject();
    for (var e : seed.getAsJsonObject("datastore").entrySet()) b.store.put(e.getKey(), e.getValue().toString());
    b.videos = seed.getAsJsonObject("videos");
    b.thumbs = seed.getAsJsonObject("thumbs");
    BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
    var g = img.createGraphics();
    g.setColor(new Color(0x4a90c2));
    g.fillRect(0, 0, 64, 64);
    g.dispose();
    var buf = new ByteArrayOutputStream();
    ImageIO.write(img, "png", buf);
    b.png = buf.toByteArray();
    InetAddress lo = InetAddress.getLoopbackAddress();
    b.smtp = new ServerSocket(smtpPort, 50, lo);
    b.http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
    b.http.createContext("/", b::handle);
    b.http.setExecutor(b.pool);
    b.http.start();
    b.pool.execute(b::accept);
    return b;
  }

  public int httpPort() { return http.getAddress().getPort(); }
  public int smtpPort() { return smtp.getLocalPort(); }
  public String baseUrl() { return "http://127.0.0.1:" + httpPort(); }
  public List<String> logs() { return List.copyOf(logs); }
  public List<String> emails() { return List.copyOf(emails); }
  public List<String> mails() { return List.copyOf(mails); }
  public String value(String key) { return store.get(key); }

  public void close() {
    http.stop(0);
    try {
      smtp.close();
    } catch (IOException ignored) {
    }
    pool.shutdownNow();
  }

  private static JsonObject reply(int code, String status, String desc) {
    JsonObject o = new JsonObject();
    o.addProperty("statusCode", code);
    o.addProperty("status", status);
    o.addProperty("description", desc);
    return o;
  }

  private static String str(JsonObject o, String k) {
    JsonElement e = o.get(k);
    return e == null || e.isJsonNull() ? "" : e.getAsString();
  }

  private static String unb64(String s) { return new String(Base64.getMimeDecoder().decode(s), UTF_8); }

  private void handle(HttpExchange x) throws IOException {
    String m = x.getRequestMethod(), p = x.getRequestURI().getPath(), note = "", type = "application/json";
    String body = new String(x.getRequestBody().readAllBytes(), UTF_8);
    String[] s = p.split("/");
    boolean post = m.equals("POST");
    int code = 200;
    byte[] out = null;
    JsonObject r = reply(404, "FAILURE", "Not found.");
    try {
      if (p.startsWith("/api/v1/datastore/") && s.length == 5) {
        String v = post ? body : store.get(s[4]);
        if (post) {
          store.put(s[4], body);
          r = reply(200, "SUCCESS", "Stored.");
          note = " " + body;
        } else if (v != null) r = reply(200, "SUCCESS", "Found.");
        r.add("data", v == null ? JsonNull.INSTANCE : new JsonPrimitive(v));
      } else if (post && p.equals("/api/v1/log")) {
        logs.add(body);
        r = reply(200, "SUCCESS", "Logged.");
        for (JsonElement e : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("events"))
          note += "\n  " + str(e.getAsJsonObject(), "severity") + ": " + str(e.getAsJsonObject(), "message");
      } else if (post && p.equals("/api/v1/email")) {
        emails.add(body);
        r = reply(200, "SUCCESS", "Sent.");
        JsonObject o = JsonParser.parseString(body).getAsJsonObject();
        note = "\n  name: " + str(o, "name") + "\n  email: " + unb64(str(o, "email"))
            + "\n  message: " + unb64(str(o, "message"));
      } else if (p.startsWith("/api/v1/video/") && s.length == 5 && videos.has(s[4])) {
        out = videos.get(s[4]).toString().replace("{base}", baseUrl()).getBytes(UTF_8);
      } else if (p.startsWith("/u/0/d/") && s.length == 5) {
        out = png;
      } else if (s.length == 4 && s[1].equals("vi") && s[3].endsWith("default.jpg")) {
        JsonArray q = thumbs.getAsJsonArray(s[2]);
        if (q == null || q.contains(new JsonPrimitive(s[3].replace("default.jpg", "")))) out = png;
      }
      if (out == png) type = "image/png";
      else if (out == null && r.get("statusCode").getAsInt() == 404 && !p.startsWith("/api/v1/datastore/")) code = 404;
    } catch (RuntimeException e) {
      code = 400;
      r = reply(400, "FAILURE", "Bad request: " + e);
    }
    if (out == null) out = r.toString().getBytes(UTF_8);
    System.out.println("[backend] " + m + " " + x.getRequestURI() + " -> " + code + note);
    x.getResponseHeaders().set("Content-Type", type);
    x.sendResponseHeaders(code, out.length);
    x.getResponseBody().write(out);
    x.close();
  }

  private void accept() {
    try {
      while (true) {
        Socket c = smtp.accept();
        pool.execute(() -> session(c));
      }
    } catch (IOException ignored) {
    }
  }

  private void session(Socket c) {
    try (c; var in = new BufferedReader(new InputStreamReader(c.getInputStream(), UTF_8));
        var out = new PrintWriter(new OutputStreamWriter(c.getOutputStream(), UTF_8))) {
      String from = "", to = "", line;
      out.print("220 127.0.0.1 ESMTP stand-in\r\n");
      out.flush();
      while ((line = in.readLine()) != null) {
        String cmd = line.length() < 4 ? "" : line.substring(0, 4).toUpperCase(), arg = line.substring(line.indexOf(':') + 1).trim();
        String res = "250 OK";
        switch (cmd) {
          case "EHLO" -> res = "250-127.0.0.1 stand-in\r\n250 OK";
          case "HELO", "NOOP" -> {}
          case "RSET" -> from = to = "";
          case "MAIL" -> from = arg;
          // RCPT is accepted with 250 OK even when no MAIL command came first, and DATA is
          // likewise accepted with no recipients, whereas an SMTP server answers such out-of-order
          // commands with 503 (bad sequence of commands).
          case "RCPT" -> to += (to.isEmpty() ? "" : ", ") + arg;
          case "DATA" -> {
            out.print("354 End data with <CR><LF>.<CR><LF>\r\n");
            out.flush();
            var sb = new StringBuilder();
            while ((line = in.readLine()) != null && !line.equals("."))
              sb.append(line.startsWith(".") ? line.substring(1) : line).append("\r\n");
            mails.add(sb.toString());
            System.out.println("[smtp] mail from " + from + " to " + to + "\n" + sb);
            from = to = "";
          }
          case "QUIT" -> res = "221 Bye";
          default -> res = "502 Command not implemented";
        }
        out.print(res + "\r\n");
        out.flush();
        if (cmd.equals("QUIT")) return;
      }
    } catch (IOException ignored) {
    }
  }

  public static void main(String[] a) throws Exception {
    Backend b = start(Path.of(a.length > 0 ? a[0] : "stubs/backend/seed.json"),
        a.length > 1 ? Integer.parseInt(a[1]) : 8080, a.length > 2 ? Integer.parseInt(a[2]) : 2525);
    System.out.println("[backend] HTTP " + b.baseUrl() + "  SMTP 127.0.0.1:" + b.smtpPort());
    Thread.currentThread().join();
  }
}
