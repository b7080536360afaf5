/*
 * Builds one database with trailers for the whole class and checks how getIds and findResults
 * match titles, episode titles, years and directors, and what OmdbItem reports for titles, media
 * types, votes and trailers. The tests only read the database, so they share it.
 */
package omdb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs 3 to 8 on a database built from the stand-in's catalogue, trailers indexed. */
public class SearchTest {
  /**
   * A class rule, so the folder outlives every test in the class and is deleted after the last
   * one.
   */
  @ClassRule
  public static TemporaryFolder sFolder = new TemporaryFolder();
  private static Omdb sOmdb;
  
  @BeforeClass
  public static void build() throws Exception {
    // Built once with trailers indexed; trailersAreOnlyThereWhenIndexed builds its own database in
    // a second folder.
    sOmdb = StandIn.build(sFolder.newFolder(), true);
  }
  
  private static List<Integer> ids(String title, String episodeTitle, int year, String directors)
      throws Exception {
    // Calls the six-argument getIds with null in the second and fourth places.
    ArrayList<Integer> ids = sOmdb.getIds(title, null, episodeTitle, null, year, directors);
    if (ids != null) {
      // Sorting makes the comparison independent of the order getIds returns; a null result,
      // meaning no match, is returned as is.
      Collections.sort(ids);
    }
    return ids;
  }
  
  /**
   * Reads the arguments as id, score pairs: scores(1, 20, 3, 5) maps film 1 to 20 and film 3 to 5.
   * An odd count throws ArrayIndexOutOfBoundsException on the last id.
   */
  private static HashMap<Integer, Integer> scores(Integer... idsAndScores) {
    HashMap<Integer, Integer> scores = new HashMap<Integer, Integer>();
    for (int i = 0; i < idsAndScores.length; i += 2) {
      scores.put(idsAndScores[i], idsAndScores[i + 1]);
    }
    return scores;
  }
  
  @Test
  public void getIdsOfMoviesByTitleYearWindowAndDirectors() throws Exception {
    // Both films share this title, so without year or director each is returned.
    assertEquals(Arrays.asList(1, 3), ids("The Silent Harbour", null, 0, ""));
    assertEquals(Arrays.asList(1), ids("Der stille Hafen", null, 0, ""));
    // The title given as the second argument is matched with case and punctuation ignored.
    assertEquals(Arrays.asList(1), sOmdb.getIds(null, "the silent harbour!", null, null, 2010));
    // a film one year before the window is still taken, two years before not
    assertEquals(Arrays.asList(1), ids("The Silent Harbour", null, 2008, ""));
    assertNull(ids("The Silent Harbour", null, 2007, ""));
    // a director's film outside the year window wins over a film without year match
    assertEquals(Arrays.asList(3), ids("The Silent Harbour", null, 0, "Henry Walsh"));
    // A partial director name together with film 1's year keeps both films.
    assertEquals(Arrays.asList(1, 3), ids("The Silent Harbour", null, 2010, "Walsh"));
    // 1962 is film 3's year and the director matches too, so only film 3 remains.
    assertEquals(Arrays.asList(3), ids("The Silent Harbour", null, 1962, "Henry Walsh"));
    assertNull(ids("Unknown Film", null, 0, ""));
    // a series is not a movie
    assertNull(ids("Harbour Lights", null, 0, ""));
  }
  
  @Test
  public void getIdsOfEpisodesWithAndWithoutSeriesAndSplitTitles() throws Exception {
    // With no series title the episode title alone finds episode 12.
    assertEquals(Arrays.asList(12), ids(null, "Pilot", 0, ""));
    assertEquals(Arrays.asList(12), ids(null, "Der Anfang", 0, ""));
    assertEquals(Arrays.asList(13), ids("Harbour Lights", "The Storm", 0, ""));
    assertEquals(Arrays.asList(13), ids("Hafenlichter", "The Storm", 2005, ""));
    // An episode title under another film's title gives no match.
    assertNull(ids("Nachtzug", "The Storm", 0, ""));
    // Episode titles split at " / " or ";" are each matched, giving both episodes.
    assertEquals(Arrays.asList(12, 13), ids("Harbour Lights", "Pilot / The Storm", 0, ""));
    assertEquals(Arrays.asList(12, 13), ids("Harbour Lights", "Pilot;The Storm", 0, ""));
  }
  
  @Test
  public void findResultsScoresTitlesEpisodesAndYears() throws Exception {
    // The exact title with a matching year scores 20; film 3, same title but another year, scores
    // 5.
    assertEquals(scores(1, 20, 3, 5),
        sOmdb.findResults("The Silent Harbour", null, null, null, 2010, null, null));
    assertEquals(scores(2, 20), sOmdb.findResults("Night Train", null, null, null, 1981, null, null));
    assertEquals(scores(12, 16), sOmdb.findResults("Harbour Lights", "Pilot", null, null, 0, null, null));
    // Series and episode can come as one title split at the colon.
    assertEquals(scores(13, 16),
        sOmdb.findResults("Harbour Lights: The Storm", null, null, null, 0, null, null));
    // The year in the text, 1962, raises film 3 to 20 and lowers film 1 to 5, as a given year
    // would.
    assertEquals(scores(3, 20, 1, 5),
        sOmdb.findResults("The Silent Harbour", null, null, null, 0, null, "Drama (1962), 95 min"));
    // a lone year in the future is not taken
    assertEquals(scores(1, 10, 3, 10),
        sOmdb.findResults("The Silent Harbour", null, null, null, 0, null, "Coming 2999"));
    // a series without an episode title takes the first line of the text as the episode
    assertEquals(scores(13, 14),
        sOmdb.findResults("Harbour Lights", null, null, null, 0, null, "The Storm\nA storm hits."));
    // No match gives an empty map, not null.
    assertTrue(sOmdb.findResults("Unknown Film", null, null, null, 0, null, null).isEmpty());
    // an alias whose film is not in the dumps scores nothing
    assertTrue(sOmdb.findResults("Harbour Lights", "Lost Reel", null, null, 0, null, null).isEmpty());
  }
  
  @Test
  public void titleExistsVotesAndTrailers() throws Exception {
    assertTrue(sOmdb.titleExists("Der stille Hafen"));
    // Title lookup ignores case.
    assertTrue(sOmdb.titleExists("harbour LIGHTS"));
    assertFalse(sOmdb.titleExists("Unknown Film"));
    
    assertEquals(8.2f, sOmdb.getVoteAverage(1), 0.001f);
    assertEquals(1234, sOmdb.getVoteCount(1), 0);
    // Film 3 has no vote data, and both values come back as -1.
    assertEquals(-1, sOmdb.getVoteAverage(3), 0);
    assertEquals(-1, sOmdb.getVoteCount(3), 0);
    OmdbItem item = new OmdbItem(2, sOmdb);
    assertEquals(7.5f, item.getVoteAverage(), 0.001f);
    assertEquals(310, item.getVoteCount());
    
    assertTrue(sOmdb.hasTrailer(1));
    assertTrue(item.hasTrailer());
    // Film 3 has no trailer even in the database built with trailers.
    assertFalse(sOmdb.hasTrailer(3));
  }
  
  @Test
  public void trailersAreOnlyThereWhenIndexed() throws Exception {
    Omdb withoutTrailers = StandIn.build(sFolder.newFolder(), false);
    // Film 1 has a trailer in the other database, so its absence here comes from building without
    // trailers.
    assertFalse(withoutTrailers.hasTrailer(1));
    assertFalse(new OmdbItem(1, withoutTrailers).hasTrailer());
  }
  
  @Test
  public void itemTitlesYearMediaTypeSeriesAndSeason() throws Exception {
    OmdbItem movie = new OmdbItem(1, sOmdb);
    assertEquals("Der stille Hafen", movie.getDisplayTitle("de"));
    assertEquals("The Silent Harbour", movie.getOriginalTitle());
    assertEquals("2010", movie.getYear());
    // Media type "1" is a movie; the episode below is "2", its series "3" and its season "8".
    assertEquals("1", movie.getMediaType());
    assertNull(movie.getSeries());
    assertNull(movie.getSeason());
    // For a movie the longest title is the display title alone.
    assertEquals("Der stille Hafen", movie.getMaxDisplayTitle("de"));
    assertArrayEquals(new String[] { "Mara Lindqvist" }, movie.getDirectorsString());
    // the English title is not official: the original title stands in
    assertEquals("The Silent Harbour", new OmdbItem(1, sOmdb).getDisplayTitle("en"));
    // Film 4 has no directors, so the array is null, and its unknown year reads "0".
    assertNull(new OmdbItem(4, sOmdb).getDirectorsString());
    assertEquals("0", new OmdbItem(4, sOmdb).getYear());
    
    OmdbItem episode = new OmdbItem(13, sOmdb);
    assertEquals("2", episode.getMediaType());
    assertEquals("2005", episode.getYear());
    assertEquals("10", episode.getSeries().getId());
    assertEquals("3", episode.getSeries().getMediaType());
    assertEquals("8", episode.getSeason().getMediaType());
    // The longest title joins series, season and episode titles with " > ".
    assertEquals("Hafenlichter > Season 1 > The Storm", episode.getMaxDisplayTitle("de"));
    // The full title joins only series and episode, leaving out the season.
    assertEquals("Hafenlichter > Der Anfang", new OmdbItem(12, sOmdb).getFullDisplayTitle("de"));
    // The original-title form uses the original titles whatever language is passed.
    assertEquals("Harbour Lights > Pilot", new OmdbItem(12, sOmdb).getFullOriginalTitle("de"));
  }
}
