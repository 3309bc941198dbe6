package com.dranemex.etsmytvtlaid.data.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A category of series (mode "series_cat"); series holds its loaded list.
 */
public class SeriesCategory {
    public int id;
    public String name;
    public String icon;
    public int parentId;
    /**
     * Starts empty, so it is non-null before the list loads.
     */
    public List<Series> series = new ArrayList<>();
}
