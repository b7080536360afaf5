/*
 * Builds a database from the dumps served by the local server, checks that reopening it leaves the
 * Lucene index untouched, and checks when needsUpdate reports newer dumps.
 */
package omdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs 1 and 2: the database is built from the stand-in's dumps, reopened and updated. */
public class DatabaseTest {
  @Rule
  public TemporaryFolder mFolder = new TemporaryFolder();
  
  @BeforeClass
  public static void startStandIn() throws Exception {
    StandIn.start();
  }
  
  /**
   * Maps each file in the lucene folder to its modification time, so two maps compared show
   * whether any index file was rewritten.
   */
  private static Map<String, Long> indexFiles(File dir) {
    Map<String, Long> files = new HashMap<String, Long>();
    for (File file : new File(dir, "lucene").listFiles()) {
      files.put(file.getName(), file.lastModified());
    }
    return files;
  }
  
  @Test
  public void buildsTheDatabaseAndOpensItAgainWithoutRebuilding() throws Exception {
    File dir = mFolder.newFolder();
    Omdb omdb = new Omdb(dir);
    assertFalse(omdb.databaseExists());
    assertTrue(omdb.initialize(true));
    assertTrue(omdb.databaseExists());
    assertTrue(omdb.isInitialized());
    assertFalse(omdb.isUpdating());
    assertTrue(omdb.titleExists("Nachtzug"));
    Map<String, Long> built = indexFiles(dir);
    
    Omdb reopened = new Omdb(dir);
    assertTrue(reopened.initialize(false));
    assertEquals(Arrays.asList(2), reopened.getIds("Night Train", null, null, null, 0));
    // Equal maps mean initialize(false) opened the existing index without writing any file.
    assertEquals(built, indexFiles(dir));
  }
  
  @Test
  public void withoutAutoCreateAnEmptyFolderStaysUninitialized() throws Exception {
    Omdb omdb = new Omdb(mFolder.newFolder());
    // Without autoCreate an empty folder is not built, and initialize reports that with false.
    assertFalse(omdb.initialize(false));
    assertFalse(omdb.isInitialized());
    assertFalse(omdb.databaseExists());
  }
  
  @Test
  public void needsUpdateOnlyWhenADumpIsNewerThanTheLocalCopy() throws Exception {
    File dir = mFolder.newFolder();
    Omdb omdb = StandIn.build(dir, false);
    assertFalse(omdb.needsUpdate());
    
    File localDump = new File(dir, "csv/all_movies.csv.bz2");
    // Time 0 makes the local dump older than the server's copy.
    assertTrue(localDump.setLastModified(0));
    assertTrue(omdb.needsUpdate());
    // needsUpdate itself refreshed the local dump's time, so the next call finds nothing newer.
    assertTrue(localDump.lastModified() > 0);
    assertFalse(omdb.needsUpdate());
  }
}
