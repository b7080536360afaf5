/*
 * Keeps a local Lucene index of movie, series, season and episode data read from CSV records, and
 * answers lookups against it. Every record becomes a Document whose "type" field marks it as a
 * title, media, director, trailer or vote entry. All of these kinds carry the shared "id" field,
 * so a title hit can be joined to its media entry, directors, trailer and votes. The index*
 * methods open the writer on demand and add documents, and closeWriter commits them and ends the
 * update phase. Query methods open one searcher lazily and mostly return null, -1 or false while
 * m_isUpdating is set. The find* methods rank or score candidate ids by title, year and director.
 */
package omdb;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVRecord;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.SimpleAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field.Store;
import org.apache.lucene.document.FloatField;
import org.apache.lucene.document.IntField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

/**
 * One instance owns both the writer and the searcher over Omdb.DOC_DIR. m_isUpdating is what keeps
 * the query methods away from the index while the writer holds it, so every path that opens or
 * closes either side must keep that flag in step.
 */
public class OmdbLucene
{
    /**
     * Non-null only between openWriter and closeWriter; the index* methods test it to decide
     * whether they must open a writer first.
     */
    private IndexWriter m_writer = null;
    /**
     * Created lazily by openReader and dropped by closeReader. A reader sees the index as it was
     * committed when it was opened, so documents added later stay invisible until it is closed and
     * reopened.
     */
    private IndexSearcher m_searcher = null;
    /**
     * Set by openWriter and deleteDatabase, and cleared only by closeWriter. While it is true,
     * openReader refuses to create a searcher.
     */
    private boolean m_isUpdating = false;
    private File m_dir = null;

    /**
     * Values of the unstored "type" field. Each document gets exactly one, and every query starts
     * with a MUST clause on one of them so that different document kinds never mix in a result.
     */
    public static final String TITLE_TYPE = "4";
    public static final String MEDIA_TYPE = "5";
    public static final String DIRECTOR_TYPE = "6";
    public static final String TRAILER_TYPE = "7";
    public static final String VOTE_TYPE = "9";

    /**
     * Values of the stored "media_type" field on media documents. They tell movies, episodes,
     * series and seasons apart, and they are compared as strings when results are ranked.
     */
    private static final String TYPE_MOVIE = "1";
    private static final String TYPE_EPISODE = "2";
    private static final String TYPE_SERIES = "3";
    private static final String TYPE_SEASON = "8";

    /**
     * Names of the indexed fields. All of them hold single untokenized StringField terms except
     * year, average and count, which are numeric fields.
     */
    private static final String FIELD_ID = "id";
    private static final String FIELD_PARENT_ID = "parent_id";
    private static final String FIELD_SERIES_ID = "series_id";
    private static final String FIELD_TYPE = "type";
    private static final String FIELD_MEDIA_TYPE = "media_type";
    private static final String FIELD_TITLE = "title";
    private static final String FIELD_NORMALIZED_TITLE = "normalized_title";
    private static final String FIELD_YEAR = "year";
    private static final String FIELD_DIRECTOR = "director";
    private static final String FIELD_LANGUAGE = "language";
    private static final String FIELD_MOVIE_ID = "movie_id";
    private static final String FIELD_KEY = "key";
    private static final String FIELD_AVERAGE = "average";
    private static final String FIELD_COUNT = "count";

    /**
     * Matches a parenthesized run of digits and slashes, e.g. "(3)" or "(3/12)". In "Show (3/12)"
     * the match is "(3/12)", and removing it leaves "Show " to be normalized and searched again.
     */
    private static final Pattern EPI_NUMBER = Pattern.compile("\\((\\d|/)+\\)");
    /**
     * Separators tried, in this order, to split one title into a series part and an episode part;
     * each one is used with String.split and a limit of 2.
     */
    private static final String[] SPLITTERS = {":", "- "};
    /**
     * Finds a four-digit year from 1900 to 2099 that stands between a start, space, parenthesis or
     * comma and an end, space, comma, period, colon or closing parenthesis. In "Aired (2009)
     * again" the captured group is 2009, while "A2009B" yields no match.
     */
    private static final Pattern YEAR_PATTERN = Pattern.compile("(?:^| |\\(|,)((?:19|20)\\d\\d)(?: |,|\\.|:|\\)|$)");
    /**
     * Read once when the class loads, so a long-running process keeps the year in which it
     * started.
     */
    private static final int CURRENT_YEAR = Calendar.getInstance().get(Calendar.YEAR);

    /**
     * One shared query restricting results to title documents. It is only added into fresh
     * BooleanQuerys and never changed.
     */
    private static final TermQuery TITLE_TERM_QUERY = new TermQuery(new Term(FIELD_TYPE, TITLE_TYPE));

    /**
     * Created on first use by getCSV, so constructing this class performs no CSV work.
     */
    private OmdbCSV m_omdbCSV;
    private OmdbCommunication m_omdbCommunication = null;

    /**
     * Stores the communication object for the CSV loader and makes sure the index directory
     * exists. It opens neither a writer nor a reader.
     */
    public OmdbLucene(OmdbCommunication omdbCommunication)
    {
        m_omdbCommunication = omdbCommunication;
        m_dir = Omdb.DOC_DIR;
        if (!m_dir.exists())
        {
            try
            {
                // mkdirs reports most failures by returning false rather than by throwing, so the
                // catch only covers exceptions such as a SecurityException.
                m_dir.mkdirs();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Lazily builds the CSV source on the first index* call and reuses it afterwards.
     */
    OmdbCSV getCSV()
    {
        if (m_omdbCSV == null)
            m_omdbCSV = new OmdbCSV(m_omdbCommunication);
        return m_omdbCSV;
    }

    /**
     * Closes both sides and removes every file directly inside the index directory, so the next
     * openWriter starts from an empty index.
     */
    public void deleteDatabase()
    {
        // closeWriter, called next, sets m_isUpdating back to false, so the flag is false again
        // once this method returns.
        m_isUpdating = true;
        closeWriter();
        closeReader();
        // Only files at the top level are removed. File.delete signals most failures by returning
        // false, and the catch handles only a SecurityException.
        for (File f : m_dir.listFiles())
        {
            try
            {
                f.delete();
            }
            catch (SecurityException ex)
            {
                Omdb.mLog.severe("omdb database file couldn't be deleted");
                ex.printStackTrace();
            }
        }
    }

    public boolean isUpdating()
    {
        return m_isUpdating;
    }

    /**
     * Must run before any document is added. It closes the searcher so no reader holds the old
     * state, and it raises m_isUpdating so that queries back off until closeWriter.
     */
    void openWriter() throws IOException
    {
        closeWriter();
        closeReader();
        m_isUpdating = true;

        // Removing an existing write.lock before the IndexWriter is built lets the writer take the
        // directory lock even when an earlier writer was never closed.
        if (new File(m_dir, "write.lock").exists())
            try
            {
                new File(m_dir, "write.lock").delete();
            }
            catch (SecurityException ex)
            {
                Omdb.mLog.severe("omdb write lock couldn't be deleted");
                ex.printStackTrace();
            }

        FSDirectory dir = FSDirectory.open(m_dir);
        // The analyzer does not affect the fields written here, because StringField values are
        // indexed as one whole term without tokenizing.
        Analyzer analyzer = new SimpleAnalyzer(Version.LUCENE_47);
        IndexWriterConfig iwc = new IndexWriterConfig(Version.LUCENE_47, analyzer);
        // Existing documents are kept and new ones are appended. Running an index* method twice
        // without deleteDatabase in between therefore adds the same records twice, since
        // addDocument never replaces a document.
        iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
        m_writer = new IndexWriter(dir, iwc);
    }

    /**
     * Returns true when a searcher is available. It builds one only when none exists and no update
     * is running, so during an update it returns false and callers throw an IOException.
     */
    boolean openReader() throws IOException
    {
        if (m_searcher == null && !m_isUpdating)
        {
            FSDirectory dir = FSDirectory.open(m_dir);
            IndexReader reader = DirectoryReader.open(dir);
            m_searcher = new IndexSearcher(reader);
        }
        if (m_searcher != null)
            return true;
        else
            return false;
    }

    /**
     * commit must come before close, so that the added documents become visible to the reader
     * opened afterwards.
     */
    void closeWriter()
    {
        if (m_writer != null)
        {
            try
            {
                m_writer.commit();
                m_writer.close();
            }
            catch (IOException ex)
            {
                Omdb.mLog.warning("omdb writer didn't close properly");
                ex.printStackTrace();
            }
            // The field is cleared even when commit or close failed, so a later openWriter creates
            // a fresh writer instead of reusing a broken one.
            m_writer = null;
        }
        // Reached even when no writer was open, which ends the update phase in every case,
        // deleteDatabase included.
        m_isUpdating = false;
    }

    /**
     * Closing the underlying IndexReader releases its files. The searcher is set to null only
     * after a successful close, so it is kept when close throws.
     */
    void closeReader()
    {
        try
        {
            if (m_searcher != null)
            {
                m_searcher.getIndexReader().close();
                m_searcher = null;
            }
        }
        catch (IOException ex)
        {
            Omdb.mLog.warning("omdb reader didn't close properly");
            ex.printStackTrace();
        }
    }

    /**
     * Loads the movie CSV rows, opens the writer if needed, and adds one media document plus one
     * title document per row. The writer stays open afterwards, and closeWriter must be called to
     * commit.
     */
    void indexMovies() throws IOException
    {
        List<CSVRecord> list = getCSV().getMovieRecords();
        if (m_writer == null)
            openWriter();
        // The writer has already been opened at this point, so a missing list still leaves
        // m_isUpdating set until closeWriter is called.
        if (list == null)
        {
            Omdb.mLog.warning("Couldn't get omdb movie records");
            return;
        }

        // The first record is skipped as a header row.
        boolean firstEntry = true;

        for (CSVRecord record : list)
        {
            if (firstEntry)
            {
                firstEntry = false;
                continue;
            }
            // A malformed row, for example one with too few columns, is reported and skipped
            // without stopping the loop.
            try
            {
                // Column 0 is the id, column 1 the title and column 3 a date string that OmdbTools
                // reduces to a year.
                indexMovie(record.get(0), record.get(1), OmdbTools.DateStringToYear(record.get(3)), TYPE_MOVIE);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Same flow as indexMovies, with the series rows stored under media type TYPE_SERIES.
     */
    void indexSeries() throws IOException
    {
        List<CSVRecord> list = getCSV().getSeriesRecords();
        if (m_writer == null)
            openWriter();
        if (list == null)
        {
            Omdb.mLog.warning("Couldn't get omdb series records");
            return;
        }

        boolean firstEntry = true;

        for (CSVRecord record : list)
        {
            if (firstEntry)
            {
                firstEntry = false;
                continue;
            }
            try
            {
                indexMovie(record.get(0), record.get(1), OmdbTools.DateStringToYear(record.get(3)), TYPE_SERIES);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Same flow as indexMovies, with the season rows stored under media type TYPE_SEASON.
     */
    void indexSeasons() throws IOException
    {
        List<CSVRecord> list = getCSV().getSeasonRecords();
        if (m_writer == null)
            openWriter();
        if (list == null)
        {
            Omdb.mLog.warning("Couldn't get omdb season records");
            return;
        }

        boolean firstEntry = true;

        for (CSVRecord record : list)
        {
            if (firstEntry)
            {
                firstEntry = false;
                continue;
            }
            try
            {
                indexMovie(record.get(0), record.get(1), OmdbTools.DateStringToYear(record.get(3)), TYPE_SEASON);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Indexes episode rows, which also carry a parent id in column 2 and a series id in column 4.
     */
    void indexEpisodes() throws IOException
    {
        List<CSVRecord> list = getCSV().getEpisodeRecords();
        if (m_writer == null)
            openWriter();
        if (list == null)
        {
            Omdb.mLog.warning("Couldn't get omdb episode records");
            return;
        }

        // Both ids are reassigned on every row, so no value carries over from a previous row.
        String parent_id = "0";
        String series_id = "0";
        boolean firstEntry = true;

        for (CSVRecord record : list)
        {
            if (firstEntry)
            {
                firstEntry = false;
                continue;
            }
            try
            {
                // The literal \N in the parent or series column is stored as "0". A parent_id or
                // series_id of "0" therefore means that the source value was that marker.
                if (!record.get(2).equals("\\N"))
                    parent_id = record.get(2);
                else
                    parent_id = "0";
                if (!record.get(4).equals("\\N"))
                    series_id = record.get(4);
                else
                    series_id = "0";

                // Columns 0, 1 and 3 are read as for movies. The parent and series ids decided
                // above go into their own stored fields.
                indexEpisode(record.get(0), record.get(1), parent_id, OmdbTools.DateStringToYear(record.get(3)), series_id);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Adds one director document per row after the header, linking column 0 as the media id to the
     * name in column 2. Several rows with the same id give a media entry several directors.
     */
    void indexDirectors() throws IOException
    {
        List<CSVRecord> list = getCSV().getDirectorRecords();
        if (m_writer == null)
            openWriter();
        if (list == null)
        {
            Omdb.mLog.warning("Couldn't get omdb director records");
            return;
        }

        boolean firstEntry = true;

        for (CSVRecord record : list)
        {
            if (firstEntry)
            {
                firstEntry = false;
                continue;
            }
            try
            {
                // Column 1 is not read.
                indexDirector(record.get(0), record.get(2));
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Adds one trailer document per row after the header.
     */
    void indexTrailers() throws IOException
    {
        List<CSVRecord> list = getCSV().getTrailerRecords();
        if (m_writer == null)
            openWriter();
        if (list == null)
        {
            Omdb.mLog.warning("Couldn't get omdb trailer records");
            return;
        }

        boolean firstEntry = true;

        for (CSVRecord record : list)
        {
            if (firstEntry)
            {
                firstEntry = false;
                continue;
            }
            try
            {
                // The argument order differs from the column order: column 2 is the media id,
                // column 1 the key and column 3 the language.
                indexTrailer(record.get(2), record.get(1), record.get(3));
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Adds one vote document per row after the header, using column 0 as the id, column 1 as the
     * average and column 2 as the count.
     */
    void indexVotes() throws IOException
    {
        List<CSVRecord> list = getCSV().getVoteRecords();
        if (m_writer == null)
            openWriter();
        if (list == null)
        {
            Omdb.mLog.warning("Couldn't get omdb vote records");
            return;
        }

        boolean firstEntry = true;

        for (CSVRecord record : list)
        {
            if (firstEntry)
            {
                firstEntry = false;
                continue;
            }
            try
            {
                // A row whose average or count does not parse throws NumberFormatException, and
                // only that row is skipped.
                indexVote(record.get(0), Float.parseFloat(record.get(1)), Integer.parseInt(record.get(2)));
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Adds alias titles from the alias rows. No header is skipped here, so every record, the first
     * included, goes through indexTitle.
     */
    void indexTitles() throws IOException
    {
        List<CSVRecord> list = getCSV().getAliasRecords();
        if (m_writer == null)
            openWriter();
        if (list == null)
        {
            Omdb.mLog.warning("Couldn't get omdb alias records");
            return;
        }

        for (CSVRecord record : list)
        {
            try
            {
                // Columns 0 to 3 become id, title, language and the official flag, in that order.
                indexTitle(record.get(0), record.get(1), record.get(2), record.get(3));
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * A director document holds the media id and the full name as exact-match terms. Because
     * "type" is not stored, documents fetched back never show their type.
     */
    private void indexDirector(String movie_id, String name) throws IOException
    {
        Document doc = new Document();
        doc.add(new StringField(FIELD_TYPE, DIRECTOR_TYPE, Store.NO));
        doc.add(new StringField(FIELD_ID, movie_id, Store.YES));
        doc.add(new StringField(FIELD_DIRECTOR, name, Store.YES));
        m_writer.addDocument(doc);
    }

    private void indexTrailer(String movie_id, String key, String language) throws IOException
    {
        Document doc = new Document();
        doc.add(new StringField(FIELD_TYPE, TRAILER_TYPE, Store.NO));
        doc.add(new StringField(FIELD_ID, movie_id, Store.YES));
        doc.add(new StringField(FIELD_KEY, key, Store.YES));
        doc.add(new StringField(FIELD_LANGUAGE, language, Store.YES));
        m_writer.addDocument(doc);
    }

    /**
     * The average and count are numeric fields. Document.get returns them as strings, which
     * getVoteAverage and getVoteCount parse back.
     */
    private void indexVote(String movie_id, float average, int count) throws IOException
    {
        Document doc = new Document();
        doc.add(new StringField(FIELD_TYPE, VOTE_TYPE, Store.NO));
        doc.add(new StringField(FIELD_ID, movie_id, Store.YES));
        doc.add(new FloatField(FIELD_AVERAGE, average, Store.YES));
        doc.add(new IntField(FIELD_COUNT, count, Store.YES));
        m_writer.addDocument(doc);
    }

    /**
     * Writes the media document and then a title document for the same id in the original-language
     * slot with official "1". That is how every indexed media entry becomes findable by its own
     * title.
     */
    private void indexMovie(String id, String title, int year, String mediaType) throws IOException
    {
        Document doc = new Document();
        doc.add(new StringField(FIELD_TYPE, MEDIA_TYPE, Store.NO));
        doc.add(new StringField(FIELD_ID, id, Store.YES));
        doc.add(new StringField(FIELD_TITLE, title, Store.YES));
        doc.add(new IntField(FIELD_YEAR, year, Store.YES));
        doc.add(new StringField(FIELD_MEDIA_TYPE, mediaType, Store.YES));
        m_writer.addDocument(doc);

        indexTitle(id, title, Omdb.ORIGINAL_LANGUAGE_KEY, "1");
    }

    /**
     * Same as indexMovie, but it also stores parent_id and series_id and always uses TYPE_EPISODE.
     * Only these documents carry series_id, which the episode matching in the find methods relies
     * on.
     */
    private void indexEpisode(String id, String title, String parent_id, int year, String series_id) throws IOException
    {
        Document doc = new Document();
        doc.add(new StringField(FIELD_TYPE, MEDIA_TYPE, Store.NO));
        doc.add(new StringField(FIELD_ID, id, Store.YES));
        doc.add(new StringField(FIELD_TITLE, title, Store.YES));
        doc.add(new StringField(FIELD_PARENT_ID, parent_id, Store.YES));
        doc.add(new StringField(FIELD_SERIES_ID, series_id, Store.YES));
        doc.add(new IntField(FIELD_YEAR, year, Store.YES));
        doc.add(new StringField(FIELD_MEDIA_TYPE, TYPE_EPISODE, Store.YES));

        m_writer.addDocument(doc);

        indexTitle(id, title, Omdb.ORIGINAL_LANGUAGE_KEY, "1");
    }

    /**
     * Title documents are what every title search hits. One media id may have many of them, one
     * per language or alias row, and they link to the media entry only through the id.
     */
    void indexTitle(String id, String title, String language, String official) throws IOException
    {
        Document doc = new Document();
        doc.add(new StringField(FIELD_TYPE, TITLE_TYPE, Store.NO));
        doc.add(new StringField(FIELD_ID, id, Store.YES));
        doc.add(new StringField(FIELD_TITLE, title, Store.YES));
        // The lookup value is the normalized form. Because StringField matches only the whole
        // term, callers must pass titles through OmdbTools.normalize before searching.
        doc.add(new StringField(FIELD_NORMALIZED_TITLE, OmdbTools.normalize(title), Store.YES));
        doc.add(new StringField(FIELD_LANGUAGE, language, Store.YES));
        // The flag is stored under the literal field name "official", and getTitle queries that
        // same name with "1" or "0".
        doc.add(new StringField("official", official, Store.YES));
        m_writer.addDocument(doc);
    }

    class Hit
    {
        int          id, probability;
    }

    /**
     * HashMap with a get that takes a fallback, which the scoring code uses to add to a score that
     * may not exist yet.
     */
    class DefaultHashMap<K, V> extends HashMap<K, V>
    {
        public V get(Object key, V defaultValue)
        {
            V v;
            // The fallback is returned only when the key is absent; a key that is mapped to null
            // still yields null.
            return ((v = this.get(key)) == null && !this.containsKey(key)) ? defaultValue
                    : v;
        }
    }

    /**
     * Scores candidate media ids for the given titles. Episode matches under a matched series
     * title score highest (16 or 14), and whole titles that resolve to movies score 10. Each score
     * is adjusted by treatResultsYear when a year is known. Several search passes run in order,
     * and each later pass only fills slots that are still null. The result maps media id to
     * accumulated score, and an empty map means no candidate was found.
     */
    HashMap<Integer, Integer> findResults(String title, String episodeTitle, String originalTitle,
            String originalEpisodeTitle, int year, String directors, String additionalText) throws IOException
    {
        // Every text argument is turned from null into "", so the rest of the method can call
        // isEmpty and split without null checks.
        if (title == null)
            title = "";
        if (episodeTitle == null)
            episodeTitle = "";
        if (originalTitle == null)
            originalTitle = "";
        if (originalEpisodeTitle == null)
            originalEpisodeTitle = "";
        if (directors == null)
            directors = "";
        if (additionalText == null)
            additionalText = "";

        // With no usable year, one is taken from the first match in additionalText. For "Shown
        // 2031" with CURRENT_YEAR 2024, the single match is in the future, so year becomes -1. For
        // "(2031) rerun 2019" a second match exists, so 2031 is kept.
        if (year <= 0 && !additionalText.isEmpty())
        {
            Matcher matcher = YEAR_PATTERN.matcher(additionalText);
            if (matcher.find())
            {
                year = Integer.parseInt(matcher.group(1));
                if (!matcher.find() && year > CURRENT_YEAR)
                    year = -1;
            }
        }

        // Maps each media id to its accumulated score. Scores grow through results.get(id, 0) plus
        // an increment, so an id reached by two paths adds both amounts.
        DefaultHashMap<Integer, Integer> results = new DefaultHashMap<Integer, Integer>();

        int[] titleDocs = null;
        int[] originalTitleDocs = null;
        int[] episodeTitlesDocs = null;
        int[] originalEpisodeTitleDocs = null;

        // One query covers all four titles. Slot i of the result holds the ids of title documents
        // whose normalized title equals input i, or null when none matched.
        int[][] res = searchTitles(new String[]{OmdbTools.normalize(title),
                              OmdbTools.normalize(originalTitle),
                              OmdbTools.normalize(episodeTitle),
                              OmdbTools.normalize(originalEpisodeTitle)});
        // res is null when nothing matched at all or when an update is running. In both cases all
        // four id arrays stay null.
        if (res != null)
        {
            titleDocs = res[0];
            originalTitleDocs = res[1];
            episodeTitlesDocs = res[2];
            originalEpisodeTitleDocs = res[3];
        }

        // Second pass, only used when an episode title is present. Slot 0 stands for the title and
        // slot 1 for the original title, each with the episode-number marker removed.
        String[] searches = new String[2];

        if (!episodeTitle.isEmpty() || !originalEpisodeTitle.isEmpty())
        {
            if (titleDocs == null)
            {
                // Only the first marker is used. For "Show (2)" the search term becomes the
                // normalized form of "Show ".
                Matcher matcher = EPI_NUMBER.matcher(title);
                if (matcher.find())
                    searches[0] = OmdbTools.normalize(title.replace(matcher.group(0), ""));
            }

            if (!originalTitle.isEmpty() && originalTitleDocs == null)
            {
                Matcher matcher = EPI_NUMBER.matcher(originalTitle);
                if (matcher.find())
                    searches[1] = OmdbTools.normalize(originalTitle.replace(matcher.group(0), ""));
            }

            // A slot that got no search term stays null here, and the checks below leave the
            // earlier result for that slot in place.
            res = searchTitles(searches);
            if (res != null)
            {
                if (searches[0] != null)
                    titleDocs = res[0];
                if (searches[1] != null)
                    originalTitleDocs = res[1];
            }
        }

        // && binds tighter than ||. A split is attempted for the title when it had no hit and no
        // episode title was given, or for the original title under the same two conditions.
        if (titleDocs == null && episodeTitle.isEmpty() || originalTitleDocs == null && originalEpisodeTitle.isEmpty())
        {
            searches = new String[4];

            // For "Show: Pilot" the ":" split gives "Show" in slot 0 and " Pilot" in slot 1. When
            // both splitters divide the title, the parts from the later one are what get searched.
            if (titleDocs == null && episodeTitle.isEmpty())
            {
                for (String splitter : SPLITTERS)
                {
                    String[] parts = title.split(splitter, 2);
                    if (parts.length == 2)
                    {
                        searches[0] = OmdbTools.normalize(parts[0]);
                        searches[1] = OmdbTools.normalize(parts[1]);

                        if (titleDocs != null && episodeTitlesDocs != null)
                            break;
                    }
                }
            }

            // The same split for the original title fills slots 2 and 3.
            if (originalTitleDocs == null && originalEpisodeTitle.isEmpty())
            {
                for (String splitter : SPLITTERS)
                {
                    String[] parts = originalTitle.split(splitter, 2);
                    if (parts.length == 2)
                    {
                        searches[2] = OmdbTools.normalize(parts[0]);
                        searches[3] = OmdbTools.normalize(parts[1]);

                        if (originalTitleDocs != null && originalEpisodeTitleDocs != null)
                            break;
                    }
                }
            }

            // Only the slots that received a split part overwrite their arrays, so a title already
            // matched in the first pass keeps its ids.
            res = searchTitles(searches);
            if (res != null)
            {
                if (searches[0] != null)
                    titleDocs = res[0];
                if (searches[1] != null)
                    episodeTitlesDocs = res[1];
                if (searches[2] != null)
                    originalTitleDocs = res[2];
                if (searches[3] != null)
                    originalEpisodeTitleDocs = res[3];
            }
        }

        // Without any series or movie title hit there is nothing to score, and the empty map is
        // returned.
        if (titleDocs == null && originalTitleDocs == null)
            return results;

        // For each episode that matched the episode title, its series_id is compared with each id
        // found for the series title. A match scores 16 through the title and 14 through the
        // original title.
        if (episodeTitlesDocs != null)
        {
            ArrayList<Document> episodeMedias = getMedias(episodeTitlesDocs);
            for (Document medium : episodeMedias)
            {
                if (medium.get(FIELD_SERIES_ID) == null)
                    continue;

                // series_id is stored as text, and "0" stands for a missing series, which never
                // equals a real title id unless an id 0 exists.
                int seriesId = Integer.parseInt(medium.get(FIELD_SERIES_ID));

                if (titleDocs != null)
                {
                    for (int titleDoc : titleDocs)
                    {
                        if (seriesId == titleDoc)
                        {
                            int id = Integer.parseInt(medium.get(FIELD_ID));
                            // With year 2010 and an episode from 2011, treatResultsYear adds 16 +
                            // 5 = 21. Without a year the plain 16 is added.
                            if (year > 0)
                                treatResultsYear(year, Integer.parseInt(medium.get(FIELD_YEAR)), id, 16, results);
                            else
                                results.put(id, results.get(id, 0) + 16);
                        }
                    }
                }

                if (originalTitleDocs != null)
                {
                    for (int titleDoc : originalTitleDocs)
                    {
                        if (seriesId == titleDoc)
                        {
                            int id = Integer.parseInt(medium.get(FIELD_ID));
                            if (year > 0)
                                treatResultsYear(year, Integer.parseInt(medium.get(FIELD_YEAR)), id, 14, results);
                            else
                                results.put(id, results.get(id, 0) + 14);
                        }
                    }
                }
            }
        }

        // An episode found by its original episode title counts 16 when its series matched through
        // the original title.
        if (originalEpisodeTitleDocs != null)
        {
            ArrayList<Document> originalEpisodeMedias = getMedias(originalEpisodeTitleDocs);
            for (Document medium : originalEpisodeMedias)
            {
                if (medium.get(FIELD_SERIES_ID) == null)
                    continue;

                int seriesId = Integer.parseInt(medium.get(FIELD_SERIES_ID));

                if (originalTitleDocs != null)
                    for (int titleDoc : originalTitleDocs)
                    {
                        if (seriesId == titleDoc)
                        {
                            int id = Integer.parseInt(medium.get(FIELD_ID));
                            if (year > 0)
                                treatResultsYear(year, Integer.parseInt(medium.get(FIELD_YEAR)), id, 16, results);
                            else
                                results.put(id, results.get(id, 0) + 16);
                        }
                    }
            }
        }

        // Any episode score ends the search here, so the movie and fallback passes below run only
        // when no episode pairing succeeded.
        if (!results.isEmpty())
            return results;

        // Next, the series and episode titles are tried as one combined title, for entries indexed
        // as "Series Episode". The original side uses the original episode title when given,
        // otherwise the episode title.
        if (!episodeTitle.isEmpty())
        {
            searches = new String[2];
            searches[0] = OmdbTools.normalize(title + " " + episodeTitle);

            if (!originalEpisodeTitle.isEmpty())
                searches[1] = OmdbTools.normalize(originalTitle + " " + originalEpisodeTitle);
            else
                searches[1] = OmdbTools.normalize(originalTitle + " " + episodeTitle);

            res = searchTitles(searches);
            if (res != null)
            {
                titleDocs = res[0];
                originalTitleDocs = res[1];
            }
        }
        else if (!originalEpisodeTitle.isEmpty())
        {
            // Only an original episode title is given, so it is appended to both the title and the
            // original title.
            res = searchTitles(new String[]{OmdbTools.normalize(title + " " + originalEpisodeTitle),
                    OmdbTools.normalize(originalTitle + " " + originalEpisodeTitle)});
            if (res != null)
            {
                titleDocs = res[0];
                originalTitleDocs = res[1];
            }
        }

        // Series and episode hits are gathered here for the fallbacks below, while movie hits are
        // scored at once.
        ArrayList<Document> foundSeries = new ArrayList<Document>();
        ArrayList<Document> foundEpisodes = new ArrayList<Document>();

        // titleDocs is either the combined-title result from just above or the first-pass result
        // when no episode title was given.
        if (titleDocs != null)
        {
            ArrayList<Document> titleMedias = getMedias(titleDocs);
            for (Document medium : titleMedias)
            {
                int id = Integer.parseInt(medium.get(FIELD_ID));
                String type = medium.get(FIELD_MEDIA_TYPE);
                if (type != null)
                {
                    // A title that resolves to a movie scores 10, adjusted by year. With year 2000
                    // and a movie from 1990, treatResultsYear adds 10 - 5 = 5.
                    if (type.equals(TYPE_MOVIE))
                    {
                        if (year > 0)
                            treatResultsYear(year, Integer.parseInt(medium.get(FIELD_YEAR)), id, 10, results);
                        else
                            results.put(id, results.get(id, 0) + 10);
                    }
                    else if (type.equals(TYPE_SERIES))
                    {
                        foundSeries.add(medium);
                    }
                    else if (type.equals(TYPE_EPISODE))
                        foundEpisodes.add(medium);
                }
                else
                    System.out.println("type null for " + medium);
            }
        }

        // The original-title hits are treated the same way, so a movie matched by both titles
        // collects both increments.
        if (originalTitleDocs != null)
        {
            ArrayList<Document> originalTitleMedias = getMedias(originalTitleDocs);
            for (Document medium : originalTitleMedias)
            {
                int id = Integer.parseInt(medium.get(FIELD_ID));
                String type = medium.get(FIELD_MEDIA_TYPE);
                if (type != null)
                {
                    if (type.equals(TYPE_MOVIE))
                    {
                        if (year > 0)
                            treatResultsYear(year, Integer.parseInt(medium.get(FIELD_YEAR)), id, 10, results);
                        else
                            results.put(id, results.get(id, 0) + 10);
                    }
                    else if (type.equals(TYPE_SERIES))
                        foundSeries.add(medium);
                    else if (type.equals(TYPE_EPISODE))
                        foundEpisodes.add(medium);
                }
                else
                    System.out.println("type null for " + medium);
            }
        }

        // The fallbacks run only when no movie was scored.
        if (results.isEmpty())
        {
            // When series were found, the start of additionalText is searched as an episode title,
            // and each episode whose series_id equals a found series id scores 14.
            if (!foundSeries.isEmpty() && !additionalText.isEmpty())
            {
                String epiText = getAdditionalTextPart(additionalText);

                res = searchTitles(new String[]{OmdbTools.normalize(epiText)});
                if (res != null)
                    episodeTitlesDocs = res[0];
                if (episodeTitlesDocs != null)
                {
                    ArrayList<Document> episodeMedias = getMedias(episodeTitlesDocs);
                    for (Document medium : episodeMedias)
                    {
                        if (medium.get(FIELD_SERIES_ID) == null)
                            continue;

                        for (Document titleDoc : foundSeries)
                        {
                            // Ids are compared as strings here because both sides come from stored
                            // documents.
                            if (medium.get(FIELD_SERIES_ID).equals(titleDoc.get(FIELD_ID)))
                            {
                                int id = Integer.parseInt(medium.get(FIELD_ID));
                                if (year > 0)
                                    treatResultsYear(year, Integer.parseInt(medium.get(FIELD_YEAR)), id, 14, results);
                                else
                                    results.put(id, results.get(id, 0) + 14);
                            }
                        }
                    }
                }
            }
            else if (!foundEpisodes.isEmpty())
            {
                // Otherwise each found episode scores 10 for every title of its series that begins
                // the given episode title, so one matching alias adds 10 and two add 20.
                for (Document episodeDoc : foundEpisodes)
                {
                    if (episodeDoc.get(FIELD_SERIES_ID) == null)
                        continue;

                    ArrayList<String> foundTitles = getTitles(episodeDoc.get(FIELD_SERIES_ID));
                    if (foundTitles != null)
                        for (String foundTitle : foundTitles)
                        {
                            if (episodeTitle.startsWith(foundTitle))
                            {
                                int id = Integer.parseInt(episodeDoc.get(FIELD_ID));
                                results.put(id, results.get(id, 0) + 10);
                            }
                        }
                }
            }
        }

        // The map may be empty, which tells the caller that nothing was found.
        return results;
    }
    /**
     * Same scoring as findResults, but each title is searched by its own query returning title
     * documents instead of id arrays. Apart from the search passes, the increments and fallbacks
     * mirror findResults step by step.
     */
    HashMap<Integer, Integer> ALTfindResults(String title, String episodeTitle, String originalTitle,
            String originalEpisodeTitle, int year, String directors, String additionalText) throws IOException
    {
        if (title == null)
            title = "";
        if (episodeTitle == null)
            episodeTitle = "";
        if (originalTitle == null)
            originalTitle = "";
        if (originalEpisodeTitle == null)
            originalEpisodeTitle = "";
        if (directors == null)
            directors = "";
        if (additionalText == null)
            additionalText = "";

        // Year extraction identical to findResults: the first match is used, and a lone future
        // year turns into -1.
        if (year <= 0 && !additionalText.isEmpty())
        {
            Matcher matcher = YEAR_PATTERN.matcher(additionalText);
            if (matcher.find())
            {
                year = Integer.parseInt(matcher.group(1));
                if (!matcher.find() && year > CURRENT_YEAR)
                    year = -1;
            }
        }

        DefaultHashMap<Integer, Integer> results = new DefaultHashMap<Integer, Integer>();

        Document[] titleDocs = null;
        Document[] originalTitleDocs = null;
        Document[] episodeTitlesDocs = null;
        Document[] originalEpisodeTitleDocs = null;

        // searchTitles(String) returns null for an empty string, so a missing title yields no hits
        // instead of a query.
        titleDocs = searchTitles(OmdbTools.normalize(title));
        // When an episode title is given, an unmatched title is retried with its first
        // episode-number marker removed.
        if (titleDocs == null && (!episodeTitle.isEmpty() || !originalEpisodeTitle.isEmpty()))
        {
            Matcher matcher = EPI_NUMBER.matcher(title);
            if (matcher.find())
                titleDocs = searchTitles(OmdbTools.normalize(title.replace(matcher.group(0), "")));
        }

        // Each splitter is tried in turn, and the loop stops at the first one for which both parts
        // have hits. Otherwise the last split's results remain.
        if (titleDocs == null && episodeTitle.isEmpty())
        {
            for (String splitter : SPLITTERS)
            {
                String[] parts = title.split(splitter, 2);
                if (parts.length == 2)
                {
                    titleDocs = searchTitles(OmdbTools.normalize(parts[0]));
                    episodeTitlesDocs = searchTitles(OmdbTools.normalize(parts[1]));
                    if (titleDocs != null && episodeTitlesDocs != null)
                        break;
                }
            }
        }

        // The original title gets its own search and the same marker-stripping retry.
        if (!originalTitle.isEmpty())
        {
            originalTitleDocs = searchTitles(OmdbTools.normalize(originalTitle));
            if (originalTitleDocs == null && (!episodeTitle.isEmpty() || !originalEpisodeTitle.isEmpty()))
            {
                Matcher matcher = EPI_NUMBER.matcher(originalTitle);
                if (matcher.find())
                    originalTitleDocs = searchTitles(OmdbTools.normalize(originalTitle.replace(matcher.group(0), "")));
            }
        }

        // This split runs even when originalTitle is empty. An empty string splits into a single
        // part, so nothing is searched in that case.
        if (originalTitleDocs == null && originalEpisodeTitle.isEmpty())
        {
            for (String splitter : SPLITTERS)
            {
                String[] parts = originalTitle.split(splitter, 2);
                if (parts.length == 2)
                {
                    originalTitleDocs = searchTitles(OmdbTools.normalize(parts[0]));
                    originalEpisodeTitleDocs = searchTitles(OmdbTools.normalize(parts[1]));
                    if (originalTitleDocs != null && originalEpisodeTitleDocs != null)
                        break;
                }
            }
        }

        // The episode titles are searched only once some series title matched, and they overwrite
        // any episode hits left by the split above.
        if (titleDocs != null || originalTitleDocs != null)
        {
            if (!episodeTitle.isEmpty())
                episodeTitlesDocs = searchTitles(OmdbTools.normalize(episodeTitle));
            if (!originalEpisodeTitle.isEmpty())
                originalEpisodeTitleDocs = searchTitles(OmdbTools.normalize(originalEpisodeTitle));

            if (episodeTitlesDocs != null)
            {
                ArrayList<Document> episodeMedias = getMedias(episodeTitlesDocs);
                for (Document medium : episodeMedias)
                {
                    if (medium.get(FIELD_SERIES_ID) == null)
                        continue;

                    if (titleDocs != null)
                        for (Document titleDoc : titleDocs)
                        {
                            // Title documents and media documents share the id field, so a title
                            // hit's id can be compared directly with an episode's series_id.
                            if (medium.get(FIELD_SERIES_ID).equals(titleDoc.get(FIELD_ID)))
                            {
                                int id = Integer.parseInt(medium.get(FIELD_ID));
                                if (year > 0)
                                    treatResultsYear(year, Integer.parseInt(medium.get(FIELD_YEAR)), id, 16, results);
                                else
                                    results.put(id, results.get(id, 0) + 16);
                            }
                        }

                    if (originalTitleDocs != null)
                        for (Document titleDoc : originalTitleDocs)
                        {
                            if (medium.get(FIELD_SERIES_ID).equals(titleDoc.get(FIELD_ID)))
                            {
                                int id = Integer.parseInt(medium.get(FIELD_ID));
                                if (year > 0)
                                    treatResultsYear(year, Integer.parseInt(medium.get(FIELD_YEAR)), id, 14, results);
                                else
                                    results.put(id, results.get(id, 0) + 14);
                            }
                        }
                }
            }

            if (originalEpisodeTitleDocs != null)
            {
                ArrayList<Document> originalEpisodeMedias = getMedias(originalEpisodeTitleDocs);
                for (Document medium : originalEpisodeMedias)
                {
                    if (medium.get(FIELD_SERIES_ID) == null)
                        continue;

                    if (originalTitleDocs != null)
                        for (Document titleDoc : originalTitleDocs)
                        {
                            if (medium.get(FIELD_SERIES_ID).equals(titleDoc.get(FIELD_ID)))
                            {
                                int id = Integer.parseInt(medium.get(FIELD_ID));
                                if (year > 0)
                                    treatResultsYear(year, Integer.parseInt(medium.get(FIELD_YEAR)), id, 16, results);
                                else
                                    results.put(id, results.get(id, 0) + 16);
                            }
                        }
                }
            }
        }

        // As in findResults, any episode pairing ends the search here.
        if (!results.isEmpty())
            return results;

        // Combined series-plus-episode titles replace the earlier title hits for the movie scoring
        // below.
        if (!episodeTitle.isEmpty())
        {
            titleDocs = searchTitles(OmdbTools.normalize(title + " " + episodeTitle));
            if (!originalEpisodeTitle.isEmpty())
                originalTitleDocs = searchTitles(OmdbTools.normalize(originalTitle + " " + originalEpisodeTitle));
            else
                originalTitleDocs = searchTitles(OmdbTools.normalize(originalTitle + " " + episodeTitle));
        }
        else if (!originalEpisodeTitle.isEmpty())
        {
            titleDocs = searchTitles(OmdbTools.normalize(title + " " + originalEpisodeTitle));
            originalTitleDocs = searchTitles(OmdbTools.normalize(originalTitle + " " + originalEpisodeTitle));
        }

        ArrayList<Document> foundSeries = new ArrayList<Document>();
        ArrayList<Document> foundEpisodes = new ArrayList<Document>();

        // Title hits are resolved to media entries. Movies score 10 by year, while series and
        // episodes are kept for the fallbacks.
        if (titleDocs != null)
        {
            ArrayList<Document> titleMedias = getMedias(titleDocs);
            for (Document medium : titleMedias)
            {
                int id = Integer.parseInt(medium.get(FIELD_ID));
                String type = medium.get(FIELD_MEDIA_TYPE);
                if (type != null)
                {
                    if (type.equals(TYPE_MOVIE))
                    {
                        if (year > 0)
                            treatResultsYear(year, Integer.parseInt(medium.get(FIELD_YEAR)), id, 10, results);
                        else
                            results.put(id, results.get(id, 0) + 10);
                    }
                    else if (type.equals(TYPE_SERIES))
                    {
                        foundSeries.add(medium);
                    }
                    else if (type.equals(TYPE_EPISODE))
                        foundEpisodes.add(medium);
                }
                else
                    System.out.println("type null for " + medium);
            }
        }

        if (originalTitleDocs != null)
        {
            ArrayList<Document> originalTitleMedias = getMedias(originalTitleDocs);
            for (Document medium : originalTitleMedias)
            {
                int id = Integer.parseInt(medium.get(FIELD_ID));
                String type = medium.get(FIELD_MEDIA_TYPE);
                if (type != null)
                {
                    if (type.equals(TYPE_MOVIE))
                    {
                        if (year > 0)
                            treatResultsYear(year, Integer.parseInt(medium.get(FIELD_YEAR)), id, 10, results);
                        else
                            results.put(id, results.get(id, 0) + 10);
                    }
                    else if (type.equals(TYPE_SERIES))
                        foundSeries.add(medium);
                    else if (type.equals(TYPE_EPISODE))
                        foundEpisodes.add(medium);
                }
                else
                    System.out.println("type null for " + medium);
            }
        }

        // The fallbacks are the same as in findResults: episodes of a found series named by the
        // start of additionalText score 14, or else found episodes score 10 per prefix-matching
        // series title.
        if (results.isEmpty())
        {
            if (!foundSeries.isEmpty() && !additionalText.isEmpty())
            {
                String epiText = getAdditionalTextPart(additionalText);

                episodeTitlesDocs = searchTitles(OmdbTools.normalize(epiText));
                if (episodeTitlesDocs != null)
                {
                    ArrayList<Document> episodeMedias = getMedias(episodeTitlesDocs);
                    for (Document medium : episodeMedias)
                    {
                        if (medium.get(FIELD_SERIES_ID) == null)
                            continue;

                        for (Document titleDoc : foundSeries)
                            if (medium.get(FIELD_SERIES_ID).equals(titleDoc.get(FIELD_ID)))
                            {
                                int id = Integer.parseInt(medium.get(FIELD_ID));
                                if (year > 0)
                                    treatResultsYear(year, Integer.parseInt(medium.get(FIELD_YEAR)), id, 14, results);
                                else
                                    results.put(id, results.get(id, 0) + 14);
                            }
                    }
                }
            }
            else if (!foundEpisodes.isEmpty())
            {
                for (Document episodeDoc : foundEpisodes)
                {
                    if (episodeDoc.get(FIELD_SERIES_ID) == null)
                        continue;

                    ArrayList<String> foundTitles = getTitles(episodeDoc.get(FIELD_SERIES_ID));
                    if (foundTitles != null)
                        for (String foundTitle : foundTitles)
                        {
                            if (episodeTitle.startsWith(foundTitle))
                            {
                                int id = Integer.parseInt(episodeDoc.get(FIELD_ID));
                                results.put(id, results.get(id, 0) + 10);
                            }
                        }
                }
            }
        }

        return results;
    }

    /**
     * Adds base_increment plus a year bonus to the id's score: +10 for the same year, +5 within
     * one year, otherwise -5. With year 2005, base 14 and field_year 2004, 19 is added. With
     * field_year 2001, 9 is added.
     */
    private void treatResultsYear(int year, int field_year, int id, int base_increment,
            DefaultHashMap<Integer, Integer> results)
    {
        if (field_year == year)
            results.put(id, results.get(id, 0) + base_increment + 10);
        else if (year >= field_year - 1 && year <= field_year + 1)
            results.put(id, results.get(id, 0) + base_increment + 5);
        else
            results.put(id, results.get(id, 0) + base_increment - 5);
    }
        
        /**
         * Returns at most the first 180 characters, cut further at the first newline. For
         * "Pilot\nMore text" it returns "Pilot". A newline at index 0 is ignored, and null becomes
         * "".
         */
        private String getAdditionalTextPart(String text)
        {
            if (text != null)
        {
            if (text.length() > 180)
                text = text.substring(0, 180);
            int point = text.indexOf('\n');
            if (point > 0 && point < 180)
                text = text.substring(0, point);
        }
        else
            text = "";
        
        return text;
    }

    /**
     * Returns movie ids for the given normalized titles in three tiers: year and director match,
     * year or director match, then a weaker year match or no year at all. null means that no tier
     * has an entry.
     */
    ArrayList<Integer> findMovies(String normalizedTitle, String normalizedOriginalTitle, int year, String directors)
            throws IOException
    {
        Document[] titles = titleSearch(normalizedTitle, normalizedOriginalTitle);
        if (titles == null || titles.length == 0)
            return null;

        // Only media documents of type movie are kept. At most one media document is fetched per
        // title hit, as getMedias caps its result.
        ArrayList<Document> medias = getMedias(titles, TYPE_MOVIE);
        if (medias == null || medias.isEmpty())
            return null;

        // The tolerance is one year either way. With year 2000 the window is 1999 to 2001.
        int startYear = year - 1, endYear = year + 1;

        // A single candidate whose year falls in the window is returned at once, without checking
        // directors.
        if (year > 0 && medias.size() == 1)
        {
            Document media = medias.get(0);
            String foundyearStr = media.get(FIELD_YEAR);
            int foundyear = 0;
            if (foundyearStr != null)
                foundyear = Integer.parseInt(foundyearStr);

            if (foundyear > 0 && foundyear >= startYear && foundyear <= endYear)
                return new ArrayList<Integer>(Arrays.asList(Integer.parseInt(media.get(FIELD_ID))));
        }

        // Director matching only runs when a non-empty directors string is given. Each
        // findDirector call queries the index again.
        boolean hasDirectors = directors != null && directors.length() > 0;
        ArrayList<Integer> fullhits = new ArrayList<Integer>();
        ArrayList<Integer> hits = new ArrayList<Integer>();
        ArrayList<Integer> halfhits = new ArrayList<Integer>();
        for (Document doc : medias)
        {
            String foundyearStr = doc.get(FIELD_YEAR);
            int foundyear = 0;
            if (foundyearStr != null)
                foundyear = Integer.parseInt(foundyearStr);

            // A year in the window plus a director match makes a full hit, while a year in the
            // window alone makes a hit.
            if (year > 0 && foundyear > 0 && foundyear >= startYear && foundyear <= endYear)
            {
                if (hasDirectors && findDirector(doc.get(FIELD_ID), directors))
                    fullhits.add(Integer.parseInt(doc.get(FIELD_ID)));
                else
                    hits.add(Integer.parseInt(doc.get(FIELD_ID)));
            }
            else if (hasDirectors && findDirector(doc.get(FIELD_ID), directors))
            {
                hits.add(Integer.parseInt(doc.get(FIELD_ID)));
            }
            else if (year <= 0 || (year > 0 && foundyear > 0 && foundyear >= startYear && foundyear <= endYear + 1))
            {
                // Reached when no year was given, or when the movie year is exactly year + 2. With
                // year 2000 a 2002 movie is a half hit, and a 1998 movie is dropped.
                halfhits.add(Integer.parseInt(doc.get(FIELD_ID)));
            }
        }
        // Only the best non-empty tier is returned, so half hits count only when nothing better
        // exists.
        if (!fullhits.isEmpty())
            return fullhits;
        else if (!hits.isEmpty())
            return hits;
        else if (!halfhits.isEmpty())
            return halfhits;

        return null;
    }

    /**
     * Returns episode ids matching the normalized titles. Those within one year of the given year
     * are preferred, and otherwise every matched episode is returned.
     */
    ArrayList<Integer> findEpisodes(String normalizedEpisodeTitle, String normalizedOriginalEpisode, int year)
            throws IOException
    {
        final Document[] titles = titleSearch(normalizedEpisodeTitle, normalizedOriginalEpisode);
        if (titles == null || titles.length == 0)
            return null;

        ArrayList<Document> episodes = getMedias(titles, TYPE_EPISODE);
        if (episodes == null || episodes.isEmpty())
            return null;

        final int startYear = year - 1, endYear = year + 1;
        ArrayList<Integer> halfhits = new ArrayList<Integer>();
        ArrayList<Integer> fullhits = new ArrayList<Integer>();

        for (Document episode : episodes)
        {
            // Every episode goes into halfhits, so the result is never empty once an episode was
            // found.
            halfhits.add(Integer.parseInt(episode.get(FIELD_ID)));

            String foundyearStr = episode.get(FIELD_YEAR);
            int foundyear = 0;
            if (foundyearStr != null)
                foundyear = Integer.parseInt(foundyearStr);
            if (year > 0 && foundyear > 0 && foundyear >= startYear && foundyear <= endYear)
                fullhits.add(Integer.parseInt(episode.get(FIELD_ID)));
        }
        if (!fullhits.isEmpty())
            return fullhits;
        else if (!halfhits.isEmpty())
            return halfhits;

        return null;
    }

    /**
     * Like the three-argument form, but an episode is kept only when its series_id equals the id
     * of a series found under the given series titles.
     */
    ArrayList<Integer> findEpisodes(String normalizedEpisodeTitle, String normalizedOriginalEpisode,
            String normalizedSeriesTitle, String normalizedOriginalSeriesTitle, int year) throws IOException
    {
        final Document[] titles = titleSearch(normalizedEpisodeTitle, normalizedOriginalEpisode);
        if (titles == null || titles.length == 0)
            return null;

        Document[] seriesTitles = titleSearch(normalizedSeriesTitle, normalizedOriginalSeriesTitle);
        if (seriesTitles == null || seriesTitles.length == 0)
            return null;
        ArrayList<Document> series = getMedias(seriesTitles, TYPE_SERIES);
        if (series == null || series.isEmpty())
            return null;

        // No media-type filter is applied here. Only episode documents carry series_id, so the
        // comparison below still keeps episodes only.
        ArrayList<Document> episodes = getMedias(titles);
        if (episodes == null || episodes.isEmpty())
            return null;

        final int startYear = year - 1, endYear = year + 1;
        ArrayList<Integer> halfhits = new ArrayList<Integer>();
        ArrayList<Integer> fullhits = new ArrayList<Integer>();

        int foundyear;
        for (Document episode : episodes)
        {
            for (Document serie : series)
            {
                if (serie.get(FIELD_ID).equals(episode.get(FIELD_SERIES_ID)))
                {
                    halfhits.add(Integer.parseInt(episode.get(FIELD_ID)));

                    String foundyearStr = episode.get(FIELD_YEAR);
                    foundyear = 0;
                    if (foundyearStr != null)
                        foundyear = Integer.parseInt(foundyearStr);
                    if (year > 0 && foundyear > 0 && foundyear >= startYear && foundyear <= endYear)
                        fullhits.add(Integer.parseInt(episode.get(FIELD_ID)));
                    // Each episode is counted once, even if several found series share its series
                    // id.
                    break;
                }
            }
        }

        if (!fullhits.isEmpty())
            return fullhits;
        else if (!halfhits.isEmpty())
            return halfhits;

        return null;
    }

    /**
     * Returns true when any director stored for the media id contains the given string, or is
     * contained in it. With directors "X, Y", a stored "Y" matches. It returns false during an
     * update and checks at most 100 director documents.
     */
    private boolean findDirector(String movie_id, String directors) throws IOException
    {
        if (m_isUpdating)
            return false;
        if (!openReader())
            throw new IOException();

        BooleanQuery bQuery = new BooleanQuery();
        bQuery.add(new TermQuery(new Term(FIELD_TYPE, DIRECTOR_TYPE)), Occur.MUST);
        bQuery.add(new TermQuery(new Term(FIELD_ID, movie_id)), Occur.MUST);
        TopDocs topDocs;

        try
        {
            topDocs = m_searcher.search(bQuery, 100);
            if (topDocs.totalHits > 0)
            {
                Document[] documents = new Document[topDocs.scoreDocs.length];
                for (int i = 0; i < topDocs.scoreDocs.length; i++)
                {
                    ScoreDoc scoreDoc = topDocs.scoreDocs[i];
                    if (scoreDoc != null)
                        documents[i] = m_searcher.doc(scoreDoc.doc);
                }
                // Every entry is filled, since scoreDocs never holds null, so document.get is
                // never called on a missing document.
                for (Document document : documents)
                    if (document.get(FIELD_DIRECTOR).contains(directors) || directors.contains(document.get(FIELD_DIRECTOR)))
                        return true;
            }
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
        }

        return false;
    }

    /**
     * Returns true when at least one trailer document exists for the id, and false during an
     * update.
     */
    boolean hasTrailer(String movie_id) throws IOException
    {
        if (m_isUpdating)
            return false;

        if (!openReader())
            throw new IOException();

        BooleanQuery bQuery = new BooleanQuery();
        bQuery.add(new TermQuery(new Term(FIELD_TYPE, TRAILER_TYPE)), Occur.MUST);
        bQuery.add(new TermQuery(new Term(FIELD_ID, movie_id)), Occur.MUST);

        TopDocs topDocs = m_searcher.search(bQuery, 1);

        if (topDocs.totalHits > 0)
            return true;

        return false;
    }

    /**
     * Returns the stored vote average for the id, or -1 when none exists or during an update. The
     * stored float is read back as text and parsed.
     */
    float getVoteAverage(String movie_id) throws IOException
    {
        if (m_isUpdating)
            return -1f;

        if (!openReader())
            throw new IOException();

        BooleanQuery bQuery = new BooleanQuery();
        bQuery.add(new TermQuery(new Term(FIELD_TYPE, VOTE_TYPE)), Occur.MUST);
        bQuery.add(new TermQuery(new Term(FIELD_ID, movie_id)), Occur.MUST);

        TopDocs topDocs = m_searcher.search(bQuery, 1);

        // Only the first vote document is read, so with several rows for one id just one of them
        // counts.
        if (topDocs.totalHits > 0)
            return Float.parseFloat(m_searcher.doc(topDocs.scoreDocs[0].doc).get(FIELD_AVERAGE));

        return -1f;
    }

    /**
     * Same lookup as getVoteAverage, returning the stored count, or -1.
     */
    int getVoteCount(String movie_id) throws IOException
    {
        if (m_isUpdating)
            return -1;

        if (!openReader())
            throw new IOException();

        BooleanQuery bQuery = new BooleanQuery();
        bQuery.add(new TermQuery(new Term(FIELD_TYPE, VOTE_TYPE)), Occur.MUST);
        bQuery.add(new TermQuery(new Term(FIELD_ID, movie_id)), Occur.MUST);

        TopDocs topDocs = m_searcher.search(bQuery, 1);

        if (topDocs.totalHits > 0)
            return Integer.parseInt(m_searcher.doc(topDocs.scoreDocs[0].doc).get(FIELD_COUNT));

        return -1;
    }

    /**
     * Unlike most query methods, this one throws an IOException during an update instead of
     * returning false.
     */
    public boolean titleExists(String normalizedTitle) throws IOException
    {
        if (m_isUpdating)
            throw new IOException();
        if (!openReader())
            throw new IOException();

        BooleanQuery bQuery = new BooleanQuery();
        bQuery.add(TITLE_TERM_QUERY, Occur.MUST);
        bQuery.add(new TermQuery(new Term(FIELD_NORMALIZED_TITLE, normalizedTitle)), Occur.MUST);

        TopDocs topDocs = m_searcher.search(bQuery, 1);

        if (topDocs.totalHits > 0)
            return true;

        return false;
    }

    /**
     * Chooses the one- or two-title search depending on which normalized titles are non-empty. It
     * returns null when both are empty, so no query runs.
     */
    private Document[] titleSearch(String normalizedTitle1, String normalizedTitle2) throws IOException
    {
        if (normalizedTitle1 != null && normalizedTitle1.length() > 0)
        {
            if (normalizedTitle2 != null && normalizedTitle2.length() > 0)
                return searchTitles(normalizedTitle1, normalizedTitle2);
            else
                return searchTitles(normalizedTitle1);
        }
        else if (normalizedTitle2 != null && normalizedTitle2.length() > 0)
            return searchTitles(normalizedTitle2);

        return null;
    }

    /**
     * Searches several normalized titles in one query and returns an array aligned with the input.
     * Slot j holds the ids of title documents whose normalized title equals input j, and it is
     * null when none matched. The whole result is null when nothing matched or an update is
     * running.
     */
    private int[][] searchTitles(String[] normalizedTitles) throws IOException
    {
        if (m_isUpdating)
            return null;
        if (!openReader())
            throw new IOException();

        // Inner arrays stay null until a hit for their slot is seen, which is how callers tell an
        // unmatched slot from a matched one.
        int[][] retval = new int[normalizedTitles.length][];

        BooleanQuery bQuery = new BooleanQuery();
        bQuery.add(TITLE_TERM_QUERY, Occur.MUST);
        // Null and empty inputs add no clause, yet their slots are still kept in the result.
        for (String normalizedTitle : normalizedTitles)
            if (normalizedTitle != null && normalizedTitle.length() > 0)
                bQuery.add(new TermQuery(new Term(FIELD_NORMALIZED_TITLE, normalizedTitle)), Occur.SHOULD);

        // With a MUST clause present, SHOULD clauses would otherwise be optional and every title
        // document would match. Requiring one of them keeps only the requested titles.
        bQuery.setMinimumNumberShouldMatch(1);

        try
        {
            // At most 999 title documents are read, so a title with more aliases or homonyms loses
            // the rest.
            TopDocs topDocs = m_searcher.search(bQuery, 999);
            if (topDocs.totalHits > 0)
            {
                for (int i = 0; i < topDocs.scoreDocs.length; i++)
                {
                    ScoreDoc scoreDoc = topDocs.scoreDocs[i];
                    if (scoreDoc != null)
                    {
                        Document document = m_searcher.doc(scoreDoc.doc);
                        
                        String foundTitle = document.get(FIELD_NORMALIZED_TITLE);
                        for (int j = 0; j < normalizedTitles.length; j++)
                            if (normalizedTitles[j] != null && normalizedTitles[j].equals(foundTitle))
                            {
                                // the last slot of each array holds the number of ids stored so far
                                if (retval[j] == null)
                                {
                                    // Sized one larger than the hit count, so even if every hit
                                    // lands in this slot the counter in the last cell is never
                                    // overwritten.
                                    retval[j] = new int[topDocs.scoreDocs.length + 1];
                                    retval[j][retval[j].length - 1] = 0;
                                }
                                // With 3 hits of which ids 7 and 9 match slot 0, the array is [7,
                                // 9, 0, 2] after the loop. The last cell is the count 2.
                                retval[j][retval[j][retval[j].length - 1]++] = Integer.parseInt(document.get(FIELD_ID));
                            }
                    }
                }
                // Each array is cut down to its count, dropping the counter cell, so [7, 9, 0, 2]
                // becomes [7, 9].
                for (int i = 0; i < retval.length; i++)
                    if (retval[i] != null)
                        retval[i] = Arrays.copyOf(retval[i], retval[i][retval[i].length - 1]);
                return retval;
            }
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
        }

        return null;
    }

    /**
     * Exact-match search for one normalized title. It returns the title documents, up to 999, or
     * null when the title is empty, nothing matched or an update is running.
     */
    private Document[] searchTitles(String normalizedTitle) throws IOException
    {
        if (normalizedTitle.isEmpty())
            return null;
        if (m_isUpdating)
            return null;
        if (!openReader())
            throw new IOException();

        BooleanQuery bQuery = new BooleanQuery();
        bQuery.add(TITLE_TERM_QUERY, Occur.MUST);
        bQuery.add(new TermQuery(new Term(FIELD_NORMALIZED_TITLE, normalizedTitle)), Occur.MUST);

        try
        {
            TopDocs topDocs = m_searcher.search(bQuery, 999);
            if (topDocs.totalHits > 0)
            {
                Document[] documents = new Document[topDocs.scoreDocs.length];
                for (int i = 0; i < topDocs.scoreDocs.length; i++)
                {
                    ScoreDoc scoreDoc = topDocs.scoreDocs[i];
                    if (scoreDoc != null)
                        documents[i] = m_searcher.doc(scoreDoc.doc);
                }
                return documents;
            }
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
        }

        return null;
    }

/**
 * Two-title form of the search above. A title document matching either normalized title is
 * returned.
 */
private Document[] searchTitles(String normalizedTitle1, String normalizedTitle2) throws IOException
    {
        if (m_isUpdating)
            return null;
        if (!openReader())
            throw new IOException();

        BooleanQuery bQuery = new BooleanQuery();
        bQuery.add(TITLE_TERM_QUERY, Occur.MUST);
        if (normalizedTitle1 != null && normalizedTitle1.length() > 0)
            bQuery.add(new TermQuery(new Term(FIELD_NORMALIZED_TITLE, normalizedTitle1)), Occur.SHOULD);
        if (normalizedTitle2 != null && normalizedTitle2.length() > 0)
            bQuery.add(new TermQuery(new Term(FIELD_NORMALIZED_TITLE, normalizedTitle2)), Occur.SHOULD);

        // Needed for the same reason as in the array form: without it the MUST type clause alone
        // would match every title document.
        bQuery.setMinimumNumberShouldMatch(1);

        TopDocs topDocs;

        try
        {
            topDocs = m_searcher.search(bQuery, 999);
            if (topDocs.totalHits > 0)
            {
                Document[] documents = new Document[topDocs.scoreDocs.length];
                for (int i = 0; i < topDocs.scoreDocs.length; i++)
                {
                    ScoreDoc scoreDoc = topDocs.scoreDocs[i];
                    if (scoreDoc != null)
                        documents[i] = m_searcher.doc(scoreDoc.doc);
                }
                return documents;
            }
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
        }

        return null;
    }

    /**
     * Resolves title documents to media documents of any media type.
     */
    private ArrayList<Document> getMedias(Document[] idDocs)
    {
        return getMedias(idDocs, null);
    }

    /**
     * Resolves title hits to their media documents by shared id. It reads m_searcher directly
     * without calling openReader, so the caller must already have opened the reader, as every
     * searchTitles path does. The hit cap is the number of title documents given. Without a
     * matching media entry the list is empty.
     */
    private ArrayList<Document> getMedias(Document[] idDocs, String media_type)
    {
        TopDocs topDocs;
        BooleanQuery bQuery;
        bQuery = new BooleanQuery();
        bQuery.add(new TermQuery(new Term(FIELD_TYPE, MEDIA_TYPE)), Occur.MUST);
        for (Document idDoc : idDocs)
            bQuery.add(new TermQuery(new Term(FIELD_ID, idDoc.get(FIELD_ID))), Occur.SHOULD);
        bQuery.setMinimumNumberShouldMatch(1);
        // Filtering on media_type works as a term query because the field is indexed.
        if (media_type != null && media_type.length() > 0)
            bQuery.add(new TermQuery(new Term(FIELD_MEDIA_TYPE, media_type)), Occur.MUST);

        try
        {
            topDocs = m_searcher.search(bQuery, idDocs.length);
            if (topDocs.totalHits > 0)
            {
                ArrayList<Document> medias = new ArrayList<Document>(topDocs.scoreDocs.length);
                for (int i = 0; i < topDocs.scoreDocs.length; i++)
                {
                    ScoreDoc scoreDoc = topDocs.scoreDocs[i];
                    if (scoreDoc != null)
                        medias.add(m_searcher.doc(scoreDoc.doc));
                }

                return medias;
            }
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
        }
        return new ArrayList<Document>();
    }

    /**
     * Same lookup as above for bare numeric ids. The cap is the array length, the reader must
     * already be open, and the list is empty without a matching media entry.
     */
    private ArrayList<Document> getMedias(int[] ids)
    {
        TopDocs topDocs;
        BooleanQuery bQuery = new BooleanQuery();
        bQuery.add(new TermQuery(new Term(FIELD_TYPE, MEDIA_TYPE)), Occur.MUST);
        for (int id : ids)
            bQuery.add(new TermQuery(new Term(FIELD_ID, Integer.toString(id))), Occur.SHOULD);
        bQuery.setMinimumNumberShouldMatch(1);

        try
        {
            topDocs = m_searcher.search(bQuery, ids.length);
            if (topDocs.totalHits > 0)
            {
                ArrayList<Document> documents = new ArrayList<Document>(topDocs.scoreDocs.length);
                for (int i = 0; i < topDocs.scoreDocs.length; i++)
                {
                    ScoreDoc scoreDoc = topDocs.scoreDocs[i];
                    if (scoreDoc != null)
                        documents.add(m_searcher.doc(scoreDoc.doc));
                }
                return documents;
            }
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
        }
        return new ArrayList<Document>();
    }

    /**
     * Returns the media document for the id, or null when none exists or during an update.
     */
    Document getMedium(String id) throws IOException
    {
        if (m_isUpdating)
            return null;
        if (!openReader())
            throw new IOException();

        BooleanQuery bQuery = new BooleanQuery();
        bQuery.add(new TermQuery(new Term(FIELD_TYPE, MEDIA_TYPE)), Occur.MUST);
        bQuery.add(new TermQuery(new Term(FIELD_ID, id)), Occur.MUST);

        TopDocs topDocs;

        try
        {
            topDocs = m_searcher.search(bQuery, 1);
            if (topDocs.totalHits > 0)
                return m_searcher.doc(topDocs.scoreDocs[0].doc);
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
        }

        return null;
    }

    /**
     * Collects the names of up to 100 director documents for the id. It returns null when there
     * are none or during an update, never an empty array.
     */
    String[] getDirectors(String id) throws IOException
    {
        if (m_isUpdating)
            return null;
        if (!openReader())
            throw new IOException();

        BooleanQuery bQuery = new BooleanQuery();
        ArrayList<String> directors = new ArrayList<String>();
        bQuery.add(new TermQuery(new Term(FIELD_TYPE, DIRECTOR_TYPE)), Occur.MUST);
        bQuery.add(new TermQuery(new Term(FIELD_ID, id)), Occur.MUST);

        TopDocs topDocs;

        try
        {
            topDocs = m_searcher.search(bQuery, 100);
            if (topDocs.totalHits > 0)
            {
                Document[] documents = new Document[topDocs.scoreDocs.length];
                for (int i = 0; i < topDocs.scoreDocs.length; i++)
                {
                    ScoreDoc scoreDoc = topDocs.scoreDocs[i];
                    if (scoreDoc != null)
                        documents[i] = m_searcher.doc(scoreDoc.doc);
                }
                for (Document document : documents)
                    directors.add(document.get(FIELD_DIRECTOR));
            }
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
        }

        if (!directors.isEmpty())
        {
            String[] ret = new String[directors.size()];
            return directors.toArray(ret);
        }

        return null;
    }

    /**
     * Looks up one title for the id in the given language. The official flag is matched as "1" or
     * "0", and null is returned when no title fits.
     */
    String getTitle(String id, String language, boolean official) throws IOException
    {
        if (m_isUpdating)
            return null;
        if (!openReader())
            throw new IOException();

        BooleanQuery bQuery = new BooleanQuery();
        String officialStr;
        if (official)
            officialStr = "1";
        else
            officialStr = "0";
        bQuery.add(TITLE_TERM_QUERY, Occur.MUST);
        bQuery.add(new TermQuery(new Term(FIELD_ID, id)), Occur.MUST);
        bQuery.add(new TermQuery(new Term(FIELD_LANGUAGE, language)), Occur.MUST);
        bQuery.add(new TermQuery(new Term("official", officialStr)), Occur.MUST);

        TopDocs topDocs;

        try
        {
            topDocs = m_searcher.search(bQuery, 1);
            if (topDocs.totalHits > 0)
                return m_searcher.doc(topDocs.scoreDocs[0].doc).get(FIELD_TITLE);
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the display titles of every title document for the id, up to 999, with aliases
     * included. It returns null when there are none, never an empty list.
     */
    ArrayList<String> getTitles(String id) throws IOException
    {
        if (m_isUpdating)
            return null;
        if (!openReader())
            throw new IOException();

        BooleanQuery bQuery = new BooleanQuery();
        bQuery.add(TITLE_TERM_QUERY, Occur.MUST);
        bQuery.add(new TermQuery(new Term(FIELD_ID, id)), Occur.MUST);

        TopDocs topDocs;

        try
        {
            topDocs = m_searcher.search(bQuery, 999);
            if (topDocs.totalHits > 0)
            {
                ArrayList<String> results = new ArrayList<String>(topDocs.scoreDocs.length);
                for (int i = 0; i < topDocs.scoreDocs.length; i++)
                {
                    ScoreDoc scoreDoc = topDocs.scoreDocs[i];
                    if (scoreDoc != null)
                        results.add(m_searcher.doc(scoreDoc.doc).get(FIELD_TITLE));
                }
                return results;
            }
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the stored year as text, as written by IntField, or null when no media document
     * exists.
     */
    String getYear(String id) throws IOException
    {
        if (m_isUpdating)
            return null;
        if (!openReader())
            throw new IOException();

        BooleanQuery bQuery = new BooleanQuery();
        bQuery.add(new TermQuery(new Term(FIELD_TYPE, MEDIA_TYPE)), Occur.MUST);
        bQuery.add(new TermQuery(new Term(FIELD_ID, id)), Occur.MUST);

        TopDocs topDocs;

        try
        {
            topDocs = m_searcher.search(bQuery, 1);
            if (topDocs.totalHits > 0)
                return m_searcher.doc(topDocs.scoreDocs[0].doc).get(FIELD_YEAR);
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
        }

        return null;
    }

    /**
     * Copies media type, parent id, series id and year from the media document into item. The ids
     * become 0 when absent, and item is left as it was when nothing is found. The return value is
     * null on every path, so callers get data only through item.
     */
    Document addDataToItem(String id, OmdbItem item) throws IOException
    {
        if (m_isUpdating)
            return null;
        if (!openReader())
            throw new IOException();

        BooleanQuery bQuery = new BooleanQuery();
        bQuery.add(new TermQuery(new Term(FIELD_TYPE, MEDIA_TYPE)), Occur.MUST);
        bQuery.add(new TermQuery(new Term(FIELD_ID, id)), Occur.MUST);

        TopDocs topDocs;

        try
        {
            topDocs = m_searcher.search(bQuery, 1);
            if (topDocs.totalHits > 0)
            {
                Document doc = m_searcher.doc(topDocs.scoreDocs[0].doc);
                item.mMediaType = doc.get(FIELD_MEDIA_TYPE);
                if (doc.get(FIELD_PARENT_ID) != null)
                    item.mParentId = Integer.parseInt(doc.get(FIELD_PARENT_ID));
                else
                    item.mParentId = 0;
                if (doc.get(FIELD_SERIES_ID) != null)
                    item.mSeriesId = Integer.parseInt(doc.get(FIELD_SERIES_ID));
                else
                    item.mSeriesId = 0;

                item.mYear = doc.get(FIELD_YEAR);
            }
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
        }

        return null;
    }

}
