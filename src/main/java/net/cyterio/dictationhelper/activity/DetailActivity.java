/*
 * Edit screen for one stored dictation, filled from the launching Intent's extras. Save writes the
 * edited title and description back through DictationDao under the Intent's "_id". Delete removes
 * that row and, for dictations not of text type, also the file named by the "path" extra. Both
 * actions set RESULT_OK and finish.
 */
package net.cyterio.dictationhelper.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import java.io.File;

import net.cyterio.dictationhelper.R;
import net.cyterio.dictationhelper.model.Brain;
import net.cyterio.dictationhelper.model.DictationDao;

public class DetailActivity extends AppCompatActivity {

    private EditText title, desc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        title = (EditText) findViewById(R.id.dictTitle);
        desc = (EditText) findViewById(R.id.dictDesc);
        title.setText(getIntent().getStringExtra("title"));
        desc.setText(getIntent().getStringExtra("dict_desc"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.detail, menu);
        // An alpha of 255 makes the save icon fully opaque.
        menu.findItem(R.id.detail_save).getIcon().setAlpha(255);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        switch (item.getItemId()) {
            case R.id.detail_save:
                savePressed();
                break;
            case R.id.detail_delete:
                deletePressed();
                break;
            default:
                // Any other item, including the Up button, is left to the superclass.
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }

    private void savePressed() {
        DictationDao dao = new DictationDao(getApplicationContext());
        // A missing "_id" extra falls back to -1.
        dao.update(getIntent().getIntExtra("_id", -1),
                title.getText().toString(),
                desc.getText().toString());
        setResult(RESULT_OK);
        finish();
    }

    private void deletePressed() {
        DictationDao dao = new DictationDao(getApplicationContext());
        dao.delete(getIntent().getIntExtra("_id", -1));
        // A missing "dict_type" extra defaults to AUDIO, so file deletion is attempted unless the
        // type is explicitly TEXT.
        if (Brain.TEXT != getIntent().getIntExtra("dict_type", Brain.AUDIO)) {
            File file = new File(getIntent().getStringExtra("path"));
            boolean deleteOK = file.delete();
            // A failed file delete is only logged; the database row is already gone and the
            // activity still finishes with RESULT_OK.
            if (!deleteOK) {
                Log.e(getClass().getSimpleName(), "delete audio file failure.");
            }
        }
        setResult(RESULT_OK);
        finish();
    }
}
