/*
 * Stand-in for VideoLAN's LibVLC (org.videolan.libvlc.LibVLC), which can't be had here because the
 * real engine is native Android code that does not load on the JVM under Robolectric. It holds only
 * the members PlayerActivity and VlcVideoActivity call and keeps what it is given.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {
    private final List<String> options;
    private String userAgentName;
    private String userAgentHttp;

    public LibVLC(Context context, List<String> options) {
        this.options = new ArrayList<>(options);
    }

    public void setUserAgent(String name, String http) {
        userAgentName = name;
        userAgentHttp = http;
    }

    /**
     * Does nothing in this stub; the real LibVLC frees its native engine.
     */
    public void release() {
    }
}
