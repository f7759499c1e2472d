package net.cyterio.dictationhelper.activity;

import static net.cyterio.dictationhelper.Host.bottomBar;
import static net.cyterio.dictationhelper.Host.click;
import static net.cyterio.dictationhelper.Host.toolbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.cyterio.dictationhelper.Host;
import net.cyterio.dictationhelper.R;
import net.cyterio.dictationhelper.model.Brain;
import net.cyterio.dictationhelper.model.DictationTextPlayer;
import net.cyterio.dictationhelper.model.VoiceControlledPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    private static final int RECORD = 0xffdc2828;
    private static final int STOP = 0xffffffff;
    private static final int PLAY = 0xff3cc850;
    private final Brain brain = Brain.getInstance();
    private final List<MediaPlayer> players = new ArrayList<>();
    private MainActivity main;

    @Before
    public void launch() throws Exception {
        Host.reset();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        main = Host.start(null).get();
    }

    @Test
    public void recordingFindsTheWordsByLoudness() {
        click(bottomBar(main), R.id.action_record);
        assertEquals(Host.LISTENING, Host.frame(main));
        assertEquals(STOP, icon(R.id.action_record));
        Host.speak();
        Host.speak();
        Host.waitUntil("the voice", Host.Microphone.loudness::isEmpty);
        Host.stopRecording(main);

        List<Map<String, Long>> timeline = brain.getTimeline();
        assertEquals(2, timeline.size());
        assertEquals(0L, (long) timeline.get(0).get("start"));
        assertTrue(timeline.get(1).get("start") > timeline.get(0).get("start"));
        assertTrue(timeline.get(1).get("end") - timeline.get(1).get("start") > 500);
        assertEquals(new File(main.getExternalCacheDir(), "audio.mp4").getAbsolutePath(), brain.getPath());
        assertEquals(Brain.AUDIO, brain.dictationType);
        assertTrue(bottomBar(main).findItem(R.id.action_play).isEnabled());
        assertTrue(toolbar(main).findItem(R.id.action_save).isEnabled());
        assertEquals(Host.IDLE, Host.frame(main));
        assertEquals(RECORD, icon(R.id.action_record));
    }

    @Test
    public void recordingOverUnsavedWorkAsksAndSilenceKeepsNothing() {
        brain.setWordText(Arrays.asList("苹果"));
        brain.setNeedSave(true);
        click(bottomBar(main), R.id.action_record);
        assertEquals("覆盖确认", Host.dialogTitle());
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Host.LISTENING, Host.frame(main));
        Host.stopRecording(main);
        assertEquals("录入太短，没有检测到听写的词语。", Host.snackbar(main));
        assertNull(brain.getPath());
    }

    @Test
    public void busyMicrophoneRecordsNothing() {
        Host.Microphone.busy = true;
        click(bottomBar(main), R.id.action_record);
        Host.pass(300);
        Host.stopRecording(main);
        assertEquals("录入太短，没有检测到听写的词语。", Host.snackbar(main));
        assertEquals(RECORD, icon(R.id.action_record));
    }

    @Test
    public void playsTheRecordingWordByWordOnVoiceCommand() {
        MediaPlayer media = playAudio();
        Host.waitUntil("the next word cued", () -> !media.isPlaying() && media.getCurrentPosition() == 2000);
        Host.pass(700);
        assertEquals(State.PAUSED, shadowOf(media).getState());
        Host.speak();
        Host.waitUntil("the second word", media::isPlaying);
        assertTrue(media.getCurrentPosition() >= 2000);

        Host.waitUntil("the end", () -> icon(R.id.action_play) == PLAY);
        assertTrue(bottomBar(main).findItem(R.id.action_rewind).isEnabled());
        assertEquals(Host.IDLE, Host.frame(main));
    }

    @Test
    public void speaksTheTextWordByWordOnVoiceCommand() {
        TextToSpeech tts = playText("苹果", "香蕉");
        Host.pass(700);
        assertEquals(Arrays.asList("苹果"), shadowOf(tts).getSpokenTextList());
        Host.speak();
        Host.waitUntil("the second word", () -> shadowOf(tts).getSpokenTextList().size() == 2);
        assertEquals("香蕉", shadowOf(tts).getLastSpokenText());
        Host.waitUntil("the end", () -> icon(R.id.action_play) == PLAY);
        assertTrue(bottomBar(main).findItem(R.id.action_rewind).isEnabled());
    }

    @Test
    public void playPressedAgainStops() {
        TextToSpeech tts = playText("苹果", "香蕉");
        Host.waitUntil("stop enabled", () -> bottomBar(main).findItem(R.id.action_play).isEnabled());
        click(bottomBar(main), R.id.action_play);
        assertTrue(shadowOf(tts).isStopped());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, Host.Microphone.last.getState());
        assertEquals(Host.IDLE, Host.frame(main));
        assertEquals(PLAY, icon(R.id.action_play));
    }

    @Test
    public void missingRecordingReleasesItsPlayer() {
        brain.setTimeLineByJsonString("[{\"start\":0.5,\"end\":1.5},{\"start\":2,\"end\":2.5}]");
        String path = new File(main.getExternalCacheDir(), "missing.mp4").getAbsolutePath();
        ShadowMediaPlayer.addException(DataSource.toDataSource(path), new FileNotFoundException(path));
        brain.setPath(path);
        click(bottomBar(main), R.id.action_play);
        Host.waitUntil("stop enabled", () -> bottomBar(main).findItem(R.id.action_play).isEnabled());
        click(bottomBar(main), R.id.action_play);
        Host.waitUntil("the player released", () -> shadowOf(players.get(0)).getState() == State.END);
        assertEquals(PLAY, icon(R.id.action_play));
    }

    @Test
    public void newDictationWhilePlayingReleasesTheMicrophone() {
        VoiceControlledPlayer player = new VoiceControlledPlayer();
        player.setDictationPlayer(new DictationTextPlayer(main, null, Arrays.asList("苹果")));
        player.start();
        Host.Microphone first = Host.Microphone.last;
        player.setDictationPlayer(new DictationTextPlayer(main, null, Arrays.asList("香蕉")));
        player.start();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, first.getState());
        player.stop();
    }

    @Test
    public void rewindWhileWaitingSaysTheWordAgain() {
        TextToSpeech tts = playText("苹果", "香蕉");
        Host.pass(700);
        click(bottomBar(main), R.id.action_rewind);
        Host.waitUntil("the word again", () -> shadowOf(tts).getSpokenTextList().size() == 2);
        assertEquals("苹果", shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void rewindOnTheFirstWordStaysOnIt() {
        MediaPlayer media = playAudio();
        Host.waitUntil("rewind enabled, on the first word", () -> media.getCurrentPosition() > 700
                && bottomBar(main).findItem(R.id.action_rewind).isEnabled());
        click(bottomBar(main), R.id.action_rewind);
        Host.waitUntil("the first word from its start", () -> media.getCurrentPosition() < 700);
        assertTrue(media.isPlaying());
    }

    /** Plays a recording of two words, at 0.5 to 1.5 s and 2 to 2.5 s, and waits for the first. */
    private MediaPlayer playAudio() {
        String path = new File(main.getExternalCacheDir(), "audio.mp4").getAbsolutePath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        brain.setTimeLineByJsonString("[{\"start\":0.5,\"end\":1.5},{\"start\":2,\"end\":2.5}]");
        brain.setPath(path);
        click(bottomBar(main), R.id.action_play);
        assertEquals(Host.SPEAKING, Host.frame(main));
        Host.waitUntil("the first word", () -> !players.isEmpty() && players.get(0).isPlaying());
        assertTrue(players.get(0).getCurrentPosition() >= 500);
        return players.get(0);
    }

    private int icon(int id) {
        return Host.color(bottomBar(main).findItem(id).getIcon());
    }

    /** Plays a text dictation; the text-to-speech engine has Chinese and is ready. */
    private TextToSpeech playText(String... words) {
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINESE);
        brain.dictationType = Brain.TEXT;
        brain.setWordText(Arrays.asList(words));
        click(bottomBar(main), R.id.action_play);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Host.waitUntil("the first word", () -> shadowOf(tts).getSpokenTextList().size() == 1);
        assertEquals(words[0], shadowOf(tts).getLastSpokenText());
        return tts;
    }
}
