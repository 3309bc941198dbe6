package com.dranemex.etsmytvtlaid.data.model;

/**
 * A movie, or a music, Quran, kids or netflix item (mode "movies_list"); the details fields are
 * filled by "movies_info", and plot stays null until then.
 */
public class Movie {
    public int id;
    public String title;
    public int categoryId;
    public String icon;
    public String streamUrl;
    /**
     * No constructor parameter sets plot, so it stays null until it is filled in.
     */
    public String plot;
    public String cast;
    public String duration;
    public double rating;
    public String genre;
    public String trailer;

    public Movie() {
    }

    /**
     * The parameter order is cast, duration, genre, rating, not the field order.
     */
    public Movie(int id, String title, int categoryId, String icon, String streamUrl, String cast, String duration, String genre, double rating, String trailer) {
        this.id = id;
        this.title = title;
        this.categoryId = categoryId;
        this.icon = icon;
        this.streamUrl = streamUrl;
        this.cast = cast;
        this.duration = duration;
        this.genre = genre;
        this.rating = rating;
        this.trailer = trailer;
    }
}
