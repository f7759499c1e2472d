/*
 * Reads and writes rows of the dictation table through the shared connection from DatabaseHelper.
 * Inserts, edits of title and description, and deletes are by _id, while listing returns a raw
 * cursor for the caller to consume.
 */
package net.cyterio.dictationhelper.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

public class DictationDao {

    private final SQLiteDatabase db;

    public DictationDao(Context ctx) {
        this.db = DatabaseHelper.getDb(ctx);
    }

    /**
     * Bind values follow the column list order; the two JSON-like columns are stored as given.
     */
    public void insert(String title, String desc, String path, int count, String timeline, String wordText, int dictType,
                       Date createDate) {
        String insertSql = "INSERT INTO dictation(title, dict_desc,path,count, timeline,word_text,dict_type, create_date) VALUES (?,?,?,?,?,?,?,?)";
        db.execSQL(insertSql, new Object[]{title, desc, path, count, timeline, wordText, dictType, createDate});
    }

    /**
     * Newest rows first by descending _id; the caller owns the cursor and must close it.
     */
    public Cursor list() {
        return db.rawQuery("select * from dictation order by _id desc", null);
    }

    public void delete(long id) {
        db.execSQL("delete from dictation where _id = ?", new Object[]{id});
    }

    /**
     * Changes only title and dict_desc; detail is written into dict_desc.
     */
    public void update(long id, String title, String detail) {
        db.execSQL("update dictation set title = ?, dict_desc = ? where _id = ?", new Object[]{title, detail, id});

    }
}
