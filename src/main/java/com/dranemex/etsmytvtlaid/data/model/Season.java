package com.dranemex.etsmytvtlaid.data.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A season of a series with its episodes.
 */
public class Season {
    public int number;
    public String name;
    /**
     * Starts empty, so a season with no episodes shows an empty list rather than failing.
     */
    public List<Episode> episodes = new ArrayList<>();
}
