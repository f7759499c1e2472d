/*
 * Opens and creates the SQLite file that stores saved dictations in one table. A single writable
 * connection is opened lazily and cached for the whole process.
 */
package net.cyterio.dictationhelper.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DatabaseHelper extends SQLiteOpenHelper {


    private static final String DATABASE_NAME = "repository.db";
    private static final int DATABASE_VER = 1;
    /**
     * Cached process-wide; once set, it is returned to every caller regardless of the Context
     * passed.
     */
    private static SQLiteDatabase db = null;

    /**
     * Synchronized so that concurrent first calls cannot open two connections.
     */
    public static synchronized SQLiteDatabase getDb(Context ctx) {
        if (DatabaseHelper.db == null) {
            DatabaseHelper.db = new DatabaseHelper(ctx).getWritableDatabase();
        }
        return DatabaseHelper.db ;
    }

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VER);
    }

    /**
     * Runs only when the database file does not exist yet; timeline and word_text are plain text
     * columns.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String createSQL = "CREATE TABLE IF NOT EXISTS dictation " +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "title VARCHAR, " +
                "dict_desc VARCHAR," +
                "path VARCHAR," +
                "count INT, " +
                "timeline VARCHAR," +
                "word_text VARCHAR," +
                "dict_type INT, " +
                "create_date DATE)";
        db.execSQL(createSQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
