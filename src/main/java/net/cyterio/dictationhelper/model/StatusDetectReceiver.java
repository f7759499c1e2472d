/*
 * Records from the microphone and measures loudness while recording. After start, a timer samples
 * the recorder's peak amplitude every 30 ms, smooths it into mEMA and calls the listener with
 * itself. The listener then asks silenceDetected or voiceDetected and getCurrentTime. stop cancels
 * the timer and releases the recorder; when start failed, nothing was scheduled and stop does
 * nothing.
 */
package net.cyterio.dictationhelper.model;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

class StatusDetectReceiver {
    /**
     * Weight of the newest sample; the old average keeps 0.4.
     */
    private static final double EMA_FILTER = 0.6;
    /**
     * The gap between this and VOICE_THRESHOLD makes values from 0.02 to 0.08 count as neither
     * silence nor voice.
     */
    private static final double SILENCE_THRESHOLD = 0.02;
    private static final double VOICE_THRESHOLD = 0.08;
    private MediaRecorder mediaRecorder;
    private Timer statusDetectTimer;
    private double mEMA;
    private double amplitude;
    private long startTime;
    private OnTimerListener onTimerListener;
    private final String outputFile;

    public StatusDetectReceiver(String outputFile) {
        this.outputFile = outputFile;
    }

    public void start() {
        mEMA = 0.0;
        startTime = System.currentTimeMillis();
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setAudioSamplingRate(11025);
        mediaRecorder.setOutputFile(outputFile);
        statusDetectTimer = new Timer();

        // Smooths the normalized peak amplitude with an exponential moving average every 30 ms.
        final TimerTask updateMetric = new TimerTask() {
            @Override
            public void run() {
                // The peak since the previous call is scaled by the 16-bit range into roughly 0 to
                // 1. Steady samples of 0.1 starting from 0 give 0.06 and then 0.084, so voice is
                // detected on the second tick.
                amplitude = mediaRecorder.getMaxAmplitude() / 32768.0;
                mEMA = EMA_FILTER * amplitude + (1.0 - EMA_FILTER) * mEMA;
                // Called on the Timer thread; the listener must be set before start.
                onTimerListener.onTimer(StatusDetectReceiver.this);
            }
        };

        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException|SecurityException e) {
            Log.e("[Dictationhelper]", Log.getStackTraceString(e));
            mediaRecorder.release();
            mediaRecorder = null;
            statusDetectTimer.cancel();
            return;
        }
        // The first sample runs at once, then every 30 ms.
        statusDetectTimer.schedule(updateMetric, 0, 30);
    }

    public void stop() {
        if(mediaRecorder != null) {
            statusDetectTimer.cancel();
            statusDetectTimer.purge();
            statusDetectTimer = null;
            mediaRecorder.stop();
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    public boolean silenceDetected() {
        return mEMA < SILENCE_THRESHOLD;
    }

    public boolean voiceDetected() {
        return mEMA > VOICE_THRESHOLD;
    }

    /**
     * Milliseconds since the last start call.
     */
    public long getCurrentTime() {
        return System.currentTimeMillis() - startTime;
    }

    public void setOnTimerListener(OnTimerListener onTimerListener) {
        this.onTimerListener = onTimerListener;
    }

    public interface OnTimerListener {
        void onTimer(StatusDetectReceiver receiver);
    }
}
