/*
 * Stand-in for Vitamio's media player (see Vitamio.java): it holds the playback speed and plays
 * nothing.
 */
package io.vov.vitamio;

public class MediaPlayer {

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mediaPlayer);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mediaPlayer, int what, int extra);
    }

    public static final int MEDIA_ERROR_UNKNOWN = 1;

    private float playbackSpeed = 1.0f;

    public void setPlaybackSpeed(float speed) {
        playbackSpeed = speed;
    }
}
