/*
 * Plays short sound effects through one SoundPool kept in static fields. loadSounds builds the
 * pool on its first call and loads ten raw resources into soundIds. playSound calls loadSounds
 * first, maps a sound name to an index into that array, and plays the sample at that index. Any
 * name not listed in the switch falls to index 0.
 */
package com.garbevan.artduel;

import android.content.Context;
import android.media.SoundPool;

public class SoundEffectPlayer {
    static SoundPool soundPool;
    static int[] soundIds;

    public static void loadSounds(Context context)
    {
        // Returns once the pool exists, so later calls load nothing a second time.
        if(soundPool != null)
            return;
        // At most five sounds can play at the same time.
        soundPool = new SoundPool.Builder().setMaxStreams(5).build();
        // The order of slots here must match the positions chosen in the switch in playSound.
        soundIds = new int[10];
        soundIds[0] = soundPool.load(context, R.raw.button_click, 1);
        soundIds[1] = soundPool.load(context, R.raw.click1, 1);
        soundIds[2] = soundPool.load(context, R.raw.click2, 1);
        soundIds[3] = soundPool.load(context, R.raw.coin, 1);
        soundIds[4] = soundPool.load(context, R.raw.correct, 1);
        soundIds[5] = soundPool.load(context, R.raw.error, 1);
        soundIds[6] = soundPool.load(context, R.raw.letter_back, 1);
        soundIds[7] = soundPool.load(context, R.raw.lifeline, 1);
        soundIds[8] = soundPool.load(context, R.raw.openletter, 1);
        soundIds[9] = soundPool.load(context, R.raw.select, 1);
    }

    /**
     * soundurl must not be null, since a switch on a null String throws NullPointerException.
     */
    static void playSound(Context context, String soundurl) {
        loadSounds(context);

        if(soundPool == null)
            return;

        int position;
        // Example: "coin" gives 3, the slot loaded from R.raw.coin, while "button_click" or any
        // unknown name gives 0.
        switch (soundurl)
        {
            case  "click1":
                position = 1;
                break;
            case "click2":
                position = 2;
                break;
            case "coin":
                position = 3;
                break;
            case "correct":
                position = 4;
                break;
            case "error":
                position = 5;
                break;
            case "letter_back":
                position = 6;
                break;
            case "lifeline":
                position = 7;
                break;
            case "openletter":
                position = 8;
                break;
            case "select":
                position = 9;
                break;
            default:
                position = 0;
                break;
        }
        // Plays at full volume on both channels, with priority 1, no loop and normal rate.
        soundPool.play(soundIds[position], 1, 1, 1, 0, 1);
    }
}
