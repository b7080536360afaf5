/*
 * Exercises the account, watchlist, rating, XML-download and clean-up behaviour of Omdb and
 * OmdbItem against the local HTTP server that StandIn starts once per run. Each test gets a fresh
 * temporary folder and a new Omdb on it, but the server keeps its account data in memory for the
 * whole run, so a test that changes the watchlist restores it. Expected file contents are read
 * straight from stubs/data, and file ages are set through lastModified to drive the caching rules.
 */
package omdb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/** Jobs 9 to 14 against the stand-in: account, watchlist, ratings, XML details and clean up. */
public class AccountTest {
  /**
   * DAY is a long, so multiples such as 31 * DAY (2,678,400,000 ms) stay exact instead of
   * overflowing int.
   */
  private static final long DAY = 24 * 60 * 60 * 1000L;
  
  /**
   * A new temporary folder per test, deleted afterwards, so no downloaded XML or account file
   * carries over between tests.
   */
  @Rule
  public TemporaryFolder mFolder = new TemporaryFolder();
  private File mDir;
  private Omdb mOmdb;
  
  @BeforeClass
  public static void startStandIn() throws Exception {
    // StandIn.start only starts the server on its first call, so the other test classes reuse the
    // same server.
    StandIn.start();
  }
  
  @Before
  public void open() throws Exception {
    // Every test starts with an empty database folder and an Omdb with no local account data.
    mDir = mFolder.newFolder();
    mOmdb = new Omdb(mDir);
  }
  
  private static byte[] standInFile(String path) throws IOException {
    // The path is relative to the working directory, so the tests must run from the folder that
    // holds stubs/data.
    return Files.readAllBytes(new File("stubs/data/" + path).toPath());
  }
  
  private static byte[] read(InputStream stream) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Drains the stream completely, then closes it so the file opened by getBaseXmlFile or
    // getXmlFile is not left open.
    OmdbTools.pipeStreams(stream, out);
    stream.close();
    return out.toByteArray();
  }
  
  private static void write(File file, String text, long lastModified) throws IOException {
    FileOutputStream out = new FileOutputStream(file);
    out.write(text.getBytes(StandardCharsets.UTF_8));
    out.close();
    // The caching tests depend on this age; setLastModified returns false when it fails, and the
    // assertion stops the test instead of letting it run on a wrong age.
    assertTrue(file.setLastModified(lastModified));
  }
  
  @Test
  public void loginWithTheRightPasswordOnly() throws Exception {
    assertFalse(mOmdb.hasAccount());
    // A wrong password must neither log in nor leave account data behind, so hasAccount is still
    // false afterwards.
    assertFalse(mOmdb.login("demo", "wrong"));
    assertFalse(mOmdb.isLoggedIn());
    assertFalse(mOmdb.hasAccount());
    
    // the login goes through the system's proxy settings
    final List<URI> asked = new ArrayList<URI>();
    ProxySelector system = ProxySelector.getDefault();
    // Replaces the JVM-wide proxy selector with one that records every URI it is asked about and
    // answers with a direct connection.
    ProxySelector.setDefault(new ProxySelector() {
      public List<Proxy> select(URI uri) {
        asked.add(uri);
        return Arrays.asList(Proxy.NO_PROXY);
      }
      
      public void connectFailed(URI uri, SocketAddress address, IOException e) {
      }
    });
    try {
      assertTrue(mOmdb.login("demo", "secret"));
    } finally {
      // Restoring the previous selector in finally keeps the recording selector out of later
      // tests, even when login throws.
      ProxySelector.setDefault(system);
    }
    // The recorded list is the failure message, so a miss shows which URIs were asked instead.
    assertTrue(asked.toString(), asked.contains(URI.create(Omdb.OMDB_HOST)));
    assertTrue(mOmdb.isLoggedIn());
    assertTrue(mOmdb.hasAccount());
  }
  
  @Test
  public void watchlistIsReadAddedToAndRemovedFrom() throws Exception {
    assertNull(mOmdb.getWatchlistIds());
    assertTrue(mOmdb.login("demo", "secret"));
    assertEquals(Arrays.asList(2), mOmdb.getWatchlistIds());
    OmdbItem item = new OmdbItem(1, mOmdb);
    assertFalse(item.isInWatchlist());
    
    mOmdb.addToWatchlist(1);
    // The addition reaches the server, but the list read at login is kept until clearCache, so
    // only film 2 shows here.
    assertEquals(Arrays.asList(2), mOmdb.getWatchlistIds());
    mOmdb.clearCache();
    // After the cache is cleared the list is read again, with film 1 after film 2.
    assertEquals(Arrays.asList(2, 1), mOmdb.getWatchlistIds());
    // The item built before the change now reports true, so isInWatchlist does not keep a value
    // from construction.
    assertTrue(item.isInWatchlist());
    
    new OmdbItem(2, mOmdb).removeFromWatchlist();
    mOmdb.removeFromWatchlist(1);
    mOmdb.clearCache();
    // An emptied watchlist reads as an empty list, not as the null seen before login.
    assertEquals(new ArrayList<Integer>(), mOmdb.getWatchlistIds());
    assertFalse(item.isInWatchlist());
    
    // without a login the local copy is read
    Omdb offline = new Omdb(mDir);
    // A second Omdb on the same folder finds the account data the login stored there.
    assertTrue(offline.hasAccount());
    assertEquals(new ArrayList<Integer>(), offline.getWatchlistIds());
    // Puts film 2 back on the server's list, which lasts for the whole run, so later tests see the
    // account as it began.
    mOmdb.addToWatchlist(2);
  }
  
  @Test
  public void ratingsOfTheAccount() throws Exception {
    assertFalse(mOmdb.hasRating(1));
    assertEquals(-1, new OmdbItem(1, mOmdb).getRating());
    assertTrue(mOmdb.login("demo", "secret"));
    assertEquals(9, mOmdb.getRating(1));
    assertEquals(-1, mOmdb.getRating(2));
    assertTrue(mOmdb.hasRating(10));
    assertFalse(mOmdb.hasRating(2));
    assertTrue(new OmdbItem(1, mOmdb).isRated());
    assertEquals(9, new OmdbItem(1, mOmdb).getRating());
    assertFalse(new OmdbItem(2, mOmdb).isRated());
    assertEquals(-1, new OmdbItem(2, mOmdb).getRating());
  }
  
  /**
   * Formats each person as name|role|url; a null field prints as "null", so the expected strings
   * tell an empty role ("||") from a missing one ("|null|").
   */
  private static String names(List<OmdbPerson> people) {
    StringBuilder names = new StringBuilder();
    for (OmdbPerson person : people) {
      names.append(person.getName()).append('|').append(person.getRole()).append('|').append(person.getUrl()).append(';');
    }
    return names.toString();
  }
  
  @Test
  public void detailsFromTheBaseXmlCachedForFifteenMinutes() throws Exception {
    OmdbItem item = new OmdbItem(1, mOmdb);
    assertEquals("Mara Lindqvist||/person/101;", names(item.getDirectors()));
    assertEquals("Ines Falk|Keeper|/person/201;Tomas Berg|Captain|/person/202;", names(item.getActors()));
    assertEquals("Jon Aske|Screenplay|/person/301;", names(item.getAuthors()));
    assertEquals("Drama, Mystery", item.getGenres());
    assertEquals("Sweden, Germany", item.getCountries());
    assertEquals("A lighthouse keeper finds a ship that no harbour will name.", item.getAbstract());
    
    File cached = new File(mDir, "xml/1.xml");
    // A copy 14 minutes old is still within the 15 minutes, so the next item reads "cached" from
    // it instead of downloading.
    write(cached, "<movie><abstract>cached</abstract></movie>", System.currentTimeMillis() - 14 * 60 * 1000);
    assertEquals("cached", new OmdbItem(1, mOmdb).getAbstract());
    // At 16 minutes the copy is stale, so getBaseXmlFile downloads again and returns the server's
    // bytes.
    assertTrue(cached.setLastModified(System.currentTimeMillis() - 16 * 60 * 1000));
    assertArrayEquals(standInFile("movie/1/embed_base_data.xml"), read(mOmdb.getBaseXmlFile(1)));
    
    // Film 4 has no actors, and getActors gives null rather than an empty list.
    assertNull(new OmdbItem(4, mOmdb).getActors());
    // a person without role or url takes none from the person before
    assertEquals("May Rowe|null|null;", names(new OmdbItem(3, mOmdb).getAuthors()));
    
    // a download that breaks off leaves the cached copy as it was
    HttpServer breaksOff = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    breaksOff.createContext("/", exchange -> {
      // Announces a 1000-byte body but sends only 10 bytes and closes, so the client's stream ends
      // early.
      exchange.sendResponseHeaders(200, 1000);
      exchange.getResponseBody().write(new byte[10]);
      exchange.close();
    });
    breaksOff.start();
    // A known content lets the final assertion tell whether the failed saveUrl touched the file.
    write(cached, "<movie/>", System.currentTimeMillis() - 16 * 60 * 1000);
    try {
      new OmdbCommunication().saveUrl("http://localhost:" + breaksOff.getAddress().getPort() + "/", cached.toString());
      // Reached only if saveUrl returns normally despite the short body.
      fail();
    } catch (IOException expected) {
    } finally {
      breaksOff.stop(0);
    }
    assertEquals("<movie/>", new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8));
  }
  
  @Test
  public void fullXmlIsFetchedAgainWhenTheUpdateListIsNewer() throws Exception {
    assertArrayEquals(standInFile("movie/1/embed_data.xml"), read(mOmdb.getXmlFile(1)));
    
    SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    // film 1 changed on 2026-12-01 10:00:00, film 2 on 2020-01-01
    File local = new File(mDir, "1.xml");
    // The local copy of film 1 is an hour older than its listed change, so getXmlFile fetches it
    // again.
    write(local, "<movie/>", date.parse("2026-12-01 09:00:00").getTime());
    assertArrayEquals(standInFile("movie/1/embed_data.xml"), read(mOmdb.getXmlFile(1)));
    // Film 2's local copy is a day newer than its listed change, so the local "<movie/>" is
    // returned unchanged.
    write(new File(mDir, "2.xml"), "<movie/>", date.parse("2020-01-02 00:00:00").getTime());
    assertEquals("<movie/>", new String(read(mOmdb.getXmlFile(2)), StandardCharsets.UTF_8));
    
    // an update list that can't be read keeps the local copy
    File csv = new File(mDir, "csv");
    // The unclosed quote makes this update list unreadable.
    write(new File(csv, "movie_content_updates.csv"), "movie_id,updated_at\n\"1,2026-12-01", 0);
    write(new File(csv, "movie_content_updates.csv.bz2"), "", System.currentTimeMillis() + DAY);
    // With time 0 the local copy is older than any change, yet it is kept because the update list
    // can't be read.
    write(local, "<movie/>", 0);
    assertEquals("<movie/>", new String(read(mOmdb.getXmlFile(1)), StandardCharsets.UTF_8));
  }
  
  @Test
  public void cleanUpDeletesXmlFilesOlderThanThirtyDays() throws Exception {
    File xml = new File(mDir, "xml");
    assertTrue(xml.mkdirs());
    long now = System.currentTimeMillis();
    for (int i = 0; i < 40; i++) {
      // 31 days old, past the 30-day limit.
      write(new File(xml, "old" + i + ".xml"), "<movie/>", now - 31 * DAY);
    }
    // 29 days old, inside the limit, so cleanUp must keep it.
    write(new File(xml, "recent.xml"), "<movie/>", now - 29 * DAY);
    // Same age as the old XML files but another extension, showing that only .xml files are
    // deleted.
    write(new File(xml, "old.csv"), "", now - 31 * DAY);
    
    mOmdb.cleanUp();
    
    int oldLeft = 0;
    for (int i = 0; i < 40; i++) {
      if (new File(xml, "old" + i + ".xml").exists()) {
        oldLeft++;
      }
    }
    // each old file goes with 90% chance: 40 give about 4 left, 20 or more hardly ever
    assertTrue("old files left: " + oldLeft, oldLeft < 20);
    assertTrue(new File(xml, "recent.xml").exists());
    assertTrue(new File(xml, "old.csv").exists());
  }
}
