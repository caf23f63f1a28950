// Stand-in for the Dropbox API server, which can't be had here: a small local HTTP server answering the
// calls DropboxSync makes through the Dropbox SDK - files/get_metadata, files/download and files/upload
// (mode overwrite) - with the files kept in a folder on disk. The SDK always builds https://<host>/2/files/...
// URLs; the app's OkHttpClient (DropboxSync.setServer) sends them here as http on this server's port.
// Start by hand (JDK only): java stubs/server/java/com/lantenex/stubs/dropbox/DropboxStandIn.java FOLDER [PORT] [TOKEN]
package com.lantenex.stubs.dropbox;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DropboxStandIn {
  private final HttpServer server;
  private final Path folder;
  private final String token;

  /** Serves the files in folder on 127.0.0.1:port (0 = a free port); token null accepts any bearer token. */
  public DropboxStandIn(Path folder, int port, String token) throws IOException {
    this.folder = folder.toAbsolutePath().normalize();
    this.token = token;
    Files.createDirectories(this.folder);
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/2/files/", this::handle);
    server.start();
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  public static void main(String[] args) throws IOException {
    DropboxStandIn s = new DropboxStandIn(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0,
        args.length > 2 ? args[2] : null);
    System.out.println("Dropbox stand-in on http://127.0.0.1:" + s.getPort() + " serving " + s.folder);
  }

  private void handle(HttpExchange ex) throws IOException {
    try (ex) {
      byte[] body = ex.getRequestBody().readAllBytes();
      if (token != null && !("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
        send(ex, 401, "{\"error_summary\":\"invalid_access_token/\",\"error\":{\".tag\":\"invalid_access_token\"}}");
        return;
      }
      String call = ex.getRequestURI().getPath().substring("/2/files/".length());
      // RPC calls carry their argument as the JSON body, content calls in the Dropbox-API-Arg header
      String json = call.equals("get_metadata") ? new String(body, StandardCharsets.UTF_8)
          : ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
      Map<?, ?> arg;
      Path file;
      try {
        arg = (Map<?, ?>) read(json, new int[] {0});
        String path = (String) arg.get("path");
        file = folder.resolve(path.substring(1)).normalize();
        // Only paths that start with "/" and stay inside the folder are taken; Dropbox also
        // accepts "id:" and "rev:" paths, which get 400 here. The file is looked up with the
        // disk's own case rules, while Dropbox matches paths without regard to case.
        if (!path.startsWith("/") || !file.startsWith(folder) || file.equals(folder))
          throw new IllegalArgumentException(path);
      } catch (RuntimeException e) {
        send(ex, 400, "Error in call to API function \"files/" + call + "\": bad argument " + json);
        return;
      }
      String notFound = "{\"error_summary\":\"path/not_found/\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}}";
      switch (call) {
        case "get_metadata":
          // Any path that is not a regular file, a folder included, gets 409 not_found here, where
          // Dropbox answers get_metadata on a folder with folder metadata.
          send(ex, Files.isRegularFile(file) ? 200 : 409, Files.isRegularFile(file) ? metadata(file) : notFound);
          break;
        case "download":
          if (!Files.isRegularFile(file)) {
            send(ex, 409, notFound);
            break;
          }
          byte[] content = Files.readAllBytes(file);
          ex.getResponseHeaders().add("Dropbox-API-Result", metadata(file));
          ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
          ex.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
          ex.getResponseBody().write(content);
          break;
        case "upload":
          if (!"overwrite".equals(arg.get("mode"))) {
            send(ex, 400, "Error in call to API function \"files/upload\": the stand-in writes in mode overwrite only");
            break;
          }
          Files.createDirectories(file.getParent());
          Path temp = Files.createTempFile(file.getParent(), ".upload", null);
          Files.write(temp, body);
          Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
          send(ex, 200, metadata(file));
          break;
        default:
          send(ex, 400, "Unknown API function: \"files/" + call + "\"");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static void send(HttpExchange ex, int status, String text) throws IOException {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().add("Content-Type", text.startsWith("{") ? "application/json" : "text/plain; charset=utf-8");
    ex.sendResponseHeaders(status, bytes.length);
    ex.getResponseBody().write(bytes);
  }

  /** The file's FileMetadata JSON; the revision is taken from the content (new content, new revision). */
  private String metadata(Path file) throws Exception {
    String display = "/" + folder.relativize(file).toString().replace('\\', '/');
    StringBuilder rev = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)))
      rev.append(String.format("%02x", b));
    SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    utc.setTimeZone(TimeZone.getTimeZone("UTC"));
    // Both client_modified and server_modified are the file's modification time here, whereas
    // Dropbox keeps a client_modified sent with the upload.
    String time = quote(utc.format(Files.getLastModifiedTime(file).toMillis()));
    return "{\".tag\":\"file\",\"name\":" + quote(file.getFileName().toString())
        + ",\"id\":" + quote("id:" + Integer.toHexString(display.toLowerCase(Locale.ROOT).hashCode()))
        + ",\"client_modified\":" + time + ",\"server_modified\":" + time + ",\"rev\":" + quote(rev.substring(0, 16))
        + ",\"size\":" + Files.size(file) + ",\"path_lower\":" + quote(display.toLowerCase(Locale.ROOT))
        + ",\"path_display\":" + quote(display) + ",\"is_downloadable\":true}";
  }

  /** JSON string, ASCII only (it also goes into a header). */
  private static String quote(String s) {
    StringBuilder b = new StringBuilder("\"");
    for (char c : s.toCharArray())
      b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 || c > 0x7e ? String.format("\\u%04x", (int) c) : String.valueOf(c));
    return b.append('"').toString();
  }

  /** Reads one JSON value at at[0]: objects become maps, arrays lists, numbers doubles. */
  private static Object read(String s, int[] at) {
    char c = skip(s, at);
    if (c == '{' || c == '[') {
      Map<String, Object> map = new LinkedHashMap<>();
      List<Object> list = new ArrayList<>();
      at[0]++;
      while (skip(s, at) != (c == '{' ? '}' : ']')) {
        if (c == '{') {
          String key = (String) read(s, at);
          if (skip(s, at) != ':')
            throw new IllegalArgumentException("':' expected at " + at[0]);
          at[0]++;
          map.put(key, read(s, at));
        } else {
          list.add(read(s, at));
        }
        if (skip(s, at) == ',')
          at[0]++;
      }
      at[0]++;
      return c == '{' ? map : list;
    }
    if (c == '"') {
      StringBuilder b = new StringBuilder();
      for (at[0]++; (c = s.charAt(at[0]++)) != '"'; ) {
        if (c == '\\') {
          c = s.charAt(at[0]++);
          if (c == 'u') {
            c = (char) Integer.parseInt(s.substring(at[0], at[0] + 4), 16);
            at[0] += 4;
          } else {
            c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
          }
        }
        b.append(c);
      }
      return b.toString();
    }
    int start = at[0];
    while (at[0] < s.length() && ",:}] \t\r\n".indexOf(s.charAt(at[0])) < 0)
      at[0]++;
    String word = s.substring(start, at[0]);
    return word.equals("true") ? Boolean.TRUE : word.equals("false") ? Boolean.FALSE
        : word.equals("null") ? null : (Object) Double.valueOf(word);
  }

  private static char skip(String s, int[] at) {
    while (Character.isWhitespace(s.charAt(at[0])))
      at[0]++;
    return s.charAt(at[0]);
  }
}
