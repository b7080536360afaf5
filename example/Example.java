import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import omdb.Omdb;
import omdb.OmdbItem;
import omdb.OmdbPerson;

/**
 * Opens the database that Omdb.main built under ./omdb and prints the items found for a title.
 * Run: Example TITLE [LANGUAGE], with -Domdb.host pointing at the omdb.org stand-in for the actors.
 */
public class Example {
  public static void main(String[] args) throws Exception {
    Omdb omdb = new Omdb(new File("omdb"));
    if (!omdb.initialize(false)) {
      System.out.println("No database under ./omdb: run omdb.Omdb first");
      return;
    }
    String language = args.length > 1 ? args[1] : "en";
    ArrayList<Integer> ids = omdb.getIds(args[0], null, null, null, 0);
    if (ids == null) {
      System.out.println("Nothing found for " + args[0]);
      return;
    }
    for (int id : ids) {
      OmdbItem item = new OmdbItem(id, omdb);
      System.out.println(id + ": " + item.getDisplayTitle(language) + " (original: " + item.getOriginalTitle()
          + ", " + item.getYear() + ")");
      String[] directors = item.getDirectorsString();
      System.out.println("  directors: " + (directors == null ? "-" : Arrays.toString(directors)));
      System.out.println("  votes: " + item.getVoteAverage() + " from " + item.getVoteCount());
      if (item.getActors() != null) {
        for (OmdbPerson actor : item.getActors()) {
          System.out.println("  actor: " + actor.getName() + " as " + actor.getRole());
        }
      }
    }
  }
}
