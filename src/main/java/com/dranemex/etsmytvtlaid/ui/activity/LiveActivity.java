/*
 * Hosts one browsing screen for seven content modes chosen by the ACTIVITY_MODE intent extra: 1
 * live channels, 2 movies, 3 series, 4 music, 5 Holy Quran, 6 the mode titled by
 * R.string.txt_netflix, and 7 kids. onCreate binds views and creates the shared lists and adapters
 * once, then calls the mode's load...Categories method. That method clears every list, attaches
 * the right adapters to the recyclers and asks the ContentManager singleton for categories, and
 * its callback fills the category list and usually auto-loads one category's items. Category
 * clicks call the matching load...Items or loadChannels method, and item clicks start a player or
 * details activity. The search view fetches a mode's full list once into allChannels, allMovies or
 * allSeries, and filterList narrows the shown list from it; category id -5 stands for favorites
 * kept in FavoritesStore and read back by a per-mode type.
 */
package com.dranemex.etsmytvtlaid.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dranemex.etsmytvtlaid.AppPrefs;
import com.dranemex.etsmytvtlaid.R;
import com.dranemex.etsmytvtlaid.data.ContentManager;
import com.dranemex.etsmytvtlaid.data.FavoritesStore;
import com.dranemex.etsmytvtlaid.data.model.CachedItem;
import com.dranemex.etsmytvtlaid.data.model.Category;
import com.dranemex.etsmytvtlaid.data.model.Channel;
import com.dranemex.etsmytvtlaid.data.model.Movie;
import com.dranemex.etsmytvtlaid.data.model.MovieCategory;
import com.dranemex.etsmytvtlaid.data.model.Series;
import com.dranemex.etsmytvtlaid.data.model.SeriesCategory;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The inner adapters read the outer list fields on every call, so replacing a field (as the
 * loaders do with movies = new ArrayList<>(...)) and then calling notifyDataSetChanged is enough
 * to swap the shown data. Every list must therefore exist, as onCreate creates them, before any
 * adapter, click or callback touches it.
 */
public class LiveActivity extends AppCompatActivity {

    /**
     * Header with the current mode's title; onCreate sets it for modes 2 to 7, and the home button
     * resets it to txt_live_tv when it switches back to mode 1.
     */
    private TextView modeText;
    /**
     * Shows "<count> <label>" after a successful category load; the same view is reused for
     * channels, movies and series, and each load...Categories call blanks it.
     */
    private TextView channelsCountText;
    /**
     * Shows the title of the item last focused or clicked in any of the item grids.
     */
    private TextView channelTitleText;

    /**
     * Live mode shows liveHolder and every other mode shows vodHolder; each load...Categories call
     * makes one visible and the other INVISIBLE.
     */
    private FrameLayout liveHolder;
    private LinearLayout vodHolder;
    /**
     * Spinner overlays shown at the start of loads. Live callbacks hide categoriesLoader and
     * itemsLoader, while VOD callbacks hide vodLoader and vodItemsLoader.
     */
    private FrameLayout categoriesLoader;
    private FrameLayout itemsLoader;
    private FrameLayout vodLoader;
    private FrameLayout vodItemsLoader;
    /**
     * Inside liveHolder these two alternate between the category grid and the channel grid;
     * showingChannels tracks which one is up.
     */
    private FrameLayout categoriesListHolder;
    private FrameLayout channelsListHolder;
    /**
     * categoriesRecycler and channelsRecycler serve live mode. vodCategoriesRecycler and
     * vodItemsRecycler serve all other modes, with the movie adapters or the series adapters
     * attached per mode.
     */
    private RecyclerView categoriesRecycler;
    private RecyclerView vodCategoriesRecycler;
    private RecyclerView channelsRecycler;
    private RecyclerView vodItemsRecycler;
    private SearchView searchView;
    /**
     * Three-column grid for channels, kept as a field alongside the other layout managers that are
     * only created in onCreate.
     */
    private GridLayoutManager channelsLayoutManager;

    /**
     * One adapter per list, created once in onCreate and reattached to a recycler each time a
     * mode's categories load.
     */
    private CategoryAdapter categoriesAdapter;
    private ChannelAdapter channelsAdapter;
    private VodCategoryAdapter vodCategoriesAdapter;
    private MovieAdapter moviesAdapter;
    private SeriesCategoryAdapter seriesCategoriesAdapter;
    private SeriesAdapter seriesAdapter;

    /**
     * Live categories; after loadLiveCategories they begin with the -5 favorites and -1
     * all-channels pseudo entries, followed by the unlocked packages.
     */
    private List<Category> categories;
    /**
     * Channels shown in the live grid. A category load replaces the field, the favorites branch
     * refills it, and filterList rebuilds it from allChannels.
     */
    private List<Channel> channels;
    /**
     * Full channel list that is used only as the search source; it is fetched when empty and
     * emptied again by clearLists.
     */
    private List<Channel> allChannels;
    /**
     * Categories for the movie-like modes 2, 4, 5, 6 and 7, shown by VodCategoryAdapter.
     */
    private List<MovieCategory> vodCategories;
    private List<Movie> movies;
    /**
     * Search source shared by all movie-like modes. clearLists empties it on each mode load, so
     * the first search after a mode change fetches that mode's own full list.
     */
    private List<Movie> allMovies;
    /**
     * Series mode (3) keeps its own three lists, used by SeriesCategoryAdapter, SeriesAdapter and
     * the search.
     */
    private List<SeriesCategory> seriesCategories;
    private List<Series> series;
    private List<Series> allSeries;

    private ImageButton refreshButton;

    /**
     * Current content mode, read from ACTIVITY_MODE with default 1. Many switches branch on it, so
     * it must be set before the first load in onCreate.
     */
    private int mode = 1;
    /**
     * Last movie or series holder that gained focus; it is only assigned within this class.
     */
    private ItemViewHolder focusedHolder;

    /**
     * Category id of the last load for each kind, sent along with player and details intents.
     * filterList sets the one for the current mode to -1, the all-items id, whenever a search
     * filters.
     */
    private int channelCategoryId = 0;
    private int movieCategoryId = 0;
    private int seriesCategoryId = 0;

    /**
     * True while the channel grid replaces the category grid; onBackPressed uses it to step back
     * to categories instead of closing the screen.
     */
    private boolean showingChannels = false;

    /**
     * Opens PlayerActivity with the channel's index in the current channels list, its id and
     * channelCategoryId. That id is whatever the last category click or search set, for example -5
     * for favorites or -1 after a search.
     */
    private void startPlayer(int channelPos, int channelId) {
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("CATEGORY_ID", channelCategoryId);
        intent.putExtra("CHANNEL_ID", channelId);
        intent.putExtra("CHANNEL_POS", channelPos);
        startActivity(intent);
    }

    /**
     * Shows msg in a dialog from AppPrefs.showMessage under the localized error title.
     */
    private void showError(String msg) {
        AppPrefs.showMessage(this, getResources().getString(R.string.txt_error), msg);
    }

    /**
     * Switches the live area to the channel grid, sets showingChannels and shows the spinner, then
     * fills channels asynchronously. Both callbacks hide itemsLoader, so a failed request does not
     * leave the spinner up; on error the grid stays open with whatever channels held.
     */
    private void loadChannels(int categoryId) {
        categoriesListHolder.setVisibility(View.GONE);
        channelsListHolder.setVisibility(View.VISIBLE);
        showingChannels = true;
        itemsLoader.setVisibility(View.VISIBLE);

        // -5 is the favorites category, stored locally
        if (categoryId == -5) {
            // Cleared first because the favorites callback appends rows one by one onto this list.
            channels.clear();
            ContentManager.getInstance().getItemsFromDb(1, new ContentManager.DataCallback() {
                @Override
                public void onLoaded(List<CachedItem> items) {
                    for (CachedItem item : items) {
                        // Each cached type-1 row becomes a Channel holding its id, title, image
                        // and url; the -1, 0 and true arguments are the same for every favorite.
                        channels.add(new Channel(item.id, item.title, item.image, -1, item.url, 0, true));
                    }
                    channelsAdapter.notifyDataSetChanged();
                    itemsLoader.setVisibility(View.GONE);
                }

                @Override
                public void onError(Exception e) {
                    itemsLoader.setVisibility(View.GONE);
                }
            });
        } else {
            ContentManager.getInstance().getChannelsByCategory(categoryId, new ContentManager.ChannelListCallback() {
                @Override
                public void onLoaded(List<Channel> channelsArr) {
                    // The field is pointed at the returned list instead of being copied into.
                    // ChannelAdapter reads the field, so notifyDataSetChanged shows the new list.
                    channels = channelsArr;
                    // An empty category still opens the grid, with a short toast and a count of 0.
                    if (channelsArr.size() == 0) {
                        Toast.makeText(LiveActivity.this, "This category is empty.", Toast.LENGTH_SHORT).show();
                    }
                    // For 12 channels this reads "12 " followed by the txt_channels string.
                    channelsCountText.setText(channelsArr.size() + " " + getResources().getString(R.string.txt_channels));
                    channelsAdapter.notifyDataSetChanged();
                    itemsLoader.setVisibility(View.GONE);
                }

                @Override
                public void onError(Exception e) {
                    itemsLoader.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Rebuilds the shown list for the current mode from its full list, keeping entries whose
     * trimmed, lower-cased name or title contains the trimmed, lower-cased filter; a blank filter
     * restores the whole list. The search listeners call it only after filling allChannels,
     * allMovies or allSeries.
     */
    private void filterList(String filter) {
        switch (mode) {
            case 1:
                // -1 marks the shown channels as the all-channels view, so startPlayer then sends
                // category -1.
                channelCategoryId = -1;
                // A filter of only spaces counts as blank. Otherwise both sides are trimmed and
                // lowered, so "  News " matches "World News" because "news" is contained in "world
                // news".
                if (filter.trim().length() == 0) {
                    channels.clear();
                    channels.addAll(allChannels);
                }
                else {
                    channels.clear();
                    for (Channel c : allChannels) {
                        if (c.name.trim().toLowerCase().contains(filter.trim().toLowerCase())) {
                            channels.add(c);
                        }
                    }
                }
                channelsAdapter.notifyDataSetChanged();
                break;

            // Every movie-like mode shares movies, allMovies and moviesAdapter, so a single branch
            // serves all five.
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
                // -1 travels with openMovieDetails as the category of the filtered movies.
                movieCategoryId = -1;
                if (filter.trim().length() == 0) {
                    movies.clear();
                    movies.addAll(allMovies);
                }
                else {
                    movies.clear();
                    for (Movie m : allMovies) {
                        if (m.title.trim().toLowerCase().contains(filter.trim().toLowerCase())) {
                            movies.add(m);
                        }
                    }
                }
                moviesAdapter.notifyDataSetChanged();
                break;

            case 3:
                // Series searches set -1, which openSeriesDetails then sends.
                seriesCategoryId = -1;
                if (filter.trim().length() == 0) {
                    series.clear();
                    series.addAll(allSeries);
                }
                else {
                    series.clear();
                    for (Series s : allSeries) {
                        if (s.title.trim().toLowerCase().contains(filter.trim().toLowerCase())) {
                            series.add(s);
                        }
                    }
                }
                seriesAdapter.notifyDataSetChanged();
                break;

            // Any other mode value leaves all lists untouched.
            default:
                break;
        }
    }

    /**
     * Full list of the current music, Netflix or kids mode (category -1), which the search filters.
     */
    private void getAllMovies(ContentManager.MovieListCallback callback) {
        // Only modes 7 and 6 are tested; any other caller gets the music list, and the search
        // listeners reach this method only from modes 4, 6 and 7.
        if (mode == 7) {
            ContentManager.getInstance().getKidsMovies(-1, callback);
        } else if (mode == 6) {
            ContentManager.getInstance().getNetflixMovies(-1, callback);
        } else {
            ContentManager.getInstance().getMusicMovies(-1, callback);
        }
    }

    /**
     * Mode 5 items. Favorites come from cached type 5 and other ids from getQuranMovies. On
     * success no empty-category toast is shown, and a failure shows an error dialog.
     */
    private void loadQuranItems(int categoryId) {
        vodItemsLoader.setVisibility(View.VISIBLE);
        // -5 is the favorites entry that loadQuranCategories inserts at index 0.
        if (categoryId == -5) {
            movies.clear();
            ContentManager.getInstance().getItemsFromDb(5, new ContentManager.DataCallback() {
                @Override
                public void onLoaded(List<CachedItem> items) {
                    for (CachedItem item : items) {
                        // Favorites keep only id, title, image and url; the other Movie fields are
                        // filled with empty strings and zeros.
                        movies.add(new Movie(item.id, item.title, 0, item.image, item.url, "", "", "", 0.0, ""));
                    }
                    moviesAdapter.notifyDataSetChanged();
                    vodItemsLoader.setVisibility(View.GONE);
                }

                @Override
                public void onError(Exception e) {
                    vodItemsLoader.setVisibility(View.GONE);
                }
            });
        } else {
            ContentManager.getInstance().getQuranMovies(categoryId, new ContentManager.MovieListCallback() {
                @Override
                public void onLoaded(List<Movie> moviesArr) {
                    // Copied into a new list, so later clear or addAll calls on movies do not
                    // change the list that ContentManager handed back.
                    movies = new ArrayList<>(moviesArr);
                    moviesAdapter.notifyDataSetChanged();
                    // Recorded only on success, so openMovieDetails sends the category of the
                    // items actually shown.
                    movieCategoryId = categoryId;
                    vodItemsLoader.setVisibility(View.GONE);
                    channelsCountText.setText(moviesArr.size() + " " + getResources().getString(R.string.txt_movies));
                }

                @Override
                public void onError(Exception e) {
                    vodItemsLoader.setVisibility(View.GONE);
                    showError("No content in this category");
                }
            });
        }
    }

    /**
     * Mode 4 version of the same flow: cached type 4 for -5, getMusicMovies for real ids, plus a
     * toast when a category comes back empty.
     */
    private void loadMusicItems(int categoryId) {
        vodItemsLoader.setVisibility(View.VISIBLE);
        if (categoryId == -5) {
            movies.clear();
            ContentManager.getInstance().getItemsFromDb(4, new ContentManager.DataCallback() {
                @Override
                public void onLoaded(List<CachedItem> items) {
                    for (CachedItem item : items) {
                        movies.add(new Movie(item.id, item.title, 0, item.image, item.url, "", "", "", 0.0, ""));
                    }
                    moviesAdapter.notifyDataSetChanged();
                    vodItemsLoader.setVisibility(View.GONE);
                }

                @Override
                public void onError(Exception e) {
                    vodItemsLoader.setVisibility(View.GONE);
                }
            });
        } else {
            ContentManager.getInstance().getMusicMovies(categoryId, new ContentManager.MovieListCallback() {
                @Override
                public void onLoaded(List<Movie> moviesArr) {
                    movies = new ArrayList<>(moviesArr);
                    // The toast is added on top of the normal update; the count line then reads "0
                    // " followed by txt_movies.
                    if (moviesArr.size() == 0) {
                        Toast.makeText(LiveActivity.this, "This category is empty.", Toast.LENGTH_SHORT).show();
                    }
                    moviesAdapter.notifyDataSetChanged();
                    movieCategoryId = categoryId;
                    vodItemsLoader.setVisibility(View.GONE);
                    channelsCountText.setText(moviesArr.size() + " " + getResources().getString(R.string.txt_movies));
                }

                @Override
                public void onError(Exception e) {
                    vodItemsLoader.setVisibility(View.GONE);
                    showError("No content in this category");
                }
            });
        }
    }
    /**
     * Mode 7 items: cached type 6 for favorites and getKidsMovies for real categories, with the
     * same empty toast and count line as music.
     */
    private void loadKidsItems(int categoryId) {
        vodItemsLoader.setVisibility(View.VISIBLE);
        if (categoryId == -5) {
            movies.clear();
            ContentManager.getInstance().getItemsFromDb(6, new ContentManager.DataCallback() {
                @Override
                public void onLoaded(List<CachedItem> items) {
                    for (CachedItem item : items) {
                        movies.add(new Movie(item.id, item.title, 0, item.image, item.url, "", "", "", 0.0, ""));
                    }
                    moviesAdapter.notifyDataSetChanged();
                    vodItemsLoader.setVisibility(View.GONE);
                }

                @Override
                public void onError(Exception e) {
                    vodItemsLoader.setVisibility(View.GONE);
                }
            });
        } else {
            ContentManager.getInstance().getKidsMovies(categoryId, new ContentManager.MovieListCallback() {
                @Override
                public void onLoaded(List<Movie> moviesArr) {
                    movies = new ArrayList<>(moviesArr);
                    if (moviesArr.size() == 0) {
                        Toast.makeText(LiveActivity.this, "This category is empty.", Toast.LENGTH_SHORT).show();
                    }
                    moviesAdapter.notifyDataSetChanged();
                    movieCategoryId = categoryId;
                    vodItemsLoader.setVisibility(View.GONE);
                    channelsCountText.setText(moviesArr.size() + " " + getResources().getString(R.string.txt_movies));
                }

                @Override
                public void onError(Exception e) {
                    vodItemsLoader.setVisibility(View.GONE);
                    showError("No content in this category");
                }
            });
        }
    }

    /**
     * Items for mode 6. The favorites branch reads cached type 2, the type toggleFavorite stores
     * in mode 6.
     */
    private void loadNetflixItems(int categoryId) {
        // The spinner covers the item grid until one of the two callbacks hides it.
        vodItemsLoader.setVisibility(View.VISIBLE);
        if (categoryId == -5) {
            movies.clear();
            ContentManager.getInstance().getItemsFromDb(2, new ContentManager.DataCallback() {
                @Override
                public void onLoaded(List<CachedItem> items) {
                    for (CachedItem item : items) {
                        movies.add(new Movie(item.id, item.title, 0, item.image, item.url, "", "", "", 0.0, ""));
                    }
                    moviesAdapter.notifyDataSetChanged();
                    vodItemsLoader.setVisibility(View.GONE);
                }

                @Override
                public void onError(Exception e) {
                    vodItemsLoader.setVisibility(View.GONE);
                }
            });
        } else {
            // No empty-category toast here; an empty result simply shows a count of 0.
            ContentManager.getInstance().getNetflixMovies(categoryId, new ContentManager.MovieListCallback() {
                @Override
                public void onLoaded(List<Movie> moviesArr) {
                    movies = new ArrayList<>(moviesArr);
                    moviesAdapter.notifyDataSetChanged();
                    movieCategoryId = categoryId;
                    vodItemsLoader.setVisibility(View.GONE);
                    channelsCountText.setText(moviesArr.size() + " " + getResources().getString(R.string.txt_movies));
                }

                @Override
                public void onError(Exception e) {
                    vodItemsLoader.setVisibility(View.GONE);
                    showError("No content in this category");
                }
            });
        }
    }

    /**
     * Mode 2 items. The favorites branch reads cached type 2, the same type favoriteType gives
     * modes 2 and 6, and the real branch uses getMovies with an empty-category toast.
     */
    private void loadMovieItems(int categoryId) {
        vodItemsLoader.setVisibility(View.VISIBLE);
        if (categoryId == -5) {
            movies.clear();
            ContentManager.getInstance().getItemsFromDb(2, new ContentManager.DataCallback() {
                @Override
                public void onLoaded(List<CachedItem> items) {
                    for (CachedItem item : items) {
                        movies.add(new Movie(item.id, item.title, 0, item.image, item.url, "", "", "", 0.0, ""));
                    }
                    // ContentManager's Favorites entry (the first category) holds them, so their
                    // details are found under -5.
                    vodCategories.get(0).movies = new ArrayList<>(movies);
                    // Only this favorites branch updates movieCategoryId; the favorites branches
                    // of the other movie loaders leave the previous id in place.
                    movieCategoryId = categoryId;
                    moviesAdapter.notifyDataSetChanged();
                    vodItemsLoader.setVisibility(View.GONE);
                }

                @Override
                public void onError(Exception e) {
                    vodItemsLoader.setVisibility(View.GONE);
                }
            });
        } else {
            ContentManager.getInstance().getMovies(categoryId, new ContentManager.MovieListCallback() {
                @Override
                public void onLoaded(List<Movie> moviesArr) {
                    // Copied so the category list from ContentManager stays separate from the
                    // shown list that filterList rewrites.
                    movies = new ArrayList<>(moviesArr);
                    if (moviesArr.size() == 0) {
                        Toast.makeText(LiveActivity.this, "This category is empty.", Toast.LENGTH_SHORT).show();
                    }
                    moviesAdapter.notifyDataSetChanged();
                    movieCategoryId = categoryId;
                    vodItemsLoader.setVisibility(View.GONE);
                    channelsCountText.setText(moviesArr.size() + " " + getResources().getString(R.string.txt_movies));
                }

                @Override
                public void onError(Exception e) {
                    vodItemsLoader.setVisibility(View.GONE);
                    showError("No movies in this category");
                }
            });
        }
    }

    /**
     * Mode 3 items. Favorites from cached type 3 become Series objects, with a null last argument,
     * and other ids go through getSeriesByCategory. The success path refills the existing series
     * list with clear and addAll instead of replacing the field.
     */
    private void loadSeriesItems(int categoryId) {
        vodItemsLoader.setVisibility(View.VISIBLE);
        if (categoryId == -5) {
            // Cleared up front because the favorites callback only appends.
            series.clear();
            ContentManager.getInstance().getItemsFromDb(3, new ContentManager.DataCallback() {
                @Override
                public void onLoaded(List<CachedItem> items) {
                    for (CachedItem item : items) {
                        series.add(new Series(item.id, item.title, 0, item.image, "", "", 0.0, "", null));
                    }
                    seriesAdapter.notifyDataSetChanged();
                    vodItemsLoader.setVisibility(View.GONE);
                }

                @Override
                public void onError(Exception e) {
                    vodItemsLoader.setVisibility(View.GONE);
                }
            });
        }
        else {
            ContentManager.getInstance().getSeriesByCategory(categoryId, new ContentManager.SeriesListCallback() {
                @Override
                public void onLoaded(List<Series> seriesArr) {
                    series.clear();
                    series.addAll(seriesArr);
                    if (seriesArr.size() == 0) {
                        Toast.makeText(LiveActivity.this, "This category is empty.", Toast.LENGTH_SHORT).show();
                    }
                    seriesAdapter.notifyDataSetChanged();
                    // Recorded on success so openSeriesDetails sends the category of the shown
                    // series.
                    seriesCategoryId = categoryId;
                    vodItemsLoader.setVisibility(View.GONE);
                    // For 8 series this reads "8 " followed by the txt_series string.
                    channelsCountText.setText(seriesArr.size() + " " + getResources().getString(R.string.txt_series));
                }

                @Override
                public void onError(Exception e) {
                    vodItemsLoader.setVisibility(View.GONE);
                    showError("No series in this category");
                }
            });
        }
    }

    /**
     * Passes the movie id, the last loaded or searched movie category (-1 after a search, -5 after
     * mode 2 favorites) and a boolean extra that is true only in mode 6.
     */
    private void openMovieDetails(int movieId) {
        Intent intent = new Intent(this, MovieDetailsActivity.class);
        intent.putExtra("MOVIE_ID", movieId);
        intent.putExtra("MOVIE_CATEGORY_ID", movieCategoryId);
        intent.putExtra("IS_NETFLIX", mode == 6);
        startActivity(intent);
    }

    /**
     * Passes the series id together with seriesCategoryId, which is -1 after a search.
     */
    private void openSeriesDetails(int seriesId) {
        Intent intent = new Intent(this, SeriesDetailsActivity.class);
        intent.putExtra("SERIES_ID", seriesId);
        intent.putExtra("SERIES_CATEGORY_ID", seriesCategoryId);
        startActivity(intent);
    }

    /**
     * Resets the screen to live mode: category grid shown, VOD area hidden, all lists cleared and
     * both live adapters reattached. It then requests packages with false as the last argument,
     * where refreshPackages passes true; the callback keeps only unlocked packages and puts the
     * two pseudo categories first.
     */
    private void loadLiveCategories() {
        channelsListHolder.setVisibility(View.GONE);
        categoriesListHolder.setVisibility(View.VISIBLE);
        vodHolder.setVisibility(View.INVISIBLE);
        liveHolder.setVisibility(View.VISIBLE);
        // Clearing before the request means the callback's add calls build on an empty categories
        // list.
        clearLists();
        channelsCountText.setText("");
        itemsLoader.setVisibility(View.VISIBLE);
        categoriesLoader.setVisibility(View.VISIBLE);

        categoriesRecycler.setAdapter(categoriesAdapter);
        channelsRecycler.setAdapter(channelsAdapter);

        ContentManager.getInstance().getPackages(new ContentManager.PackageListCallback() {
            @Override
            public void onLoaded(List<Category> items) {
                Log.i("CATEGORIES SIZE", "" + items.size());
                // Each package id is checked against the stored locked set, and locked packages
                // are skipped.
                for (Category item : items) {
                    if (!isPackageLocked(item.id)) {
                        categories.add(item);
                    }
                }
                // pseudo categories: -1 lists all channels, -5 the favorites
                categories.add(0, new Category(-1, getResources().getString(R.string.txt_all_channels), "", 0, 0,0, null));
                // Inserted second at index 0, so -5 ends up first and -1 second: packages [A, B]
                // become [-5, -1, A, B].
                categories.add(0, new Category(-5, getResources().getString(R.string.txt_favorites), "", 0, 0,0, null));
                categoriesAdapter.notifyDataSetChanged();
                categoriesLoader.setVisibility(View.GONE);
                // After the two inserts index 1 is the -1 entry, so this sets channelCategoryId to
                // -1 until a category is clicked.
                channelCategoryId = categories.get(1).id;
            }

            @Override
            public void onError(Exception e) {
                categoriesLoader.setVisibility(View.GONE);
                // Concatenating with "" turns a null exception message into the text "null" rather
                // than passing null.
                showError(""+e.getMessage());
            }
        }, false);
    }

    /**
     * Compares the id's decimal text with each entry of the SP_VAR_LOCKED_PACKAGES_SET string set,
     * so id 12 is locked when the set holds "12". A missing key yields the empty default, meaning
     * nothing is locked; the set is read again on every call, once per package.
     */
    private boolean isPackageLocked(int id) {
        Set<String> set = AppPrefs.getPrefs(this).getStringSet("SP_VAR_LOCKED_PACKAGES_SET", new HashSet<>());
        for (String s : set) {
            if (s.equals(""+id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Switches to the VOD area, attaches the category and movie adapters and fetches mode 5
     * categories. The favorites entry goes in at index 0 after the copy, so each server category
     * sits one position later in vodCategories.
     */
    private void loadQuranCategories() {
        liveHolder.setVisibility(View.INVISIBLE);
        vodHolder.setVisibility(View.VISIBLE);
        clearLists();
        channelsCountText.setText("");
        itemsLoader.setVisibility(View.VISIBLE);
        categoriesLoader.setVisibility(View.VISIBLE);

        vodCategoriesRecycler.setAdapter(vodCategoriesAdapter);
        vodItemsRecycler.setAdapter(moviesAdapter);

        ContentManager.getInstance().getQuranCategories(new ContentManager.CategoryListCallback() {
            @Override
            public void onLoaded(List<MovieCategory> vodCategoriesArr) {
                vodCategories.clear();
                vodCategories.addAll(vodCategoriesArr);
                vodCategories.add(0, new MovieCategory(-5, getResources().getString(R.string.txt_favorites), "", 0, 0, null));
                vodCategoriesAdapter.notifyDataSetChanged();
                vodLoader.setVisibility(View.GONE);
                // The auto-load indexes the server list, not vodCategories: with server list [a,
                // b, c], get(2) is c, shown at position 3 behind favorites. Fewer than three
                // categories means no items load until a click.
                if (vodCategoriesArr.size() > 2) {
                    loadQuranItems(vodCategoriesArr.get(2).id);
                }
            }

            @Override
            public void onError(Exception e) {
                vodLoader.setVisibility(View.GONE);
                showError(""+e.getMessage());
            }
        });
    }

    /**
     * Music version of the category flow; it adds the favorites entry and auto-loads server index
     * 1 when at least two categories exist.
     */
    private void loadMusicCategories() {
        liveHolder.setVisibility(View.INVISIBLE);
        vodHolder.setVisibility(View.VISIBLE);
        clearLists();
        channelsCountText.setText("");
        itemsLoader.setVisibility(View.VISIBLE);
        categoriesLoader.setVisibility(View.VISIBLE);

        vodCategoriesRecycler.setAdapter(vodCategoriesAdapter);
        vodItemsRecycler.setAdapter(moviesAdapter);

        ContentManager.getInstance().getMusicCategories(new ContentManager.CategoryListCallback() {
            @Override
            public void onLoaded(List<MovieCategory> vodCategoriesArr) {
                Log.e("SIZE", vodCategoriesArr.size()+" Size");
                vodCategories.clear();
                vodCategories.addAll(vodCategoriesArr);
                vodCategories.add(0, new MovieCategory(-5, getResources().getString(R.string.txt_favorites), "", 0, 0, null));
                vodCategoriesAdapter.notifyDataSetChanged();
                vodLoader.setVisibility(View.GONE);
                // With server list [a, b], b loads; it is shown at position 2 behind favorites.
                if (vodCategoriesArr.size() > 1) {
                    loadMusicItems(vodCategoriesArr.get(1).id);
                }
            }

            @Override
            public void onError(Exception e) {
                vodLoader.setVisibility(View.GONE);
                showError(""+e.getMessage());
            }
        });
    }

    /**
     * Kids version of the category flow; it adds the favorites entry and auto-loads the first
     * server category, shown at position 1.
     */
    private void loadKidsCategories() {
        liveHolder.setVisibility(View.INVISIBLE);
        vodHolder.setVisibility(View.VISIBLE);
        clearLists();
        channelsCountText.setText("");
        itemsLoader.setVisibility(View.VISIBLE);
        categoriesLoader.setVisibility(View.VISIBLE);

        vodCategoriesRecycler.setAdapter(vodCategoriesAdapter);
        vodItemsRecycler.setAdapter(moviesAdapter);

        ContentManager.getInstance().getKidsCategories(new ContentManager.CategoryListCallback() {
            @Override
            public void onLoaded(List<MovieCategory> vodCategoriesArr) {
                Log.e("SIZE", vodCategoriesArr.size()+" Size");
                vodCategories.clear();
                vodCategories.addAll(vodCategoriesArr);
                vodCategories.add(0, new MovieCategory(-5, getResources().getString(R.string.txt_favorites), "", 0, 0, null));
                vodCategoriesAdapter.notifyDataSetChanged();
                vodLoader.setVisibility(View.GONE);
                if (vodCategoriesArr.size() > 0) {
                    loadKidsItems(vodCategoriesArr.get(0).id);
                }
            }

            @Override
            public void onError(Exception e) {
                vodLoader.setVisibility(View.GONE);
                showError(""+e.getMessage());
            }
        });
    }

    /**
     * Mode 6 categories. No favorites entry is inserted here, so a -5 row appears only if the
     * server list holds one; index 0 auto-loads when the list is not empty.
     */
    private void loadNetflixCategories() {
        liveHolder.setVisibility(View.INVISIBLE);
        vodHolder.setVisibility(View.VISIBLE);
        clearLists();
        channelsCountText.setText("");
        itemsLoader.setVisibility(View.VISIBLE);
        categoriesLoader.setVisibility(View.VISIBLE);

        vodCategoriesRecycler.setAdapter(vodCategoriesAdapter);
        vodItemsRecycler.setAdapter(moviesAdapter);

        ContentManager.getInstance().getNetflixCategories(new ContentManager.CategoryListCallback() {
            @Override
            public void onLoaded(List<MovieCategory> vodCategoriesArr) {
                Log.e("SIZE", vodCategoriesArr.size()+" Size");
                vodCategories.clear();
                vodCategories.addAll(vodCategoriesArr);
                vodCategoriesAdapter.notifyDataSetChanged();
                vodLoader.setVisibility(View.GONE);
                if (vodCategoriesArr.size() > 0) {
                    loadNetflixItems(vodCategoriesArr.get(0).id);
                }
            }

            @Override
            public void onError(Exception e) {
                vodLoader.setVisibility(View.GONE);
                showError(""+e.getMessage());
            }
        });
    }

    /**
     * Mode 2 categories, also without an inserted favorites entry; the favorites branch of
     * loadMovieItems writes into vodCategories.get(0). Server index 2 auto-loads when three or
     * more categories exist.
     */
    private void loadMovieCategories() {
        liveHolder.setVisibility(View.INVISIBLE);
        vodHolder.setVisibility(View.VISIBLE);
        clearLists();
        channelsCountText.setText("");
        itemsLoader.setVisibility(View.VISIBLE);
        categoriesLoader.setVisibility(View.VISIBLE);

        vodCategoriesRecycler.setAdapter(vodCategoriesAdapter);
        vodItemsRecycler.setAdapter(moviesAdapter);

        ContentManager.getInstance().getMovieCategories(new ContentManager.CategoryListCallback() {
            @Override
            public void onLoaded(List<MovieCategory> vodCategoriesArr) {
                vodCategories.clear();
                vodCategories.addAll(vodCategoriesArr);
                vodCategoriesAdapter.notifyDataSetChanged();
                vodLoader.setVisibility(View.GONE);
                // With five server categories the third one, index 2, loads; with two categories
                // nothing loads.
                if (vodCategoriesArr.size() > 2) {
                    loadMovieItems(vodCategoriesArr.get(2).id);
                }
            }

            @Override
            public void onError(Exception e) {
                vodLoader.setVisibility(View.GONE);
                showError(""+e.getMessage());
            }
        });
    }

    /**
     * Series categories use their own adapters on the same two recyclers. The first item load
     * uses index 1, and only when there are at least two categories.
     */
    private void loadSeriesCategories() {
        // Same visibility and clearing steps as the movie-like modes, so the series lists start
        // empty.
        liveHolder.setVisibility(View.INVISIBLE);
        vodHolder.setVisibility(View.VISIBLE);
        clearLists();
        channelsCountText.setText("");
        itemsLoader.setVisibility(View.VISIBLE);
        categoriesLoader.setVisibility(View.VISIBLE);

        // The series adapters read seriesCategories and series, so in this mode the movie lists
        // stay empty and the VOD recyclers show only series rows.
        vodCategoriesRecycler.setAdapter(seriesCategoriesAdapter);
        vodItemsRecycler.setAdapter(seriesAdapter);

        ContentManager.getInstance().getSeriesCategories(new ContentManager.SeriesCategoryCallback() {
            @Override
            public void onLoaded(List<SeriesCategory> categoriesArr) {
                seriesCategories.clear();
                seriesCategories.addAll(categoriesArr);
                seriesCategoriesAdapter.notifyDataSetChanged();
                vodLoader.setVisibility(View.GONE);
                // With server list [a, b, c], b is loaded, as positions here match the server list
                // because no favorites entry is inserted.
                if (categoriesArr.size() > 1) {
                    loadSeriesItems(categoriesArr.get(1).id);
                }
            }

            @Override
            public void onError(Exception e) {
                vodLoader.setVisibility(View.GONE);
                showError(""+e.getMessage());
            }
        });
    }

    /**
     * Asks for confirmation, then wipes the stored categories and channels through FavoritesStore
     * and requests packages with true. On success it reruns loadLiveCategories, which requests
     * packages again with false, and shows a toast; the negative button does nothing.
     */
    private void refreshPackages() {
        AppPrefs.showConfirm(this, getResources().getString(R.string.txt_refresh_packages),
                getResources().getString(R.string.txt_refresh_packages_desc),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(LiveActivity.this, R.string.txt_updating_packages, Toast.LENGTH_SHORT).show();
                        // The store is cleared before the request is sent, so a failed refresh
                        // leaves it empty and only the failure toast is shown.
                        FavoritesStore db = new FavoritesStore(LiveActivity.this);
                        db.clearCategories();
                        db.clearChannels();
                        ContentManager.getInstance().getPackages(new ContentManager.PackageListCallback() {
                            @Override
                            public void onLoaded(List<Category> items) {
                                loadLiveCategories();
                                Toast.makeText(LiveActivity.this, R.string.txt_packages_updated_successfully,
                                        Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onError(Exception e) {
                                Toast.makeText(LiveActivity.this, R.string.txt_packages_updated_failed,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }, true);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
    }

    /**
     * Empties all nine lists in place. Adapters keep reading the same fields, so each mode load
     * starts from empty lists, including the three search caches.
     */
    private void clearLists() {
        categories.clear();
        channels.clear();
        vodCategories.clear();
        movies.clear();
        seriesCategories.clear();
        series.clear();
        allChannels.clear();
        allMovies.clear();
        allSeries.clear();
    }

    @Override
    public void onBackPressed() {
        // First back press returns from channels to categories; a second one, with showingChannels
        // false, takes the default path and leaves the activity.
        if (showingChannels) {
            channelsListHolder.setVisibility(View.GONE);
            categoriesListHolder.setVisibility(View.VISIBLE);
            showingChannels = false;
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Sets everything up in a fixed order: views, lists, adapters, layout managers, mode,
     * listeners and finally the first load. Lists must exist before the adapters and loads use
     * them, and mode before the load switch reads it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);

        refreshButton = findViewById(R.id.btn_refresh);
        searchView = findViewById(R.id.search_view);
        modeText = findViewById(R.id.txt_mode);
        channelsCountText = findViewById(R.id.txt_channels_count);
        channelTitleText = findViewById(R.id.txt_channel_title);
        categoriesLoader = findViewById(R.id.categories_loader);
        itemsLoader = findViewById(R.id.items_loader);
        vodLoader = findViewById(R.id.vod_loader);
        vodItemsLoader = findViewById(R.id.vod_items_loader);
        liveHolder = findViewById(R.id.live_holder);
        categoriesListHolder = findViewById(R.id.categories_list_holder);
        channelsListHolder = findViewById(R.id.channels_list_holder);
        vodHolder = findViewById(R.id.vod_holder);
        categoriesRecycler = findViewById(R.id.rv_categories);
        vodCategoriesRecycler = findViewById(R.id.rv_categories_vod);
        channelsRecycler = findViewById(R.id.rv_channels);
        vodItemsRecycler = findViewById(R.id.rv_items_vod);

        // Created once here; later code only clears, refills or replaces these fields and never
        // sets them to null.
        categories = new ArrayList<>();
        channels = new ArrayList<>();
        allChannels = new ArrayList<>();
        vodCategories = new ArrayList<>();
        movies = new ArrayList<>();
        allMovies = new ArrayList<>();
        seriesCategories = new ArrayList<>();
        series = new ArrayList<>();
        allSeries = new ArrayList<>();

        categoriesAdapter = new CategoryAdapter();
        channelsAdapter = new ChannelAdapter();
        vodCategoriesAdapter = new VodCategoryAdapter();
        moviesAdapter = new MovieAdapter();
        seriesCategoriesAdapter = new SeriesCategoryAdapter();
        seriesAdapter = new SeriesAdapter();

        // Live categories use 2 columns, channels 3 and VOD items 4, while VOD categories form a
        // vertical list.
        categoriesRecycler.setLayoutManager(new GridLayoutManager(this, 2));
        vodCategoriesRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        channelsLayoutManager = new GridLayoutManager(this, 3);
        channelsRecycler.setLayoutManager(channelsLayoutManager);
        vodItemsRecycler.setLayoutManager(new GridLayoutManager(this, 4));

        // A missing extra gives mode 1; a value outside 1 to 7 matches no case in the final
        // switch, so nothing loads.
        mode = getIntent().getIntExtra("ACTIVITY_MODE", 1);

        // Package refresh only concerns live categories, so the button is hidden in every other
        // mode.
        if (mode != 1) {
            refreshButton.setVisibility(View.GONE);
        }

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshPackages();
            }
        });
        // Submit and text change run identical logic: if the mode's full list is empty, fetch it,
        // store it and then filter; otherwise filter at once. While the list is still empty, each
        // call starts its own fetch, and each callback filters with the text captured at that
        // call.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String newText) {
                switch (mode) {
                    case 1:
                        // An empty allChannels means it has not been fetched since the last
                        // clearLists; getChannels gets false, as in loadLiveCategories.
                        if (allChannels.size() == 0) {
                            ContentManager.getInstance().getChannels(new ContentManager.ChannelListCallback() {
                                @Override
                                public void onLoaded(List<Channel> items) {
                                    allChannels.clear();
                                    allChannels.addAll(items);
                                    filterList(newText);
                                }

                                @Override
                                public void onError(Exception e) {

                                }
                            }, false);
                        }
                        else {
                            filterList(newText);
                        }
                        break;

                    // music, Netflix and kids each search their own full list
                    case 4:
                    case 6:
                    case 7:
                        // Modes 4, 6 and 7 fetch through getAllMovies, which chooses the endpoint
                        // by mode with category -1.
                        if (allMovies.size() == 0) {
                            getAllMovies(new ContentManager.MovieListCallback() {
                                @Override
                                public void onLoaded(List<Movie> items) {
                                    allMovies.clear();
                                    allMovies.addAll(items);
                                    filterList(newText);
                                }

                                @Override
                                public void onError(Exception e) {

                                }
                            });
                        }
                        else {
                            filterList(newText);
                        }
                        break;

                    case 5:
                        // Mode 5 fetches its full list with getQuranMovies(-1).
                        if (allMovies.size() == 0) {
                            ContentManager.getInstance().getQuranMovies(-1, new ContentManager.MovieListCallback() {
                                @Override
                                public void onLoaded(List<Movie> items) {
                                    allMovies.clear();
                                    allMovies.addAll(items);
                                    filterList(newText);
                                }

                                @Override
                                public void onError(Exception e) {

                                }
                            });
                        }
                        else {
                            filterList(newText);
                        }
                        break;

                    case 2:
                        // Mode 2 fetches all movies with getMovies(-1).
                        if (allMovies.size() == 0) {
                            ContentManager.getInstance().getMovies(-1, new ContentManager.MovieListCallback() {
                                @Override
                                public void onLoaded(List<Movie> items) {
                                    allMovies.clear();
                                    allMovies.addAll(items);
                                    filterList(newText);
                                }

                                @Override
                                public void onError(Exception e) {

                                }
                            });
                        }
                        else {
                            filterList(newText);
                        }
                        break;

                    case 3:
                        // Series use getSeriesByCategory with -1 for the full list.
                        if (allSeries.size() == 0) {
                            ContentManager.getInstance().getSeriesByCategory(-1, new ContentManager.SeriesListCallback() {
                                @Override
                                public void onLoaded(List<Series> items) {
                                    allSeries.clear();
                                    allSeries.addAll(items);
                                    filterList(newText);
                                }

                                @Override
                                public void onError(Exception e) {

                                }
                            });
                        }
                        else {
                            filterList(newText);
                        }
                        break;
                }
                // Returning true tells SearchView the query was handled, so it runs no default
                // submit action.
                return true;
            }

            @Override
            public boolean onQueryTextChange(final String newText) {
                // Mirrors onQueryTextSubmit case for case, so filtering follows each keystroke.
                switch (mode) {
                    case 1:
                        if (allChannels.size() == 0) {
                            ContentManager.getInstance().getChannels(new ContentManager.ChannelListCallback() {
                                @Override
                                public void onLoaded(List<Channel> items) {
                                    allChannels.clear();
                                    allChannels.addAll(items);
                                    filterList(newText);
                                }

                                @Override
                                public void onError(Exception e) {

                                }
                            }, false);
                        }
                        else {
                            filterList(newText);
                        }
                        break;

                    // music, Netflix and kids each search their own full list
                    case 4:
                    case 6:
                    case 7:
                        if (allMovies.size() == 0) {
                            getAllMovies(new ContentManager.MovieListCallback() {
                                @Override
                                public void onLoaded(List<Movie> items) {
                                    allMovies.clear();
                                    allMovies.addAll(items);
                                    filterList(newText);
                                }

                                @Override
                                public void onError(Exception e) {

                                }
                            });
                        }
                        else {
                            filterList(newText);
                        }
                        break;

                    case 5:
                        if (allMovies.size() == 0) {
                            ContentManager.getInstance().getQuranMovies(-1, new ContentManager.MovieListCallback() {
                                @Override
                                public void onLoaded(List<Movie> items) {
                                    allMovies.clear();
                                    allMovies.addAll(items);
                                    filterList(newText);
                                }

                                @Override
                                public void onError(Exception e) {

                                }
                            });
                        }
                        else {
                            filterList(newText);
                        }
                        break;

                    case 2:
                        if (allMovies.size() == 0) {
                            ContentManager.getInstance().getMovies(-1, new ContentManager.MovieListCallback() {
                                @Override
                                public void onLoaded(List<Movie> items) {
                                    allMovies.clear();
                                    allMovies.addAll(items);
                                    filterList(newText);
                                }

                                @Override
                                public void onError(Exception e) {

                                }
                            });
                        }
                        else {
                            filterList(newText);
                        }
                        break;

                    case 3:
                        if (allSeries.size() == 0) {
                            ContentManager.getInstance().getSeriesByCategory(-1, new ContentManager.SeriesListCallback() {
                                @Override
                                public void onLoaded(List<Series> items) {
                                    allSeries.clear();
                                    allSeries.addAll(items);
                                    filterList(newText);
                                }

                                @Override
                                public void onError(Exception e) {

                                }
                            });
                        }
                        else {
                            filterList(newText);
                        }
                        break;
                }
                return true;
            }
        });

        // Modes 2 to 7 first set the header text and then load their categories; mode 1 loads
        // without setting a title here.
        switch (mode) {
            case 1:
                loadLiveCategories();
                break;

            case 6:
                modeText.setText(R.string.txt_netflix);
                loadNetflixCategories();
                break;

            case 2:
                modeText.setText(R.string.txt_movies);
                loadMovieCategories();
                break;

            case 7:
                modeText.setText(R.string.txt_kids);
                loadKidsCategories();
                break;

            case 3:
                modeText.setText(R.string.txt_series);
                loadSeriesCategories();
                break;

            case 4:
                modeText.setText(R.string.txt_music);
                loadMusicCategories();
                break;

            case 5:
                modeText.setText(R.string.txt_holy_quran);
                loadQuranCategories();
                break;
        }

    }

    /**
     * The home button in any VOD mode switches this same activity to live mode instead of leaving;
     * in mode 1 it falls through to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (mode != 1) {
                    mode = 1;
                    modeText.setText(R.string.txt_live_tv);
                    loadLiveCategories();
                    return true;
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shared base of the channel, movie and series holders, so focusedHolder can hold any of them.
     */
    public abstract class ItemViewHolder extends RecyclerView.ViewHolder {

        public ItemViewHolder(final View itemView) {
            super(itemView);
        }
    }


    /**
     * Adapter for the live category grid over categories; onCreateViewHolder and onBindViewHolder
     * only delegate to the typed helpers.
     */
    class CategoryAdapter extends RecyclerView.Adapter {

        public CategoryViewHolder createCategoryHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.list_item_categories_new, parent, false);

            return new CategoryViewHolder(view);
        }

        public void bindCategoryHolder(CategoryViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createCategoryHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindCategoryHolder((CategoryViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }
    }

    /**
     * Holder for a live category tile. position is saved at bind time and used by the click, so
     * the click acts on whichever category is at that index of categories at that time.
     */
    class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private LinearLayout holder;
        private ImageView image;
        private TextView titleText;

        private int position;

        public CategoryViewHolder(@NonNull View itemView) {
            super(itemView);
            holder = itemView.findViewById(R.id.holder);
            image = itemView.findViewById(R.id.image);
            titleText = itemView.findViewById(R.id.txt_title);

            holder.setOnClickListener(this);
        }

        public void bind(int position) {
            this.position = position;
            Category item = categories.get(position);

            // The two pseudo categories use bundled icons, and real ones load their icon URL with
            // Picasso.
            if (item.id == -5) {
                image.setImageResource(R.drawable.ic_favorites_list);
            }
            else if (item.id == -1) {
                image.setImageResource(R.drawable.ic_planet);
            }
            else {
                if (item.icon != null && item.icon.length() > 0) {
                    Picasso.get().load(item.icon).into(image);
                } else {
                    // Cancelling before clearing stops an earlier load for this recycled view from
                    // filling the image afterwards.
                    Picasso.get().cancelRequest(image);
                    image.setImageResource(0);
                }
            }
            // An empty or null name clears the text, so a recycled tile does not keep the previous
            // name.
            if (item.name != null && item.name.length() > 0) {
                titleText.setText(item.name);
            } else {
                titleText.setText("");
            }
        }

        @Override
        public void onClick(View view) {
            // Stored before loading so startPlayer later sends this category.
            channelCategoryId = categories.get(position).id;
            loadChannels(channelCategoryId);
        }
    }

    /**
     * Adapter for the live channel grid over channels, with the same delegation pattern as
     * CategoryAdapter.
     */
    class ChannelAdapter extends RecyclerView.Adapter {

        public ChannelViewHolder createChannelHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.list_item_channels_new, parent, false);

            return new ChannelViewHolder(view);
        }

        public void bindChannelHolder(ChannelViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createChannelHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindChannelHolder((ChannelViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return channels.size();
        }
    }

    /**
     * Holder for a channel tile; a click sets the title line and starts the player for that
     * position.
     */
    class ChannelViewHolder extends ItemViewHolder implements View.OnClickListener{
        private LinearLayout holder;
        private ImageView image;
        private TextView titleText;

        private int position;
        private boolean selected;

        public ChannelViewHolder(@NonNull View itemView) {
            super(itemView);
            holder = itemView.findViewById(R.id.holder);
            image = itemView.findViewById(R.id.image);
            titleText = itemView.findViewById(R.id.txt_title);

            holder.setOnClickListener(this);

        }

        public void bind(int position) {
            selected = false;
            this.position = position;
            Channel item = channels.get(position);

            // The "" prefix shows a null name as the text "null".
            titleText.setText("" + item.name);
            if (item.icon != null && item.icon.length() > 0) {
                Picasso.get().load(item.icon).into(image);
            } else {
                Picasso.get().cancelRequest(image);
                image.setImageResource(0);
            }
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.holder) {
                channelTitleText.setText(channels.get(position).name);
                // Sends the index into the current channels list, which after a search or a
                // favorites load is ordered differently from the category.
                startPlayer(position, channels.get(position).id);
            }
        }
    }

    /**
     * Adapter for VOD category rows over vodCategories, shared by modes 2, 4, 5, 6 and 7.
     */
    class VodCategoryAdapter extends RecyclerView.Adapter {

        public VodCategoryViewHolder createVodCategoryHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.list_item_categories_h, parent, false);

            return new VodCategoryViewHolder(view);
        }

        public void bindVodCategoryHolder(VodCategoryViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createVodCategoryHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindVodCategoryHolder((VodCategoryViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return vodCategories.size();
        }
    }

    /**
     * Holder for a VOD category row; it shows the favorites icon for -5 and dispatches clicks by
     * mode.
     */
    class VodCategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private LinearLayout holder;
        private ImageView image;
        private TextView titleText;

        private int position;

        public VodCategoryViewHolder(@NonNull View itemView) {
            super(itemView);
            holder = itemView.findViewById(R.id.holder);
            image = itemView.findViewById(R.id.image);
            titleText = itemView.findViewById(R.id.txt_title);

            holder.setOnClickListener(this);
        }

        public void bind(int position) {
            this.position = position;
            MovieCategory item = vodCategories.get(position);

            // Only -5 gets a bundled icon; there is no -1 entry in VOD lists.
            if (item.id == -5) {
                image.setImageResource(R.drawable.ic_favorites_list);
            }
            else {
                if (item.icon != null && item.icon.length() > 0) {
                    Picasso.get().load(item.icon).into(image);
                } else {
                    Picasso.get().cancelRequest(image);
                    image.setImageResource(0);
                }
            }
            if (item.name != null && item.name.length() > 0) {
                titleText.setText(item.name);
            } else {
                titleText.setText("");
            }
        }

        @Override
        public void onClick(View view) {
            // Sends the clicked id to the loader for the current mode. Mode 3 uses
            // SeriesCategoryViewHolder instead, and in mode 1 this list sits in the hidden VOD
            // area.
            switch (mode) {
                case 2:
                    loadMovieItems(vodCategories.get(position).id);
                    break;

                case 7:
                    loadKidsItems(vodCategories.get(position).id);
                    break;

                case 4:
                    loadMusicItems(vodCategories.get(position).id);
                    break;

                case 6:
                    loadNetflixItems(vodCategories.get(position).id);
                    break;

                case 5:
                    loadQuranItems(vodCategories.get(position).id);
                    break;
            }
        }
    }

    /**
     * Adapter for movie tiles over movies, shared by all movie-like modes.
     */
    class MovieAdapter extends RecyclerView.Adapter {

        public MovieViewHolder createMovieHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.list_item_movies, parent, false);

            return new MovieViewHolder(view);
        }

        public void bindMovieHolder(MovieViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createMovieHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindMovieHolder((MovieViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return movies.size();
        }

    }

    /**
     * Poster tile for every movie-like mode: focus updates the title line, a long press toggles
     * the favorite, and a click opens details or plays.
     */
    class MovieViewHolder extends ItemViewHolder implements View.OnClickListener{
        private FrameLayout holder;
        private ImageView image;
        private ImageView favIcon;
        private TextView titleText;

        private int position;

        public MovieViewHolder(@NonNull View itemView) {
            super(itemView);
            holder = itemView.findViewById(R.id.holder);
            image = itemView.findViewById(R.id.image);
            favIcon = itemView.findViewById(R.id.img_fav);
            titleText = itemView.findViewById(R.id.txt_title);

            holder.setOnClickListener(this);
            // On gaining focus the tile shows its title and records this holder as focusedHolder.
            holder.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        channelTitleText.setText("" + movies.get(position).title);
                        focusedHolder = MovieViewHolder.this;
                    }
                }
            });
            // Returning true consumes the long press, so no click is delivered after it.
            holder.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    toggleFavorite();
                    return true;
                }
            });

            // Each tile is sized from the screen width: on a 1920-pixel-wide display the width is
            // (int)(1920 * 0.15) = 288 and the height (int)(288 * 1.4) = 403.
            DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            params.width = (int) ( displaymetrics.widthPixels * 0.15);
            params.height = (int) (itemView.getLayoutParams().width * 1.4);
        }

        /** The cached type of this mode's favorites; bind and toggleFavorite share it. */
        private int favoriteType() {
            // favorite type per mode: 4 music, 5 Quran, 6 kids, 2 otherwise
            int type = 4;
            // Traced: mode 5 returns 5, mode 4 keeps 4, mode 7 passes mode != 4 and returns 6, and
            // modes 2, 3 and 6 return 2.
            if (mode == 5) {
                type = 5;
            } else if (mode != 4) {
                if (mode == 7) {
                    type = 6;
                } else {
                    type = 2;
                }
            }
            return type;
        }

        /**
         * Adds or removes the item at position in the store under this mode's type, then shows or
         * hides the star to match. The store, not the icon, decides which way to toggle.
         */
        public void toggleFavorite() {
            int type = favoriteType();
            FavoritesStore db = new FavoritesStore(LiveActivity.this);
            Movie item = movies.get(position);
            if (!db.isFavorite(item.id, type)) {
                // Saves id, title, icon and stream URL, the same fields the -5 branches of the
                // item loaders rebuild Movie objects from.
                CachedItem favorite = new CachedItem();
                favorite.id = item.id;
                favorite.title = item.title;
                favorite.image = item.icon;
                favorite.type = type;
                favorite.url = item.streamUrl;
                db.addFavorite(favorite);
                favIcon.setVisibility(View.VISIBLE);
            } else {
                // The shown list is not reloaded, so a removed favorite stays in the -5 view until
                // that category is opened again.
                db.removeFavorite(item.id, type);
                favIcon.setVisibility(View.GONE);
            }
        }

        public void bind(int position) {
            this.position = position;
            Movie item = movies.get(position);
            // Each bind opens a FavoritesStore and sets the star from it, so a recycled tile does
            // not keep another item's star.
            favIcon.setVisibility(new FavoritesStore(LiveActivity.this).isFavorite(item.id, favoriteType()) ? View.VISIBLE : View.GONE);

            titleText.setText("" + item.title);
            if (item.icon != null && item.icon.length() > 0) {
                Picasso.get().load(item.icon).into(image);
            } else {
                Picasso.get().cancelRequest(image);
                image.setImageResource(0);
            }
        }

        @Override
        public void onClick(View view) {
            // The listener is set only on holder, so this check matches clicks from that view.
            if (view.getId() == holder.getId()) {
                Movie item = movies.get(position);
                // True for modes 2, 3 and 6; since mode 3 uses SeriesViewHolder, modes 2 and 6
                // open details here, while 4, 5 and 7 start VlcVideoActivity.
                if (mode != 5 && mode != 4 && mode != 7) {
                    channelTitleText.setText("" + movies.get(position).title);
                    openMovieDetails(item.id);
                } else {
                    // music, Quran and kids items are played directly
                    Intent intent = new Intent(LiveActivity.this, VlcVideoActivity.class);
                    // The video player receives id, title, poster URL and stream URL, but no
                    // category.
                    intent.putExtra("MOVIE_ID", item.id);
                    intent.putExtra("VIDEO_TITLE", item.title);
                    intent.putExtra("POSTER_URL", item.icon);
                    intent.putExtra("MOVIE_URL", item.streamUrl);
                    Log.i("PATH: ", item.streamUrl + " url");
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Adapter for series category rows over seriesCategories, using the same row layout as VOD
     * categories.
     */
    class SeriesCategoryAdapter extends RecyclerView.Adapter {

        public SeriesCategoryViewHolder createCategoryHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.list_item_categories_h, parent, false);

            return new SeriesCategoryViewHolder(view);
        }

        public void bindCategoryHolder(SeriesCategoryViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createCategoryHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindCategoryHolder((SeriesCategoryViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return seriesCategories.size();
        }
    }

    /**
     * Holder for a series category row; it has the same icon and title rules as
     * VodCategoryViewHolder.
     */
    class SeriesCategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private LinearLayout holder;
        private ImageView image;
        private TextView titleText;

        private int position;

        public SeriesCategoryViewHolder(@NonNull View itemView) {
            super(itemView);
            holder = itemView.findViewById(R.id.holder);
            image = itemView.findViewById(R.id.image);
            titleText = itemView.findViewById(R.id.txt_title);

            holder.setOnClickListener(this);
        }

        public void bind(int position) {
            this.position = position;
            SeriesCategory item = seriesCategories.get(position);

            if (item.id == -5) {
                image.setImageResource(R.drawable.ic_favorites_list);
            }
            else {
                if (item.icon != null && item.icon.length() > 0) {
                    Picasso.get().load(item.icon).into(image);
                } else {
                    Picasso.get().cancelRequest(image);
                    image.setImageResource(0);
                }
            }
            if (item.name != null && item.name.length() > 0) {
                titleText.setText(item.name);
            } else {
                titleText.setText("");
            }
        }

        @Override
        public void onClick(View view) {
            // Any series category, including -5, goes straight to loadSeriesItems without checking
            // mode.
            loadSeriesItems(seriesCategories.get(position).id);
        }
    }

    /**
     * Adapter for series tiles over series, inflating the same tile layout as movies.
     */
    class SeriesAdapter extends RecyclerView.Adapter {

        public SeriesViewHolder createSeriesHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.list_item_movies, parent, false);

            return new SeriesViewHolder(view);
        }

        public void bindSeriesHolder(SeriesViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createSeriesHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindSeriesHolder((SeriesViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return series.size();
        }
    }

    /**
     * Series tile with the same layout, focus handling and sizing as MovieViewHolder, but it
     * registers no long-press listener.
     */
    class SeriesViewHolder extends ItemViewHolder implements View.OnClickListener{
        private FrameLayout holder;
        private ImageView image;
        private ImageView favIcon;
        private final TextView titleText;

        private int position;

        public SeriesViewHolder(@NonNull View itemView) {
            super(itemView);
            holder = itemView.findViewById(R.id.holder);
            image = itemView.findViewById(R.id.image);
            favIcon = itemView.findViewById(R.id.img_fav);
            titleText = itemView.findViewById(R.id.txt_title);

            holder.setOnClickListener(this);
            holder.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        channelTitleText.setText("" + series.get(position).title);
                        focusedHolder = SeriesViewHolder.this;
                    }
                }
            });

            // Same sizing rule as movie tiles: 15 percent of the screen width, and a height 1.4
            // times that width.
            DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            params.width = (int) ( displaymetrics.widthPixels * 0.15);
            params.height = (int) (itemView.getLayoutParams().width * 1.4);
        }

        public void bind(int position) {
            this.position = position;
            Series item = series.get(position);

            titleText.setText("" + item.title);
            if (item.icon != null && item.icon.length() > 0) {
                Picasso.get().load(item.icon).into(image);
            } else {
                Picasso.get().cancelRequest(image);
                image.setImageResource(0);
            }
        }

        @Override
        public void onClick(View view) {
            // Sets the title line, then opens SeriesDetailsActivity for the series at this
            // position.
            if (view.getId() == holder.getId()) {
                channelTitleText.setText("" + series.get(position).title);
                openSeriesDetails(series.get(position).id);
            }
        }

    }

}
