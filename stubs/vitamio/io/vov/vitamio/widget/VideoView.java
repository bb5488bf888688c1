/*
 * Stand-in for Vitamio's video view (see Vitamio.java). It renders nothing: once a URI is set it
 * reports "prepared" to the listener on the main thread, or an error when the URI is empty.
 */
package io.vov.vitamio.widget;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceView;

import io.vov.vitamio.MediaPlayer;

import java.util.Map;

public class VideoView extends SurfaceView {
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer.OnErrorListener errorListener;
    private MediaController mediaController;
    private Uri uri;
    private Map<String, String> headers;
    private boolean playing;

    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The controller is only stored, not attached to this view, so no controls appear; the real
     * view attaches it and shows it during playback.
     */
    public void setMediaController(MediaController controller) {
        mediaController = controller;
    }

    public void setVideoURI(Uri uri) {
        setVideoURI(uri, null);
    }

    public void setVideoURI(Uri uri, Map<String, String> headers) {
        this.uri = uri;
        this.headers = headers;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                openVideo();
            }
        });
    }

    private void openVideo() {
        if (uri == null || uri.toString().isEmpty()) {
            if (errorListener != null) {
                errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        } else if (preparedListener != null) {
            preparedListener.onPrepared(mediaPlayer);
        }
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        errorListener = listener;
    }

    /**
     * Only a flag is set here; the real view starts the player's playback.
     */
    public void start() {
        playing = true;
    }
}
