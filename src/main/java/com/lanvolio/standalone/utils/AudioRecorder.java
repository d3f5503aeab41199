/*
 * start stops any earlier session, opens an AudioRecord and starts a thread that fills one block
 * at a time, passing a copy of each full block to onData. A failed setup calls onError on the
 * caller's thread and returns false. A read error calls onError on the reading thread and ends the
 * loop. stop clears the running flag, waits up to a second for the thread, then stops and releases
 * the recorder.
 */
package com.lanvolio.standalone.utils;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Reads the microphone as mono 16-bit PCM on a thread of its own and hands each full block to the
 * listener on that thread.
 */
public class AudioRecorder
{
    public interface Listener
    {
        void onError(int errorCode);
        void onData(byte[] data, int size);
    }

    private AudioRecord record = null;
    private Thread thread = null;
    /**
     * Volatile, so the reading thread sees the write made by stop and leaves its loop.
     */
    private volatile boolean running = false;

    @SuppressLint("MissingPermission")
    public boolean start(int sampleRate, final int blockSize, final Listener listener)
    {
        stop();

        int minSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        final AudioRecord audio = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, blockSize * 2));
        if (audio.getState() != AudioRecord.STATE_INITIALIZED)
        {
            audio.release();
            listener.onError(AudioRecord.ERROR_INVALID_OPERATION);
            return false;
        }

        record = audio;
        running = true;
        audio.startRecording();
        thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                byte[] block = new byte[blockSize];
                int filled = 0;
                while (running)
                {
                    // A read may return fewer bytes than asked for. filled tracks how much of the
                    // block is set, and the next read continues from there.
                    int count = audio.read(block, filled, blockSize - filled);
                    if (count < 0)
                    {
                        listener.onError(count);
                        break;
                    }
                    filled += count;
                    if (filled == blockSize)
                    {
                        // A copy, so the listener can keep the data while the next block
                        // overwrites the array.
                        listener.onData(block.clone(), blockSize);
                        filled = 0;
                    }
                }
            }
        }, "AudioRecorder");
        thread.start();
        return true;
    }

    public void stop()
    {
        running = false;
        if (thread != null)
        {
            try
            {
                // Waits at most one second for the loop to end before the recorder is stopped and
                // released.
                thread.join(1000);
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag so the caller still sees the interruption.
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
        if (record != null)
        {
            record.stop();
            record.release();
            record = null;
        }
    }
}
