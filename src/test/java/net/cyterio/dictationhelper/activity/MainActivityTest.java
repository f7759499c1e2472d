/*
 * Robolectric tests of the main screen, driven through its menus as a user would drive them, with
 * Host standing in for the microphone and the clicks. launch resets the shared state and starts a
 * new MainActivity before every test. Tests then go through the text-input dialog, a recording,
 * the save dialog, and the list and detail screens, and check the outcome both in the Brain
 * singleton and in the database through DictationDao. The text-to-speech engine's init callback is
 * fired by hand through ttsReady.
 */
package net.cyterio.dictationhelper.activity;

import static net.cyterio.dictationhelper.Host.bottomBar;
import static net.cyterio.dictationhelper.Host.click;
import static net.cyterio.dictationhelper.Host.toolbar;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import net.cyterio.dictationhelper.Host;
import net.cyterio.dictationhelper.R;
import net.cyterio.dictationhelper.model.Brain;
import net.cyterio.dictationhelper.model.DictationDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Brain is a single instance shared by every test. launch clears it through Host.reset.
     */
    private final Brain brain = Brain.getInstance();
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void launch() throws Exception {
        // The reset must come before start, so the new activity sees nothing left over from
        // earlier tests.
        Host.reset();
        controller = Host.start(null);
        main = controller.get();
    }

    @Test
    public void opensWithIdleFramesAndNothingToPlay() {
        assertEquals(Host.IDLE, Host.frame(main));
        // The idle frame's bitmap from resources must still be usable after the frames have been
        // shown.
        assertFalse(((BitmapDrawable) main.getDrawable(R.drawable.idle01)).getBitmap().isRecycled());
        // With nothing recorded or typed, only record, text input and list are enabled.
        assertTrue(bottomBar(main).findItem(R.id.action_record).isEnabled());
        assertTrue(bottomBar(main).findItem(R.id.action_text_input).isEnabled());
        assertFalse(bottomBar(main).findItem(R.id.action_play).isEnabled());
        assertFalse(bottomBar(main).findItem(R.id.action_rewind).isEnabled());
        assertFalse(toolbar(main).findItem(R.id.action_save).isEnabled());
        assertFalse(toolbar(main).findItem(R.id.action_share).isEnabled());
        assertTrue(toolbar(main).findItem(R.id.action_list).isEnabled());
    }

    @Test
    public void framesGoOnWhenTheScreenStopsAndStartsAgain() {
        for (int i = 0; i < 5; i++) {
            // Five extra instances are created and destroyed. Then the main controller goes
            // through stop and start, and recording must still animate the listening frames.
            Robolectric.buildActivity(MainActivity.class).create().start().stop().destroy();
        }
        controller.pause().stop().start().resume();
        click(bottomBar(main), R.id.action_record);
        assertEquals(Host.LISTENING, Host.frame(main));
    }

    @Test
    public void typedWordsBecomeATextDictation() {
        // Registers the default language as available to the shadow engine. Without this, typing
        // words shows the unsupported-language snackbar, as the next test checks.
        ShadowTextToSpeech.addLanguageAvailability(new Locale(Locale.getDefault().getLanguage()));
        // The double space still yields three words, so empty pieces between spaces are dropped.
        typeWords("苹果 香蕉  西瓜");
        assertEquals(Arrays.asList("苹果", "香蕉", "西瓜"), brain.getWordText());
        assertEquals(Brain.TEXT, brain.dictationType);
        assertTrue(bottomBar(main).findItem(R.id.action_play).isEnabled());
        assertTrue(toolbar(main).findItem(R.id.action_save).isEnabled());
        // No snackbar appears, because the language was registered as available.
        assertNull(Host.snackbar(main));
    }

    @Test
    public void typeWordsWithoutTheLanguageWarns() {
        // No language is registered in this test, so after init the snackbar warns and the input
        // dialog still opens.
        click(bottomBar(main), R.id.action_text_input);
        ttsReady();
        assertTrue(Host.snackbar(main).startsWith("不支持当前语言"));
        assertEquals("录入听写词语", Host.dialogTitle());
    }

    @Test
    public void savesATextDictation() {
        typeWords("苹果 香蕉");
        save("水果", "第一课");
        try (Cursor row = new DictationDao(main).list()) {
            assertTrue(row.moveToFirst());
            assertEquals("水果", row.getString(row.getColumnIndex("title")));
            assertEquals("第一课", row.getString(row.getColumnIndex("dict_desc")));
            // The words are stored as a JSON array string.
            assertEquals("[\"苹果\",\"香蕉\"]", row.getString(row.getColumnIndex("word_text")));
            assertEquals(Brain.TEXT, row.getInt(row.getColumnIndex("dict_type")));
        }
        // Save turns disabled again once the dictation is stored.
        assertFalse(toolbar(main).findItem(R.id.action_save).isEnabled());
    }

    @Test
    public void savesACopyOfTheRecordedAudio() throws Exception {
        click(bottomBar(main), R.id.action_record);
        Host.speak();
        // speak queued 25 readings. Once the queue is empty, the app has polled through the loud
        // part and the silence after it.
        Host.waitUntil("the voice", Host.Microphone.loudness::isEmpty);
        Host.stopRecording(main);
        save("录音", "");
        try (Cursor row = new DictationDao(main).list()) {
            assertTrue(row.moveToFirst());
            String path = row.getString(row.getColumnIndex("path"));
            // The saved path differs from the working path, so saving copied the file. The copy
            // holds the bytes written by the shadow's stop.
            assertFalse(path.equals(brain.getPath()));
            assertArrayEquals(Host.RECORDED, Files.readAllBytes(new File(path).toPath()));
            // The stored timeline is the same JSON that Brain produces.
            assertEquals(brain.getTimelineJsonString(), row.getString(row.getColumnIndex("timeline")));
            assertEquals(Brain.AUDIO, row.getInt(row.getColumnIndex("dict_type")));
        }
        assertFalse(toolbar(main).findItem(R.id.action_save).isEnabled());
    }

    @Test
    public void listShowsNewestFirstAndPickingLoadsIt() {
        DictationDao dao = new DictationDao(main);
        dao.insert("旧的", "", null, 1, null, "[\"一\"]", Brain.TEXT, new Date());
        dao.insert("新的", "第二课", null, 2, null, "[\"苹果\",\"香蕉\"]", Brain.TEXT, new Date());
        ListView list = openList().findViewById(R.id.list);
        // Inserted second, this row must come first in the list.
        assertEquals("新的", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("旧的", ((TextView) list.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());
        // Runs the tap listener on row 0, which loads that row into Brain and finishes the list.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        assertEquals(Arrays.asList("苹果", "香蕉"), brain.getWordText());
        assertEquals("第二课", brain.dictDesc);
        assertTrue(bottomBar(main).findItem(R.id.action_play).isEnabled());
        // A dictation loaded from the database leaves save disabled.
        assertFalse(toolbar(main).findItem(R.id.action_save).isEnabled());
    }

    @Test
    public void detailEditsAndDeletes() throws Exception {
        // A real file, so the test can check that delete removes it.
        File audio = new File(main.getExternalFilesDir(null), "saved.mp4");
        Files.write(audio.toPath(), Host.RECORDED);
        new DictationDao(main).insert("录音", "", audio.getPath(), 1, "[{\"start\":0,\"end\":1}]", null, Brain.AUDIO, new Date());
        ListActivity listActivity = openList();
        ListView list = listActivity.findViewById(R.id.list);

        DetailActivity detail = openDetail(listActivity, list);
        ((EditText) detail.findViewById(R.id.dictTitle)).setText("第三课");
        ((EditText) detail.findViewById(R.id.dictDesc)).setText("生字");
        click(toolbar(detail), R.id.detail_save);
        // Activities built on their own get no result delivered, so the detail's result code is
        // handed to the list's onActivityResult by hand.
        shadowOf(listActivity).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), null);
        // Idles so the list redraws from the new query before its rows are read.
        ShadowLooper.idleMainLooper();
        assertEquals("第三课", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("生字", ((TextView) list.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());

        // A second detail screen for the same row, this time to delete it. Deleting must also
        // remove the audio file and leave no rows.
        detail = openDetail(listActivity, list);
        click(toolbar(detail), R.id.detail_delete);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertFalse(audio.exists());
        try (Cursor rows = new DictationDao(main).list()) {
            assertEquals(0, rows.getCount());
        }
    }

    @Test
    public void unsavedWorkIsOverwrittenOnlyAfterConfirming() {
        typeWords("苹果");
        // With unsaved words, text input first asks for confirmation. Answering negative keeps the
        // words.
        click(bottomBar(main), R.id.action_text_input);
        assertEquals("覆盖确认", Host.dialogTitle());
        Host.answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("苹果"), brain.getWordText());

        click(toolbar(main), R.id.action_list);
        assertEquals("覆盖确认", Host.dialogTitle());
        // Nothing is started before the confirmation is answered.
        assertNull(shadowOf(main).peekNextStartedActivity());
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(ListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private void typeWords(String words) {
        click(bottomBar(main), R.id.action_text_input);
        ttsReady();
        // The confirmation appears only when there is unsaved work. It is accepted here so the
        // input dialog opens.
        if ("覆盖确认".equals(Host.dialogTitle())) {
            Host.answer(DialogInterface.BUTTON_POSITIVE);
        }
        ((EditText) Host.dialog().findViewById(R.id.text_input)).setText(words);
        Host.answer(DialogInterface.BUTTON_POSITIVE);
    }

    /** The text-to-speech engine that the click created has started. */
    private static void ttsReady() {
        // Calls the engine's init listener with SUCCESS, as a ready engine would, then runs
        // whatever that posted.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ShadowLooper.idleMainLooper();
    }

    private void save(String title, String desc) {
        click(toolbar(main), R.id.action_save);
        // Checks that the save dialog opened before its fields are filled.
        assertEquals("保存文件", Host.dialogTitle());
        ((EditText) Host.dialog().findViewById(R.id.dictTitle)).setText(title);
        ((EditText) Host.dialog().findViewById(R.id.dictDesc)).setText(desc);
        Host.answer(DialogInterface.BUTTON_POSITIVE);
    }

    private ListActivity openList() {
        click(toolbar(main), R.id.action_list);
        // getNextStartedActivity removes the recorded intent. The list is then built from it by
        // hand, because no activity is started for real.
        Intent intent = shadowOf(main).getNextStartedActivity();
        ListActivity listActivity = Robolectric.buildActivity(ListActivity.class, intent).setup().get();
        // Idles so the list's rows exist before getChildAt reads them.
        ShadowLooper.idleMainLooper();
        return listActivity;
    }

    private static DetailActivity openDetail(ListActivity listActivity, ListView list) {
        // Calls the long-press listener directly on row 0.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // The request for a result is recorded on the list's shadow, and the detail screen is
        // built from its intent.
        Intent intent = shadowOf(listActivity).getNextStartedActivityForResult().intent;
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        // Waits for the detail menu, which is filled in after setup.
        Host.waitUntil("the detail menu", () -> toolbar(detail).findItem(R.id.detail_save) != null);
        return detail;
    }
}
