package com.dranemex.etsmytvtlaid.data.model;

/**
 * A favourite kept in the local store. type: 1 channels, 2 movies, 3 series, 4 music, 5 Quran,
 * 6 kids. cacheId is the store's row id.
 */
public class CachedItem {
    /**
     * Stays 0 for items built with the empty constructor until they are read back from the store.
     */
    public int cacheId;
    public int id;
    public String title;
    public String image;
    public String url;
    public int type;

    public CachedItem() {
    }

    public CachedItem(int cacheId, int id, String title, String image, String url, int type) {
        this.cacheId = cacheId;
        this.id = id;
        this.title = title;
        this.image = image;
        this.url = url;
        this.type = type;
    }
}
