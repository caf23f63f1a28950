/*
 * Stand-in for the web app's sync server, which is the maker's and can't be had here.
 * A local HTTP server (127.0.0.1) speaking the protocol of WebAppSyncManager: every call is a POST with a JSON
 * body and answers HTTP 200 with the result or {"error": code}. It keeps each user's entries and deletions with
 * the client that sent them and the time they arrived, and answers a sync with what other clients sent since
 * the client's start date. Users without a subscription get 2006.
 * Start by hand: java -cp <android-all jar (org.json)> WebAppServer.java [port] [user:password[:paid] ...]
 */
package com.lantenex.stubs.webapp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class WebAppServer {
  static final String[] LISTS = {"bookings", "templates", "shortcuts", "categories", "accounts", "persons", "groups"};

  static class User {
    String password, salt = UUID.randomUUID().toString();
    boolean paid;
    final Map<String, Entry> entries = new LinkedHashMap<>(); // by upper-case guid
  }

  /** An entry of a list, or a deletion (list "deleted"), as the client sent it. */
  static class Entry {
    String list, clientId;
    JSONObject data;
    long received;
  }

  private final HttpServer http;
  private final Map<String, User> users = new HashMap<>();
  private final SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  /** Starts on 127.0.0.1 at the port (0: a free one); users as "name:password" or "name:password:paid". */
  public WebAppServer(int port, String... users) throws Exception {
    utc.setTimeZone(TimeZone.getTimeZone("UTC"));
    for (String spec : users) {
      String[] parts = spec.split(":");
      User user = new User();
      user.password = parts[1];
      user.paid = parts.length > 2 && parts[2].equals("paid");
      this.users.put(parts[0], user);
    }
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    http.createContext("/api/", this::handle);
    http.start();
  }

  public String getUrl() {
    return "http://127.0.0.1:" + http.getAddress().getPort();
  }

  public synchronized void setPaid(String name, boolean paid) {
    users.get(name).paid = paid;
  }

  public void stop() {
    http.stop(0);
  }

  private synchronized void handle(HttpExchange exchange) throws java.io.IOException {
    JSONObject answer;
    try {
      JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      answer = answer(exchange.getRequestURI().getPath(), request);
    } catch (Exception e) {
      exchange.sendResponseHeaders(400, -1);
      return;
    }
    byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(200, body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }

  private JSONObject answer(String path, JSONObject request) throws Exception {
    User user = users.get(request.getString("username"));
    if (user == null)
      return error(1002);
    if (path.equals("/api/salt"))
      return new JSONObject().put("salt", user.salt);
    if (!sha256Hex(user.salt + user.password).equals(request.optString("password")))
      return error(2002);
    if (path.equals("/api/authenticate") && Math.abs(request.getLong("client_time") - System.currentTimeMillis()) > 600000)
      return error(2004);
    if (!user.paid)
      return error(2006);
    if (path.equals("/api/authenticate"))
      return new JSONObject().put("ok", true);
    if (path.equals("/api/sync"))
      return sync(user, request.getString("client_id"), request.getJSONObject("changes"));
    throw new IllegalArgumentException(path);
  }

  /** Keeps the client's changes (a newer stored timestamp wins) and answers what other clients sent since start_date. */
  private JSONObject sync(User user, String clientId, JSONObject changes) throws Exception {
    long now = System.currentTimeMillis();
    long since = utc.parse(changes.getString("start_date")).getTime();
    JSONObject changed = new JSONObject(), deleted = new JSONObject();
    for (String list : new String[] {"deleted", LISTS[0], LISTS[1], LISTS[2], LISTS[3], LISTS[4], LISTS[5], LISTS[6]}) {
      JSONArray entries = changes.optJSONArray(list);
      for (int i = 0; entries != null && i < entries.length(); i++) {
        JSONObject data = entries.getJSONObject(i);
        String guid = data.getString("guid").toUpperCase();
        Entry old = user.entries.get(guid), entry = new Entry();
        if (old != null && old.data.optString("timestamp").compareTo(data.optString("timestamp")) > 0)
          continue;
        entry.list = list;
        entry.clientId = clientId;
        entry.data = data;
        entry.received = now;
        user.entries.put(guid, entry);
        String counted = list.equals("deleted") ? (old != null ? old.list : "bookings") : list;
        JSONObject counts = list.equals("deleted") ? deleted : changed;
        counts.put(counted, counts.optInt(counted) + 1);
      }
    }
    JSONObject result = new JSONObject().put("end_date", utc.format(now))
        .put("applied_changes", new JSONObject().put("changed", changed).put("deleted", deleted));
    for (Entry entry : user.entries.values())
      if (!entry.clientId.equals(clientId) && entry.received >= since)
        result.append(entry.list, entry.data);
    return result;
  }

  private static JSONObject error(int code) throws Exception {
    return new JSONObject().put("error", code);
  }

  static String sha256Hex(String text) throws Exception {
    StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)))
      hex.append(String.format("%02x", b));
    return hex.toString();
  }

  public static void main(String[] args) throws Exception {
    String[] users = args.length > 1 ? java.util.Arrays.copyOfRange(args, 1, args.length) : new String[0];
    WebAppServer server = new WebAppServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, users);
    System.out.println("Web app stand-in at " + server.getUrl() + " - set it as the server (five taps on the server line in the web app settings)");
  }
}
