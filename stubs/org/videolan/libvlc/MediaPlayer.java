/*
 * Stand-in for VideoLAN's LibVLC player (org.videolan.libvlc.MediaPlayer), which can't be had here
 * because the real engine is native Android code that does not load on the JVM under Robolectric.
 * It decodes nothing: it keeps what it is given (media URI, playing or not, aspect ratio, scale,
 * selected audio track), logs the URI it plays, tells the listener Playing on play (EncounteredError
 * without a media URI) and Stopped on stop, and while a media is started reports a nominal video
 * track and two audio tracks. Only the members PlayerActivity and VlcVideoActivity call are here.
 */
package org.videolan.libvlc;

import android.util.Log;
import android.view.SurfaceView;
import android.view.TextureView;

public class MediaPlayer {
    private static final String TAG = "LibVLC stand-in";

    private final Vout vout = new Vout();
    private Media media;
    private EventListener listener;
    private boolean started;
    private boolean playing;
    private String aspectRatio;
    private float scale;
    private int audioTrack = -1;

    /**
     * The LibVLC instance is ignored in this stub; the real player is built on it and plays
     * through its native engine.
     */
    public MediaPlayer(LibVLC libVLC) {
    }

    public void setMedia(Media media) {
        this.media = media;
        started = false;
        playing = false;
        audioTrack = -1;
    }

    public void play() {
        if (media == null || media.uri == null || media.uri.toString().length() == 0) {
            Log.e(TAG, "no media to play");
            send(Event.EncounteredError);
            return;
        }
        Log.i(TAG, "play " + media.uri);
        if (!started) audioTrack = 1;
        started = true;
        playing = true;
        // This stub calls the listener synchronously, before play() returns; LibVLC delivers
        // player events later, from its event handling.
        send(Event.Playing);
    }

    public void pause() {
        playing = false;
    }

    public void stop() {
        boolean wasStarted = started;
        started = false;
        playing = false;
        if (wasStarted) send(Event.Stopped);
    }

    public void release() {
        started = false;
        playing = false;
        listener = null;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setAspectRatio(String aspect) {
        aspectRatio = aspect;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public Media.VideoTrack getCurrentVideoTrack() {
        if (!started) return null;
        Media.VideoTrack track = new Media.VideoTrack();
        // This stub always reports 1280x720 with square pixels, whatever the media; LibVLC reports
        // the media's real size.
        track.width = 1280;
        track.height = 720;
        track.sarNum = 1;
        track.sarDen = 1;
        return track;
    }

    public TrackDescription[] getAudioTracks() {
        if (!started) return null;
        return new TrackDescription[]{new TrackDescription(1, "Track 1"), new TrackDescription(2, "Track 2")};
    }

    public int getAudioTrack() {
        return audioTrack;
    }

    public boolean setAudioTrack(int index) {
        if (!started) return false;
        audioTrack = index;
        Log.i(TAG, "audio track " + index);
        return true;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    private void send(int type) {
        if (listener != null) listener.onEvent(new Event(type));
    }

    public static class Event {
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private static class Vout implements IVLCVout {
        private SurfaceView videoSurface;
        private TextureView videoTexture;
        private SurfaceView subtitlesSurface;
        private OnNewVideoLayoutListener layoutListener;
        private int width;
        private int height;

        @Override
        public void setVideoView(SurfaceView videoSurfaceView) {
            videoSurface = videoSurfaceView;
        }

        @Override
        public void setVideoView(TextureView videoTextureView) {
            videoTexture = videoTextureView;
        }

        @Override
        public void setSubtitlesView(SurfaceView subtitlesSurfaceView) {
            subtitlesSurface = subtitlesSurfaceView;
        }

        @Override
        public void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener) {
            layoutListener = onNewVideoLayoutListener;
        }

        @Override
        public void detachViews() {
            layoutListener = null;
        }

        @Override
        public void setWindowSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
