/*
 * Owns one ToneGenerator on the music stream. prepare creates it if it is missing, playBeep plays
 * a 150 ms beep when it exists, and close releases it. All three are synchronized, so a beep can't
 * run into a release.
 */
package com.pelvivio.aps.onsite.zxing;

import android.app.Activity;
import android.media.AudioManager;
import android.media.ToneGenerator;

import app.log.Logger;

/**
 * Plays a short beep when a barcode has been read.
 */
public final class BeepManager {

    private static final int BEEP_DURATION_MS = 150;

    private final Activity activity;
    private ToneGenerator toneGenerator;

    public BeepManager(Activity activity) {
        this.activity = activity;
    }

    public synchronized void prepare() {
        // The hardware volume keys then adjust the music stream that the beep uses while this
        // activity is in front.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        if (toneGenerator == null) {
            try {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
            } catch (RuntimeException e) {
                Logger.error(getClass(), e, "Beep is not available");
                toneGenerator = null;
            }
        }
    }

    public synchronized void playBeep() {
        if (toneGenerator != null) {
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_DURATION_MS);
        }
    }

    public synchronized void close() {
        if (toneGenerator != null) {
            toneGenerator.release();
            // Nulling lets a later prepare create a new generator.
            toneGenerator = null;
        }
    }
}
