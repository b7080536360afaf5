/*
 * Downloads omdb CSV dumps into a local directory and parses them into in-memory record lists.
 * Each getter goes through getRecords, whose getParser first refreshes the local copy via
 * updateCSVFile (download when missing or reported old by OmdbCommunication, then bz2
 * decompression) and then parses that file as comma-separated, double-quoted MySQL-style CSV.
 * Refresh failures are only printed, so an older local copy is still parsed. updateCSVFiles runs
 * the refresh over a fixed list of dumps and reports whether any changed. The directory is taken
 * from Omdb.CSV_DIR, which must be set before construction.
 */
package omdb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class OmdbCSV {
	/**
	 * Static, so every instance shares it; each constructor overwrites it with the current
	 * Omdb.CSV_DIR.
	 */
	private static File mDir = null;
	/**
	 * Parses the timestamp column of the update list in findLastUpdated.
	 */
	private final static DateFormat formatter = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	/**
	 * Only these dumps are checked by updateCSVFiles; seasons, trailers, votes and the update list
	 * are refreshed only when their own getter runs.
	 */
	private final static String[] UPDATE_FILES = { Omdb.MOVIES_FILE,
			Omdb.EPISODES_FILE, Omdb.SERIES_FILE, Omdb.ALIASES_FILE,
			Omdb.DIRECTORS_FILE };

	private OmdbCommunication mOmdbCommunication = null;

	public OmdbCSV(OmdbCommunication omdbCommunication) {
		mOmdbCommunication = omdbCommunication;
		mDir = Omdb.CSV_DIR;
		if (!mDir.exists()) {
			try {
				mDir.mkdirs();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns null when parsing throws, for instance when no local file exists and the download
	 * failed.
	 */
	List<CSVRecord> getMovieRecords() {
		try {
			return getRecords(Omdb.OMDB_DATA_URL, Omdb.MOVIES_FILE, mDir, true);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	List<CSVRecord> getEpisodeRecords() {
		try {
			return getRecords(Omdb.OMDB_DATA_URL, Omdb.EPISODES_FILE, mDir,
					true);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	List<CSVRecord> getSeriesRecords() {
		try {
			return getRecords(Omdb.OMDB_DATA_URL, Omdb.SERIES_FILE, mDir, true);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	List<CSVRecord> getSeasonRecords() {
		try {
			return getRecords(Omdb.OMDB_DATA_URL, Omdb.SEASON_FILE, mDir, true);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	List<CSVRecord> getAliasRecords() {
		try {
			return getRecords(Omdb.OMDB_DATA_URL, Omdb.ALIASES_FILE, mDir, true);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	List<CSVRecord> getLastUpdateRecords() {
		try {
			return getRecords(Omdb.OMDB_DATA_URL, Omdb.CSV_UPDATES_FILE, mDir,
					true);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	List<CSVRecord> getDirectorRecords() {
		try {
			return getRecords(Omdb.OMDB_DATA_URL, Omdb.DIRECTORS_FILE, mDir,
					true);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	List<CSVRecord> getTrailerRecords() {
		try {
			return getRecords(Omdb.OMDB_DATA_URL, Omdb.TRAILERS_FILE, mDir,
					true);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	List<CSVRecord> getVoteRecords() {
		try {
			return getRecords(Omdb.OMDB_DATA_URL, Omdb.VOTES_FILE, mDir, true);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * User files are uncompressed and fetched only while logged in; otherwise a previously saved
	 * local copy is parsed.
	 */
	List<CSVRecord> getUserWatchlistRecords() {
		try {
			return getRecords(Omdb.OMDB_USER_URL, Omdb.USER_WATCHLIST_FILE,
					mDir, false, true);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	List<CSVRecord> getUserRatingRecords() {
		try {
			return getRecords(Omdb.OMDB_USER_URL, Omdb.USER_RATING_FILE, mDir,
					false, true);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	List<CSVRecord> xxgetMyMoviesRecords() {
		return null;
	}

	/**
	 * Linear scan over the whole update list on every call. It returns 0 when the id isn't listed
	 * or the list can't be read.
	 */
	long findLastUpdated(int id) {
		List<CSVRecord> records = getLastUpdateRecords();
		if (records == null) {
			return 0;
		}
		for (CSVRecord record : records) {
			try {
				// Column 0 holds the movie id and column 1 its update time, which is returned as
				// epoch milliseconds for comparison with File.lastModified.
				if (Integer.parseInt(record.get(0)) == id) {
					return formatter.parse(record.get(1)).getTime();
				}
			} catch (Exception e) {
				// the header line isn't parsable and is skipped silently
				if (!record.get(0).equals("movie_id")) {
					e.printStackTrace();
				}
			}
		}
		return 0;
	}

	private CSVParser getParser(String url, String filename, File destinationDir,
			boolean compressed, boolean loginRequired) throws IOException {
		// Without this check a user file would be requested with no session; the local file is
		// then parsed as it stands.
		if (!loginRequired || mOmdbCommunication.isLoggedIn()) {
			try {
				// Any refresh failure is swallowed so parsing can fall back to the existing file.
				updateCSVFile(url, filename, destinationDir, compressed);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		File csvData = new File(destinationDir, filename);
		return CSVParser.parse(csvData, Charset.forName("UTF-8"), CSVFormat.MYSQL
				.withDelimiter(',').withQuote('"'));
	}

	private List<CSVRecord> getRecords(String url, String filename,
			File destinationDir, boolean compressed) throws IOException {
		return getRecords(url, filename, destinationDir, compressed, false);
	}

	private List<CSVRecord> getRecords(String url, String filename,
			File destinationDir, boolean compressed, boolean loginRequired)
			throws IOException {
		CSVParser parser = getParser(url, filename, destinationDir, compressed, loginRequired);
		// All records are read into memory before the parser is closed, also when reading fails.
		try {
			return parser.getRecords();
		} finally {
			parser.close();
		}
	}

	private boolean updateCSVFile(String url, String filename,
			File destinationDir, boolean compressed) throws IOException {
		File csvData = new File(destinationDir, filename);

		String compfile = null;

		if (compressed) {
			// For example all_movies.csv is fetched as all_movies.csv.bz2 and unpacked back to
			// all_movies.csv.
			compfile = filename + ".bz2";
		} else {
			compfile = filename;
		}

		// The age check uses the downloaded name, so compressed dumps are compared by their .bz2
		// file.
		if (csvData.exists()
				&& !mOmdbCommunication.localFileIsOld(url, destinationDir, compfile)) {
			// False tells updateCSVFiles this file needed no download.
			return false;
		}

		// The URL is the base plus the file name, e.g. OMDB_DATA_URL followed by
		// all_votes.csv.bz2, saved under the same name.
		mOmdbCommunication.saveUrl(url + compfile,
				destinationDir.toString() + "/" + compfile);

		if (compressed) {
			unzip(destinationDir.toString() + "/" + filename);
		}

		return true;
	}

	public boolean updateCSVFiles() {

		boolean hasOldies = false;

		for (String file : UPDATE_FILES) {
			try {
				// True from any listed file makes the whole result true.
				if (updateCSVFile(Omdb.OMDB_DATA_URL, file, mDir, true)) {
					hasOldies = true;
				}
			} catch (IOException e) {
				e.printStackTrace();
				// A failed check also counts as needing an update, so callers rebuild rather than
				// trust a possibly incomplete file.
				hasOldies = true;
			}
		}

		return hasOldies;
	}

	/**
	 * Receives the target name and reads the sibling file with .bz2 appended, overwriting the
	 * target.
	 */
	private static void unzip(String unzippedFilename) throws IOException {

		// Both files are closed also when reading or writing fails.
		try (FileInputStream in = new FileInputStream(unzippedFilename + ".bz2");
				FileOutputStream out = new FileOutputStream(unzippedFilename)) {

			BZip2CompressorInputStream bzIn = new BZip2CompressorInputStream(in);
			final byte[] buffer = new byte[8192];
			int n = 0;
			// Copies decompressed bytes in 8 KB blocks until read returns -1 at end of stream.
			while (-1 != (n = bzIn.read(buffer))) {
				out.write(buffer, 0, n);
			}
			bzIn.close();
		}
	}
}
