/*
 * Keeps an in-memory catalogue of live channels, packages, movies, series and the quran, music,
 * kids and netflix sections, fetched from the server through ApiClient by sending a JSON object
 * whose "mode" names the list wanted. Public get methods answer from memory, or from the
 * FavoritesStore database for packages and channels, when data is already there. Otherwise they
 * call a private load method that sends the request, parses the response into model objects,
 * stores them in the shared lists and calls back. A section's categories must be loaded before its
 * movies or series can be stored under them, and a category's list before item details. The
 * find*Index helpers map ids to list positions through SparseIntArray caches.
 */
package com.dranemex.etsmytvtlaid.data;

import android.os.Handler;
import android.util.Log;
import android.util.SparseIntArray;

import com.dranemex.etsmytvtlaid.ApiClient;
import com.dranemex.etsmytvtlaid.Application;
import com.dranemex.etsmytvtlaid.R;
import com.dranemex.etsmytvtlaid.data.model.CachedItem;
import com.dranemex.etsmytvtlaid.data.model.Category;
import com.dranemex.etsmytvtlaid.data.model.Channel;
import com.dranemex.etsmytvtlaid.data.model.Episode;
import com.dranemex.etsmytvtlaid.data.model.Movie;
import com.dranemex.etsmytvtlaid.data.model.MovieCategory;
import com.dranemex.etsmytvtlaid.data.model.Season;
import com.dranemex.etsmytvtlaid.data.model.Series;
import com.dranemex.etsmytvtlaid.data.model.SeriesCategory;
import com.networking.error.NetworkError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared object holds all of this state, so every caller sees the same lists, flags and index
 * caches, and a load started by one screen fills data another screen reads.
 */
public class ContentManager {
    private static ContentManager instance;
    private SparseIntArray channelIndexCache;

    private ContentManager() {
        channelIndexCache = new SparseIntArray();
    }

    /**
     * The instance is created on the first call and kept in the static field, so later calls
     * return the same object and its filled lists.
     */
    public static ContentManager getInstance() {
        if (instance == null) {
            instance = new ContentManager();
        }
        return instance;
    }

    /**
     * Receives package categories sorted by viewOrder, whether they come from the store or from
     * the server, or the exception from the store or the network.
     */
    public interface PackageListCallback {
        void onLoaded(List<Category> categories);

        void onError(Exception e);
    }

    /**
     * Receives channels sorted by viewOrder from getChannels, or the channels of one category from
     * getChannelsByCategory.
     */
    public interface ChannelListCallback {
        void onLoaded(List<Channel> channels);

        void onError(Exception e);
    }

    /**
     * Used by getItemsFromDb to hand over stored items of one type, or whatever exception reading
     * them threw.
     */
    public interface DataCallback {
        void onLoaded(List<CachedItem> data);

        void onError(Exception e);
    }

    /**
     * Each flag turns true once the matching category list has been fetched, and from then on the
     * get*Categories method returns the list from memory. Only getMovieCategories clears one of
     * them again.
     */
    private boolean quranLoaded, musicLoaded, kidsLoaded, netflixLoaded, movieCategoriesLoaded, seriesCategoriesLoaded;

    /**
     * Quran categories in server order; each category's movies list is filled by loadQuranMovies
     * once that category is in this list.
     */
    private List<MovieCategory> quranCategories = new ArrayList<>();

    private List<MovieCategory> musicCategories = new ArrayList<>();

    private List<MovieCategory> kidsCategories = new ArrayList<>();

    private List<MovieCategory> netflixCategories = new ArrayList<>();

    /**
     * Rebuilt by getMovieCategories as two fixed entries followed by the server categories, and
     * replaced by the netflix categories in getMovieDetails, so positions in it change over time.
     */
    private List<MovieCategory> movieCategories = new ArrayList<>();

    /**
     * Server series categories with the -1 all-series entry placed at index 0; each category's
     * series list is filled by loadSeriesList.
     */
    private List<SeriesCategory> seriesCategories = new ArrayList<>();

    /**
     * Maps a category id to its position in quranCategories, filled by findQuranCategoryIndex,
     * including the -100 not-found result.
     */
    private SparseIntArray quranIndexCache = new SparseIntArray();

    private SparseIntArray musicIndexCache = new SparseIntArray();

    private SparseIntArray kidsIndexCache = new SparseIntArray();

    private SparseIntArray netflixIndexCache = new SparseIntArray();

    /**
     * Maps a category id to its position in movieCategories; findMovieCategoryIndex checks an
     * entry against the list before using it.
     */
    private SparseIntArray movieCategoryIndexCache = new SparseIntArray();

    /**
     * Maps a movie id to its position inside a category's movies list, with -1 meaning absent.
     */
    private SparseIntArray movieIndexCache = new SparseIntArray();

    /**
     * Maps a series category id to its position in seriesCategories; entries are checked against
     * the list before use.
     */
    private SparseIntArray seriesCategoryIndexCache = new SparseIntArray();

    /**
     * Maps a series id to its position inside a category's series list, with -1 meaning absent.
     */
    private SparseIntArray seriesIndexCache = new SparseIntArray();

    /**
     * Requests mode "packages", replaces the stored categories with the response and passes the
     * list to the callback sorted by viewOrder. A malformed entry is logged and skipped, so the
     * callback can get fewer categories than the server sent. Only an exception outside the
     * per-entry handler, such as one from the store, reaches onError, and then onLoaded is not
     * called.
     */
    private void loadPackages(final PackageListCallback callback) {
        JSONObject json = new JSONObject();
        try {
            // Putting a string value under a non-null key cannot fail, so the catch here only
            // satisfies the checked JSONException.
            json.put("mode", "packages");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().send(json, new ApiClient.ApiCallback() {
            // Created with the anonymous callback, so each loadPackages call starts from an empty
            // list.
            List<Category> categories = new ArrayList<>();

            @Override
            public void onResponse(JSONArray res) {
                try {
                    final FavoritesStore db = new FavoritesStore(Application.getContext());
                    // Clearing before the loop means the store ends up holding only the entries
                    // parsed from this response, inserted one by one as each parses.
                    db.clearCategories();
                    for (int i = 0; i < res.length(); i++) {
                        try {
                            JSONObject obj = res.getJSONObject(i);
                            Category category = new Category();
                            category.id = obj.getInt("id");
                            category.name = obj.getString("category_name");
                            category.icon = obj.getString("category_icon");
                            category.parentId = obj.getInt("parent");
                            category.viewOrder = obj.getInt("view_order");
                            categories.add(category);
                            db.insertCategory(category);
                        } catch (Exception ex) {
                            Log.e("CONTENT_MANAGER", ex.getMessage() + "");
                        }
                    }
                } catch (Exception ex) {
                    Log.e("CONTENT_MANAGER", ex.getMessage() + "");
                    callback.onError(ex);
                    return;
                }
                // Sorts ascending by viewOrder; Collections.sort is stable, so equal orders keep
                // response order. For example viewOrder 3, 1, 2 comes out as 1, 2, 3.
                Collections.sort(categories, new Comparator<Category>() {
                    @Override
                    public int compare(Category t1, Category t2) {
                        return t1.viewOrder > t2.viewOrder ? 1 : t1.viewOrder < t2.viewOrder ? -1 : 0;
                    }
                });
                callback.onLoaded(categories);
            }

            @Override
            public void onError(NetworkError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Requests mode "channels", parses each entry into a Channel, replaces the stored channels
     * with the parsed ones, sorts them by viewOrder and passes them to the callback. An entry
     * missing any field is logged and skipped; other failures in handling the response go to
     * onError.
     */
    private void loadChannels(final ChannelListCallback callback) {
        final FavoritesStore db = new FavoritesStore(Application.getContext());
        JSONObject json = new JSONObject();
        try {
            json.put("mode", "channels");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().send(json, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONArray res) {
                Log.e("DATA", res.toString());
                try {
                    final List<Channel> channels = new ArrayList<>();
                    for (int i = 0; i < res.length(); i++) {
                        try {
                            JSONObject obj = res.getJSONObject(i);
                            Channel channel = new Channel();
                            channel.id = obj.getInt("id");
                            channel.name = obj.getString("stream_display_name");
                            channel.icon = obj.getString("stream_icon");
                            channel.categoryId = obj.getInt("category_id");
                            channel.streamUrl = obj.getString("stream_url");
                            channel.viewOrder = obj.getInt("view_order");
                            channels.add(channel);
                        } catch (Exception ex) {
                            Log.e("CONTENT_MANAGER", ex.getMessage() + "");
                            Log.e("XYZ", "channel json to object error");
                        }
                    }
                    Log.e("XYZ", "channels size: " + channels.size());
                    // The store is cleared only after the whole response has been parsed, so it is
                    // replaced by exactly the channels that parsed.
                    db.clearChannels();

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("STEP", "8");
                            // Insertion comes before sorting, so the store receives channels in
                            // response order while the callback receives them in viewOrder.
                            db.insertChannels(channels);
                            Collections.sort(channels, new Comparator<Channel>() {
                                @Override
                                public int compare(Channel t1, Channel t2) {
                                    return t1.viewOrder > t2.viewOrder ? 1 : t1.viewOrder < t2.viewOrder ? -1 : 0;
                                }
                            });
                            callback.onLoaded(channels);
                        }
                    }).run();
                } catch (Exception ex) {
                    Log.e("CONTENT_MANAGER", ex.getMessage() + "");
                    callback.onError(ex);
                    Log.e("XYZ", "get channels failed");
                }
            }

            @Override
            public void onError(NetworkError error) {
                callback.onError(error);
            }
        });

    }

    /**
     * Receives one Series after its info and seasons are filled, or the parse or network error.
     */
    public interface SeriesCallback {
        void onLoaded(Series info);

        void onError(Exception exception);
    }

    /**
     * Requests mode "series_details" for one series and writes the info fields and seasons onto
     * the Series object already held in seriesCategories. Later getSeriesDetails calls then find
     * seasons and skip the network. The series must already be in catId's list from
     * loadSeriesList, because it is looked up when the response arrives.
     */
    private void loadSeriesDetails(final int catId, final int seriesId, final SeriesCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("mode", "series_details");
            params.put("series_id", seriesId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().send(params, new ApiClient.ApiObjectCallback() {
            @Override
            public void onResponse(JSONObject res) {
                // The stored object is updated in place rather than replaced, so anyone already
                // holding this Series sees the new fields.
                Series series = seriesCategories.get(findSeriesCategoryIndex(catId)).series.get(
                        findSeriesIndex(catId, seriesId)
                );
                try {

                    // A missing key anywhere aborts the parse and reports onError without
                    // onLoaded. Info fields set before the failure stay on the object, while
                    // seasons are assigned only after every season and episode parsed.
                    JSONObject infoObj = res.getJSONObject("info");
                    series.id = infoObj.getInt("id");
                    series.title = infoObj.getString("title");
                    series.icon = infoObj.getString("icon");
                    series.plot = infoObj.getString("plot");
                    series.cast = infoObj.getString("cast");
                    series.releaseDate = infoObj.getString("releaseDate");

                    series.rating = infoObj.getDouble("rating");

                    List<Season> seasons = new ArrayList<>();
                    JSONArray seasonsArr = res.getJSONArray("seasons");
                    // Each season entry holds its own episodes array, parsed into an Episode list
                    // in response order.
                    for (int i = 0; i < seasonsArr.length(); i++) {
                        JSONObject seasonObj = seasonsArr.getJSONObject(i);
                        Season season = new Season();
                        season.number = seasonObj.getInt("season_num");
                        season.name = seasonObj.getString("season_num");
                        List<Episode> episodes = new ArrayList<>();
                        JSONArray episodesArr = seasonObj.getJSONArray("episodes");
                        for (int j = 0; j < episodesArr.length(); j++) {
                            JSONObject episodeObj = episodesArr.getJSONObject(j);
                            Episode episode = new Episode();
                            episode.number = episodeObj.getInt("episode_num");
                            episode.name = episodeObj.getString("episode_name");
                            episode.url = episodeObj.getString("stream_url");
                            episodes.add(episode);
                        }
                        season.episodes = episodes;
                        seasons.add(season);
                    }
                    series.seasons = seasons;
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(e);
                    return;
                }
                callback.onLoaded(series);
            }

            @Override
            public void onError(NetworkError error) {
                Log.i("Series Details Err: ", error.getErrorDetail() + "");
                callback.onError(error);
            }
        });
    }

    /**
     * Receives the series of one category, either from memory or freshly parsed.
     */
    public interface SeriesListCallback {
        void onLoaded(List<Series> series);

        void onError(Exception exception);
    }

    /**
     * Requests mode "series_list" for one category and parses id, title and icon for each entry.
     * Every series is tagged with the requested category id, not one from the response, so entries
     * fetched for -1 carry -1. The list replaces that category's series when the category is
     * known; otherwise it only goes to the callback. Entries that fail to parse are dropped.
     */
    private void loadSeriesList(final int category_id, final SeriesListCallback callback) {
        // The server takes "all" for the all-series entry: for example 12 is sent as "12" and -1
        // as "all".
        String category = category_id == -1 ? "all" : category_id + "";
        JSONObject params = new JSONObject();
        try {
            params.put("mode", "series_list");
            params.put("catid", category);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().send(params, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONArray res) {
                List<Series> series = new ArrayList<>();
                for (int i = 0; i < res.length(); i++) {
                    try {

                        JSONObject obj = res.getJSONObject(i);
                        Series serie = new Series();
                        serie.id = obj.getInt("id");
                        serie.title = obj.getString("title");
                        serie.icon = obj.getString("icon");
                        serie.categoryId = category_id;
                        series.add(serie);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // -100 is findSeriesCategoryIndex's not-found value; the second lookup for the
                // assignment is answered by the cache.
                if (findSeriesCategoryIndex(category_id) != -100)
                    seriesCategories.get(findSeriesCategoryIndex(category_id)).series = series;


                callback.onLoaded(series);

            }

            @Override
            public void onError(NetworkError error) {
                Log.i("Series Categories Err: ", error.getErrorDetail() + "");
                callback.onError(error);
            }
        });
    }

    /**
     * Receives the whole series category list, with the all-series entry first.
     */
    public interface SeriesCategoryCallback {
        void onLoaded(List<SeriesCategory> categories);

        void onError(Exception exception);
    }

    /**
     * Requests mode "series_cat", appends each parsed category to seriesCategories, places the
     * all-series entry at index 0 and marks the list loaded. Parent ids come from "parent_id"
     * here, while packages use "parent".
     */
    private void loadSeriesCategories(final SeriesCategoryCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("mode", "series_cat");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().send(params, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONArray res) {
                try {
                    for (int i = 0; i < res.length(); i++) {
                        try {
                            JSONObject obj = res.getJSONObject(i);
                            SeriesCategory category = new SeriesCategory();
                            category.id = obj.getInt("id");
                            category.name = obj.getString("category_name");
                            category.icon = obj.getString("category_icon");
                            category.parentId = obj.getInt("parent_id");


                            seriesCategories.add(category);
                        } catch (Exception ex) {
                            Log.e("CONTENT_MANAGER", ex.getMessage() + "");
                        }
                    }
                    // An "All series" entry (-1) comes first; search results are found in it.
                    SeriesCategory all = new SeriesCategory();
                    all.id = -1;
                    // The all-series name comes from a string resource, so it follows the device
                    // language.
                    all.name = Application.getContext().getResources().getString(R.string.txt_all_series);
                    insertSeriesCategory(all, 0);
                    seriesCategoriesLoaded = true;
                } catch (Exception ex) {
                    Log.e("CONTENT_MANAGER", ex.getMessage() + "");
                    callback.onError(ex);
                }
                callback.onLoaded(seriesCategories);
            }

            @Override
            public void onError(NetworkError error) {
                Log.i("Series Categories Err: ", error.getErrorDetail() + "");
                callback.onError(error);
            }
        });
    }

    /**
     * Receives one section's movie category list; used for movies, quran, music, kids and netflix.
     */
    public interface CategoryListCallback {
        void onLoaded(List<MovieCategory> categories);

        void onError(Exception exception);
    }

    /**
     * Returns the category's movies from memory when that list exists and is non-empty. An unknown
     * category or an empty list goes to loadMovies, so a category the server returns no movies for
     * is requested again on every call.
     */
    public void getMovies(final int catId, final MovieListCallback callback) {
        int catIndex = findMovieCategoryIndex(catId);
        List<Movie> movieList = null;
        if (catIndex != -100) movieList = movieCategories.get(catIndex).movies;
        if (movieList != null && movieList.size() > 0) {
            callback.onLoaded(movieList);
        } else {
            loadMovies(catId, callback);
        }
    }

    /**
     * Requests mode "movies_list" with no section, parses each entry into a Movie and stores the
     * list in the category when that category is in movieCategories; the callback gets the list
     * either way.
     */
    private void loadMovies(final int category_id, final MovieListCallback callback) {
        String category = category_id == -1 ? "all" : category_id + "";
        JSONObject params = new JSONObject();
        try {
            params.put("mode", "movies_list");
            params.put("catid", category);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().send(params, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONArray res) {
                List<Movie> movies = new ArrayList<>();
                for (int i = 0; i < res.length(); i++) {
                    try {

                        JSONObject obj = res.getJSONObject(i);
                        Movie movie = new Movie();
                        movie.id = obj.getInt("id");
                        if (movie.id == 4673) continue;

                        // A missing or non-integer category_id only logs the raw entry; the movie
                        // is kept with categoryId left as it was.
                        try {
                            movie.categoryId = obj.getInt("category_id");
                        } catch (Exception ex) {
                            Log.e("MOVIE-ERROR", obj.toString());
                        }
                        // A missing title, icon or stream url throws to the outer catch, which
                        // drops just this entry.
                        movie.title = obj.getString("stream_display_name");
                        movie.icon = obj.getString("stream_icon");
                        movie.streamUrl = obj.getString("stream_url");
                        movies.add(movie);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (findMovieCategoryIndex(category_id) != -100)
                    movieCategories.get(findMovieCategoryIndex(category_id)).movies = movies;

                callback.onLoaded(movies);
            }

            @Override
            public void onError(NetworkError error) {
                Log.i("Movies Err: ", error.getErrorDetail() + "");
                callback.onError(error);
            }
        });
    }

    /**
     * Requests mode "movies_cat" with parent 0 and appends each parsed category after the fixed
     * entries that getMovieCategories puts in first, then marks the list loaded.
     */
    private void loadMovieCategories(final CategoryListCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("mode", "movies_cat");
            params.put("parent", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().send(params, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONArray res) {
                try {
                    for (int i = 0; i < res.length(); i++) {
                        try {
                            JSONObject obj = res.getJSONObject(i);
                            MovieCategory category = new MovieCategory();
                            category.id = obj.getInt("id");
                            category.name = obj.getString("category_name");
                            category.icon = obj.getString("category_icon");
                            category.parentId = obj.getInt("parent_id");
                            movieCategories.add(category);
                        } catch (Exception ex) {
                            Log.e("CONTENT_MANAGER", ex.getMessage() + "");
                        }
                    }
                    movieCategoriesLoaded = true;
                } catch (Exception ex) {
                    Log.e("CONTENT_MANAGER", ex.getMessage() + "");
                    callback.onError(ex);
                }
                callback.onLoaded(movieCategories);
            }

            @Override
            public void onError(NetworkError error) {
                callback.onError(error);
            }
        });
    }

    private int findMovieCategoryIndex(int catId) {
        // Index lookups use -100 as the "not found" sentinel. A cached index holds only while it
        // still points at this category: the list is rebuilt, and swapped for the netflix one.
        int cached = movieCategoryIndexCache.get(catId, -100);
        if (cached >= 0 && cached < movieCategories.size() && movieCategories.get(cached).id == catId) return cached;
        int index = -100;
        // Scans for the first category with this id. A miss caches -100, which fails the range
        // check above, so the next lookup scans again. For example, right after
        // getMovieCategories, id -1 is found at position 1.
        for (int i = 0; i < movieCategories.size(); i++) {
            if (movieCategories.get(i).id == catId) {
                index = i;
                break;
            }
        }
        movieCategoryIndexCache.put(catId, index);
        return index;
    }

    /**
     * Finds a movie's position inside catId's movies list, or -1. catId must name a category
     * present in movieCategories whose movies have been loaded, since the category index is used
     * directly.
     */
    private int findMovieIndex(int catId, int movieId) {
        int catIndex = findMovieCategoryIndex(catId);
        // This cache is keyed by movie id alone, so a cached index holds only while it points at
        // that movie in this category's list.
        List<Movie> movies = movieCategories.get(catIndex).movies;
        // For example movie 77 cached at 3 is reused only while position 3 of this list still
        // holds id 77; otherwise the scan below runs and overwrites the cached value.
        int cached = movieIndexCache.get(movieId, -1);
        if (cached >= 0 && cached < movies.size() && movies.get(cached).id == movieId) return cached;
        int index = -1;
        for (int i = 0; i < movieCategories.get(catIndex).movies.size(); i++) {
            if (movieCategories.get(catIndex).movies.get(i).id == movieId) {
                index = i;
                break;
            }
        }
        movieIndexCache.put(movieId, index);
        return index;
    }


    /**
     * Receives one category's movies, either the list held in memory or a freshly parsed one.
     */
    public interface MovieListCallback {
        void onLoaded(List<Movie> movies);

        void onError(Exception exception);
    }

    /**
     * Receives a single Movie after its detail fields are filled, or the network error.
     */
    public interface MovieCallback {
        void onLoaded(Movie info);

        void onError(Exception exception);
    }

    /**
     * Without forceUpdate, stored categories are sorted and returned with no request. An empty
     * store or forceUpdate goes to loadPackages, which also rewrites the store.
     */
    public void getPackages(final PackageListCallback onPackagesLoaded, boolean forceUpdate) {
        if (!forceUpdate) {
            FavoritesStore db = new FavoritesStore(Application.getContext());
            List<Category> items = db.getCategories();
            if (items.size() != 0) {
                Collections.sort(items, new Comparator<Category>() {
                    @Override
                    public int compare(Category t1, Category t2) {
                        return t1.viewOrder > t2.viewOrder ? 1 : t1.viewOrder < t2.viewOrder ? -1 : 0;
                    }
                });
                onPackagesLoaded.onLoaded(items);
                return;
            }
        }
        loadPackages(onPackagesLoaded);
    }

    /**
     * Same rule as getPackages: stored channels sorted by viewOrder when present and not forced,
     * otherwise a fetch through loadChannels that also rewrites the store.
     */
    public void getChannels(final ChannelListCallback onChannelsLoaded, final boolean forceUpdate) {
        if (!forceUpdate) {
            FavoritesStore db = new FavoritesStore(Application.getContext());
            List<Channel> items = db.getChannels();
            if (items.size() != 0) {
                Collections.sort(items, new Comparator<Channel>() {
                    @Override
                    public int compare(Channel t1, Channel t2) {
                        return t1.viewOrder > t2.viewOrder ? 1 : t1.viewOrder < t2.viewOrder ? -1 : 0;
                    }
                });
                onChannelsLoaded.onLoaded(items);
                return;
            }
        }
        loadChannels(onChannelsLoaded);
    }

    /**
     * Answers from the store, with -1 meaning every channel and any other id filtering by
     * category. When the store is empty, channels are fetched first and the answer is then read
     * back from the store, not taken from the fetched list.
     */
    public void getChannelsByCategory(final int category_id, final ChannelListCallback callback) {
        final FavoritesStore db = new FavoritesStore(Application.getContext());
        List<Channel> channels = db.getChannels();
        if (channels.size() == 0) {
            loadChannels(new ChannelListCallback() {
                @Override
                public void onLoaded(final List<Channel> channelsList) {
                    // new Handler() binds to the Looper of the thread running this callback, and
                    // post defers the store read to a later pass of that Looper, after onLoaded
                    // returns.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onLoaded(category_id == -1 ? db.getChannels() : db.getChannelsByCategory(category_id));
                        }
                    });
                }

                @Override
                public void onError(Exception e) {
                    Log.e("XYZ", "failed to get channels");
                    callback.onError(e);
                }
            });
        } else {
            if (category_id == -1) {
                callback.onLoaded(channels);
            } else {
                callback.onLoaded(db.getChannelsByCategory(category_id));
            }
        }
    }

    /**
     * Reads stored items of one type. Anything thrown inside the try, including by the callback's
     * onLoaded, is passed to onError instead of propagating.
     */
    public void getItemsFromDb(int type, final DataCallback callback) {
        try {
            FavoritesStore db = new FavoritesStore(Application.getContext());
            List<CachedItem> items = db.getItems(type);
            callback.onLoaded(items);
        } catch (Exception ex) {
            callback.onError(ex);
        }
    }

    /**
     * Same memory-first rule as getMovies, applied to the quran section and its own list and index
     * cache.
     */
    public void getQuranMovies(final int catId, final MovieListCallback callback) {
        int catIndex = findQuranCategoryIndex(catId);
        List<Movie> movieList = null;
        if (catIndex != -100) movieList = quranCategories.get(catIndex).movies;
        if (movieList != null && movieList.size() > 0) {
            callback.onLoaded(movieList);
        } else {
            loadQuranMovies(catId, callback);
        }
    }

    /**
     * Returns the category's series from memory when the list exists and is non-empty; otherwise
     * fetches them through loadSeriesList.
     */
    public void getSeriesByCategory(final int cat_id, final SeriesListCallback callback) {
        List<Series> seriesList = null;
        if (findSeriesCategoryIndex(cat_id) != -100)
            seriesList = seriesCategories.get(findSeriesCategoryIndex(cat_id)).series;

        if (seriesList != null && seriesList.size() > 0) {
            callback.onLoaded(seriesList);
        } else {
            loadSeriesList(cat_id, callback);
        }
    }

    /**
     * Answers from the stored Series when it already has seasons, otherwise fetches details. It
     * needs loadSeriesCategories and then loadSeriesList for catId to have run, since both indexes
     * are used directly in get calls.
     */
    public void getSeriesDetails(final int catId, final int seriesId, final SeriesCallback callback) {

        SeriesCategory seriesCat = seriesCategories.get(findSeriesCategoryIndex(catId));
        int index = findSeriesIndex(catId, seriesId);
        Log.e("SERIES CAT", seriesCat.name + " : " + seriesCat.series.size() + " : " + index);
        Series series = seriesCat.series.get(index);
        if (series.seasons.size() > 0) {
            callback.onLoaded(series);
        } else {
            loadSeriesDetails(catId, seriesId, callback);
        }
    }

    /**
     * The first call fetches; after quranLoaded is set, later calls get the same list object back.
     */
    public void getQuranCategories(CategoryListCallback onCategoriesLoaded) {
        if (quranLoaded) onCategoriesLoaded.onLoaded(quranCategories);
        else loadQuranCategories(onCategoriesLoaded);
    }

    public void getSeriesCategories(SeriesCategoryCallback onCategoriesLoaded) {
        if (seriesCategoriesLoaded) onCategoriesLoaded.onLoaded(seriesCategories);
        else loadSeriesCategories(onCategoriesLoaded);
    }

    /**
     * Follows List.add(int, E): index must be between 0 and the list size, and later categories
     * shift up by one.
     */
    public void insertQuranCategory(MovieCategory category, int index) {
        quranCategories.add(index, category);
    }

    /**
     * Same index rule as above. Inserting shifts seriesCategories; cached indexes that no longer
     * point at their category are looked up again.
     */
    public void insertSeriesCategory(SeriesCategory category, int index) {
        seriesCategories.add(index, category);

    }

    /**
     * Each of these store helpers opens a new FavoritesStore and returns its answer unchanged.
     */
    public boolean isCached(int type, int id) {
        FavoritesStore db = new FavoritesStore(Application.getContext());
        return db.isCached(type, id);
    }

    public int getCachedId(int type, int id) {
        FavoritesStore db = new FavoritesStore(Application.getContext());
        return db.getCachedId(type, id);
    }

    public long insertCachedItem(CachedItem item) {
        FavoritesStore db = new FavoritesStore(Application.getContext());
        return db.insert(item);
    }

    public void removeCached(int id, int type) {
        FavoritesStore db = new FavoritesStore(Application.getContext());
        db.removeFavorite(id, type);
    }

    /**
     * Same memory-first rule as getMovies, applied to the music section.
     */
    public void getMusicMovies(final int catId, final MovieListCallback callback) {
        int catIndex = findMusicCategoryIndex(catId);
        List<Movie> movieList = null;
        if (catIndex != -100) movieList = musicCategories.get(catIndex).movies;
        if (movieList != null && movieList.size() > 0) {
            callback.onLoaded(movieList);
        } else {
            loadMusicMovies(catId, callback);
        }
    }

    public void getMusicCategories(CategoryListCallback onCategoriesLoaded) {
        if (musicLoaded) onCategoriesLoaded.onLoaded(musicCategories);
        else loadMusicCategories(onCategoriesLoaded);
    }

    public void insertMusicCategory(MovieCategory category, int index) {
        musicCategories.add(index, category);
    }

    /**
     * Same memory-first rule as getMovies, applied to the kids section.
     */
    public void getKidsMovies(final int catId, final MovieListCallback callback) {
        int catIndex = findKidsCategoryIndex(catId);
        List<Movie> movieList = null;
        if (catIndex != -100) movieList = kidsCategories.get(catIndex).movies;
        if (movieList != null && movieList.size() > 0) {
            callback.onLoaded(movieList);
        } else {
            loadKidsMovies(catId, callback);
        }
    }

    public void getKidsCategories(CategoryListCallback onCategoriesLoaded) {
        if (kidsLoaded) onCategoriesLoaded.onLoaded(kidsCategories);
        else loadKidsCategories(onCategoriesLoaded);
    }

    /**
     * Follows List.add(int, E), shifting the categories behind index; findMovieCategoryIndex
     * checks cached positions, so shifted ones are found again.
     */
    public void insertMovieCategory(MovieCategory category, int index) {
        movieCategories.add(index, category);
    }

    public void getMovieCategories(CategoryListCallback onCategoriesLoaded) {
        // The list is rebuilt on every call: a favorites entry at index 0 with id -5, and an
        // all-movies entry at index 1 with id -1, then the server categories are appended.
        movieCategories.clear();
        insertMovieCategory(new MovieCategory(-5,
                Application.getContext().getResources().getString(R.string.txt_favorites), "", 0, 0, null), 0);
        insertMovieCategory(new MovieCategory(-1,
                Application.getContext().getResources().getString(R.string.txt_all_movies), "", 0, 0, null), 1);
        // the movie categories are always reloaded from the server
        movieCategoriesLoaded = false;
        // loadMovieCategories appends to the list just rebuilt, so its callback receives -5 and -1
        // followed by the server categories, for example -5, -1, 12, 15.
        if (movieCategoriesLoaded) onCategoriesLoaded.onLoaded(movieCategories);
        else loadMovieCategories(onCategoriesLoaded);
    }

    /**
     * Same memory-first rule as getMovies, applied to the netflix section.
     */
    public void getNetflixMovies(final int catId, final MovieListCallback callback) {
        int catIndex = findNetflixCategoryIndex(catId);
        List<Movie> movieList = null;
        if (catIndex != -100) movieList = netflixCategories.get(catIndex).movies;
        if (movieList != null && movieList.size() > 0) {
            callback.onLoaded(movieList);
        } else {
            loadNetflixMovies(catId, callback);
        }
    }

    /**
     * The first call fetches; later calls return netflixCategories with its all-movies entry at
     * index 0.
     */
    public void getNetflixCategories(CategoryListCallback onCategoriesLoaded) {
        if (netflixLoaded) onCategoriesLoaded.onLoaded(netflixCategories);
        else loadNetflixCategories(onCategoriesLoaded);
    }

    /**
     * Same request and parsing as loadMovies, with "for" set to "quran"; the result is stored in
     * the matching quran category when one is found.
     */
    private void loadQuranMovies(final int category_id, final MovieListCallback callback) {
        Log.e("Category ", category_id + "");
        String category = category_id == -1 ? "all" : category_id + "";
        JSONObject params = new JSONObject();
        try {
            params.put("mode", "movies_list");
            params.put("for", "quran");
            params.put("catid", category);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().send(params, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONArray res) {
                Log.e("RES: ", res.toString());
                List<Movie> movies = new ArrayList<>();
                for (int i = 0; i < res.length(); i++) {
                    try {

                        JSONObject obj = res.getJSONObject(i);
                        Movie movie = new Movie();
                        movie.id = obj.getInt("id");
                        try {
                            movie.categoryId = obj.getInt("category_id");
                        } catch (Exception ex) {
                            Log.e("MOVIE-ERROR", obj.toString());
                        }
                        movie.title = obj.getString("stream_display_name");
                        movie.icon = obj.getString("stream_icon");
                        movie.streamUrl = obj.getString("stream_url");
                        movies.add(movie);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (findQuranCategoryIndex(category_id) != -100)
                    quranCategories.get(findQuranCategoryIndex(category_id)).movies = movies;

                callback.onLoaded(movies);
            }

            @Override
            public void onError(NetworkError error) {
                Log.i("Movies Err: ", error.getErrorDetail() + "");
                callback.onError(error);
            }
        });
    }

    /**
     * Requests mode "quran" with parent 0 and appends each parsed category to quranCategories; no
     * all entry is added for this section.
     */
    private void loadQuranCategories(final CategoryListCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("mode", "quran");
            params.put("parent", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().send(params, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONArray res) {
                try {
                    for (int i = 0; i < res.length(); i++) {
                        try {
                            JSONObject obj = res.getJSONObject(i);
                            MovieCategory category = new MovieCategory();
                            category.id = obj.getInt("id");
                            category.name = obj.getString("category_name");
                            category.icon = obj.getString("category_icon");
                            category.parentId = obj.getInt("parent_id");
                            quranCategories.add(category);
                        } catch (Exception ex) {
                            Log.e("CONTENT_MANAGER", ex.getMessage() + "");
                        }
                    }
                    quranLoaded = true;
                } catch (Exception ex) {
                    Log.e("CONTENT_MANAGER", ex.getMessage() + "");
                    callback.onError(ex);
                }
                callback.onLoaded(quranCategories);
            }

            @Override
            public void onError(NetworkError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Returns any cached value, including a cached -100; otherwise scans for the first matching id
     * and caches the result.
     */
    private int findQuranCategoryIndex(int catId) {
        int cached = quranIndexCache.get(catId, -100);
        if (cached != -100) return cached;
        int index = -100;
        for (int i = 0; i < quranCategories.size(); i++) {
            if (quranCategories.get(i).id == catId) {
                index = i;
                break;
            }
        }
        quranIndexCache.put(catId, index);
        return index;
    }

    /**
     * Same cached lookup as findQuranCategoryIndex, over musicCategories and musicIndexCache.
     */
    private int findMusicCategoryIndex(int catId) {
        int cached = musicIndexCache.get(catId, -100);
        if (cached != -100) return cached;
        int index = -100;
        for (int i = 0; i < musicCategories.size(); i++) {
            if (musicCategories.get(i).id == catId) {
                index = i;
                break;
            }
        }
        musicIndexCache.put(catId, index);
        return index;
    }

    /**
     * Same request and parsing as loadMovies, with "for" set to "music"; the result is stored in
     * the matching music category when one is found.
     */
    private void loadMusicMovies(final int category_id, final MovieListCallback callback) {
        String category = category_id == -1 ? "all" : category_id + "";
        JSONObject params = new JSONObject();
        try {
            params.put("mode", "movies_list");
            params.put("for", "music");
            params.put("catid", category);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().send(params, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONArray res) {
                List<Movie> movies = new ArrayList<>();
                for (int i = 0; i < res.length(); i++) {
                    try {

                        JSONObject obj = res.getJSONObject(i);
                        Movie movie = new Movie();
                        movie.id = obj.getInt("id");
                        try {
                            movie.categoryId = obj.getInt("category_id");
                        } catch (Exception ex) {
                            Log.e("MOVIE-ERROR", obj.toString());
                        }
                        movie.title = obj.getString("stream_display_name");
                        movie.icon = obj.getString("stream_icon");
                        movie.streamUrl = obj.getString("stream_url");
                        movies.add(movie);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (findMusicCategoryIndex(category_id) != -100)
                    musicCategories.get(findMusicCategoryIndex(category_id)).movies = movies;

                callback.onLoaded(movies);
            }

            @Override
            public void onError(NetworkError error) {
                Log.i("Movies Err: ", error.getErrorDetail() + "");
                callback.onError(error);
            }
        });
    }

    /**
     * Requests mode "music" with parent 0 and appends each parsed category to musicCategories,
     * then marks the section loaded.
     */
    private void loadMusicCategories(final CategoryListCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("mode", "music");
            params.put("parent", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().send(params, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONArray res) {
                Log.e("RES", res.toString());
                try {
                    for (int i = 0; i < res.length(); i++) {
                        try {
                            JSONObject obj = res.getJSONObject(i);
                            MovieCategory category = new MovieCategory();
                            category.id = obj.getInt("id");
                            category.name = obj.getString("category_name");
                            category.icon = obj.getString("category_icon");
                            category.parentId = obj.getInt("parent_id");
                            musicCategories.add(category);
                        } catch (Exception ex) {
                            Log.e("CONTENT_MANAGER", ex.getMessage() + "");
                        }
                    }
                    musicLoaded = true;
                } catch (Exception ex) {
                    Log.e("CONTENT_MANAGER", ex.getMessage() + "");
                    callback.onError(ex);
                }
                callback.onLoaded(musicCategories);
            }

            @Override
            public void onError(NetworkError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Same request and parsing as loadMovies, with "for" set to "kids"; the result is stored in
     * the matching kids category when one is found.
     */
    private void loadKidsMovies(final int category_id, final MovieListCallback callback) {
        String category = category_id == -1 ? "all" : category_id + "";
        JSONObject params = new JSONObject();
        try {
            params.put("mode", "movies_list");
            params.put("for", "kids");
            params.put("catid", category);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().send(params, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONArray res) {
                List<Movie> movies = new ArrayList<>();
                for (int i = 0; i < res.length(); i++) {
                    try {

                        JSONObject obj = res.getJSONObject(i);
                        Movie movie = new Movie();
                        movie.id = obj.getInt("id");
                        try {
                            movie.categoryId = obj.getInt("category_id");
                        } catch (Exception ex) {
                            Log.e("MOVIE-ERROR", obj.toString());
                        }
                        movie.title = obj.getString("stream_display_name");
                        movie.icon = obj.getString("stream_icon");
                        movie.streamUrl = obj.getString("stream_url");
                        movies.add(movie);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (findKidsCategoryIndex(category_id) != -100)
                    kidsCategories.get(findKidsCategoryIndex(category_id)).movies = movies;

                callback.onLoaded(movies);
            }

            @Override
            public void onError(NetworkError error) {
                Log.i("Movies Err: ", error.getErrorDetail() + "");
                callback.onError(error);
            }
        });
    }

    /**
     * Requests mode "kids" with parent 0 and appends each parsed category to kidsCategories, then
     * marks the section loaded.
     */
    private void loadKidsCategories(final CategoryListCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("mode", "kids");
            params.put("parent", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().send(params, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONArray res) {
                Log.e("RES", res.toString());
                try {
                    for (int i = 0; i < res.length(); i++) {
                        try {
                            JSONObject obj = res.getJSONObject(i);
                            MovieCategory category = new MovieCategory();
                            category.id = obj.getInt("id");
                            category.name = obj.getString("category_name");
                            category.icon = obj.getString("category_icon");
                            category.parentId = obj.getInt("parent_id");
                            kidsCategories.add(category);
                        } catch (Exception ex) {
                            Log.e("CONTENT_MANAGER", ex.getMessage() + "");
                        }
                    }
                    kidsLoaded = true;
                } catch (Exception ex) {
                    Log.e("CONTENT_MANAGER", ex.getMessage() + "");
                    callback.onError(ex);
                }
                callback.onLoaded(kidsCategories);
            }

            @Override
            public void onError(NetworkError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Same cached lookup as findQuranCategoryIndex, over kidsCategories and kidsIndexCache.
     */
    private int findKidsCategoryIndex(int catId) {
        int cached = kidsIndexCache.get(catId, -100);
        if (cached != -100) return cached;
        int index = -100;
        for (int i = 0; i < kidsCategories.size(); i++) {
            if (kidsCategories.get(i).id == catId) {
                index = i;
                break;
            }
        }
        kidsIndexCache.put(catId, index);
        return index;
    }

    /**
     * Same request and parsing as loadMovies, with "for" set to "netflix"; the result is stored in
     * the matching netflix category, including the -1 all entry.
     */
    private void loadNetflixMovies(final int category_id, final MovieListCallback callback) {
        String category = category_id == -1 ? "all" : category_id + "";
        JSONObject params = new JSONObject();
        try {
            params.put("mode", "movies_list");
            params.put("for", "netflix");
            params.put("catid", category);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().send(params, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONArray res) {
                List<Movie> movies = new ArrayList<>();
                for (int i = 0; i < res.length(); i++) {
                    try {

                        JSONObject obj = res.getJSONObject(i);
                        Movie movie = new Movie();
                        movie.id = obj.getInt("id");
                        try {
                            movie.categoryId = obj.getInt("category_id");
                        } catch (Exception ex) {
                            Log.e("MOVIE-ERROR", obj.toString());
                        }
                        movie.title = obj.getString("stream_display_name");
                        movie.icon = obj.getString("stream_icon");
                        movie.streamUrl = obj.getString("stream_url");
                        movies.add(movie);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (findNetflixCategoryIndex(category_id) != -100)
                    netflixCategories.get(findNetflixCategoryIndex(category_id)).movies = movies;

                callback.onLoaded(movies);
            }

            @Override
            public void onError(NetworkError error) {
                Log.i("Movies Err: ", error.getErrorDetail() + "");
                callback.onError(error);
            }
        });
    }

    /**
     * Requests mode "netflix" with parent 0, appends each parsed category and then puts an
     * all-movies entry at index 0.
     */
    private void loadNetflixCategories(final CategoryListCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("mode", "netflix");
            params.put("parent", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().send(params, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONArray res) {
                Log.e("RES", res.toString());
                try {
                    for (int i = 0; i < res.length(); i++) {
                        try {
                            JSONObject obj = res.getJSONObject(i);
                            MovieCategory category = new MovieCategory();
                            category.id = obj.getInt("id");
                            category.name = obj.getString("category_name");
                            category.icon = obj.getString("category_icon");
                            category.parentId = obj.getInt("parent_id");
                            netflixCategories.add(category);
                        } catch (Exception ex) {
                            Log.e("CONTENT_MANAGER", ex.getMessage() + "");
                        }
                    }
                    // An all-movies entry (-1) comes first; search results are found in it.
                    netflixCategories.add(0, new MovieCategory(-1,
                            Application.getContext().getResources().getString(R.string.txt_all_movies), "", 0, 0, null));
                    // Set after the all entry is in place, so answers from memory include it as
                    // well.
                    netflixLoaded = true;
                } catch (Exception ex) {
                    Log.e("CONTENT_MANAGER", ex.getMessage() + "");
                    callback.onError(ex);
                }
                callback.onLoaded(netflixCategories);
            }

            @Override
            public void onError(NetworkError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Same cached lookup as findQuranCategoryIndex, over netflixCategories and netflixIndexCache.
     */
    private int findNetflixCategoryIndex(int catId) {
        int cached = netflixIndexCache.get(catId, -100);
        if (cached != -100) return cached;
        int index = -100;
        for (int i = 0; i < netflixCategories.size(); i++) {
            if (netflixCategories.get(i).id == catId) {
                index = i;
                break;
            }
        }
        netflixIndexCache.put(catId, index);
        return index;
    }

    /**
     * Checked cache as in findMovieCategoryIndex. For example, a category cached at 0 before
     * insertSeriesCategory puts -1 there fails the id check and is found again at 1.
     */
    private int findSeriesCategoryIndex(int catId) {
        int cached = seriesCategoryIndexCache.get(catId, -100);
        if (cached >= 0 && cached < seriesCategories.size() && seriesCategories.get(cached).id == catId) return cached;
        int index = -100;
        for (int i = 0; i < seriesCategories.size(); i++) {
            if (seriesCategories.get(i).id == catId) {
                index = i;
                break;
            }
        }
        seriesCategoryIndexCache.put(catId, index);
        return index;
    }

    /**
     * Finds a series' position in catId's list, or -1. catId must resolve to a category whose
     * series were loaded by loadSeriesList.
     */
    private int findSeriesIndex(int catId, int seriesId) {
        int catIndex = findSeriesCategoryIndex(catId);
        // This cache is keyed by series id alone, so a cached index holds only while it points at
        // that series in this category's list.
        List<Series> series = seriesCategories.get(catIndex).series;
        int cached = seriesIndexCache.get(seriesId, -1);
        if (cached >= 0 && cached < series.size() && series.get(cached).id == seriesId) return cached;
        int index = -1;
        for (int i = 0; i < seriesCategories.get(catIndex).series.size(); i++) {
            if (seriesCategories.get(catIndex).series.get(i).id == seriesId) {
                index = i;
                break;
            }
        }
        seriesIndexCache.put(seriesId, index);
        return index;
    }

    /**
     * Requests mode "movies_info" and copies the first response object's fields onto the movie
     * already held in movieCategories. A parse error is only printed: the callback still receives
     * the movie with whatever fields were set before the failure.
     */
    private void loadMovieDetails(final int catId, final int movieId, final MovieCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("mode", "movies_info");
            params.put("movie_id", movieId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().send(params, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONArray res) {
                Movie mov = movieCategories.get(findMovieCategoryIndex(catId)).movies.get(findMovieIndex(catId, movieId));
                try {
                    // Only element 0 is read; an empty array throws JSONException, which the catch
                    // below handles.
                    JSONObject obj = res.getJSONObject(0);
                    mov.id = obj.getInt("id");
                    mov.title = obj.getString("title");
                    mov.plot = obj.getString("plot");
                    mov.cast = obj.getString("cast");
                    mov.duration = obj.getString("duration");
                    mov.rating = obj.getDouble("rating");
                    mov.genre = obj.getString("genre");
                    mov.trailer = obj.getString("trailer");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onLoaded(mov);
            }

            @Override
            public void onError(NetworkError error) {
                Log.i("Movie Details Err: ", error.getErrorDetail() + "");
                callback.onError(error);
            }
        });
    }

    public void getMovieDetails(final int catId, final int movieId, boolean netflix, final MovieCallback callback) {
        // For netflix, the movie category list is replaced with the netflix categories so the
        // shared lookup below can search them.
        if (netflix) {
            movieCategories.clear();
            movieCategories.addAll(netflixCategories);
        }
        // A non-null plot means details were loaded before. The movie must already be in the
        // category's list, from getMovies or getNetflixMovies. After a netflix swap,
        // movieCategories holds only the netflix categories until getMovieCategories rebuilds it.
        Movie mov = movieCategories.get(findMovieCategoryIndex(catId)).movies.get(findMovieIndex(catId, movieId));
        if (mov.plot != null) callback.onLoaded(mov);
        else
            loadMovieDetails(catId, movieId, callback);
    }
}
