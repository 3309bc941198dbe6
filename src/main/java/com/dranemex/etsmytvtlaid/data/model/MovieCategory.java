package com.dranemex.etsmytvtlaid.data.model;

import java.util.List;

/**
 * A category of movies, music, Quran, kids or netflix items; movies holds its loaded list.
 */
public class MovieCategory {
    public int id;
    public String name;
    public String icon;
    public int parentId;
    public int viewOrder;
    /**
     * Null after the empty constructor, unlike SeriesCategory.series, which starts empty.
     */
    public List<Movie> movies;

    public MovieCategory() {
    }

    public MovieCategory(int id, String name, String icon, int parentId, int viewOrder, List<Movie> movies) {
        this.id = id;
        this.name = name;
        this.icon = icon;
        this.parentId = parentId;
        this.viewOrder = viewOrder;
        this.movies = movies;
    }
}
