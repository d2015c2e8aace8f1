/*
 * Gives the app one access point to a bundled SQLite Bible database kept as bible.db in the app's
 * database directory. initialize runs a background task that copies the asset file into place when
 * no usable file opens, or otherwise runs the one-time bless script, and records completion in
 * preferences. Queries share one connection field that openDatabase opens and release closes under
 * a counter, so each openDatabase needs a matching release and most queries need an open
 * connection first. Results come back as cursors or plain values; chapter, search and note results
 * are rebuilt as in-memory MatrixCursors.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import bible.louissegond.AntipatrisSurvecurent;
import bible.louissegond.R;
import bible.louissegond.demeureenfants.Analytics;
import bible.louissegond.demeureenfants.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.regex.Pattern;
import java.util.concurrent.atomic.AtomicInteger;

public class BibleDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Shared instance handed out by getInstance and created lazily there; the constructor is
     * public as well.
     */
    private static BibleDatabaseHelper instance;
    private final AppUtils utils = AppUtils.INSTANCE;
    private final Analytics analytics = Analytics.INSTANCE;
    /**
     * Preference store read for isUpgraded, bookTotal and the font setting; getChapterVerses
     * reassigns it on each call.
     */
    private SharedPreferences prefs;
    /**
     * Connection used by all query methods; null until openDatabase succeeds, and left non-null
     * but closed after release closes it, which is why getBooksInRange checks isOpen as well as
     * null.
     */
    private SQLiteDatabase database;
    private Context context;
    /**
     * Cached isUpgraded flag; initialize reads it as loaded here, while applyUpgrade and
     * getRandomBlessing reload it from prefs before use.
     */
    private boolean upgraded;

    /**
     * Number of openDatabase calls not yet matched by release; the connection is opened on the
     * step from 0 to 1 and closed on the step back to 0.
     */
    private AtomicInteger openCount = new AtomicInteger();


    /**
     * Registers bible.db at version 1 with no cursor factory, then loads the upgrade flag and the
     * font family, defaulting to "DEFAULT", into state that the text-formatting calls below pass
     * to applyTextMode.
     */
    public BibleDatabaseHelper(Context context) {
        super(context, "bible.db", null,1);
        this.context = context;
        prefs = utils.getPreferences(this.context,"CommandementMontees");
        upgraded = prefs.getBoolean("isUpgraded", false);
        AntipatrisSurvecurent.fontFamily = prefs.getString("pazwmarcherMultitude","DEFAULT");
        File data = context.getDatabasePath("bible.db");
        if(data != null){
            String dir = data.toString();
        }
    }

    /**
     * Streams the bundled bible.db asset to the database path in 1 KB chunks. Any IOException is
     * logged and rethrown as an Error, so a failed copy ends the setup task instead of returning
     * normally and letting the isUpgraded flag be set.
     */
    private void copyDatabaseFromAssets(){
        try {
            InputStream input = context.getAssets().open("bible.db");
            String outFileName = context.getDatabasePath("bible.db").getPath();
            // FileOutputStream does not create parent folders, and the databases directory may not
            // exist before the first database is written.
            new File(outFileName).getParentFile().mkdirs();
            OutputStream output = new FileOutputStream(outFileName);
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, which ends the loop.
            while ((length = input.read(buffer)) > 0){
                output.write(buffer, 0, length);
            }
            output.flush();
            output.close();
            input.close();
        } catch (IOException e) {
            analytics.logEvent(context, "DB Helper", "Copy db file", "Error: "+e.toString());
            throw new Error("Problem copying database from resource file: " + e.getMessage());
        }
    }

    /**
     * Synchronized so concurrent first calls create only one instance; the Context from that first
     * call is kept and later arguments are ignored.
     */
    public static synchronized BibleDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new BibleDatabaseHelper(context);
        }
        return instance;
    }

    /**
     * Returns true only when bible.db is a regular file that SQLite opens read-write; the probe
     * also sets the locale and version before closing it. A missing path or a directory returns
     * false without touching SQLite, and an SQLiteException from opening is logged and gives false
     * because checkDB stays null.
     */
    private boolean databaseExists(){
        SQLiteDatabase checkDB = null;
        boolean exist;

        try{
            String filename = context.getDatabasePath("bible.db").getPath();
            File f = new File(filename);
            exist = f.exists();

            if (!exist || f.isDirectory()) return false;

            String myPath = context.getDatabasePath("bible.db").getPath();
            checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
            checkDB.setLocale(Locale.getDefault());
            checkDB.setLockingEnabled(true);
            // Stamps user_version 1, the same version passed to the superclass constructor.
            checkDB.setVersion(1);
        }catch(SQLiteException e){
            analytics.logEvent(context, "DB Helper", "Db exists?", "Error: "+e.toString());
        }
        if(checkDB != null){
            checkDB.close();
        }
        return checkDB != null;
    }

    /**
     * Background setup started by initialize when the file is missing or the upgrade flag is
     * unset; the file work runs in doInBackground off the main thread, and onPostExecute runs on
     * the main thread afterwards.
     */
    private class SetupTask extends AsyncTask<Void, Void, Void> {

        // Constructeur
        SetupTask(BibleDatabaseHelper helper) {
            new WeakReference<>(helper);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // A fresh copy sets isUpgraded straight away, so applyUpgrade's bless script is
            // skipped for it; an existing file goes through applyUpgrade instead.
            if(!databaseExists()){
                copyDatabaseFromAssets();
                prefs.edit().putBoolean("isUpgraded", true).apply();
            }else{
                applyUpgrade();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Set after both the copy path and the upgrade path.
            prefs.edit().putBoolean("esaisissezlesSchaphan", true).apply();
            AntipatrisSurvecurent.introSeen = true;
            // The book count is cached once: while bookTotal is still 0, the database is opened
            // just to count and then released, keeping the open counter balanced.
            if(prefs.getInt("bookTotal", 0) == 0){
                openDatabase();
                prefs.edit().putInt("bookTotal", getBookCount()).apply();
                release("vprendrasActions");
            }
        }
    }

    /**
     * Skips the background task only when the file opens and the cached upgrade flag is set;
     * otherwise the intro flags are set later, in onPostExecute, not by the time this returns.
     */
    public void initialize() {
        if(databaseExists() && upgraded){
            prefs.edit().putBoolean("esaisissezlesSchaphan", true).apply();
            AntipatrisSurvecurent.introSeen = true;
        }else{
            new SetupTask(this).execute();
        }
    }

    /**
     * Groups verse rows by capitulo so each chapter of the book appears once; the _id in each row
     * is that of some verse in the chapter, as SQLite chooses for a bare column under GROUP BY.
     * The argument is matched directly against versiculos.libro, the column getVerse fills with a
     * libros _id. Needs an open connection.
     */
    public Cursor getChapters(int bookNumber) {
        String[] columns = {"_id", "capitulo"};
        Cursor c = database.query("versiculos", columns, "libro = " + bookNumber, null, "capitulo", null, null, null);
        if(c != null){
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Opens the connection when the field is null or closed, counting that open like any other,
     * and returns null if it still is not open. BETWEEN is inclusive, so 1 and 5 give the books
     * with _id 1 through 5.
     */
    public Cursor getBooksInRange(int start, int end) {
        String[] columns = {"_id", "nombre"};
        if (database == null || !database.isOpen()) {
            openDatabase();
        }
        Cursor c = null;
        if (database != null && database.isOpen()) {
            c = database.query("libros", columns, "_id BETWEEN " + start + " AND " + end, null, null, null, null);
            if (c != null) {
                c.moveToFirst();
            }
        }
        return c;
    }

    /**
     * Counts distinct chapter numbers among the book's verses: rows in chapters 1, 1 and 2 give 2,
     * and a book with no rows gives 0.
     */
    public int getChapterCount(int bookNumber) {
        int chapterCount = 0;

        Cursor cursor = database.rawQuery(
                "SELECT count(DISTINCT capitulo) FROM versiculos WHERE libro = " + bookNumber, null);

        if (cursor != null && cursor.moveToFirst()) {
            chapterCount = cursor.getInt(0);
        }

        if(cursor != null){
            cursor.close();
        }

        return chapterCount;
    }

    // Ouvre la base au premier appel ; release() la ferme quand le compteur revient à zéro.
    public void openDatabase(){
        if(openCount.incrementAndGet() == 1){
            try {
                database = SQLiteDatabase.openDatabase(context.getDatabasePath("bible.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
                // Write-ahead logging lets readers keep working while a write is in progress.
                database.execSQL("PRAGMA journal_mode=WAL;"); // WAL (Write-Ahead Logging)
            } catch (SQLiteException e) {
                analytics.logEvent(context, "DB Helper", "Open db", "Error: "+e.toString());
            }
        }
    }

    /**
     * Takes a book_number, translates it through getBookId to the libros _id stored in
     * versiculos.libro, and returns the cursor moved to its first row; an unknown book gives id 0
     * and normally an empty cursor.
     */
    public Cursor getVerse(int bookNumber, int chapter, int verse) {
        int bookId = getBookId(bookNumber);
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        Cursor v = database.query("versiculos", columns,
                "libro = " + bookId + " AND capitulo = " + chapter + " AND numero = " + verse, null, null, null, null);
        if(v != null){
            v.moveToFirst();
        }
        return v;
    }

    /**
     * Looks up a single verse by row id; unlike getVerse it leaves out the mark column.
     */
    public Cursor getVerseById(int verseId) {
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis"};
        Cursor c = database.query("versiculos", columns, "_id = "+verseId, null, null, null, null);
        if(c != null){
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Matches libro 1 directly, without the book_number translation getVerse applies.
     */
    public Cursor getFirstVerse() {
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis"};
        Cursor c = database.query("versiculos", columns, "libro = 1 AND capitulo = 1 AND numero = 1", null, null, null, null);
        if(c != null){
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Copies the chapter's rows into an in-memory MatrixCursor with verse text passed through
     * applyTextMode for the current font family, so the query cursor can be closed here and the
     * result does not depend on the connection. bookNumber is matched straight against libro, rows
     * keep the query's order, and a missing chapter gives an empty cursor.
     */
    public Cursor getChapterVerses(int bookNumber, int chapter) {
        // Every tag names the one preference file, so prefs keeps the store it had.
        prefs = utils.getPreferences(context, "uaccomplitSemblable");
        MatrixCursor mCursor = new MatrixCursor(new String[]{"_id","numero", "capitulo", "libro", "texto", "bis", "mark"});
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        Cursor c = database.query("versiculos", columns, "libro = " + bookNumber + " AND capitulo = " + chapter, null, null, null, null);
        if(c != null){
            c.moveToFirst();
            while (!c.isAfterLast()) {
                String text = utils.applyTextMode(c.getString(c.getColumnIndex("texto")), AntipatrisSurvecurent.fontFamily);
                int idBible = c.getInt(c.getColumnIndex("_id"));
                int numero = c.getInt(c.getColumnIndex("numero"));
                int capitulo = c.getInt(c.getColumnIndex("capitulo"));
                int libro = c.getInt(c.getColumnIndex("libro"));
                int bis = c.getInt(c.getColumnIndex("bis"));
                int marked = c.getInt(c.getColumnIndex("mark"));
                mCursor.addRow(new Object[]{idBible, numero, capitulo, libro, text, bis, marked});
                c.moveToNext();
            }
            c.close();
        }
        return mCursor;
    }

    public Cursor searchVerses(int bookNumber, int chapter, String query) {
        // Masking with 0x00ffffff drops the alpha byte before formatting, e.g. 0xFFFFEB3B becomes
        // the CSS colour ffeb3b.
        String colorX = Integer.toHexString(androidx.core.content.ContextCompat.getColor(context, R.color.searchHighlightText) & 0x00ffffff);
        String colorY = Integer.toHexString(androidx.core.content.ContextCompat.getColor(context, R.color.searchHighlightBackground) & 0x00ffffff);
        MatrixCursor mCursor = new MatrixCursor(new String[]{"_id","numero", "capitulo", "libro", "texto", "bis", "mark"});
        Cursor book = getChapterVerses(bookNumber, chapter);
        if(book != null) {
            book.moveToFirst();
            int it = 0;
            while (!book.isAfterLast()) {
                String text = book.getString(book.getColumnIndex("texto"));
                // The query is matched as plain text, case-insensitive via (?i); rows are kept only
                // when at least one match changed the text.
                String coloredString = text.replaceAll("(?i)" + Pattern.quote(query), "<span style='background-color: #" + colorY + "'><font color='#" + colorX + "'>$0</font></span>");
                int idBible = book.getInt(book.getColumnIndex("_id"));
                int numero = book.getInt(book.getColumnIndex("numero"));
                int capitulo = book.getInt(book.getColumnIndex("capitulo"));
                int libro = book.getInt(book.getColumnIndex("libro"));
                int bis = book.getInt(book.getColumnIndex("bis"));
                int marked = book.getInt(book.getColumnIndex("mark"));
                if(!coloredString.equals(text)){
                    mCursor.addRow(new Object[]{idBible, numero, capitulo, libro, coloredString, bis, marked});
                    it++;
                }
                book.moveToNext();
            }
            // With no matching verse the cursor is closed before being returned, so callers get a
            // closed, empty cursor.
            if (it == 0) {
                mCursor.close();
            }
        }
        return mCursor;
    }

    /**
     * Reads mark as a string and compares it to "0"; an unknown _id returns false because the
     * cursor has no first row.
     */
    public boolean isMarked(String _id) {
        boolean r = false;
        String[] as = {"mark"};
        String[] args = {_id};
        Cursor c = database.query("versiculos", as, "_id = ?", args, null, null, null);

        if (c != null && c.moveToFirst()) {
            String t = c.getString(0);
            // Any colour code other than "0" counts as marked, as in getMarkedVerses.
            if (!t.equals("0")) {
                r = true;
            }
        }
        if(c != null){
            c.close();
        }
        return r;
    }

    /**
     * Returns true when this call set the colour and false when it cleared the mark. The update
     * runs in its own transaction; for an unknown _id isMarked is false, so no row changes yet
     * true is still returned.
     */
    public boolean toggleMark(String _id, int colorMarked) {
        boolean r = false;
        ContentValues cv = new ContentValues();
        // A marked verse, whatever its colour, is cleared; an unmarked one takes the new colour.
        if (!isMarked(_id)) {
            r = true;
            cv.put("mark", colorMarked);
        }else{
            cv.put("mark", "0");
        }
        try {
            database.beginTransaction();
            database.update("versiculos", cv, "_id = ?", new String[]{_id});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return r;
    }

    /**
     * Returns every row whose mark is not 0, whatever its colour, in no set order since there is
     * no ORDER BY.
     */
    public Cursor getMarkedVerses(){
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        Cursor c = database.query("versiculos", columns, "mark != 0", null, null, null, null);
        if(c != null){
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Selects only rows whose bis is 1, the value toggleBis writes when setting the flag.
     */
    public Cursor getBisVerses(){
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        Cursor c = database.query("versiculos", columns, "bis = 1", null, null, null, null);
        if(c != null){
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Maps a book_number to the libros _id used in versiculos.libro; 0 is returned when no book
     * has that number, so 0 stands for not found.
     */
    public int getBookId(int bookNumber) {
        int bookId = 0;
        Cursor cursor = database.rawQuery("SELECT _id FROM libros WHERE book_number = " + bookNumber, null);
        if (cursor != null && cursor.moveToFirst()) {
            bookId = cursor.getInt(0);
        }
        if(cursor != null){
        cursor.close();
        }
        return bookId;
    }

    /**
     * Inverse of getBookId: libros _id to book_number, with 0 when the id is unknown.
     */
    public int getBookNumber(int bookId) {
        int bookNumber = 0;
        Cursor cursor = database.rawQuery("SELECT book_number FROM libros WHERE _id = " + bookId, null);
        if (cursor != null && cursor.moveToFirst()) {
            bookNumber = cursor.getInt(0);
        }
        if(cursor != null){
            cursor.close();
        }
        return bookNumber;
    }

    /**
     * Looks the name up by libros _id and returns null when no row matches.
     */
    public String getBookName(int bookId) {
        String bookName = null;
        Cursor cursor = database.rawQuery("SELECT nombre FROM libros WHERE _id = " + bookId, null);
        if (cursor != null && cursor.moveToFirst()) {
            bookName = cursor.getString(0);
        }
        if(cursor != null){
            cursor.close();
        }
        return bookName;
    }

    /**
     * Only a stored value of exactly "1" counts as set.
     */
    public boolean isBis(String _id) {
        boolean r = false;
        String[] as = {"bis"};
        String[] args = {_id};
        Cursor c = database.query("versiculos", as, "_id = ?", args, null, null, null);

        if (c != null && c.moveToFirst()) {
            String t = c.getString(0);
            if (t.equals("1")) {
                r = true;
            }
        }
        if(c != null){
            c.close();
        }
        return r;
    }

    /**
     * Flips bis between "1" and "0" in a transaction and returns true when this call set it.
     */
    public boolean toggleBis(String _id) {
        boolean r = false;
        ContentValues cv = new ContentValues();
        if (!isBis(_id)) {
            r = true;
            cv.put("bis", "1");
        }else{
            cv.put("bis", "0");
        }
        try {
            database.beginTransaction();
            database.update("versiculos", cv, "_id = ?", new String[]{_id});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return r;
    }

    /**
     * Pairs each note, in _id order, with its verse through getVerse and builds a nine-column
     * cursor whose last two columns hold the note text and its date run through formatDate and
     * wrapped in parentheses. Each note costs two extra queries, one in getBookId and one for the
     * verse itself.
     */
    public Cursor getNotesCursor() {
        Cursor verse = null;
        MatrixCursor mCursor = new MatrixCursor(new String[]{"_id","numero", "capitulo", "libro", "texto", "bis", "mark", "notas", "date"});
        String[] columns = {"_id", "book_number", "chapter", "verse", "text", "date"};
        Cursor c = database.query("notas", columns, null, null, null, null, "_id");
        if(c != null){
            c.moveToFirst();
            while (!c.isAfterLast()) {
                // Notes store book_number, which getVerse converts; each verse cursor is closed
                // before the next replaces it.
                if(verse != null) verse.close();
                verse = getVerse(
                        c.getInt(c.getColumnIndex("book_number")),
                        c.getInt(c.getColumnIndex("chapter")),
                        c.getInt(c.getColumnIndex("verse"))
                );
                // Reads straight from the verse cursor, which getVerse has already moved to its
                // first row.
                int idBible = verse.getInt(verse.getColumnIndex("_id"));
                int numero = verse.getInt(verse.getColumnIndex("numero"));
                int capitulo = verse.getInt(verse.getColumnIndex("capitulo"));
                int libro = verse.getInt(verse.getColumnIndex("libro"));
                String texto = verse.getString(verse.getColumnIndex("texto"));
                int bis = verse.getInt(verse.getColumnIndex("bis"));
                int marked = verse.getInt(verse.getColumnIndex("mark"));
                String note = c.getString(c.getColumnIndex("text"));
                String date = "("+utils.formatDate(c.getString(c.getColumnIndex("date")))+")";
                mCursor.addRow(new Object[]{idBible, numero, capitulo, libro, texto, bis, marked, note, date});
                c.moveToNext();
            }
            c.close();
        }
        if(verse != null) verse.close();
        return mCursor;
    }

    /**
     * Creates the cabezales table when it is missing, so a database without it yields null rather
     * than a query error; a found subheading goes through applyTextMode. The DDL runs on every
     * call and needs the writable connection openDatabase provides.
     */
    public String getSubheading(int bookNumber, int chapter, int verse) {
        String subheading = null;
        database.execSQL("CREATE TABLE IF NOT EXISTS cabezales (_id INTEGER PRIMARY KEY AUTOINCREMENT, book_number int(11) NOT NULL, chapter int(11) NOT NULL, verse int(11) NOT NULL, subheading text NOT NULL);");
        Cursor cursor = database.rawQuery("SELECT subheading FROM cabezales WHERE book_number = " + bookNumber + " AND chapter = " + chapter + " AND verse = " + verse, null);
        if (cursor != null && cursor.moveToFirst()) {
            subheading = utils.applyTextMode(cursor.getString(0), AntipatrisSurvecurent.fontFamily);
        }
        if(cursor != null){
            cursor.close();
        }
        return subheading;
    }

    public void deleteNote(int id){
        //delete a note by its id from notas.
        try {
            database.beginTransaction();
            database.delete("notas", "_id = "+id, null);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns the _id of the note for this verse, or 0 when there is none; saveNote relies on that
     * 0 to choose insert over update. If several notes match, the first row returned is used.
     */
    public int getNoteId(int bookNumber, int chapter, int verse){
        int id = 0;

        Cursor cursor = database.rawQuery("SELECT _id FROM notas WHERE book_number = "+bookNumber+" AND chapter = "+chapter+" AND verse = "+verse, null);

        if(cursor != null && cursor.moveToFirst()){
            id = cursor.getInt(0);
        }

        if(cursor != null){
            cursor.close();
        }

        return id;
    }

    /**
     * Keeps one note per verse when notes are written only here: an existing note is overwritten
     * in place, text and timestamp both. The timestamp uses yyyy-MM-dd HH:mm:ss in the device
     * locale, so a save at 2:05:09 PM stores the time part 14:05:09.
     */
    public void saveNote(int bookNumber, int chapter, int verse, String text){

        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date d = new Date();
        int idNote = getNoteId(bookNumber, chapter, verse);
        ContentValues c = new ContentValues();
        c.put("book_number", bookNumber);
        c.put("chapter", chapter);
        c.put("verse", verse);
        c.put("text", text);
        c.put("date", f.format(d));

        if(idNote == 0){
            try {
                database.beginTransaction();
                database.insert("notas", null, c);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }else{
            try {
                database.beginTransaction();
                database.update("notas", c, "_id = "+idNote, null);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }


    }

    /**
     * Packs the note as text|date|id, e.g. text "Amen" with id 7 gives "Amen|<date>|7"; a | inside
     * the text adds extra pieces when split. null means no note exists.
     */
    public String getNote(int bookNumber, int chapter, int verse){
        String note = null;
        Cursor cursor = database.rawQuery("SELECT _id,text,date FROM notas WHERE book_number = "+bookNumber+" AND chapter = "+chapter+" AND verse = "+verse, null);

        if(cursor != null && cursor.moveToFirst()){
            note = cursor.getString(1)+"|"+cursor.getString(2)+"|"+cursor.getString(0);
        }

        if(cursor != null){
            cursor.close();
        }

        return note;
    }
    /**
     * Same as getBookName but keyed by book_number, the numbering used by notes and blessings.
     */
    public String getBookNameByNumber(int bookNumber) {
        String bookName = null;
        Cursor cursor = database.rawQuery("SELECT nombre FROM libros WHERE book_number = " + bookNumber, null);
        if (cursor != null && cursor.moveToFirst()) {
            bookName = cursor.getString(0);
        }
        if(cursor != null){
            cursor.close();
        }
        return bookName;
    }
    /**
     * Returns 0 without querying while the field is null; onPostExecute caches this result under
     * bookTotal.
     */
    public int getBookCount() {

        int bookCount = 0;
        if(database != null){
            Cursor cursor = database.rawQuery(
                    "SELECT count(DISTINCT _id) FROM libros", null);

            if (cursor != null && cursor.moveToFirst()) {
                bookCount = cursor.getInt(0);
            }

            if(cursor != null){
                cursor.close();
            }
        }

        return bookCount;
    }
    /**
     * Matches only on the comment's starting chapter and verse, so a verse inside a commented
     * range but not at its start gets null.
     */
    public String getComment(int bookNumber, int chapter, int verse) {
        String comment = null;
        Cursor cursor = database.rawQuery("SELECT text FROM comentarios WHERE book_number = " + bookNumber + " AND chapter_number_from = " + chapter + " AND verse_number_from = " + verse, null);
        if (cursor != null && cursor.moveToFirst()) {
            comment = utils.applyTextMode(cursor.getString(0),AntipatrisSurvecurent.fontFamily);
        }
        if(cursor != null){
            cursor.close();
        }
        return comment;
    }

    /**
     * Closes the shared connection only when this call brings the open counter back to 0, leaving
     * the field non-null but closed.
     */
    public void release(String from){
        if(openCount.decrementAndGet() == 0){
            if(database != null){
                database.close();
            }
        }
    }

    /**
     * Closes the shared connection whatever the counter holds, then lets SQLiteOpenHelper close
     * any database it opened itself.
     */
    @Override
    public synchronized void close() {
        if(database != null){
            database.close();
        }
        super.close();
    }

    /**
     * Left empty: this class opens the file itself through SQLiteDatabase.openDatabase and does
     * not call getWritableDatabase, and its tables come from the asset copy and applyUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase db){}

    /**
     * Returns five strings in order: verse number, libro, chapter, book name and verse text, the
     * last two through applyTextMode. Gives an empty list while the upgrade flag is unset or the
     * field is null, and needs an open connection otherwise.
     */
    public ArrayList<String> getRandomBlessing(){
        ArrayList<String> aBlessing = new ArrayList<>();
        upgraded = prefs.getBoolean("isUpgraded", false);
        if(upgraded && database != null){
            Cursor y = null;
            // Least-sent rows come first with random tie-breaking: with sent counts 0, 0 and 2,
            // one of the 0 rows is picked, the counts become 1, 0, 2, and the other 0 row comes
            // next.
            Cursor b = database.rawQuery("SELECT * FROM bless ORDER BY sent ASC, RANDOM() ASC LIMIT 1", null);
            if(b != null && b.moveToFirst()){
                // Columns are read by position, so bless must keep the order id, book, chapter,
                // verse, sent set by applyUpgrade.
                int id = b.getInt(0);
                int book = b.getInt(1);
                int chapter = b.getInt(2);
                int verse = b.getInt(3);
                int sent = b.getInt(4);
                // bless.book holds a book_number that getVerse translates, while the name lookup
                // below uses the verse's libro, a libros _id.
                y = getVerse(book, chapter, verse);
                if(y != null && y.moveToFirst()){
                    aBlessing.add(y.getString(y.getColumnIndex("numero")));
                    aBlessing.add(y.getString(y.getColumnIndex("libro")));
                    aBlessing.add(y.getString(y.getColumnIndex("capitulo")));
                    aBlessing.add(utils.applyTextMode(getBookName(Integer.parseInt(y.getString(y.getColumnIndex("libro")))),AntipatrisSurvecurent.fontFamily));
                    aBlessing.add(utils.applyTextMode(y.getString(y.getColumnIndex("texto")),AntipatrisSurvecurent.fontFamily));
                }
                // Counted as sent even when it names no verse, so the retry below takes another row.
                ContentValues c = new ContentValues();
                sent++;
                c.put("sent", sent);
                String[] args = new String[]{String.valueOf(id)};
                try {
                    database.beginTransaction();
                    database.update("bless", c, "id=?", args);
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            }
            if(y != null) y.close();
            if(b != null) b.close();
            // Retries when the chosen row has no matching verse, as long as some bless row names
            // one; an empty table or one naming no verse gives an empty list.
            if(aBlessing.isEmpty() && DatabaseUtils.longForQuery(database, "SELECT count(*) FROM bless JOIN libros ON libros.book_number = bless.book"
                    + " JOIN versiculos ON versiculos.libro = libros._id AND versiculos.capitulo = bless.chapter AND versiculos.numero = bless.verse", null) > 0){
                // Because the failing row's count has just risen, repeated retries move on to
                // other rows.
                aBlessing = getRandomBlessing(); //in case null query
            }
        }
        return aBlessing;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { //called on version change only
    }

    /**
     * Runs until isUpgraded is set: creates the bless table and executes bless.sql line by line,
     * so each statement in that asset must fit on one line. It opens and releases the connection
     * around one non-exclusive transaction; the finally block commits whatever ran and sets the
     * flag whether the script finished or failed, so it is not run again.
     */
    private void applyUpgrade(){
        upgraded = prefs.getBoolean("isUpgraded", false);
        if(!upgraded) {
            try {
                openDatabase();
                // Non-exclusive, so readers on the write-ahead log are not blocked while the
                // script runs.
                database.beginTransactionNonExclusive();
                database.execSQL("CREATE TABLE IF NOT EXISTS bless (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, book int(11) NOT NULL, chapter int(11) NOT NULL, verse TEXT NOT NULL, sent int(4) NOT NULL);");
                InputStream inputStream = context.getResources().getAssets().open("bless.sql");
                String data = readStream(inputStream);
                Scanner scan = new Scanner(data);
                while (scan.hasNextLine()) {
                    String f = scan.nextLine();
                    database.execSQL(f);
                }
                scan.close();
            } catch (IOException e) {
                analytics.logEvent(context, "DB Helper", "Add update", "Error: " + e.toString());
                e.printStackTrace();
            } finally {
                database.setTransactionSuccessful();
                database.endTransaction();
                release("mdoublesAccoucherez");
                prefs.edit().putBoolean("isUpgraded", true).apply();
            }
        }
    }

    /**
     * Decodes the whole stream as UTF-8 in 2048-char reads and closes the stream even when reading
     * fails.
     */
    private static String readStream(InputStream is) throws IOException {
        Writer w = new StringWriter();
        char[] buf = new char[2048];
        try {
            Reader r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            int n;
            while ((n = r.read(buf)) != -1) {
                w.write(buf, 0, n);
            }
        }  finally{
            is.close();
        }
        return w.toString();
    }
}
