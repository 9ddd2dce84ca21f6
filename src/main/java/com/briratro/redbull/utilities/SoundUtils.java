package com.briratro.redbull.utilities;

import android.media.AudioManager;
import android.media.ToneGenerator;

public class SoundUtils {

    private static ToneGenerator lastToneGenerator;

    /**
     * Uses {@link ToneGenerator} to emit a prompt tone on the system stream.
     */
    public static void playDefaultNotificationSound() {
        // Volume 100 is the loudest level on ToneGenerator's 0 to 100 scale.
        ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);
        toneGenerator.startTone(ToneGenerator.TONE_PROP_PROMPT);

        // Don't forget this! The previous generator is released once a new tone starts.
        synchronized (SoundUtils.class) {
            if (lastToneGenerator != null) {
                lastToneGenerator.release();
            }
            lastToneGenerator = toneGenerator;
        }
    }
}
