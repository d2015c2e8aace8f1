/*
 * Read-only content provider over the Bible database under the authority "bible.louissegond".
 * query maps the URI path to a code and each code to one BibleDatabaseHelper call, opening the
 * database first. insert, update and delete change nothing, and getType returns null. The
 * testament split uses a boundary book number read from a string resource on every query.
 */
package bible.louissegond.demeureenfants;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import bible.louissegond.AntipatrisSurvecurent;
import bible.louissegond.R;
import app.database.BibleDatabaseHelper;

public class SalairePortera extends ContentProvider {
    /**
     * Refreshed by each query; stays 0 until the first one.
     */
    public static int lastOldTestamentBook;
    private static SalairePortera instance;
    public final Uri booksUri = Uri.parse("content://bible.louissegond/books");
    public final Uri chapsUri = Uri.parse("content://bible.louissegond/chaps");
    public final Uri versesUri = Uri.parse("content://bible.louissegond/vers");
    public final Uri favsUri = Uri.parse("content://bible.louissegond/favs");
    public final Uri notesUri = Uri.parse("content://bible.louissegond/nots");
    public final Uri highUri = Uri.parse("content://bible.louissegond/high");
    public final Uri booksOldUri = Uri.parse("content://bible.louissegond/books_old");
    public final Uri booksNewUri = Uri.parse("content://bible.louissegond/books_new");
    private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    BibleDatabaseHelper database;

    {
        // Runs for every instance. The path codes do not follow declaration order: books_old is 6,
        // books_new is 7 and high is 8.
        uriMatcher.addURI("bible.louissegond", "books", 1);
        uriMatcher.addURI("bible.louissegond", "chaps", 2);
        uriMatcher.addURI("bible.louissegond", "vers", 3);
        uriMatcher.addURI("bible.louissegond", "favs", 4);
        uriMatcher.addURI("bible.louissegond", "nots", 5);
        uriMatcher.addURI("bible.louissegond", "high", 8);
        uriMatcher.addURI("bible.louissegond", "books_old", 6);
        uriMatcher.addURI("bible.louissegond", "books_new", 7);
    }

    // Get singleton instance
    public static synchronized SalairePortera getInstance() {
        // Lazily creates one shared object with new. This method does not call onCreate, which is
        // where database is set.
        if (instance == null) {
            instance = new SalairePortera();
        }
        return instance;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        database = BibleDatabaseHelper.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        // An unmatched URI gives UriMatcher.NO_MATCH, which no case handles, so query returns
        // null.
        int code = uriMatcher.match(uri);

        // Integer.parseInt throws NumberFormatException if the resource is not a plain integer.
        lastOldTestamentBook = Integer.parseInt(AntipatrisSurvecurent.getAppContext().getString(R.string.nfruitsVeille));

        database.openDatabase();

        switch (code) {
            case 1:
                cursor = database.getBooksInRange(0, 100);
                break;
            case 2:
                // The book id travels in the sortOrder argument, not in selection. A null or
                // non-numeric value throws NumberFormatException.
                int bookId = Integer.parseInt(sortOrder);
                cursor = database.getChapters(bookId);
                break;
            case 3:
                // The chapter number comes in sortOrder and the book id in selection.
                int c_number = Integer.parseInt(sortOrder),
                        b_id = Integer.parseInt(selection);
                cursor = database.getChapterVerses(b_id, c_number);
                break;
            case 4:
                cursor = database.getBisVerses();
                break;
            case 5:
                cursor = database.getNotesCursor();
                break;
            case 6:
                // With a boundary n, old books request (0, n) and new books request (n + 1, 100);
                // for example, n = 5 gives (0, 5) and (6, 100).
                cursor = database.getBooksInRange(0, lastOldTestamentBook);
                break;
            case 7:
                cursor = database.getBooksInRange(lastOldTestamentBook + 1, 100);
                break;
            case 8:
                cursor = database.getMarkedVerses();
                break;
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
