/*
 * Plays a recorded dictation file one word at a time, using a millisecond timeline of word start
 * and end positions. prepare creates and loads the MediaPlayer, and its prepared callback sets the
 * flag that gates play, stop and seekToPos. Those three calls are deferred through
 * executeUntilPrepared and run on the main thread. wordDidEnd compares the playback position with
 * a word's end, and seekToPos jumps to a word's start, letting a caller pause and advance between
 * words.
 */
package net.cyterio.dictationhelper.model;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class DictationAudioPlayer implements DictationPlayer {

    private final String path;

    /**
     * One deferred action on mediaPlayer, run by executeUntilPrepared once the player is ready.
     */
    interface Command {
        void execute();
    }

    private MediaPlayer mediaPlayer;
    /**
     * Volatile because the prepared callback writes it, and the background polling thread reads
     * it.
     */
    private volatile boolean prepared = false;
    private OnCompletionListener onCompletionListener;
    /**
     * Entries must hold "start" and "end" in milliseconds; the list index is the word position.
     */
    private final List<Map<String, Long>> timeline;

    public DictationAudioPlayer(String path, List<Map<String, Long>> timeline) {
        this.timeline = timeline;
        this.path = path;
        Log.d("Player init", "timeline" + timeline.toString());
    }
    @Override
    public void prepare() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            mediaPlayer.setDataSource(this.path);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (DictationAudioPlayer.this.onCompletionListener != null) {
                        DictationAudioPlayer.this.onCompletionListener.onCompletion();
                    }
                }
            });
            // prepared is set only by this callback. play, stop and seekToPos wait for it, and are
            // dropped once there is no player.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    DictationAudioPlayer.this.prepared = true;
                }
            });
            mediaPlayer.prepare();
        } catch (IllegalArgumentException|SecurityException|IllegalStateException|IOException e) {
            e.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void play() {
        this.executeUntilPrepared(new Command() {
            @Override
            public void execute() {
                DictationAudioPlayer.this.mediaPlayer.start();
            }
        });
    }

    @Override
    public void stop() {
        // Tears the player down entirely; playing again requires another prepare call, which
        // builds a new MediaPlayer.
        this.executeUntilPrepared(new Command() {
            @Override
            public void execute() {
                if (DictationAudioPlayer.this.mediaPlayer.isPlaying()) {
                    DictationAudioPlayer.this.mediaPlayer.stop();
                }
                DictationAudioPlayer.this.mediaPlayer.reset();
                DictationAudioPlayer.this.mediaPlayer.release();
                DictationAudioPlayer.this.mediaPlayer = null;
                DictationAudioPlayer.this.prepared = false;

            }
        });
    }

    /**
     * Runs immediately, unlike play and stop, without waiting for preparation.
     */
    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    /**
     * Releases a player that was never stopped; after stop, mediaPlayer is null and nothing is
     * done here.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.reset();
                mediaPlayer.release();
            }
        } finally {
            super.finalize();
        }
    }

    @Override
    public int wordCount() {
        return this.timeline.size();
    }

    /**
     * False until prepared. For a word ending at 2300 ms, a position of 2310 ms returns true and
     * 2290 ms returns false; pos must be a valid timeline index.
     */
    @Override
    public boolean wordDidEnd(int pos) {
        return this.prepared && this.mediaPlayer.getCurrentPosition() >= this.timeline.get(pos).get("end");
    }

    @Override
    public void seekToPos(final int pos) {
        // Seeks to the word's start in milliseconds, so after a pause the next play resumes at
        // that word.
        this.executeUntilPrepared(new Command() {
            @Override
            public void execute() {
                DictationAudioPlayer.this.mediaPlayer.seekTo(DictationAudioPlayer.this.timeline.get(pos).get("start").intValue());
            }
        });
    }


    @Override
    public void setOnCompletionListener(OnCompletionListener onCompletionListener) {
        this.onCompletionListener = onCompletionListener;
    }

    // Waits in 200 ms steps until the player is prepared, then runs the command on the main thread.
    // Without a player, because it failed to prepare or was stopped, the command is dropped.
    private void executeUntilPrepared(final Command command) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                // Sleeps at most one step per task; the repeat comes from onPostExecute starting a
                // fresh task.
                if (!DictationAudioPlayer.this.prepared) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void o) {
                if (DictationAudioPlayer.this.mediaPlayer == null) {
                    return;
                }
                // Checking again on the main thread and scheduling a new task, rather than looping
                // in the background, means the command itself always runs on the main thread.
                if (!DictationAudioPlayer.this.prepared) {
                    DictationAudioPlayer.this.executeUntilPrepared(command);
                } else {
                    command.execute();
                }
            }
        }.execute();
    }
}
