/*
 * Plain holder for one package; the store's categories table keeps id, name, icon, parentId and
 * viewOrder.
 */
package com.dranemex.etsmytvtlaid.data.model;

import java.util.List;

/**
 * A channel package of the content server (mode "packages").
 */
public class Category {
    public int id;
    public String name;
    public String icon;
    public int parentId;
    public int viewOrder;
    /**
     * Not columns of the store, so a Category read back by FavoritesStore.getCategories has 0 and
     * null here.
     */
    public int channelsCount;
    public List<Channel> channels;

    public Category() {
    }

    public Category(int id, String name, String icon, int parentId, int viewOrder, int channelsCount, List<Channel> channels) {
        this.id = id;
        this.name = name;
        this.icon = icon;
        this.parentId = parentId;
        this.viewOrder = viewOrder;
        this.channelsCount = channelsCount;
        this.channels = channels;
    }
}
