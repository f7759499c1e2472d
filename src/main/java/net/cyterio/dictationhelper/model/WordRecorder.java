/*
 * Records microphone audio to a file and splits it into words by loudness. Ticks from
 * StatusDetectReceiver mark a word's start when voice is detected and its end when silence
 * follows. Each finished word is appended to the shared timeline list as millisecond start and end
 * values.
 */
package net.cyterio.dictationhelper.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WordRecorder {
    private final ArrayList<Map<String, Long>> timeline;
    private final String outputFile;
    private StatusDetectReceiver receiver;
    private boolean wordRecording;
    private Long wordStart;

    /**
     * The given list is appended to, never cleared, so entries from earlier runs remain.
     */
    public WordRecorder(final String outputFile, final ArrayList<Map<String, Long>> timeline) {
        this.timeline = timeline;
        this.outputFile = outputFile;
    }
    public void start() {
        this.wordRecording = false;
        this.wordStart = 0l;
        this.receiver = new StatusDetectReceiver(this.outputFile);
        this.receiver.setOnTimerListener(new StatusDetectReceiver.OnTimerListener() {
            @Override
            public void onTimer(StatusDetectReceiver receiver) {
                if (wordRecording) {
                    if (receiver.silenceDetected()) {
                        wordFinished();
                        wordRecording = false;
                    }
                } else {
                    if (receiver.voiceDetected()) {
                        wordRecording = true;
                        // Starts each word 500 ms before voice was detected, clamped at 0:
                        // detection at 1200 ms gives 700, at 300 ms gives 0.
                        wordStart = receiver.getCurrentTime() - 500 > 0 ? receiver.getCurrentTime() - 500 : 0;
                    }
                }
            }
        });
        receiver.start();
    }

    /**
     * A word still open at stop is closed with the current time before the recorder is released.
     */
    public void stop() {
        if (this.wordRecording) {
            this.wordFinished();
            this.wordRecording = false;
        }
        receiver.stop();
    }

    private void wordFinished() {
        Long wordEnd = this.receiver.getCurrentTime();
        // Words lasting 200 ms or less are discarded.
        if (wordEnd - this.wordStart > 200) {
            Map<String, Long> word = new HashMap<>();
            word.put("start", this.wordStart);
            // The end is read from the clock again, so it can be slightly later than wordEnd.
            word.put("end", this.receiver.getCurrentTime());
            this.timeline.add(word);
        }
    }

    public List<Map<String, Long>> getTimeline() {
        return this.timeline;
    }

    public String getOutputFile() {
        return outputFile;
    }
}
