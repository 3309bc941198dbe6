/*
 * Plain holder for one series and its seasons.
 */
package com.dranemex.etsmytvtlaid.data.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A series (mode "series_list"); the details and seasons are filled by "series_details".
 */
public class Series {
    public int id;
    public String title;
    public int categoryId;
    public String icon;
    public String plot;
    public String cast;
    public double rating;
    public String releaseDate;
    /**
     * Starts as an empty list, so a Series made by the no-argument constructor can be iterated
     * before seasons are added; the full constructor replaces it with the list it is given, null
     * included.
     */
    public List<Season> seasons = new ArrayList<>();

    public Series() {
    }

    public Series(int id, String title, int categoryId, String icon, String plot, String cast, double rating, String releaseDate, List<Season> seasons) {
        this.id = id;
        this.title = title;
        this.categoryId = categoryId;
        this.icon = icon;
        this.plot = plot;
        this.cast = cast;
        this.rating = rating;
        this.releaseDate = releaseDate;
        this.seasons = seasons;
    }
}
