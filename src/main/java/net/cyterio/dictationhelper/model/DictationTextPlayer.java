/*
 * Speaks dictation words through the platform text-to-speech engine, one word per play call. The
 * constructor starts the engine asynchronously and selects Chinese. play waits in 200 ms steps
 * until the engine is initialized, then speaks the word at wordIndex. Each finished utterance
 * advances wordIndex and records its end time, which wordDidEnd uses. The completion listener is
 * posted to the main thread once wordIndex reaches the word count.
 */
package net.cyterio.dictationhelper.model;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.design.widget.Snackbar;
import android.view.View;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class DictationTextPlayer implements DictationPlayer {

    /**
     * Set on every init callback, even on error, so play stops waiting either way.
     */
    private volatile boolean textToSpeechInitialized = false;
    private TextToSpeech textToSpeech;
    private final List<String> words;

    /**
     * Wall-clock time in milliseconds of the last finished utterance.
     */
    private volatile long wordEndTime;
    private OnCompletionListener onCompletionListener;
    /**
     * Advanced by onDone on the engine's callback thread and set by seekToPos from the caller,
     * hence volatile.
     */
    private volatile int wordIndex;
    private volatile boolean ttsSupported = false;

    public DictationTextPlayer(Context applicationContext, final View buttonView, final List<String> words) {
        this.words = words;
        this.wordIndex = 0;

        textToSpeech = new TextToSpeech(applicationContext, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                DictationTextPlayer.this.textToSpeechInitialized = true;
                // Only LANG_AVAILABLE or LANG_COUNTRY_AVAILABLE count as supported; otherwise a
                // short Snackbar is shown on buttonView and nothing will be spoken.
                if (status != TextToSpeech.ERROR) {
                    int support = textToSpeech.setLanguage(Locale.CHINA);
                    ttsSupported = support == TextToSpeech.LANG_AVAILABLE || support == TextToSpeech.LANG_COUNTRY_AVAILABLE;

                    if (!ttsSupported) {
                        Snackbar.make(
                                buttonView,
                                "不支持当前语言，请安装讯飞语音+，并在\"设置 -> 语言和输入法 -> 位置转语音(TTS)输出\"中设置。",
                                Snackbar.LENGTH_SHORT
                        ).show();
                    }
                }
            }
        });
        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String s) {

            }

            @Override
            public void onDone(String s) {
                // Runs after each utterance. With 3 words, the third onDone raises wordIndex to 3,
                // which meets wordCount, so the listener fires once on the main thread.
                DictationTextPlayer.this.wordEndTime = System.currentTimeMillis();
                DictationTextPlayer.this.wordIndex ++;
                if (DictationTextPlayer.this.wordIndex >= DictationTextPlayer.this.wordCount() && DictationTextPlayer.this.onCompletionListener != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            DictationTextPlayer.this.onCompletionListener.onCompletion();
                        }
                    });
                }

            }

            @Override
            public void onError(String s) {

            }
        });
    }

    /**
     * Nothing to do here; the engine is already starting from the constructor.
     */
    @Override
    public void prepare() {
    }

    @Override
    public void play() {
        AsyncTask<Void, Void, Void> speak = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                if (!DictationTextPlayer.this.textToSpeechInitialized) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Calling play again starts a new task, so each wait step stays one 200 ms sleep.
                if (!DictationTextPlayer.this.textToSpeechInitialized) {
                    DictationTextPlayer.this.play();
                } else {
                    // When the language is unsupported nothing is spoken, so onDone never fires
                    // and wordIndex never advances.
                    if (DictationTextPlayer.this.ttsSupported) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        // The word itself serves as the utterance id, and QUEUE_FLUSH discards any
                        // speech still queued.
                        map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, words.get(wordIndex));
                        textToSpeech.speak(words.get(wordIndex), TextToSpeech.QUEUE_FLUSH, map);
                    }

                }
            }

        };
        speak.execute();
    }

    @Override
    public void stop() {
        textToSpeech.stop();
    }

    @Override
    public void pause() {

    }

    /**
     * True only when the engine has moved past pos, is silent, and more than 100 ms have passed
     * since the last utterance ended.
     */
    @Override
    public boolean wordDidEnd(int pos) {
        return this.wordIndex > pos && !this.textToSpeech.isSpeaking()
                && System.currentTimeMillis() - this.wordEndTime > 100;
    }

    @Override
    public void seekToPos(int pos) {
        // A pos of -1 selects the last word; with 5 words it becomes 4.
        this.wordIndex = pos == -1 ? wordCount() - 1 : pos;
    }

    @Override
    public int wordCount() {
        return this.words.size();
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener onCompletionListener) {
        this.onCompletionListener = onCompletionListener;
    }
}
