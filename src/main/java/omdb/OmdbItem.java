/*
 * Represents one movie or episode by numeric id and fills its fields lazily on first access.
 * Titles, director names, votes and the trailer flag come from the Omdb instance's database. Year,
 * media type and the series and parent ids come from addDataToItem, which receives this item.
 * Director, actor and author lists, genres, countries and the abstract come from a SAX parse of
 * the item's base XML, where OmdbXmlHandler calls the protected setters. Series and season are
 * further OmdbItems built from those ids, so they load the same way.
 */
package omdb;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class OmdbItem {

  protected int mId = -1;
  protected String mIdStr = null;
  protected Omdb mOmdbParser = null;
  private String mDisplayTitle = null;
  private String mOriginalTitle = null;
  private String[] mDirectorStrings = null;
  /**
   * Year, media type and the two ids are protected; getters read them only after
   * addDataFromDocument has run.
   */
  protected String mYear = null;
  protected String mMediaType = null;
  /**
   * -1 means not loaded yet; after loading, only a positive value names a parent.
   */
  protected int mParentId = -1;
  /**
   * -1 means not loaded yet; after loading, only a positive value names a series.
   */
  protected int mSeriesId = -1;
  private OmdbItem mSeries = null;
  private OmdbItem mSeason = null;
  private ArrayList<OmdbPerson> mDirectors;
  private ArrayList<OmdbPerson> mActors;
  private ArrayList<OmdbPerson> mAuthors;
  private String mUrl;
  private String mGenres;
  private String mCountries;
  private String mAbstract;
  private boolean mSearchedTrailer;
  private boolean mHasTrailer;
  /**
   * -2 means not looked up; getRating stores -1 when the item has no rating.
   */
  private int mRating = -2;
  /**
   * -2 means not loaded; any value the database returns above -2 is cached, including -1.
   */
  private float mVoteAverage = -2;
  private int mVoteCount = -2;
  /**
   * Time of the last failed XML parse; it blocks further attempts for two seconds.
   */
  private long mLastOffline = 0;
  /**
   * Time of the last successful parse; it also blocks reparsing for two seconds.
   */
  private long mLastDownload = 0;
  
  public OmdbItem(int id, Omdb omdbParser) {
    mId = id;
    mIdStr = Integer.toString(id);
    mOmdbParser = omdbParser;
  }
  
  public String getId() {
    return mIdStr;
  }
  
  /**
   * When no localized title exists, the original title is returned but mDisplayTitle stays null,
   * so the lookup is repeated on the next call.
   */
  public String getDisplayTitle(String language_id) throws IOException {
    if (mDisplayTitle == null) {
      mDisplayTitle = mOmdbParser.getOmdbDatabase().getTitle(mIdStr, language_id, true);
      if (mDisplayTitle == null) {
        return getOriginalTitle();
      }
    }
    return mDisplayTitle;
  }
  
  /**
   * An episode yields e.g. "Series > Episode"; any other item yields its own title.
   */
  public String getFullDisplayTitle(String language_id) throws IOException {
    OmdbItem series = getSeries();
    if (series != null) {
      return series.getDisplayTitle(language_id) + " > " + getDisplayTitle(language_id);
    } else {
      return getDisplayTitle(language_id);
    }
  }
  
  /**
   * Adds the season level when there is one, e.g. "Series > Season > Episode"; a season is shown
   * only together with a series.
   */
  public String getMaxDisplayTitle(String language_id) throws IOException {
    OmdbItem series = getSeries();
    OmdbItem season = getSeason();
    if (series != null) {
      if (season != null) {
        return series.getDisplayTitle(language_id) + " > " + season.getDisplayTitle(language_id)
            + " > " + getDisplayTitle(language_id);
      } else {
        return series.getDisplayTitle(language_id) + " > " + getDisplayTitle(language_id);
      }
    } else {
      return getDisplayTitle(language_id);
    }
  }
  
  public String getOriginalTitle() throws IOException {
    if (mOriginalTitle == null) {
      mOriginalTitle = mOmdbParser.getOmdbDatabase().getTitle(mIdStr, Omdb.ORIGINAL_LANGUAGE_KEY, true);
    }
    return mOriginalTitle;
  }
  
  public String getFullOriginalTitle(String language_id) throws IOException {
    OmdbItem series = getSeries();
    if (series != null) {
      return series.getOriginalTitle() + " > " + getOriginalTitle();
    } else {
      return getOriginalTitle();
    }
  }
  
  public String[] getDirectorsString() throws IOException {
    if (mDirectorStrings == null) {
      mDirectorStrings = mOmdbParser.getOmdbDatabase().getDirectors(mIdStr);
    }
    return mDirectorStrings;
  }
  
  public String getYear() throws IOException {
    if (mYear == null) {
      addDataFromDocument();
    }
    return mYear;
  }
  
  public String getMediaType() throws IOException {
    if (mMediaType == null) {
      addDataFromDocument();
    }
    return mMediaType;
  }
  
  /**
   * Fetches the watchlist ids on every call and scans them in order; a null list gives false.
   */
  public boolean isInWatchlist() throws IOException {
    ArrayList<Integer> watchlistIds = mOmdbParser.getWatchlistIds();
    if (watchlistIds != null) {
      Iterator<Integer> iterator = watchlistIds.iterator();
      while (iterator.hasNext()) {
        int favId = iterator.next();
        if (mId == favId) {
          return true;
        }
      }
    }
    return false;
  }
  
  public boolean isRated() throws IOException {
    HashMap<Integer, Integer> ratingIds = mOmdbParser.getRatings();
    if (ratingIds != null) {
      if (ratingIds.containsKey(mId)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Caches the first result, including -1 for unrated, so later changes to the parser's ratings
   * are not seen by this instance.
   */
  public int getRating() throws IOException {
    if (mRating > -2) {
      return mRating;
    }
    
    HashMap<Integer, Integer> ratingIds = mOmdbParser.getRatings();
    if (ratingIds != null) {
      if (ratingIds.containsKey(mId)) {
        mRating = ratingIds.get(mId);
        return mRating;
      }
    }
    
    mRating = -1;
    return mRating;
  }
  
  public float getVoteAverage() throws IOException {
    if (mVoteAverage > -2) {
      return mVoteAverage;
    }
    mVoteAverage = mOmdbParser.getOmdbDatabase().getVoteAverage(mIdStr);
    return mVoteAverage;
  }
  
  public int getVoteCount() throws IOException {
    if (mVoteCount > -2) {
      return mVoteCount;
    }
    mVoteCount = mOmdbParser.getOmdbDatabase().getVoteCount(mIdStr);
    return mVoteCount;
  }
  
  public void addToWatchlist() throws IOException {
    mOmdbParser.addToWatchlist(mId);
  }
  
  public void removeFromWatchlist() throws IOException {
    mOmdbParser.removeFromWatchlist(mId);
  }
  
  /**
   * Loads document data only while the id is still -1; a positive id yields the same cached
   * OmdbItem on each call, anything else null.
   */
  public OmdbItem getSeries() throws IOException {
    if (mSeriesId == -1) {
      addDataFromDocument();
    }
    if (mSeriesId > 0) {
      if (mSeries == null) {
        mSeries = new OmdbItem(mSeriesId, mOmdbParser);
      }
      return mSeries;
    }
    return null;
  }
  
  /**
   * Reloads while either id is unknown. Example: parent 15 and series 12 give item 15; parent 12
   * and series 12 mean the item sits directly under the series, so the result is null.
   */
  public OmdbItem getSeason() throws IOException {
    if (mParentId == -1 || mSeriesId == -1) {
      addDataFromDocument();
    }
    if (mParentId > 0 && mParentId != mSeriesId) { // Parent-id is the season that is one hierarchical level above media
      if (mSeason == null) {
        mSeason = new OmdbItem(mParentId, mOmdbParser);
      }
      return mSeason;
    }
    return null;
  }
  
  private void addDataFromDocument() throws IOException {
    mOmdbParser.getOmdbDatabase().addDataToItem(mIdStr, this);
  }
  
  /**
   * Synchronized so concurrent getters don't parse at the same time. Within two seconds of the
   * last attempt, successful or failed, it returns at once, so a getter whose field the XML lacked
   * just returns null.
   */
  synchronized private void addDataFromXml() {
    if (System.currentTimeMillis() - mLastOffline < 2 * 1000
          || System.currentTimeMillis() - mLastDownload < 2 * 1000) {
      return;
    }
    try {
      XMLReader parser = XMLReaderFactory.createXMLReader();
      OmdbXmlHandler handler = new OmdbXmlHandler(this);
      parser.setContentHandler(handler);
      // Validation and the loading of external DTDs and entities are turned off, so the parse
      // reads only the cached file itself.
      parser.setFeature("http://xml.org/sax/features/validation", false);
      parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
      parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      parser.parse(new InputSource(mOmdbParser.getBaseXmlFile(mId)));
      mLastOffline = 0;
      mLastDownload = System.currentTimeMillis();
    } catch (Exception e) {
      mLastOffline = System.currentTimeMillis();
      e.printStackTrace();
    }
    
  }
  
  protected void setDirectors(ArrayList<OmdbPerson> directors) {
    mDirectors = directors;
  }
  
  /**
   * Like each XML-backed getter below, this triggers the shared parse while its field is null; one
   * parse fills every field the XML contains.
   */
  public ArrayList<OmdbPerson> getDirectors() {
    if (mDirectors == null) {
      addDataFromXml();
    }
    return mDirectors;
  }
  
  protected void setActors(ArrayList<OmdbPerson> actors) {
    mActors = actors;
  }
  
  public ArrayList<OmdbPerson> getActors() {
    if (mActors == null) {
      addDataFromXml();
    }
    return mActors;
  }
  
  protected void setAuthors(ArrayList<OmdbPerson> authors) {
    mAuthors = authors;
  }
  
  public ArrayList<OmdbPerson> getAuthors() {
    if (mAuthors == null) {
      addDataFromXml();
    }
    return mAuthors;
  }
  
  protected void setGenres(String genres) {
    mGenres = genres;
  }
  
  public String getGenres() {
    if (mGenres == null) {
      addDataFromXml();
    }
    return mGenres;
  }
  
  protected void setCountries(String countries) {
    mCountries = countries;
  }
  
  public String getCountries() {
    if (mCountries == null) {
      addDataFromXml();
    }
    return mCountries;
  }
  
  protected void setAbstract(String text) {
    mAbstract = text;
  }
  
  public String getAbstract() {
    if (mAbstract == null) {
      addDataFromXml();
    }
    return mAbstract;
  }
  
  /**
   * A failed lookup leaves mSearchedTrailer false, so the next call retries; until a lookup
   * succeeds the result is false.
   */
  public boolean hasTrailer() {
    if (!mSearchedTrailer) {
      try {
        mHasTrailer = mOmdbParser.getOmdbDatabase().hasTrailer(mIdStr);
        mSearchedTrailer = true;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return mHasTrailer;
  }
  
}
