/*
 * Common contract for speaking a dictation word by word, from audio or text, with position control
 * and a completion callback.
 */
package net.cyterio.dictationhelper.model;

public interface DictationPlayer {

    void prepare();
    void play();
    void stop();
    void pause();

    boolean wordDidEnd(int pos);

    void seekToPos(int pos);

    int wordCount();

    public static interface OnCompletionListener {
        void onCompletion();
    }
    void setOnCompletionListener(OnCompletionListener onCompletionListener);
}
