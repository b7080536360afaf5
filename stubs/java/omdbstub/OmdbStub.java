/*
 * Serves, on localhost only, the omdb.org paths the library calls, using the files under a data
 * folder. Account lists are read once at construction and then changed only in memory, so
 * watchlist additions and removals last until the process ends and are never written back to the
 * files.
 */
package omdbstub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.http.client.utils.DateUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for omdb.org, for this machine only: serves the CSV dumps of stubs/data as .csv.bz2,
 * the accounts of stubs/data/user/accounts.csv with their movie lists and ratings, and the films' XML.
 * Start: OmdbStub [port [dataDir]], then point the library at it with -Domdb.host.
 */
public class OmdbStub {
  private static final Pattern MOVIE_XML = Pattern.compile("/movie/(\\d+)/(embed_base_data|embed_data)");
  private static final Pattern USER_FILE = Pattern.compile("/user/my_profile/(movies|ratings)\\.csv");
  private static final String COOKIE = "_omdb_session";
  
  private final File mDataDir;
  private final Map<String, String> mPasswords = new HashMap<String, String>();
  private final Map<String, String> mSessions = new HashMap<String, String>();
  /** login + "/" + file name: the rows of that account's list, header first */
  private final Map<String, List<String>> mUserFiles = new HashMap<String, List<String>>();
  
  public OmdbStub(File dataDir) throws IOException {
    mDataDir = dataDir;
    List<String> accounts = readLines(new File(dataDir, "user/accounts.csv"));
    for (String line : accounts.subList(1, accounts.size())) {
      String[] account = columns(line);
      mPasswords.put(account[0], account[1]);
      for (String name : new String[] { "movies.csv", "ratings.csv" }) {
        mUserFiles.put(account[0] + "/" + name, readLines(new File(dataDir, "user/" + account[0] + "/" + name)));
      }
    }
  }
  
  public static HttpServer start(int port, File dataDir) throws IOException {
    final OmdbStub stub = new OmdbStub(dataDir);
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/", exchange -> {
      try {
        stub.handle(exchange);
      } catch (Exception e) {
        e.printStackTrace();
        send(exchange, 500, "text/plain", new byte[0], null);
      }
    });
    server.start();
    return server;
  }
  
  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
    File dataDir = new File(args.length > 1 ? args[1] : "stubs/data");
    start(port, dataDir);
    System.out.println("omdb.org stand-in on http://localhost:" + port + " serving " + dataDir);
  }
  
  private synchronized void handle(HttpExchange exchange) throws IOException {
    String method = exchange.getRequestMethod();
    String path = exchange.getRequestURI().getPath();
    Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
    String login = mSessions.get(cookie(exchange));
    Matcher movieXml = MOVIE_XML.matcher(path);
    Matcher userFile = USER_FILE.matcher(path);
    
    if (path.startsWith("/data/") && path.endsWith(".csv.bz2")) {
      File csv = new File(mDataDir, path.substring(6, path.length() - 4));
      if (!csv.isFile()) {
        send(exchange, 404, "text/plain", new byte[0], null);
        return;
      }
      ByteArrayOutputStream bz2 = new ByteArrayOutputStream();
      BZip2CompressorOutputStream out = new BZip2CompressorOutputStream(bz2);
      out.write(Files.readAllBytes(csv.toPath()));
      out.close();
      send(exchange, 200, "application/x-bzip2", bz2.toByteArray(), new Date(csv.lastModified()));
    } else if ("POST".equals(method) && path.equals("/account/login")) {
      Map<String, String> fields = form(new String(IOUtils.toByteArray(exchange.getRequestBody()), StandardCharsets.UTF_8));
      String user = fields.get("login");
      if (user != null && fields.get("password") != null && fields.get("password").equals(mPasswords.get(user))) {
        String session = UUID.randomUUID().toString();
        mSessions.put(session, user);
        exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/");
        exchange.getResponseHeaders().add("Location", "/user/my_profile");
        send(exchange, 302, "text/plain", new byte[0], null);
      } else {
        send(exchange, 200, "text/html", "<p>Wrong login or password</p>".getBytes(StandardCharsets.UTF_8), null);
      }
    } else if (userFile.matches()) {
      if (login == null) {
        send(exchange, 403, "text/plain", new byte[0], null);
        return;
      }
      StringBuilder csv = new StringBuilder();
      for (String line : mUserFiles.get(login + "/" + userFile.group(1) + ".csv")) {
        csv.append(line).append('\n');
      }
      send(exchange, 200, "text/csv", csv.toString().getBytes(StandardCharsets.UTF_8), null);
    } else if ("POST".equals(method) && (path.equals("/user/add_movie") || path.equals("/user/delete_movie"))) {
      String id = query.get("movie");
      String tag = query.get("tag");
      if (login == null || id == null || tag == null) {
        send(exchange, 403, "text/plain", new byte[0], null);
        return;
      }
      List<String> movies = mUserFiles.get(login + "/movies.csv");
      Iterator<String> rows = movies.iterator();
      rows.next();
      while (rows.hasNext()) {
        String[] row = columns(rows.next());
        if (row[0].equals(id) && row[3].equals(tag)) {
          rows.remove();
        }
      }
      if (path.equals("/user/add_movie")) {
        movies.add(id + ",,," + tag);
      }
      exchange.getResponseHeaders().add("Location", "/user/my_profile");
      send(exchange, 302, "text/plain", new byte[0], null);
    } else if (movieXml.matches()) {
      File xml = new File(mDataDir, "movie/" + movieXml.group(1) + "/" + movieXml.group(2) + ".xml");
      if (!xml.isFile()) {
        send(exchange, 404, "text/plain", new byte[0], null);
        return;
      }
      send(exchange, 200, "text/xml; charset=utf-8", Files.readAllBytes(xml.toPath()), new Date(xml.lastModified()));
    } else {
      send(exchange, 404, "text/plain", new byte[0], null);
    }
  }
  
  private static void send(HttpExchange exchange, int status, String type, byte[] body, Date lastModified)
      throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    if (lastModified != null) {
      exchange.getResponseHeaders().set("Last-Modified", DateUtils.formatDate(lastModified));
    }
    boolean head = "HEAD".equals(exchange.getRequestMethod());
    exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
    OutputStream out = exchange.getResponseBody();
    if (!head) {
      out.write(body);
    }
    out.close();
  }
  
  private static String cookie(HttpExchange exchange) {
    List<String> headers = exchange.getRequestHeaders().get("Cookie");
    if (headers != null) {
      for (String header : headers) {
        for (String pair : header.split(";")) {
          String[] nameValue = pair.trim().split("=", 2);
          if (nameValue.length == 2 && nameValue[0].equals(COOKIE)) {
            return nameValue[1];
          }
        }
      }
    }
    return null;
  }
  
  private static Map<String, String> form(String encoded) throws IOException {
    Map<String, String> fields = new HashMap<String, String>();
    if (encoded != null) {
      for (String pair : encoded.split("&")) {
        String[] nameValue = pair.split("=", 2);
        if (nameValue.length == 2) {
          fields.put(URLDecoder.decode(nameValue[0], "UTF-8"), URLDecoder.decode(nameValue[1], "UTF-8"));
        }
      }
    }
    return fields;
  }
  
  /** splits a CSV row at the commas outside double quotes */
  private static String[] columns(String line) {
    return line.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);
  }
  
  private static List<String> readLines(File file) throws IOException {
    List<String> lines = new ArrayList<String>();
    for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
      if (!line.isEmpty()) {
        lines.add(line);
      }
    }
    return lines;
  }
}
