/*
 * Plays a dictation word by word and waits for a spoken cue from the user before each next word. A
 * StatusDetectReceiver listens to the microphone, and on each 30 ms tick the status machine moves
 * from speaking to a short idle, then waits for voice followed by silence before playing again.
 * The DictationPlayer supplies wordDidEnd, pause, seekToPos and play, and must be set before
 * start, back or stop.
 */
package net.cyterio.dictationhelper.model;

public class VoiceControlledPlayer {

    /**
     * Tick-driven states; AllWordCompleted has no case and stays until playAtPos resets it.
     */
    enum StatusType {
        WordSpeaking,
        WordEndIdle,
        WaitingForCommand,
        CommandBegin,
        AllWordCompleted,
    }

    private DictationPlayer dictationPlayer;
    private int idleCount = 0;
    private int wordIndex;
    private StatusType status;
    private final StatusDetectReceiver commandReceiver;
    private boolean stopped;

    public VoiceControlledPlayer() {
        // Only the loudness is used, so the recorded audio goes to /dev/null.
        commandReceiver = new StatusDetectReceiver("/dev/null");
        commandReceiver.setOnTimerListener(new StatusDetectReceiver.OnTimerListener() {
            @Override
            public void onTimer(StatusDetectReceiver receiver) {
                // Runs on the receiver's timer thread, not under this object's lock.
                switch (status) {
                    case WordSpeaking:
                        // Reaching the last index ends the cycle at once; with 4 words this
                        // happens when wordIndex is 3.
                        if (wordIndex >= dictationPlayer.wordCount() -1) {
                            status = StatusType.AllWordCompleted;
                        } else if (dictationPlayer.wordDidEnd(wordIndex)) {
                            status = StatusType.WordEndIdle;
                            idleCount = 0;
                            dictationPlayer.pause();
                            wordIndex ++;
                            dictationPlayer.seekToPos(wordIndex);
                        }

                        break;
                    case WordEndIdle:
                        // Post-increment: the check passes when idleCount is 6, on the seventh
                        // tick, about 210 ms after the word ended.
                        if (idleCount++ > 5) {
                            status = StatusType.WaitingForCommand;
                        }
                        break;
                    case WaitingForCommand:
                        if (receiver.voiceDetected()) {
                            status = StatusType.CommandBegin;
                        }
                        break;
                    case CommandBegin:
                        // A command is voice followed by silence, so playback resumes after the
                        // user finishes speaking.
                        if (receiver.silenceDetected()) {
                            dictationPlayer.play();
                            status = StatusType.WordSpeaking;
                        }
                        break;
                }
            }
        });
    }

    /**
     * Stops a running player first, then marks this object stopped so the next playAtPos restarts
     * the receiver and prepares the new player.
     */
    public void setDictationPlayer(DictationPlayer dictationPlayer) {
        if (this.dictationPlayer != null && ! this.stopped) {
            this.stop();
        }
        this.dictationPlayer = dictationPlayer;
        this.wordIndex = 0;
        this.stopped = true;
    }

    public synchronized void start() {
        playAtPos(0);
    }

    public synchronized void stop() {
        this.commandReceiver.stop();
        this.dictationPlayer.stop();
        this.stopped = true;
    }

    /**
     * The receiver and player are started only on the first call after a stop; later calls just
     * reposition and play.
     */
    private void playAtPos(int pos) {
        this.status = StatusType.WordSpeaking;
        if (this.stopped) {
            this.commandReceiver.start();
            this.dictationPlayer.prepare();
            this.stopped = false;
        }
        this.wordIndex = pos;
        this.dictationPlayer.seekToPos(pos);
        this.dictationPlayer.play();
    }

    public synchronized void back() {
        // Goes one word back, clamped at 0: from wordIndex 3 it plays word 2, and from 0 it
        // replays word 0.
        playAtPos(wordIndex - 1 < 0 ? 0 : wordIndex - 1);
    }

    public void playerDidFinished() {
        this.wordIndex ++;
        this.status = StatusType.AllWordCompleted;
    }
}
