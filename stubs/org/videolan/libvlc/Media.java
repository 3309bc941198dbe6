/*
 * Stand-in for VideoLAN's LibVLC media (org.videolan.libvlc.Media), which can't be had here because
 * the real engine is native Android code that does not load on the JVM under Robolectric. It keeps
 * the URI it is given; only the members PlayerActivity and VlcVideoActivity use are here.
 */
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
    final Uri uri;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    /**
     * Empty here, unlike real Media, which frees native media.
     */
    public void release() {
    }

    public static class VideoTrack {
        public int width;
        public int height;
        public int sarNum;
        public int sarDen;
        public int orientation;
    }
}
