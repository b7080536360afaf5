package omdb;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVRecord;
import org.apache.http.client.ClientProtocolException;

/**
 * omdb service object accessible
 * 
 */
public class Omdb {

	public static final String OMDB_HOST = System.getProperty("omdb.host",
			"http://www.omdb.org");
	public static final String OMDB_HOST_SSL = System.getProperty("omdb.host",
			"https://www.omdb.org");
	public static final String OMDB_DATA_URL = OMDB_HOST + "/data/";
	public static final String OMDB_USER_URL = OMDB_HOST + "/user/my_profile/";
	public static final String OMDB_LOGIN_URL = OMDB_HOST_SSL
			+ "/account/login";
	public static final String OMDB_MOVIE_URL = OMDB_HOST + "/movie/";

	public static final String GERMAN_LNG = "de";
	public static final String WATCHLIST_TAG = "watchlist";
	public static final String ORIGINAL_LANGUAGE_KEY = "org";

	static File LOCAL_DIR;
	static File DOC_DIR;
	static File CSV_DIR;
	static File XML_DIR;

	final static String MOVIES_FILE = "all_movies.csv";
	final static String EPISODES_FILE = "all_episodes.csv";
	final static String SERIES_FILE = "all_series.csv";

	final static String SEASON_FILE = "all_seasons.csv";
	final static String ALIASES_FILE = "all_movie_aliases_iso.csv";
	final static String DIRECTORS_FILE = "movie_directors.csv";

	final static String TRAILERS_FILE = "trailers.csv";
	final static String VOTES_FILE = "all_votes.csv";

	final static String CSV_UPDATES_FILE = "movie_content_updates.csv";
	final static String USER_WATCHLIST_FILE = "movies.csv";
	final static String USER_RATING_FILE = "ratings.csv";

	private boolean mIsInitialized = false;
	private boolean mUseTrailers = false;

	private boolean mIsLoggedIn = false;

	static Logger mLog;

	/**
	 * unifies the different access objects
	 */
	private OmdbLucene mOmdbLucene;
	private OmdbCommunication mOmdbCommunication;

	private ArrayList<Integer> mWatchlistIds;
	private HashMap<Integer, Integer> mRatings;
	
	public Omdb(File path) {
		this(path, null, false);
	}

	public Omdb(File path, Logger log, boolean useTrailers) {
		if (log != null) {
			mLog = log;
		} else {
			mLog = Logger.getLogger(getClass().getName());
		}

		mUseTrailers = useTrailers;

		// These directory fields are static, so the path of the most recently constructed instance
		// applies to every instance.
		LOCAL_DIR = path;

		DOC_DIR = new File(LOCAL_DIR, "lucene/");
		CSV_DIR = new File(LOCAL_DIR, "csv/");
		XML_DIR = new File(LOCAL_DIR, "xml/");

		if (!path.exists()) {
			try {
				path.mkdirs();
			} catch (Exception e) {
				mLog.severe("Couldn't create omdb path "
						+ path.toString());
			}
		}
		// The static directory fields are already assigned at this point, so they hold this
		// instance's path.
		mOmdbLucene = new OmdbLucene(getOmdbCommunication());
	}

	/**
	 * checks whether an index folder of omdb already exists
	 * 
	 * @return true if omdb files already exist in local folder
	 */
	public boolean databaseExists() {
		// A lucene folder with two or fewer entries counts as no database.
		if (DOC_DIR.exists() && DOC_DIR.listFiles().length > 2) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * main initialize method, either loads existing lucene database if present
	 * or creates the data
	 * 
	 * @param autoCreateDatabase
	 *            creates the database automatically if not present
	 * 
	 * @return true if successfully initialized
	 */
	public boolean initialize(boolean autoCreateDatabase) {

		// Repeated calls return at once without touching the index.
		if (mIsInitialized) {
			// return if already initialized
			return true;
		}
		try {

			// first check if a db exists
			if (!databaseExists()) {
				if (autoCreateDatabase) {
					createDatabase();
				} else {
					return false;
				}
			}

			// creates a new reader or reopens it if necessary
			mOmdbLucene.openReader();
			mIsInitialized = true;
			return true;

		} catch (IOException eReader) {

			// creation of the database
			try {
				createDatabase();
				mIsInitialized = true;
				return true;
			} catch (IOException eWriter) {
				mLog.severe("omdb database couldn't be initialized");
				return false;
			}
		}
	}

	/**
	 * cleans up old xml data, remove all xml files older than 30 days
	 */
	public void cleanUp() {
		OmdbTools.deleteFilesOlderThanNDays(30, null, XML_DIR, ".xml");
	}

	/**
	 * checks whether initialize has been completed successfully
	 * 
	 * @return true if database init was successful
	 */
	public boolean isInitialized() {
		return mIsInitialized;
	}

	/**
	 * checks whether update files from omdb have updated versions
	 * 
	 * @return true, if updated files are available
	 */
	public boolean needsUpdate() {
		try {
			// Outside an update, a reader that can't be opened means the index needs rebuilding.
			// During an update the reader check is skipped and only the CSV files decide.
			if (!mOmdbLucene.isUpdating() && !mOmdbLucene.openReader()) {
				return true;
			}
		} catch (IOException eOpen) {
			// since an exception occurred reader isn't ready, update database
			return true;
		}
		// This also downloads any CSV files that are stale. It returns true if at least one was
		// refreshed or failed.
		return mOmdbLucene.getCSV().updateCSVFiles();
	}

	/**
	 * checks whether the lucene database is currently updating files and
	 * creating binaries
	 * 
	 * @return true if the database is being created
	 */
	public boolean isUpdating() {
		return mOmdbLucene.isUpdating();
	}

	/**
	 * performs creation of database existing binary files are deleted and
	 * database is freshly created
	 * 
	 * @throws IOException
	 *             if writer couldn't be opened
	 */
	public void createDatabase() throws IOException {

		// The order matters: old binaries go first, the writer stays open for all index passes,
		// and the reader is reopened only after the writer is closed, so searches see the new
		// index.
		mOmdbLucene.deleteDatabase();
		mOmdbLucene.openWriter();

		mOmdbLucene.indexMovies();
		mOmdbLucene.indexEpisodes();
		mOmdbLucene.indexSeries();
		mOmdbLucene.indexSeasons();
		mOmdbLucene.indexTitles();
		mOmdbLucene.indexDirectors();

		if (mUseTrailers) {
			mOmdbLucene.indexTrailers();
		}
		mOmdbLucene.indexVotes();

		mOmdbLucene.closeWriter();

		// refresh reader
		mOmdbLucene.openReader();

		// Set here as well, so calling createDatabase directly also marks the instance as
		// initialized.
		mIsInitialized = true;

	}

	/**
	 * gets list of OMDB ids for passed string arguments
	 * 
	 * @param title
	 *            of the searched movie
	 * 
	 * @param originalTitle
	 *            movie title
	 * @param episodeTitle
	 *            of a searched episode
	 * @param originalEpisodeTitle
	 *            episode title
	 * 
	 * @param year
	 *            the movie was produced
	 * 
	 * @return a (sortable) arraylist of ids found
	 * 
	 * @throws IOException
	 *             if lucene throws an exception
	 */
	public ArrayList<Integer> getIds(String title, String originalTitle,
			String episodeTitle, String originalEpisodeTitle, int year)
			throws IOException {
		return getIds(title, originalTitle, episodeTitle, originalEpisodeTitle,
				year, "");
	}

	/**
	 * gets list of OMDB ids for passed string arguments
	 * 
	 * @param title
	 *            of the searched movie
	 * 
	 * @param originalTitle
	 *            movie title
	 * @param episodeTitle
	 *            of a searched episode
	 * @param directors
	 * 
	 * @param originalEpisodeTitle
	 *            episode title
	 * 
	 * @param year
	 *            the movie was produced
	 * 
	 * @return a (sortable) arraylist of ids found
	 * 
	 * @throws IOException
	 *             if lucene throws an exception
	 */
	public ArrayList<Integer> getIds(String title, String originalTitle,
			String episodeTitle, String originalEpisodeTitle, int year,
			String directors) throws IOException {
		String normalizedTitle = OmdbTools.normalize(title);
		String normalizedOriginalTitle = OmdbTools.normalize(originalTitle);

		ArrayList<Integer> ids;

		if ((episodeTitle != null && episodeTitle.length() != 0)
				|| (originalEpisodeTitle != null && originalEpisodeTitle
						.length() != 0)) {

			// search episodes only, if no series title is given
			if (normalizedTitle.isEmpty() && normalizedOriginalTitle.isEmpty()) {
				ids = mOmdbLucene.findEpisodes(
						OmdbTools.normalize(episodeTitle),
						OmdbTools.normalize(originalEpisodeTitle), year);

			} else {
				ids = mOmdbLucene.findEpisodes(
						OmdbTools.normalize(episodeTitle),
						OmdbTools.normalize(originalEpisodeTitle),
						normalizedTitle, normalizedOriginalTitle, year);

			}

			// if no ids found, split the episode titles into multiple titles
			// by the separators and search each of them
			if (ids == null) {
				// Each separator found in a title contributes the matches of its parts. A
				// separator at position 0 doesn't count.
				String[] splitters = { " / ", " | ", ";" };

				for (String splitter : splitters) {
					if ((episodeTitle != null && episodeTitle
							.indexOf(splitter) > 0)
							|| (originalEpisodeTitle != null
									&& originalEpisodeTitle.indexOf(splitter) > 0)) {
						// presume only one title (or original) has separated
						// episodes

						String[] parts = null;

						if (episodeTitle != null) {
							parts = episodeTitle.split(Pattern.quote(splitter));
						}
						String[] orgParts = null;
						if (originalEpisodeTitle != null) {
							orgParts = originalEpisodeTitle.split(Pattern.quote(splitter));
							// When only the original title is given, parts is filled with nulls of
							// the same length, so parts and orgParts pair up by index.
							if (parts == null) {
								parts = new String[orgParts.length];
							}
						} else {
							// org is empty thus fill orgParts accordingly
							orgParts = new String[parts.length];
						}

						// Parts are paired by index, so they are used only when both titles split
						// into the same number of pieces.
						if (parts.length == orgParts.length) {

							for (int j = 0; j < parts.length; j++) {
								ArrayList<Integer> newFinds = mOmdbLucene
										.findEpisodes(
												OmdbTools.normalize(parts[j]),
												OmdbTools
														.normalize(orgParts[j]),
												normalizedTitle,
												normalizedOriginalTitle, year);
								if (newFinds != null) {

									// Matches are appended across parts and separators without
									// removing duplicates.
									if (ids != null) {
										ids.addAll(newFinds);
									} else {
										ids = newFinds;
									}
								}
							}
						}
					}
				}
			}
		} else {
			ids = mOmdbLucene.findMovies(normalizedTitle, normalizedOriginalTitle, year,
					directors);
			if ((ids == null || ids.isEmpty()) && originalTitle == null) {
				originalTitle = "";
			}

		}

		// Both "nothing found" and an empty result are returned as null, never as an empty list.
		if (ids == null || ids.isEmpty()) {
			return null;
		}
		return ids;
	}

	public HashMap<Integer, Integer> findResults(String title,
			String episodeTitle, String originalTitle,
			String originalEpisodeTitle, int year, String directors,
			String additionalText) throws IOException {

		return mOmdbLucene.findResults(title, episodeTitle, originalTitle,
				originalEpisodeTitle, year, directors, additionalText);
	}

	/**
	 * gets input stream from file retrieved from omdb attention: file should be
	 * closed by user
	 * 
	 * @param id
	 *            of the searched movie
	 * 
	 * @return inputstream to an xml file
	 * 
	 * @throws IOException
	 *             if the file wasn't retrievable
	 */
	public InputStream getXmlFile(int id) throws IOException {
		String xmlUrl = OMDB_MOVIE_URL + id + "/embed_data";

		File localFile = new File(LOCAL_DIR, id + ".xml");
		
		// The file is downloaded again when it is missing or older than the last update time in
		// the update CSV. findLastUpdated returns 0 for unknown ids and for an unreadable update
		// list, so an existing file is then kept.
		if(!localFile.exists() || localFile.lastModified()<mOmdbLucene.getCSV().findLastUpdated(id)){
			OmdbTools.saveStream(OmdbTools.loadFile(xmlUrl), localFile);
		}
		// The caller owns this stream and has to close it.
		return new FileInputStream(localFile);
	}

	/**
	 * gets the base for the requested data, so either movie or episode are
	 * handled
	 * 
	 * @param id
	 *            to look for
	 * @return the base xml from either movie or episode
	 * @throws IOException
	 */
	public InputStream getBaseXmlFile(int id) throws IOException {
		
		// A failed mkdirs is only logged, and the lookup below still runs.
		if(!XML_DIR.exists()){
			try{
				XML_DIR.mkdirs();
			} catch (Exception e){
				mLog.severe("omdb xml dir couldn't be created");
			}
		}
		
		return getOmdbCommunication().getBaseXmlFile(XML_DIR,id);
	}

	/**
	 * The constructor calls this, so mOmdbCommunication is set for every instance before postData
	 * uses the field directly.
	 */
	private OmdbCommunication getOmdbCommunication() {
		if (mOmdbCommunication == null) {
			mOmdbCommunication = new OmdbCommunication();
		}
		return mOmdbCommunication;

	}

	protected OmdbLucene getOmdbDatabase() {
		return mOmdbLucene;
	}

	/**
	 * gets info if a trailer is available
	 * 
	 * @param id
	 *            of the movie to be searched
	 * 
	 * @return true if an embedded trailer is available
	 * 
	 * @throws IOException
	 *             if lucene fails
	 */
	public boolean hasTrailer(int id) throws IOException {
		return getOmdbDatabase().hasTrailer(Integer.toString(id));
	}

	/**
	 * returns true if an item has been rated
	 * 
	 * @param id
	 *            int of the movie, for which info is needed
	 * @return true, if rating is present, false otherwise
	 */
	public boolean hasRating(int id) {
		// With no login and no local ratings file, getRatings returns null and this reports false.
		HashMap<Integer, Integer> ratings = getRatings();
		if (ratings != null && ratings.containsKey(id)) {
			return true;
		}
		return false;
	}

	/**
	 * returns int of rating if present
	 * 
	 * @param id
	 *            int of the movie, for which info is needed
	 * @return int rating value, -1 if not present
	 */
	public int getRating(int id) throws IOException {
		HashMap<Integer, Integer> ratingIds = getRatings();

		if (ratingIds != null && ratingIds.containsKey(id)) {
			return ratingIds.get(id);
		}
		return -1;
	}

	/**
	 * gets the average vote from all users for passed movie id
	 * 
	 * @param id
	 *            of the movie
	 * @return float value of votes
	 * @throws IOException
	 */
	public float getVoteAverage(int id) throws IOException {
		return getOmdbDatabase().getVoteAverage(Integer.toString(id));
	}

	/**
	 * gets the number of votes from all users for passed movie id
	 * 
	 * @param id
	 *            of the movie
	 * @return float value of votes
	 * @throws IOException
	 */
	public float getVoteCount(int id) throws IOException {
		return getOmdbDatabase().getVoteCount(Integer.toString(id));
	}

	public boolean titleExists(String title) throws IOException {

		return getOmdbDatabase().titleExists(OmdbTools.normalize(title));
	}

	protected void postData(String url) throws ClientProtocolException,
			IOException {
		mOmdbCommunication.postData(url);
	}

	/**
	 * 
	 * @param username
	 * @param password
	 * @return true, if successful
	 */
	public boolean login(String username, String password) {
		try {
			// On an exception the previous login state is kept and returned.
			mIsLoggedIn = getOmdbCommunication().login(username, password);
		} catch (UnsupportedCharsetException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mIsLoggedIn;
	}

	public boolean isLoggedIn() {
		return mIsLoggedIn;
	}

	public boolean hasAccount() {
		// Local user CSV files count as an account even without a login in this session.
		if (isLoggedIn() || (new File(CSV_DIR, USER_RATING_FILE).exists())
				|| (new File(CSV_DIR, USER_WATCHLIST_FILE).exists())) {
			return true;
		}
		return false;
	}

	public synchronized ArrayList<Integer> getWatchlistIds() {
		// A null result is not cached, so the load is tried again on the next call.
		if (mWatchlistIds == null) {
			mWatchlistIds = loadWatchlistIds();
		}
		return mWatchlistIds;
	}

	public synchronized HashMap<Integer, Integer> getRatings() {
		if (mRatings == null) {
			mRatings = loadRatings();
		}
		return mRatings;
	}

	/**
	 * Forces the watchlist and ratings to be reloaded from the CSV on the next access.
	 */
	public void clearCache() {
		mWatchlistIds = null;
		mRatings = null;
	}

	private ArrayList<Integer> loadWatchlistIds() {
		// Without a login the local file is parsed as it is. Without either one, there is nothing
		// to read.
		if (!isLoggedIn()
				&& !(new File(CSV_DIR, USER_WATCHLIST_FILE).exists())) {
			return null;
		}
		List<CSVRecord> list = getOmdbDatabase().getCSV()
				.getUserWatchlistRecords();
		ArrayList<Integer> results = new ArrayList<Integer>();

		if (list != null) {
			boolean firstEntry = true;
			for (CSVRecord record : list) {
				// The first record is the header row.
				if (firstEntry) {
					firstEntry = false;
					continue;
				}

				// Column 0 holds the movie id and column 3 the tag. A non-numeric id throws
				// NumberFormatException to the caller.
				if (record.get(3).equals(WATCHLIST_TAG)) {
					results.add(Integer.parseInt(record.get(0)));
				}
			}
			return results;
		}
		return null;
	}

	public void addToWatchlist(int id) throws IOException {
		String url = Omdb.OMDB_HOST_SSL + "/user/add_movie" + "?movie=" + id
				+ "&" + "tag=" + WATCHLIST_TAG;
		postData(url);
	}

	public void removeFromWatchlist(int id) throws IOException {
		String url = Omdb.OMDB_HOST_SSL + "/user/delete_movie" + "?movie="
				+ id + "&" + "tag=" + WATCHLIST_TAG;
		postData(url);
	}

	private HashMap<Integer, Integer> loadRatings() {
		if (!isLoggedIn() && !(new File(CSV_DIR, USER_RATING_FILE).exists())) {
			return null;
		}
		List<CSVRecord> list = getOmdbDatabase().getCSV()
				.getUserRatingRecords();
		HashMap<Integer, Integer> results = new HashMap<Integer, Integer>();

		if (list != null) {
			boolean firstEntry = true;
			for (CSVRecord record : list) {
				if (firstEntry) {
					firstEntry = false;
					continue;
				}

				// Column 0 is the movie id and column 3 the rating. A later row for the same id
				// overwrites an earlier one.
				results.put(Integer.parseInt(record.get(0)),
						Integer.parseInt(record.get(3)));
			}
			return results;
		}
		return null;
	}

	public static void main(String[] args) {

		// Builds or opens the database under ./omdb, creating it if absent.
		Omdb omdb = new Omdb(new File("omdb"));
		omdb.initialize(true);
	}
}
