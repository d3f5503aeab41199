/*
 * Receives audio and video frame metadata that Dra2JniLib forwards for live and playback
 * instances, one call per frame.
 */
package com.lanvolio.standalone.dra;

public interface DraStreamListener {
    void liveAv(long instance, int ch, int atv, int bmp_length, int codec, int width, int height, int sampleRate, int bitRate, int bitSize, int data_len, boolean keyframe);
    void playAv(long instance, int ch, int atv, int bmp_length, int codec, int width, int height, int sampleRate, int bitRate, int bitSize, int data_len, boolean keyframe);

}
