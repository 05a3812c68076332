/*
 * Plays recordings through one shared MediaPlayer. getInstance builds the single instance on first
 * use. play releases any current player before building a new one, and stop releases it and clears
 * the field.
 */
package com.example.record.utils;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

/**
 * 录音播放，全局只有一个播放器
 */
public class MediaPlayUtil {
    private static MediaPlayUtil instance;
    private MediaPlayer mediaPlayer;

    public static synchronized MediaPlayUtil getInstance() {
        if (instance == null) {
            instance = new MediaPlayUtil();
        }
        return instance;
    }

    /**
     * Stops what plays and plays the file.
     */
    public void play(String path) {
        stop();
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(path);
            // prepare() is synchronous, so play blocks the calling thread until the file is ready.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException | RuntimeException e) {
            Log.e("MediaPlayUtil", "play " + path, e);
            // Releasing after a failure leaves mediaPlayer null, so isPlaying then returns false.
            stop();
        }
    }

    public void stop() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }
}
