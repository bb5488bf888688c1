/*
 * Plays a stream in a Vitamio VideoView, using a URL passed in the launching intent. onCreate
 * copies the url, token and filepath extras, removes double quotes from the url, and calls
 * videoPlay. videoPlay shows a progress dialog, attaches a MediaController, and sets the URI,
 * adding RTMP options when a play path is given. The prepared callback closes the dialog and
 * starts playback. Any player error shows an alert whose OK button finishes the activity.
 */
package code.magic.streamlive.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import code.magic.streamlive.R;

import com.actionbarsherlock.app.SherlockActivity;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

import java.util.HashMap;

public class PlayerActivity extends SherlockActivity {
    VideoView videoView;
    ProgressDialog pDialog;
    ProgressDialog pd;

    String streamer = "rtmp://203.0.113.10:1935/edge";
    String videoUrl = "";
    String token = "";
    String playpath = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Vitamio.isInitialized(this);

        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            videoUrl = bundle.getString("url");
            token = bundle.getString("token");
            playpath = bundle.getString("filepath");
            videoUrl = videoUrl.replaceAll("\"", "");
            Log.d("PlayerActivity", "ChannelUrl: " + videoUrl + "/" + token + "/" + playpath);
        }

        overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
        setContentView(R.layout.player);
        videoView = (VideoView) findViewById(R.id.myVideo);
        videoPlay();
    }

    private void videoPlay() {
        pDialog = new ProgressDialog(this);
        pDialog.setMessage("Please wait...");
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(true);
        pDialog.show();

        try {
            MediaController mediacontroller = new MediaController(this);
            Uri video = Uri.parse(videoUrl);
            Log.d("PlayerActivity", videoUrl);
            videoView.setMediaController(mediacontroller);
            // A null or empty playpath plays the URL as is. Otherwise the play path and token are
            // passed as rtmp_* options, with live mode set to 1.
            if (playpath == null) {
                videoView.setVideoURI(video);
            } else if (playpath.isEmpty()) {
                videoView.setVideoURI(video);
            } else {
                HashMap<String, String> options = new HashMap<>();
                options.put("rtmp_playpath", playpath);
                options.put("rtmp_swfurl", "http://www.streamlive.to");
                options.put("rtmp_live", "1");
                options.put("rtmp_pageurl", "http://www.streamlive.to");
                options.put("rtmp_token", token);
                videoView.setVideoURI(video, options);
                Log.d("PlayerActivity", "options set");
            }
            // Returning true marks the error as handled, so only the alert appears.
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    showAlertErrDlg("TV is not ready.");
                    Log.d("PlayerActivity", "not ready");
                    return true;
                }
            });

        } catch (Exception e) {
            Log.e("Error", e.getMessage());
            e.printStackTrace();
            Log.d("PlayerActivity", e.getMessage());
        }

        videoView.requestFocus();
        // This listener is set after the try block, so it is registered even if setting the URI
        // threw. It dismisses the progress dialog and starts playback at normal speed.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            public void onPrepared(MediaPlayer mediaPlayer) {
                pDialog.dismiss();
                mediaPlayer.setPlaybackSpeed(1.0f);
                videoView.start();
                Log.d("PlayerActivity", "started");
            }
        });
    }

    /**
     * Only the OK button finishes the player. Closing the alert any other way leaves the activity
     * open.
     */
    private void showAlertErrDlg(String errMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle("Error");
        builder.setMessage(errMsg);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        builder.show();
    }

}
