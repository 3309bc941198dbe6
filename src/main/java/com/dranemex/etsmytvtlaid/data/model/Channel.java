/*
 * Plain holder for one live channel, as written to and read from the store's channels table.
 */
package com.dranemex.etsmytvtlaid.data.model;

/**
 * A live channel (mode "channels").
 */
public class Channel {
    public int id;
    public String name;
    public String icon;
    public int categoryId;
    public String streamUrl;
    public int viewOrder;
    /**
     * Not a stored column: every Channel built by FavoritesStore.readChannels starts with false
     * here.
     */
    public boolean favorite;

    public Channel() {
    }

    public Channel(int id, String name, String icon, int categoryId, String streamUrl, int viewOrder, boolean favorite) {
        this.id = id;
        this.name = name;
        this.icon = icon;
        this.categoryId = categoryId;
        this.streamUrl = streamUrl;
        this.viewOrder = viewOrder;
        this.favorite = favorite;
    }

    public String getStreamUrl() {
        return streamUrl;
    }
}
