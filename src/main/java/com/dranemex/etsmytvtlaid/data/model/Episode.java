package com.dranemex.etsmytvtlaid.data.model;

/**
 * An episode of a season; url is its stream.
 */
public class Episode {
    /**
     * Shown before the name, as "3. Name".
     */
    public int number;
    public String name;
    public String url;
}
