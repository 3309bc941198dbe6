/*
 * Plays one stream URL with LibVLC in a SurfaceView. The LibVLC instance and its player are made
 * once in onCreate and released in onDestroy. onStart attaches the surface, sets an error
 * listener, loads MOVIE_URL and plays; onStop stops and detaches, so each return to the foreground
 * opens the stream again. Taps on the video and the play or pause media keys toggle playback. The
 * audio button lists the player's tracks in a TracksDialog and switches to the track picked.
 */
package com.dranemex.etsmytvtlaid.ui.activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dranemex.etsmytvtlaid.R;
import com.dranemex.etsmytvtlaid.data.model.ContentItem;
import com.dranemex.etsmytvtlaid.ui.dialog.TracksDialog;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class VlcVideoActivity extends AppCompatActivity implements View.OnClickListener, IVLCVout.OnNewVideoLayoutListener {
    private LibVLC libVlc;
    private MediaPlayer mediaPlayer;

    private FrameLayout videoFrame;
    private SurfaceView videoSurface;
    private TextView titleText;
    private ImageView posterView;
    private Button tracksButton;

    private int movieId;
    private String movieUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vlc_video);

        ArrayList<String> args = new ArrayList<>();
        // -vvv asks VLC for its most verbose logging.
        args.add("-vvv");
        libVlc = new LibVLC(this, args);
        mediaPlayer = new MediaPlayer(libVlc);

        videoFrame = findViewById(R.id.video_surface_frame);
        videoSurface = findViewById(R.id.video_surface);
        titleText = findViewById(R.id.txt_video_title);
        posterView = findViewById(R.id.img_poster);
        tracksButton = findViewById(R.id.btn_audio_tracks);

        videoFrame.setOnClickListener(this);
        tracksButton.setOnClickListener(this);

        // MOVIE_ID is only logged; when it is missing the log shows -1.
        movieId = getIntent().getIntExtra("MOVIE_ID", -1);
        movieUrl = getIntent().getStringExtra("MOVIE_URL");
        String posterUrl = getIntent().getStringExtra("POSTER_URL");
        Log.i("VIDEO", movieId + " : " + movieUrl);

        titleText.setText(getIntent().getStringExtra("VIDEO_TITLE"));
        // A null or empty POSTER_URL leaves the poster view unset.
        if (posterUrl != null && posterUrl.length() > 0)
            Picasso.get().load(posterUrl).into(posterView);
    }

    @Override
    protected void onStart() {
        super.onStart();

        IVLCVout vout = mediaPlayer.getVLCVout();
        vout.setVideoView(videoSurface);
        // The surface is set before attachViews, and the activity is passed so that
        // onNewVideoLayout is called.
        vout.attachViews(this);

        mediaPlayer.setEventListener(new MediaPlayer.EventListener() {
            @Override
            public void onEvent(MediaPlayer.Event event) {
                // Only errors get a response; every other player event is ignored.
                if (event.type == MediaPlayer.Event.EncounteredError)
                    Toast.makeText(VlcVideoActivity.this, R.string.txt_video_error, Toast.LENGTH_SHORT).show();
            }
        });

        // A new Media is built on every onStart, so after onStop playback begins again from the
        // URL rather than resuming.
        Media media = new Media(libVlc, Uri.parse(movieUrl));
        mediaPlayer.setMedia(media);
        media.release();
        mediaPlayer.play();
    }

    @Override
    protected void onStop() {
        super.onStop();

        mediaPlayer.stop();
        // Detaching here lets the next onStart attach the surface again.
        mediaPlayer.getVLCVout().detachViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The player is released before the LibVLC instance it was made from.
        mediaPlayer.release();
        libVlc.release();
    }

    @Override
    public void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        // The reported video sizes are not used; the output window is set to the frame's current
        // width and height.
        vout.setWindowSize(videoFrame.getWidth(), videoFrame.getHeight());
    }

    @Override
    public void onClick(View view) {
        if (view == videoFrame) togglePause();
        else if (view == tracksButton) showTracks();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // All three keys toggle, so PLAY while playing pauses and PAUSE while paused plays.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PLAY ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            togglePause();
            // Returning true stops these keys from reaching the default handling.
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    private void togglePause() {
        if (mediaPlayer.isPlaying())
            mediaPlayer.pause();
        else
            mediaPlayer.play();
    }

    private void showTracks() {
        final MediaPlayer.TrackDescription[] audioTracks = mediaPlayer.getAudioTracks();
        // A null track list gets a toast instead of an empty dialog.
        if (audioTracks == null) {
            Toast.makeText(this, R.string.txt_no_audio_tracks, Toast.LENGTH_SHORT).show();
            return;
        }

        List<ContentItem> tracks = new ArrayList<>();
        // The track whose id equals the player's current audio track is shown checked.
        for (MediaPlayer.TrackDescription t : audioTracks)
            tracks.add(new ContentItem(t.id, t.name, t.id == mediaPlayer.getAudioTrack()));

        Bundle args = new Bundle();
        args.putString("TITLE", getResources().getString(R.string.txt_audio_tracks));

        TracksDialog dialog = new TracksDialog();
        dialog.setArguments(args);
        dialog.setTracks(tracks);
        dialog.setListener(new TracksDialog.TrackListener() {
            @Override
            public void onTrackSelected(int index, ContentItem track) {
                // Switches by libVLC's track id, not by the row's index in the dialog.
                mediaPlayer.setAudioTrack(track.id);
            }
        });
        dialog.show(getSupportFragmentManager(), "tracks");
    }
}
