/*
 * Drives ContentManager through its callback API and waits on the main looper for each answer, so
 * each helper returns either the loaded value or the error it got. Tests switch between a live
 * server and goOffline, which closes the server, to tell answers from the store or memory apart
 * from ones that need the network. The load helper supplies a one-slot array that a callback
 * fills. waitFor polls that slot. ids turns any loaded list into a comparable string of its public
 * id fields. send goes below ContentManager to ApiClient and also records which looper ran the
 * callback.
 */
package com.dranemex.etsmytvtlaid;

import android.os.Looper;

import com.dranemex.etsmytvtlaid.data.ContentManager;
import com.dranemex.etsmytvtlaid.data.model.CachedItem;
import com.dranemex.etsmytvtlaid.data.model.Category;
import com.dranemex.etsmytvtlaid.data.model.Channel;
import com.dranemex.etsmytvtlaid.data.model.Movie;
import com.dranemex.etsmytvtlaid.data.model.MovieCategory;
import com.dranemex.etsmytvtlaid.data.model.Series;
import com.dranemex.etsmytvtlaid.data.model.SeriesCategory;
import com.networking.error.NetworkError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The rules the screens' loads rest on: ContentManager called as the screens call it, against the
 * content-server stand-in, and the error paths of ApiClient and ContentManager.
 */
public class ContentManagerTest extends AppTestBase {

    @Test
    public void packagesAndChannelsSortedByViewOrderAndReadFromStoreUnlessForced() {
        // Empty store: loaded from the server, whose lists are not in view_order.
        assertEquals("[2, 1, 3]", ids(packages(false), false));
        // Only ids are compared, so the order alone shows the sort by view_order.
        assertEquals("[102, 101, 201, 202, 203]", ids(channels(false), false));

        // goOffline also nulls the field, so AppTestBase.stopServer does not close the server a
        // second time.
        goOffline();
        // Again: from the store (which keeps the server's order), sorted again.
        assertEquals("[2, 1, 3]", ids(packages(false), false));
        assertEquals("[102, 101, 201, 202, 203]", ids(channels(false), false));
        // Forced: asks the server, which is gone.
        assertTrue(packages(true) instanceof NetworkError);
        assertTrue(channels(true) instanceof NetworkError);
    }

    @Test
    public void allCategoryHoldsEveryChannelAndEveryMovieBut4673() {
        // Forcing the channel load first fills the store, so the category lookups below do not
        // need the server.
        channels(true);
        // Sorted because only membership is checked here: category -1 yields all five channels.
        assertEquals("[101, 102, 201, 202, 203]", ids(channelsOf(-1), true));
        assertEquals("[201, 202, 203]", ids(channelsOf(2), true));

        // Favorites (-5) and All movies (-1) come first, then the server's categories.
        assertEquals("[-5, -1, 11, 12]", ids(movieCategories(), false));
        // "all": every category's movies, but 4673 (category 12 on the server) is left out.
        assertEquals("[1101, 1102, 1201]", ids(movies(-1), true));
    }

    @Test
    public void movieAndSeriesDetailsCachedAfterFirstLoad() {
        // Loaded in the order the screens load them: categories, then a category's list, then one
        // item's details.
        movieCategories();
        movies(11);
        Movie movie = (Movie) movieDetails(11, 1101);
        assertEquals("A courier races across the country.", movie.plot);
        assertEquals("fastroad01", movie.trailer);

        // Picks the third series category by position, so this rests on the order
        // getSeriesCategories returns.
        @SuppressWarnings("unchecked")
        int catId = ((List<SeriesCategory>) seriesCategories()).get(2).id;
        seriesOf(catId);
        Series series = (Series) seriesDetails(catId, 602);
        assertEquals("The Lake", series.seasons.get(0).episodes.get(1).name);

        goOffline();
        // With the server closed, assertSame shows the very same object comes back from memory,
        // not a freshly parsed copy.
        assertSame(movie, movieDetails(11, 1101));
        assertSame(series, seriesDetails(catId, 602));
        assertEquals(1, series.seasons.size());
    }

    @Test
    public void favouritesRoundTripKeepsTypesApart() {
        ContentManager cm = ContentManager.getInstance();
        // Same content id 1101 under types 2 and 4, to show the type keeps two rows apart. The
        // returned row id is checked against getCachedId below.
        long movieRow = cm.insertCachedItem(new CachedItem(0, 1101, "Fast Road", "m.png", "http://m", 2));
        cm.insertCachedItem(new CachedItem(0, 1101, "Same id, music", "s.png", "http://s", 4));

        assertTrue(cm.isCached(2, 1101));
        assertTrue(cm.isCached(4, 1101));
        assertFalse(cm.isCached(1, 1101));
        // getCachedId takes the type first, then the content id, as isCached does.
        assertEquals(movieRow, cm.getCachedId(2, 1101));
        List<CachedItem> movies = items(2);
        assertEquals(1, movies.size());
        CachedItem m = movies.get(0);
        assertEquals("1101 Fast Road m.png http://m", m.id + " " + m.title + " " + m.image + " " + m.url);
        assertTrue(items(1).isEmpty());

        // removeCached takes the content id first and the type second, the reverse of isCached;
        // swapping them would target type 1101.
        cm.removeCached(1101, 2);
        assertFalse(cm.isCached(2, 1101));
        assertTrue(items(2).isEmpty());
        assertTrue(cm.isCached(4, 1101));
        assertEquals("Same id, music", items(4).get(0).title);
    }

    @Test
    public void apiClientReportsErrorStatusAndRefusedConnectionOnMainThread() throws Exception {
        // false picks the ApiCallback path, whose answer is a JSONArray.
        Object[] unknownMode = send(new JSONObject().put("mode", "no_such_mode"), false);
        assertTrue(unknownMode[0] instanceof NetworkError);
        // Slot 1 holds the looper the callback ran on, so this proves the error is delivered on
        // the main thread.
        assertSame(Looper.getMainLooper(), unknownMode[1]);
        // true picks the ApiObjectCallback path, whose answer is a JSONObject.
        Object[] unknownSeries = send(new JSONObject().put("mode", "series_details").put("series_id", 999), true);
        assertTrue(unknownSeries[0] instanceof NetworkError);

        goOffline();
        // Both callback kinds are checked against a refused connection.
        for (boolean object : new boolean[]{false, true}) {
            Object[] refused = send(new JSONObject().put("mode", "packages"), object);
            assertTrue(refused[0] instanceof NetworkError);
            assertSame(Looper.getMainLooper(), refused[1]);
        }
    }

    @Test
    public void contentManagerLoadsReachOnErrorWhenServerFailsOrIsGone() {
        // Loads categories first so that movies(99) reaches the server with a known session and
        // gets an error status, not a refused connection.
        movieCategories();
        // Error status: a category the server doesn't know.
        assertTrue(movies(99) instanceof NetworkError);

        goOffline();
        // An empty store asks the server for a category's channels.
        assertTrue(channelsOf(2) instanceof NetworkError);
        assertTrue(seriesCategories() instanceof NetworkError);
        // This fails offline even though categories loaded once above, so getMovieCategories does
        // not serve that earlier load here.
        assertTrue(movieCategories() instanceof NetworkError);
    }

    /**
     * Only called while the server is open; it is left null until the test ends.
     */
    private void goOffline() {
        server.close();
        server = null;
    }

    /** Starts a load whose callback puts its result (or its error) in the slot, and waits for it. */
    private static Object load(Consumer<Object[]> start) {
        // The slot stays null until a callback fills it. A callback that delivered null would
        // never end the wait, and waitFor fails after about 5 s.
        Object[] slot = new Object[1];
        start.accept(slot);
        waitFor(() -> slot[0] != null);
        return slot[0];
    }

    /** The public id fields of a loaded list, in its order or sorted. */
    private static String ids(Object list, boolean sorted) {
        List<Integer> ids = new ArrayList<>();
        try {
            // Each element must have a public int field named id. Passing an error instead of a
            // list throws ClassCastException here.
            for (Object o : (List<?>) list) ids.add(o.getClass().getField("id").getInt(o));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Sorting gives a set-like comparison when the load's order does not matter.
        if (sorted) Collections.sort(ids);
        return ids.toString();
    }

    /**
     * force=true skips the store and asks the server.
     */
    private static Object packages(boolean force) {
        return load(r -> ContentManager.getInstance().getPackages(new ContentManager.PackageListCallback() {
            @Override public void onLoaded(List<Category> list) { r[0] = list; }
            @Override public void onError(Exception e) { r[0] = e; }
        }, force));
    }

    private static Object channels(boolean force) {
        return load(r -> ContentManager.getInstance().getChannels(channelCallback(r), force));
    }

    private static Object channelsOf(int categoryId) {
        return load(r -> ContentManager.getInstance().getChannelsByCategory(categoryId, channelCallback(r)));
    }

    /**
     * Shared by getChannels and getChannelsByCategory, which use the same callback type.
     */
    private static ContentManager.ChannelListCallback channelCallback(Object[] r) {
        return new ContentManager.ChannelListCallback() {
            @Override public void onLoaded(List<Channel> list) { r[0] = list; }
            @Override public void onError(Exception e) { r[0] = e; }
        };
    }

    private static Object movieCategories() {
        return load(r -> ContentManager.getInstance().getMovieCategories(new ContentManager.CategoryListCallback() {
            @Override public void onLoaded(List<MovieCategory> list) { r[0] = list; }
            @Override public void onError(Exception e) { r[0] = e; }
        }));
    }

    private static Object movies(int categoryId) {
        return load(r -> ContentManager.getInstance().getMovies(categoryId, new ContentManager.MovieListCallback() {
            @Override public void onLoaded(List<Movie> list) { r[0] = list; }
            @Override public void onError(Exception e) { r[0] = e; }
        }));
    }

    private static Object movieDetails(int categoryId, int movieId) {
        return load(r -> ContentManager.getInstance().getMovieDetails(categoryId, movieId, false, new ContentManager.MovieCallback() {
            @Override public void onLoaded(Movie movie) { r[0] = movie; }
            @Override public void onError(Exception e) { r[0] = e; }
        }));
    }

    private static Object seriesCategories() {
        return load(r -> ContentManager.getInstance().getSeriesCategories(new ContentManager.SeriesCategoryCallback() {
            @Override public void onLoaded(List<SeriesCategory> list) { r[0] = list; }
            @Override public void onError(Exception e) { r[0] = e; }
        }));
    }

    private static Object seriesOf(int categoryId) {
        return load(r -> ContentManager.getInstance().getSeriesByCategory(categoryId, new ContentManager.SeriesListCallback() {
            @Override public void onLoaded(List<Series> list) { r[0] = list; }
            @Override public void onError(Exception e) { r[0] = e; }
        }));
    }

    private static Object seriesDetails(int categoryId, int seriesId) {
        return load(r -> ContentManager.getInstance().getSeriesDetails(categoryId, seriesId, new ContentManager.SeriesCallback() {
            @Override public void onLoaded(Series series) { r[0] = series; }
            @Override public void onError(Exception e) { r[0] = e; }
        }));
    }

    /**
     * The cast checks only for List. If the load gave an exception, it throws ClassCastException
     * here, before any assertion.
     */
    @SuppressWarnings("unchecked")
    private static List<CachedItem> items(int type) {
        return (List<CachedItem>) load(r -> ContentManager.getInstance().getItemsFromDb(type, new ContentManager.DataCallback() {
            @Override public void onLoaded(List<CachedItem> list) { r[0] = list; }
            @Override public void onError(Exception e) { r[0] = e; }
        }));
    }

    /** Sends a request through ApiClient; gives what the callback got and the looper it ran on. */
    private static Object[] send(JSONObject request, boolean objectAnswer) {
        // r[0] holds the answer or error and r[1] the looper. The callbacks write r[1] before
        // r[0], so once waitFor sees r[0] the looper slot is already filled.
        Object[] r = new Object[2];
        if (objectAnswer) {
            ApiClient.getInstance().send(request, new ApiClient.ApiObjectCallback() {
                @Override public void onResponse(JSONObject res) { r[1] = Looper.myLooper(); r[0] = res; }
                @Override public void onError(NetworkError e) { r[1] = Looper.myLooper(); r[0] = e; }
            });
        } else {
            ApiClient.getInstance().send(request, new ApiClient.ApiCallback() {
                @Override public void onResponse(JSONArray res) { r[1] = Looper.myLooper(); r[0] = res; }
                @Override public void onError(NetworkError e) { r[1] = Looper.myLooper(); r[0] = e; }
            });
        }
        waitFor(() -> r[0] != null);
        return r;
    }
}
