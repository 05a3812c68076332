/*
 * Plain stand-in for the microphone recorder library (a device; not rebuilt here), under the name its
 * callers use; written for this project. It records what android.media.AudioRecord reads into a new
 * 16-bit mono WAV file under <external storage>/AudioRecorder/.
 */
package com.buihha.audiorecorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class AudioRecorder {

    private static final int SAMPLE_RATE = 8000;

    /**
     * True while recording.
     */
    public volatile boolean isRecording = false;

    private File file;
    private AudioRecord audioRecord;
    private Thread thread;
    private IOException writeError;

    /**
     * Starts recording into a new file; does nothing while already recording. When the microphone
     * can't be opened, {@link #isRecording} stays false.
     */
    public void startRecording() {
        if (isRecording) {
            return;
        }
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), 2048);
        audioRecord = null;
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                audioRecord.release();
                return;
            }
            File dir = new File(Environment.getExternalStorageDirectory(), "AudioRecorder");
            dir.mkdirs();
            file = new File(dir, System.currentTimeMillis() + ".wav");
            audioRecord.startRecording();
        } catch (RuntimeException e) {
            if (audioRecord != null) {
                audioRecord.release();
            }
            return;
        }
        isRecording = true;
        writeError = null;
        final byte[] buffer = new byte[bufferSize];
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                    out.seek(44);
                    while (isRecording) {
                        int read = audioRecord.read(buffer, 0, buffer.length);
                        if (read > 0) {
                            out.write(buffer, 0, read);
                        }
                    }
                    writeHeader(out);
                } catch (IOException e) {
                    writeError = e;
                }
            }
        }, "AudioRecorder");
        thread.start();
    }

    /**
     * Stops recording and finishes the file; does nothing when not recording.
     */
    public void stopRecording() throws IOException {
        if (!isRecording) {
            return;
        }
        isRecording = false;
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        audioRecord.stop();
        audioRecord.release();
        if (writeError != null) {
            throw writeError;
        }
    }

    /**
     * The file of the current (or last) recording.
     */
    public File getFile() {
        return file;
    }

    private static void writeHeader(RandomAccessFile out) throws IOException {
        int dataLength = (int) out.length() - 44;
        int byteRate = SAMPLE_RATE * 2;
        out.seek(0);
        out.writeBytes("RIFF");
        out.writeInt(Integer.reverseBytes(36 + dataLength));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(SAMPLE_RATE));
        out.writeInt(Integer.reverseBytes(byteRate));
        out.writeShort(Short.reverseBytes((short) 2));
        out.writeShort(Short.reverseBytes((short) 16));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(dataLength));
    }
}
