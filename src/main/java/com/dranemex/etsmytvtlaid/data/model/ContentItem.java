package com.dranemex.etsmytvtlaid.data.model;

/**
 * An entry of a pick list (the audio tracks of TracksDialog): id, shown name, checked or not.
 */
public class ContentItem {
    /**
     * For audio tracks this holds the player's track id, which is passed to setAudioTrack. It is
     * not the list index.
     */
    public int id;
    public String name;
    public boolean checked;

    public ContentItem() {
    }

    public ContentItem(int id, String name, boolean checked) {
        this.id = id;
        this.name = name;
        this.checked = checked;
    }
}
