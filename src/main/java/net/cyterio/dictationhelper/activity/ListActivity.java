/*
 * Lists every saved dictation from DictationDao in a two-line row of title and description. A tap
 * copies that row into the shared Brain and finishes, so the screen that opened the list shows the
 * loaded dictation. A long press sends the row's columns to DetailActivity for a result, and a
 * RESULT_OK reply makes the list query the database again. The adapter owns the current cursor: it
 * is replaced after each new query and released when the screen is destroyed.
 */
package net.cyterio.dictationhelper.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import net.cyterio.dictationhelper.R;
import net.cyterio.dictationhelper.model.Brain;
import net.cyterio.dictationhelper.model.DictationDao;

/**
 * The saved dictations, newest first. A tap loads one to play it; a long press opens its detail.
 */
public class ListActivity extends AppCompatActivity {

    /**
     * Kept so that onActivityResult can run the same query again after a detail edit or delete.
     */
    private DictationDao dao;
    private SimpleCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        dao = new DictationDao(getApplicationContext());
        // A CursorAdapter needs the query to select an _id column. The two named columns fill
        // text1 and text2 of the platform's two-line row. Flags 0 registers no content observer,
        // so the list never refreshes by itself.
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, dao.list(),
                new String[]{"title", "dict_desc"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem returns the adapter's cursor moved to that position, so load reads the
                // tapped row. finish then returns to the screen that opened the list.
                load((Cursor) adapter.getItem(position));
                finish();
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = (Cursor) adapter.getItem(position);
                Intent intent = new Intent(ListActivity.this, DetailActivity.class);
                // The detail screen gets the row's id, type, title, description and audio path as
                // extras. Request code 0 is the only one used, so onActivityResult does not check
                // it.
                intent.putExtra("_id", cursor.getInt(cursor.getColumnIndex("_id")));
                intent.putExtra("dict_type", cursor.getInt(cursor.getColumnIndex("dict_type")));
                intent.putExtra("title", column(cursor, "title"));
                intent.putExtra("dict_desc", column(cursor, "dict_desc"));
                intent.putExtra("path", column(cursor, "path"));
                startActivityForResult(intent, 0);
                // Returning true consumes the long press, so no click is delivered for it as well.
                return true;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other result codes leave the list as it is. changeCursor closes the cursor it replaces.
        if (resultCode == RESULT_OK) {
            adapter.changeCursor(dao.list());
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the adapter's cursor before the activity goes away.
        adapter.changeCursor(null);
        super.onDestroy();
    }

    private void load(Cursor cursor) {
        Brain brain = Brain.getInstance();
        brain.dictationType = cursor.getInt(cursor.getColumnIndex("dict_type"));
        brain.title = column(cursor, "title");
        brain.dictDesc = column(cursor, "dict_desc");
        // A TEXT dictation carries a JSON word list. Any other type is loaded as audio: a JSON
        // timeline plus the path of its file.
        if (Brain.TEXT == brain.dictationType) {
            brain.setWordTextByJsonString(column(cursor, "word_text"));
        } else {
            brain.setTimeLineByJsonString(column(cursor, "timeline"));
            brain.setPath(column(cursor, "path"));
        }
        // A dictation read back from the database is already stored, so it is marked as not
        // needing a save.
        brain.setNeedSave(false);
    }

    /**
     * Reads a text column of the cursor's current row by name. The list query must select that
     * column.
     */
    private static String column(Cursor cursor, String name) {
        return cursor.getString(cursor.getColumnIndex(name));
    }
}
