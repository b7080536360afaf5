/*
 * Sends all HTTP traffic for OMDb through one Apache HttpClient kept in mHttpClient: a login form
 * post, file downloads, HEAD checks of remote modification times and bare posts. getHttpClient
 * builds the client on first use. login replaces it with one built on an SSL socket factory, so
 * every later request goes through that instance. Requests use a standard or a fast timeout
 * profile. getBaseXmlFile keeps a per-id XML copy in a local directory and refetches it once it is
 * older than fifteen minutes.
 */
package omdb;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProxySelector;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContextBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;
import org.apache.http.message.BasicNameValuePair;

public class OmdbCommunication {
  /**
   * Written only by login, from the status of its last completed post; a request that throws
   * leaves it as it was.
   */
  private boolean mIsLoggedIn = false;
  private static final int CONNECTION_TIMEOUT = 2500;
  private static final int FAST_CONNECTION_TIMEOUT = 1000;
  private static final int REQUEST_TIMEOUT = 10000;
  private static final int FAST_REQUEST_TIMEOUT = 2500;
  /**
   * 15 * 60 * 1000 = 900,000 ms.
   */
  private static final long FIFTEEN_MINUTES = 15 * 60 * 1000;
  /**
   * Standard profile: up to 2.5 s to get a pooled connection and to connect, and 10 s between
   * received packets; used by non-fast saveUrl, localFileIsOld and postData.
   */
  private static final RequestConfig REQUEST_CONFIG =
      RequestConfig.custom().setConnectionRequestTimeout(CONNECTION_TIMEOUT)
          .setConnectTimeout(CONNECTION_TIMEOUT).setSocketTimeout(REQUEST_TIMEOUT).build();
  /**
   * Fast profile: 1 s for pooled connection and connect, 2.5 s socket timeout; only getBaseXmlFile
   * asks for it, through saveUrl with fast set.
   */
  private static final RequestConfig FAST_REQUEST_CONFIG =
      RequestConfig.custom().setConnectionRequestTimeout(FAST_CONNECTION_TIMEOUT)
          .setConnectTimeout(FAST_CONNECTION_TIMEOUT).setSocketTimeout(FAST_REQUEST_TIMEOUT).build();
  private CloseableHttpClient mHttpClient;
  
  /**
   * Builds the client on the first call, routing through the JVM's default ProxySelector; once
   * login has set a client, that one is returned as is.
   */
  @SuppressWarnings("deprecation")
  private HttpClient getHttpClient() {
    if (mHttpClient == null) {
      SystemDefaultRoutePlanner routePlanner = new SystemDefaultRoutePlanner(
          ProxySelector.getDefault());
      mHttpClient = HttpClients.custom().setRoutePlanner(routePlanner).build();
    }
    return mHttpClient;
  }
  
  /**
   * Posts the login form and counts only an HTTP 302 redirect as success; any other status,
   * including 200, returns false and clears mIsLoggedIn.
   */
  @SuppressWarnings("deprecation")
  public boolean login(String user, String password) throws UnsupportedCharsetException,
  IOException {
    // Handle SSL connection
    try {
      // Replaces any earlier client with one using this SSL factory and, like getHttpClient, the
      // JVM's default ProxySelector. If building it throws, the existing or a lazily built client
      // is used instead.
      SSLContextBuilder builder = new SSLContextBuilder();
      SSLConnectionSocketFactory sslSF = new SSLConnectionSocketFactory(builder.build());
      mHttpClient = HttpClients.custom().setSSLSocketFactory(sslSF)
          .setRoutePlanner(new SystemDefaultRoutePlanner(ProxySelector.getDefault())).build();
    } catch (Exception e) {
      Omdb.mLog.severe("SSL connection for omdb login couldn't be established");
    }
    HttpPost postMethod = new HttpPost(Omdb.OMDB_LOGIN_URL);
    List<NameValuePair> nvps = new ArrayList<NameValuePair>();
    nvps.add(new BasicNameValuePair("login", user));
    nvps.add(new BasicNameValuePair("password", password));
    nvps.add(new BasicNameValuePair("commit", "Login"));
    postMethod.setEntity(new UrlEncodedFormEntity(nvps));
    HttpResponse response = getHttpClient().execute(postMethod);
    boolean result = response.getStatusLine().getStatusCode() == 302;
    // Only the status code is used, so the request is aborted to release the connection without
    // reading the body.
    postMethod.abort();
    mIsLoggedIn = result;
    return result;
  }
  
  public boolean isLoggedIn() {
    return mIsLoggedIn;
  }
  
  /**
   * Fetch the entity from a URL and copy it to a local file
   * 
   * @param sourceUrl
   *          The remote URL to load the entity from
   * @param destination
   *          The local file to save the entity to
   * @throws java.io.IOException
   */
  @SuppressWarnings("deprecation")
  public void saveUrl(String sourceUrl, String destination) throws IOException {
    saveUrl(sourceUrl, destination, false);
  }
  
  /**
   * A file is written only for a 200 response with a body; any other status returns without error
   * and leaves an existing destination untouched.
   */
  @SuppressWarnings("deprecation")
  public void saveUrl(String sourceUrl, String destination, boolean fast) throws IOException {
    HttpGet getMethod = new HttpGet(sourceUrl);
    if (fast) {
      getMethod.setConfig(FAST_REQUEST_CONFIG);
    } else {
      getMethod.setConfig(REQUEST_CONFIG);
    }
    HttpResponse response = getHttpClient().execute(getMethod);
    if (response.getStatusLine().getStatusCode() == 200) {
      HttpEntity entity = response.getEntity();
      if (entity != null) {
        OmdbTools.saveStream(entity.getContent(), new File(destination));
      }
    }
    // Releases the connection in both the saved and the skipped case, since the body of a non-200
    // reply is never read.
    getMethod.abort();
  }
  
  public boolean localFileIsOld(String urlStr, File localDir, String filename) throws IOException {
    return localFileIsOld(urlStr, localDir, filename, filename);
  }
  
  /**
   * Sends a HEAD for urlStr + urlFilename and compares its Last-Modified with the local file's
   * time. A missing header counts as old. A missing local file has lastModified 0, so it is old
   * whenever the header exists. Example: remote 10:00, local 09:59 gives true; equal times give
   * false.
   */
  @SuppressWarnings("deprecation")
  public boolean localFileIsOld(String urlStr, File localDir, String urlFilename,
                                String localFilename) throws IOException {
    HttpHead head = new HttpHead(urlStr + urlFilename);
    head.setConfig(REQUEST_CONFIG);
    HttpResponse response = getHttpClient().execute(head);
    if (response.getLastHeader("last-modified") == null) {
      return true;
    }
    String date_remoteStr = response.getLastHeader("last-modified").getValue();
    long date_remote = DateUtils.parseDate(date_remoteStr).getTime();
    File file = new File(localDir, localFilename);
    long date_local = file.lastModified();
    if (date_local < date_remote) {
      return true;
    }
    return false;
  }
  
  /**
   * Posts with no body and returns the status code, which is read from the status line already
   * received before the abort.
   */
  @SuppressWarnings("deprecation")
  protected int postData(String url) throws ClientProtocolException, IOException {
    HttpPost postMethod = new HttpPost(url);
    postMethod.setConfig(REQUEST_CONFIG);
    HttpResponse response = getHttpClient().execute(postMethod);
    postMethod.abort();
    return response.getStatusLine().getStatusCode();
  }
  
  /**
   * Returns an open stream on localDir/<id>.xml that the caller must close; the file is downloaded
   * from the item's embed_base_data URL when missing or stale.
   */
  public InputStream getBaseXmlFile(File localDir, int id) throws IOException {
    String xmlUrl = Omdb.OMDB_MOVIE_URL + id + "/embed_base_data";
    File localFile = new File(localDir, id + ".xml");
    // Example: a file written 20 minutes ago is 1,200,000 ms old, more than 900,000, so it is
    // refetched; one written 10 minutes ago is used as is.
    if (!localFile.exists()
        || (localFile.lastModified() < (new Date().getTime() - FIFTEEN_MINUTES))) {
      try {
        saveUrl(xmlUrl, localFile.toString(), true);
      } catch (IOException e) {
        // A failed refresh of an existing file falls back to the stale copy; the error is rethrown
        // only when no copy exists.
        if (!localFile.exists()) {
          throw e;
        }
      }
    }
    // If the download returned a non-200 status and no file existed, this throws
    // FileNotFoundException.
    return new FileInputStream(localFile);
  }
}
