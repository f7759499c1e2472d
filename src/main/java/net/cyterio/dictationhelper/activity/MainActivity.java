/*
 * Drives the single dictation screen. The user can record spoken words, type words to be read
 * aloud, play the current dictation back, save it, or open the saved list, and dictations named by
 * an incoming intent are downloaded and imported. All dictation data lives in the shared Brain
 * singleton. This activity observes Brain and recomputes every menu item's enabled state in
 * setButtonsStatus, which also reads the local record and play flags. Actions that would replace
 * unsaved data go through executeWithRewriteConfirm. Network imports run on a background thread
 * and write into Brain only on the main thread.
 */
package net.cyterio.dictationhelper.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.baidu.mobstat.StatService;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

import net.cyterio.dictationhelper.FramesSequenceAnimation;
import net.cyterio.dictationhelper.R;
import net.cyterio.dictationhelper.model.Brain;
import net.cyterio.dictationhelper.model.DictationAudioPlayer;
import net.cyterio.dictationhelper.model.DictationDao;
import net.cyterio.dictationhelper.model.DictationPlayer;
import net.cyterio.dictationhelper.model.DictationTextPlayer;
import net.cyterio.dictationhelper.model.VoiceControlledPlayer;
import net.cyterio.dictationhelper.model.WordRecorder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Observer so that Brain change notifications reach update() and refresh the buttons.
 */
public class MainActivity extends AppCompatActivity implements Observer {
    /**
     * Taken from the singleton in the constructor, so it is usable before onCreate runs; the same
     * Brain is shared with other screens.
     */
    private final Brain brain;

    /**
     * Set while a recording is running; it disables input, play, rewind and list in
     * setButtonsStatus.
     */
    private boolean recordInProgress = false;
    /**
     * True from a granted play or a rewind until stopPlayer runs; it flips the play button between
     * play and stop.
     */
    private boolean playInProgress = false;
    /**
     * Set when playback completes on its own, so rewind stays enabled after the player has
     * stopped; cleared when a new play, record or rewind starts.
     */
    private boolean playFinished;
    /**
     * A new recorder is built for each recording and set back to null once it has stopped.
     */
    private WordRecorder wordRecorder;
    /**
     * Created lazily on the first play and then reused; each play only swaps in a fresh
     * DictationPlayer, and rewind calls back() on it.
     */
    private VoiceControlledPlayer player;

    /**
     * The save, list and share items come from the options menu, so they stay null until
     * onCreateOptionsMenu runs; setMenuItemEnabled tolerates that.
     */
    private MenuItem actionSave;
    private MenuItem actionRecord;
    private MenuItem actionInput;
    private MenuItem actionPlay;
    private MenuItem actionRewind;
    private MenuItem actionList;
    private MenuItem actionShare;
    /**
     * Swaps between the idle, listening and speaking frame sets as recording and playback start
     * and stop.
     */
    private FramesSequenceAnimation mainAnimation;
    /**
     * Rebuilt on every text-input press and shut down in onDestroy, so at most one engine instance
     * is held.
     */
    private TextToSpeech textToSpeech;

    /**
     * Twenty-four drawable frames; at the 25 FPS set in onCreate, one pass takes 24 / 25 = 0.96 s.
     */
    private final int idle[] = {
        R.drawable.idle01,
        R.drawable.idle02,
        R.drawable.idle03,
        R.drawable.idle04,
        R.drawable.idle05,
        R.drawable.idle06,
        R.drawable.idle07,
        R.drawable.idle08,
        R.drawable.idle09,
        R.drawable.idle10,
        R.drawable.idle11,
        R.drawable.idle12,
        R.drawable.idle13,
        R.drawable.idle14,
        R.drawable.idle15,
        R.drawable.idle16,
        R.drawable.idle17,
        R.drawable.idle18,
        R.drawable.idle19,
        R.drawable.idle20,
        R.drawable.idle21,
        R.drawable.idle22,
        R.drawable.idle23,
        R.drawable.idle24
    };
    /**
     * Frames shown while recording, switched in by recordPressed.
     */
    private final int listening[] = {
        R.drawable.listening01,
        R.drawable.listening02,
        R.drawable.listening03,
        R.drawable.listening04,
        R.drawable.listening05,
        R.drawable.listening06,
        R.drawable.listening07,
        R.drawable.listening08,
        R.drawable.listening09,
        R.drawable.listening10,
        R.drawable.listening11,
        R.drawable.listening12,
        R.drawable.listening13,
        R.drawable.listening14,
        R.drawable.listening15,
        R.drawable.listening16,
        R.drawable.listening17,
        R.drawable.listening18,
        R.drawable.listening19,
        R.drawable.listening20,
        R.drawable.listening21,
        R.drawable.listening22,
        R.drawable.listening23,
        R.drawable.listening24
    };
    /**
     * Frames shown during playback, switched in by playPressed.
     */
    private final int speaking[] = {
        R.drawable.speaking01,
        R.drawable.speaking02,
        R.drawable.speaking03,
        R.drawable.speaking04,
        R.drawable.speaking05,
        R.drawable.speaking06,
        R.drawable.speaking07,
        R.drawable.speaking08,
        R.drawable.speaking09,
        R.drawable.speaking10,
        R.drawable.speaking11,
        R.drawable.speaking12,
        R.drawable.speaking13,
        R.drawable.speaking14,
        R.drawable.speaking15,
        R.drawable.speaking16,
        R.drawable.speaking17,
        R.drawable.speaking18,
        R.drawable.speaking19,
        R.drawable.speaking20,
        R.drawable.speaking21,
        R.drawable.speaking22,
        R.drawable.speaking23,
        R.drawable.speaking24
    };
    /**
     * Audio mode and speakerphone state saved in onStart and restored in onStop, so changes made
     * here do not leak to other apps.
     */
    private int oldAudioMode;
    private boolean isSpeakerPhoneOn;
    /**
     * Focus changes are ignored; the listener exists so the same instance can be passed to both
     * requestAudioFocus and abandonAudioFocus in playPressed.
     */
    private final AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {}
    };

    public MainActivity() {
        brain = Brain.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before dataIncome and the findViewById calls below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Handles the launch intent here; later intents arrive through onNewIntent.
        dataIncome(getIntent());

        // Paired with deleteObserver in onDestroy.
        brain.addObserver(this);
        // 动画
        ImageView imageView = (ImageView) findViewById(R.id.image_main);
        int FPS = 25;
        mainAnimation = new FramesSequenceAnimation(imageView, idle, FPS);

        // 工具栏
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // 底部菜单
        ActionMenuView amvMenu = (ActionMenuView) findViewById(R.id.amvMenu);
        // Reserves no space for an overflow button in the bottom bar.
        amvMenu.setOverflowReserved(false);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.bottom_main, amvMenu.getMenu());
        // The bottom items exist as soon as the menu is inflated, so actionPlay is non-null from
        // here on, which setButtonsStatus relies on for the share item.
        actionRecord = amvMenu.getMenu().findItem(R.id.action_record);
        actionInput = amvMenu.getMenu().findItem(R.id.action_text_input);
        actionPlay = amvMenu.getMenu().findItem(R.id.action_play);
        actionRewind = amvMenu.getMenu().findItem(R.id.action_rewind);
        // Sends each bottom item to its handler and reports every click as handled, including ids
        // it does not match.
        amvMenu.setOnMenuItemClickListener(new ActionMenuView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.action_record:
                        recordPressed();
                        break;
                    case R.id.action_text_input:
                        inputPressed();
                        break;
                    case R.id.action_play:
                        playPressed();
                        break;
                    case R.id.action_rewind:
                        rewindPressed();
                        break;
                }
                return true;
            }
        });

        // Registers with the messaging SDK; dataIncome later recognises intents that come back
        // from WXEntryActivity.
        final IWXAPI wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
    }

    @Override
    protected void onDestroy() {
        // Detaches from Brain first, so notifications no longer reach a destroyed activity.
        brain.deleteObserver(this);
        if (textToSpeech != null) {
            textToSpeech.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The first setButtonsStatus that can reach the save, list and share items happens here,
        // once they have been looked up.
        getMenuInflater().inflate(R.menu.main, menu);
        actionSave = menu.findItem(R.id.action_save);
        actionList = menu.findItem(R.id.action_list);
        actionShare = menu.findItem(R.id.action_share);
        setButtonsStatus();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                savePressed();
                break;
            case R.id.action_list:
                listPressed();
                break;
            case R.id.action_share:
                // Starts a send action carrying a tingxie URI for another component to handle.
                Intent shareIntent = new Intent(Intent.ACTION_SEND, Uri.parse("tingxie://send"));
                startActivity(shareIntent);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Matched items are consumed; other items fall through to the superclass.
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Keeps the screen on while the activity is visible; onStop clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Hardware volume keys adjust the music stream, which is the stream playback requests
        // focus on.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Saves the current routing before forcing normal mode with the speakerphone on; onStop
        // restores both.
        oldAudioMode = audioManager.getMode();
        isSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(true);
        mainAnimation.start();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so getIntent returns the newest one.
        setIntent(intent);
        // Play is greyed out while a possible import is pending; the next setButtonsStatus call
        // re-enables it.
        setMenuItemEnabled(actionPlay, false);
        dataIncome(intent);
    }

    /**
     * Works out a dictation id from the intent, with 0 meaning none. The URI check runs second, so
     * a tingxie id overrides one from extInfo. For example, a data path of "/42" becomes "42" and
     * then 42, while "/a/12" becomes "a12", throws NumberFormatException and leaves the earlier
     * id. A non-zero id starts a download.
     */
    private void dataIncome(Intent intent) {
        int id = 0;
        if (Objects.equals(intent.getStringExtra("callingActivity"), "WXEntryActivity")) {
            JSONObject extInfo;
            try {
                // If extInfo is malformed or lacks "id", the exception is logged and the id stays
                // 0.
                extInfo = new JSONObject(intent.getStringExtra("extInfo"));
                id = extInfo.getInt("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (Objects.equals(intent.getScheme(), "tingxie")) {
            try {
                // Every slash is removed from the path, not only the leading one, before it is
                // parsed.
                id = Integer.valueOf(intent.getData().getPath().replace("/", ""));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        if (id != 0) {
            final int finalId = id;
            // Network access runs in doInBackground; onPostExecute runs on the main thread, where
            // Brain is updated.
            new AsyncTask<Void, Void, JSONObject>() {
                @Override
                protected JSONObject doInBackground(Void... voids) {
                    StringBuilder sb = new StringBuilder();
                    JSONObject jsonDictation = null;
                    try {
                        URL url = new URL("http://app.example/dictation/" + finalId);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestProperty("Charset", "UTF-8");
                        // Only the connect timeout is set, 3000 ms; reads have no explicit
                        // timeout.
                        conn.setConnectTimeout(3000);
                        conn.connect();
                        // Any status other than 200 yields null, so onPostExecute leaves Brain
                        // untouched.
                        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            return null;
                        }
                        InputStream is = conn.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                        String buffer;
                        // readLine drops line breaks; joining the lines still gives valid JSON
                        // because breaks between JSON tokens are only whitespace.
                        while ((buffer = reader.readLine()) != null) {
                            sb.append(buffer);
                        }
                        jsonDictation = new JSONObject(sb.toString());
                        // Audio dictations need a second download of the media file named in
                        // real_download_url.
                        if (jsonDictation.getInt("dict_type") == Brain.AUDIO) {
                            URL realDownloadUrl = new URL(jsonDictation.getString("real_download_url"));
                            HttpURLConnection conn2 = (HttpURLConnection) realDownloadUrl.openConnection();
                            conn2.setRequestProperty("Charset", "UTF-8");
                            conn2.setConnectTimeout(3000);
                            conn2.connect();
                            if (conn2.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                return null;
                            }
                            InputStream is2 = conn2.getInputStream();
                            // A fixed cache file name, so each audio import overwrites the
                            // previous one.
                            File file = new File(getExternalCacheDir(), "import.mp4");
                            OutputStream output = new FileOutputStream(file);
                            byte[] buffer2 = new byte[4096];
                            int bytesRead;
                            // Copies the stream in 4096-byte chunks, writing only the bytesRead
                            // count that was actually filled.
                            while ((bytesRead = is2.read(buffer2)) != -1) {
                                output.write(buffer2, 0, bytesRead);
                            }
                            output.close();
                            // The local file path is stored in the JSON under "path", so
                            // onPostExecute reads it like the other fields.
                            jsonDictation.put("path", file.getCanonicalPath());
                        }
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                        return null;
                    }
                    return jsonDictation;
                }

                @Override
                protected void onPostExecute(JSONObject jsonDictation) {
                    if (jsonDictation == null) {
                        return;
                    }
                    // Fields are assigned in order, so a missing later key leaves the earlier
                    // Brain fields already updated.
                    try {
                        brain.dictationType = jsonDictation.getInt("dict_type");
                        brain.title = jsonDictation.getString("title");
                        brain.dictDesc = jsonDictation.getString("dict_desc");
                        // Text dictations carry a word list; every other type is treated as audio,
                        // with a file path and a timeline.
                        if (Brain.TEXT == brain.dictationType) {
                            brain.setWordTextByJsonString(jsonDictation.getString("word_text"));
                        } else {
                            brain.setPath(jsonDictation.getString("path"));
                            brain.setTimeLineByJsonString(jsonDictation.getString("timeline"));
                        }
                        // Marks the import as unsaved, so record, text input and list will ask
                        // before discarding it.
                        brain.setNeedSave(true);
                        // Pattern Z expects a numeric zone offset after the seconds, for example
                        // "+0800".
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.CHINA);
                        brain.date = dateFormat.parse(jsonDictation.getString("create_date"));
                    } catch (JSONException | ParseException e) {
                        e.printStackTrace();
                    }
                }
            }.execute();
        }
    }

    @Override
    public void onStop() {
        // Undoes onStart: clears the screen flag and restores the speakerphone state and audio
        // mode.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(isSpeakerPhoneOn);
        audioManager.setMode(oldAudioMode);
        mainAnimation.stop();
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Statistics page tracking; onResume and onPause are paired.
        StatService.onResume(this);
    }

    @Override
    public void onPause() {
        StatService.onPause(this);
        super.onPause();
    }

    /**
     * Toggles recording. Record is disabled at once, so a double tap cannot start or stop twice;
     * the delayed setButtonsStatus re-enables it.
     */
    private void recordPressed() {
        setMenuItemEnabled(actionRecord, false);
        if (!recordInProgress) {
            // The timeline list is handed to the recorder; after stop, the size of getTimeline
            // decides whether anything usable was captured.
            ArrayList<Map<String, Long>> timeline = new ArrayList<>();
            // One fixed cache path, so each recording overwrites the last; savePressed copies the
            // file elsewhere before storing it.
            String voiceFilePath = new File(getExternalCacheDir(), "audio.mp4").getAbsolutePath();
            wordRecorder = new WordRecorder(voiceFilePath, timeline);
            // The recording starts only after any unsaved dictation has been confirmed for
            // discard.
            executeWithRewriteConfirm(new Command() {
                @Override
                public void execute() {
                    mainAnimation.setFrames(listening);
                    recordInProgress = true;
                    playInProgress = false;
                    playFinished = false;
                    wordRecorder.start();
                    actionRecord.setIcon(R.drawable.ic_stop_white_36dp);
                    // Waits 200 ms off the main thread, then refreshes the buttons on the main
                    // thread, so record stays disabled for at least that long.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void o) {
                            setButtonsStatus();
                        }
                    }.execute();
                    StatService.onEvent(MainActivity.this, "record", "play");
                }
            });
        } else {
            actionRecord.setIcon(R.drawable.ic_album_white_36dp);
            mainAnimation.setFrames(idle);
            recordInProgress = false;
            wordRecorder.stop();
            // Only a non-empty timeline replaces the Brain data; an empty one keeps the previous
            // dictation and shows a short notice.
            if (wordRecorder.getTimeline().size() > 0) {
                brain.setPath(wordRecorder.getOutputFile());
                brain.setTimeline(wordRecorder.getTimeline());
                brain.setNeedSave(true);
                brain.dictationType = Brain.AUDIO;
            } else {
                Snackbar
                    .make(findViewById(android.R.id.content), "录入太短，没有检测到听写的词语。", Snackbar.LENGTH_SHORT)
                    .show();
            }
            wordRecorder = null;
            StatService.onEvent(MainActivity.this, "record", "stop");
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void o) {
                    setButtonsStatus();
                }
            }.execute();
        }
    }

    /**
     * Toggles playback. Each start builds a new DictationPlayer from Brain's current type: text
     * types speak the word list, others play the audio file against its timeline. A stop ends the
     * player and releases audio focus. Both branches end with the delayed button refresh.
     */
    private void playPressed() {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (!playInProgress) {
            mainAnimation.setFrames(speaking);
            playFinished = false;
            DictationPlayer dictationPlayer;
            if (Brain.TEXT == brain.dictationType) {
                dictationPlayer = new DictationTextPlayer(getApplicationContext(), findViewById(R.id.action_text_input), brain.getWordText());
            } else {
                dictationPlayer = new DictationAudioPlayer(brain.getPath(), brain.getTimeline());
            }
            // Runs when playback ends on its own. playFinished is set before stopPlayer, so the
            // refresh keeps rewind enabled.
            dictationPlayer.setOnCompletionListener(new DictationPlayer.OnCompletionListener() {
                @Override
                public void onCompletion() {
                    playFinished = true;
                    stopPlayer();
                    player.playerDidFinished();
                    setButtonsStatus();
                }
            });
            if (null == player) {
                player = new VoiceControlledPlayer();
            }
            player.setDictationPlayer(dictationPlayer);
            // Playback starts only when focus is granted; otherwise playInProgress stays false and
            // the player is not started.
            int result = am.requestAudioFocus(afChangeListener,
                // use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                playInProgress = true;
                actionPlay.setIcon(R.drawable.ic_stop_white_36dp);
                // Play is greyed out right after starting; the delayed refresh below re-enables it
                // as the stop button.
                setMenuItemEnabled(actionPlay, false);
                player.start();
                StatService.onEvent(MainActivity.this, "play", "start");
            }
        } else {
            stopPlayer();
            am.abandonAudioFocus(afChangeListener);
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void o) {
                setButtonsStatus();
            }
        }.execute();
    }

    /**
     * Shared by user stop and natural completion. Both reach it only after playPressed has created
     * player, so player is non-null here.
     */
    private void stopPlayer() {
        mainAnimation.setFrames(idle);
        playInProgress = false;
        actionPlay.setIcon(R.drawable.ic_play_arrow_white_36dp);
        setMenuItemEnabled(actionPlay, false);
        player.stop();
        StatService.onEvent(MainActivity.this, "play", "stop");
    }

    /**
     * Asks the player to go back, then marks playback as running so that the play button acts as
     * stop. Once setButtonsStatus has run, rewind is enabled only when playInProgress or
     * playFinished is set, and both are set only after player exists.
     */
    private void rewindPressed() {
        player.back();
        playInProgress = true;
        playFinished = false;
        actionPlay.setIcon(R.drawable.ic_stop_white_36dp);
        setButtonsStatus();
        StatService.onEvent(MainActivity.this, "pardon", "pardon");
    }

    /**
     * Asks for a title and description, then stores the dictation as a new row. Text rows store
     * the word count and the word JSON with no path. Audio rows store a private copy of the file,
     * the timeline size and the timeline JSON.
     */
    private void savePressed() {
        LayoutInflater inflater = getLayoutInflater();
        final View layout = inflater.inflate(R.layout.content_detail, (ViewGroup) findViewById(R.id.container), false);
        new AlertDialog.Builder(getSupportActionBar().getThemedContext())
            .setTitle("保存文件")
            .setView(layout)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    EditText title = (EditText) layout.findViewById(R.id.dictTitle);
                    EditText desc = (EditText) layout.findViewById(R.id.dictDesc);
                    brain.title = title.getText().toString();
                    brain.dictDesc = desc.getText().toString();
                    brain.date = new Date();
                    if (Brain.TEXT == brain.dictationType) {
                        DictationDao dao = new DictationDao(getApplicationContext());
                        dao.insert(title.getText().toString(), desc.getText().toString(), null,
                            brain.getWordText().size(), null, brain.getWordTextJsonString(), brain.dictationType, brain.date);
                    } else {
                        try {
                            // createTempFile adds its own random characters after the UUID prefix
                            // and creates the empty file, which copyAudioFile then fills.
                            String fileName = UUID.randomUUID().toString();
                            File dst = File.createTempFile(fileName, ".mp4", getExternalFilesDir(null));
                            copyAudioFile(dst);
                            DictationDao dao = new DictationDao(getApplicationContext());
                            dao.insert(title.getText().toString(), desc.getText().toString(), dst.getCanonicalPath(),
                                brain.getTimeline().size(), brain.getTimelineJsonString(), null, brain.dictationType, brain.date);
                        } catch (IOException e1) {
                            e1.printStackTrace();
                            // Returns before setNeedSave(false), so a failed copy leaves the
                            // dictation unsaved and save still enabled.
                            return;
                        }
                    }
                    // Clearing the flag disables save and stops the discard confirmations.
                    brain.setNeedSave(false);
                    setButtonsStatus();
                }
            })
            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            }).show();
    }

    /**
     * Opening the list asks first when the data is unsaved.
     */
    private void listPressed() {
        executeWithRewriteConfirm(new Command() {
            @Override
            public void execute() {
                Intent intent = new Intent(MainActivity.this, ListActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Shuts down any previous engine, then creates a new one whose init callback checks that the
     * default locale can be spoken and warns if it cannot. The engine is created even if the user
     * then cancels the confirmation.
     */
    private void inputPressed() {
        if (textToSpeech != null) {
            textToSpeech.shutdown();
        }
        textToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int i) {
                // The init status argument is ignored; support is judged only from setLanguage's
                // result.
                int supported = textToSpeech.setLanguage(Locale.getDefault());
                boolean valid = (
                    supported == TextToSpeech.LANG_COUNTRY_AVAILABLE ||
                    supported == TextToSpeech.LANG_AVAILABLE
                );
                if (!valid) {
                    Snackbar.make(findViewById(R.id.action_text_input),
                        "不支持当前语言，请安装讯飞语音+，并在\"设置 -> 语言和输入法 -> 位置转语音(TTS)输出\"中设置。", Snackbar.LENGTH_SHORT).show();
                }
            }
        });

        executeWithRewriteConfirm(new Command() {
            @Override
            public void execute() {
                LayoutInflater inflater = getLayoutInflater();
                final View layout = inflater.inflate(R.layout.text_input, (ViewGroup) findViewById(R.id.container), false);
                new AlertDialog.Builder(getSupportActionBar().getThemedContext())
                    .setTitle("录入听写词语")
                    .setView(layout)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            EditText textInput = (EditText) layout.findViewById(R.id.text_input);
                            // Splits on runs of whitespace: "a  b\nc" gives [a, b, c], leading
                            // whitespace gives an empty first word, and empty input gives one
                            // empty word.
                            List<String> toSpeak = Arrays.asList(textInput.getText().toString().split("\\s+"));
                            brain.setWordText(toSpeak);
                            brain.dictationType = Brain.TEXT;
                            brain.setNeedSave(true);
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    }).show();
            }
        });
    }

    /**
     * Runs the command straight away when nothing is unsaved; otherwise it runs only after the
     * user confirms discarding. Cancel does nothing.
     */
    private void executeWithRewriteConfirm(final Command command) {
        if (brain.isNeedSave()) {
            new AlertDialog.Builder(getSupportActionBar().getThemedContext())
                .setTitle("覆盖确认")
                .setMessage("已经录制好了一些词语，要丢弃这些数据吗？")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        command.execute();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                }).show();
        } else {
            command.execute();
        }
    }

    /**
     * A deferred action run by executeWithRewriteConfirm.
     */
    private interface Command {
        void execute();
    }

    /**
     * Copies the current Brain audio file in one transferTo call, from 0 to the source size. It
     * logs and rethrows, so savePressed can abort without writing a row.
     */
    private void copyAudioFile(File to) throws IOException {
        try {
            FileInputStream inStream = new FileInputStream(brain.getPath());
            FileOutputStream outStream = new FileOutputStream(to);
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
            inStream.close();
            outStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Any Brain notification re-derives the button states; the argument is ignored.
     */
    @Override
    public void update(Observable observable, Object o) {
        setButtonsStatus();
    }

    /**
     * Null menu items, the options items before onCreateOptionsMenu, are skipped. Disabled icons
     * are dimmed to alpha 130 of 255, about half.
     */
    private void setMenuItemEnabled(MenuItem menuItem, boolean enabled) {
        if (null != menuItem) {
            menuItem.setEnabled(enabled);
            menuItem.getIcon().setAlpha(enabled ? 0xff : 130);
        }
    }

    /**
     * Recomputes every button from the flags and Brain, so this one place decides what is enabled.
     */
    private void setButtonsStatus() {
        setMenuItemEnabled(actionRecord, !playInProgress);
        setMenuItemEnabled(actionInput, !playInProgress && !recordInProgress);
        // Play needs content, either an audio path or a word list, and no recording in progress.
        setMenuItemEnabled(actionPlay, (brain.getPath() != null || brain.getWordText() != null) && !recordInProgress);
        // Rewind is available during or after playback, but never while recording.
        setMenuItemEnabled(actionRewind, (playInProgress || playFinished) && !recordInProgress);
        setMenuItemEnabled(actionSave, brain.isNeedSave());
        setMenuItemEnabled(actionList, !playInProgress && !recordInProgress);
        // Share mirrors play's state, so it must come after the actionPlay line has been applied.
        setMenuItemEnabled(actionShare, actionPlay.isEnabled());
    }
}
