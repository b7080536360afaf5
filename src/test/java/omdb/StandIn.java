package omdb;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import omdbstub.OmdbStub;

/**
 * Starts the omdb.org stand-in of stubs/ once per test run, on the port that -Domdb.host names,
 * and builds databases from it as Omdb.main does.
 */
class StandIn {
  private static boolean sStarted = false;
  
  static synchronized void start() throws IOException {
    if (!sStarted) {
      OmdbStub.start(URI.create(Omdb.OMDB_HOST).getPort(), new File("stubs/data"));
      sStarted = true;
    }
  }
  
  static Omdb build(File dir, boolean useTrailers) throws IOException {
    start();
    Omdb omdb = new Omdb(dir, null, useTrailers);
    omdb.initialize(true);
    return omdb;
  }
}
