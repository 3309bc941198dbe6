/*
 * Checks the rules LiveActivity applies across modes. Search filters the whole mode by a trimmed,
 * case-insensitive substring and restores the full list when cleared. A long press toggles a
 * favourite, which ContentManager stores under a type for each mode. Favourites and search change
 * only the list shown, and detail screens opened from them show that item's own data. Locked
 * packages set in preferences drop out of the live grid. Helpers lay the window out at a fixed
 * size, read the titles the lists show and click rows by title, so tests don't depend on
 * positions.
 */
package com.dranemex.etsmytvtlaid;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;

import com.dranemex.etsmytvtlaid.data.ContentManager;
import com.dranemex.etsmytvtlaid.data.model.CachedItem;
import com.dranemex.etsmytvtlaid.ui.activity.LiveActivity;
import com.dranemex.etsmytvtlaid.ui.activity.MovieDetailsActivity;
import com.dranemex.etsmytvtlaid.ui.activity.PlayerActivity;
import com.dranemex.etsmytvtlaid.ui.activity.SeriesDetailsActivity;
import com.dranemex.etsmytvtlaid.ui.activity.VlcVideoActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** LiveActivity's rules: search per mode, favourites per mode and from the player, locked packages. */
public class LiveRulesTest extends AppTestBase {

    /** LiveActivity as MasterActivity's menu buttons start it. */
    private static LiveActivity open(int mode) {
        // Carries only the mode extra and is run through setup, so the activity is resumed.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveActivity.class);
        intent.putExtra("ACTIVITY_MODE", mode);
        return Robolectric.buildActivity(LiveActivity.class, intent).setup().get();
    }

    /** Lays the screen out at 960x540 and returns the titles the list shows, in order. */
    private static List<String> shown(LiveActivity a, int list) {
        View root = a.getWindow().getDecorView();
        // Exact 960x540 specs give the lists a definite size, so they bind holders for the rows
        // that fit.
        root.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 960, 540);
        RecyclerView rv = (RecyclerView) a.findViewById(list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
            // Rows with no holder are skipped, so the result can be shorter than the adapter's
            // count.
            if (h != null) out.add(texts(h.itemView).trim());
        }
        return out;
    }

    /** The row of the list showing this title. */
    private static View row(LiveActivity a, int list, String title) {
        // Finds the first row whose text equals title; the assertion names the title when it isn't
        // shown.
        int i = shown(a, list).indexOf(title);
        assertTrue(title + " not shown", i >= 0);
        return ((RecyclerView) a.findViewById(list)).findViewHolderForAdapterPosition(i).itemView;
    }

    private static List<String> sorted(List<String> l) {
        // Sorts in place and returns the same list, so results compare in any order, e.g. City
        // News before World News.
        Collections.sort(l);
        return l;
    }

    @Test
    public void searchMatchesTrimmedSubstringIgnoringCaseInEveryModeAndBlankRestores() {
        // mode, query, names it finds (outside the category first shown, but for Netflix's "All"),
        // size of the mode's full list
        Object[][] cases = {
                {1, "  nEWs ", Arrays.asList("City News", "World News"), 5},
                {2, " hARBOUR ", Arrays.asList("Quiet Harbour"), 3},
                {3, " hARBOUR ", Arrays.asList("Dark Harbour"), 3},
                {4, " sUMMER ", Arrays.asList("Summer Song"), 3},
                {5, " tAFSIR ", Arrays.asList("Tafsir Part 1"), 4},
                {6, " oCEAN ", Arrays.asList("Ocean Deep"), 3},
                {7, " cOUNTING ", Arrays.asList("Counting Fun"), 3},
        };
        // Each case opens a fresh activity, searches with padded mixed-case text, then clears the
        // query.
        for (Object[] c : cases) {
            int mode = (Integer) c[0];
            LiveActivity a = open(mode);
            // Live TV searches the channel list; every other mode searches the VOD item list.
            int list = mode == 1 ? R.id.rv_channels : R.id.rv_items_vod;
            // In live mode no channels are listed until a category is picked, so Sports is opened
            // first; the News channels expected lie outside it, so the search must span every
            // channel.
            if (mode == 1) {
                waitFor(() -> shown(a, R.id.rv_categories).contains("Sports"));
                row(a, R.id.rv_categories, "Sports").performClick();
            }
            waitFor(() -> !shown(a, list).isEmpty());
            SearchView search = (SearchView) a.findViewById(R.id.search_view);
            // Passing true submits the query; the search helper below sets the text without
            // submitting.
            search.setQuery((String) c[1], true);
            waitFor(() -> sorted(shown(a, list)).equals(c[2]));
            search.setQuery("", true);
            // Clearing restores the mode's full list rather than the first category: in mode 1
            // that is five channels, not Sports' three.
            waitFor(() -> shown(a, list).size() == (Integer) c[3]);
        }
    }

    /**
     * Without submitting, the list has to follow the text change alone.
     */
    private static void search(LiveActivity a, String query) {
        ((SearchView) a.findViewById(R.id.search_view)).setQuery(query, false);
    }

    /** Clicks the titled item and builds the screen it opened, of the given type. */
    private static <T extends Activity> T opened(LiveActivity a, String title, Class<T> type) {
        row(a, R.id.rv_items_vod, title).performClick();
        // The intent the click started is used to build the target screen of the given type.
        return start(type, shadowOf(a).getNextStartedActivity());
    }

    private static void showsItems(LiveActivity a, String... titles) {
        // Waits until the VOD list shows exactly these titles in this order.
        waitFor(() -> shown(a, R.id.rv_items_vod).equals(Arrays.asList(titles)));
    }

    /** Favourites and a search change only the list shown: a category still lists its own items. */
    @Test
    public void favouritesAndSearchLeaveEachCategoryItsOwnItems() {
        LiveActivity a = open(2);
        showsItems(a, "Fast Road", "Night Chase");
        // Long-pressing Night Chase makes it a favourite, so Favorites then lists only it.
        row(a, R.id.rv_items_vod, "Night Chase").performLongClick();
        row(a, R.id.rv_categories_vod, a.getString(R.string.txt_favorites)).performClick();
        showsItems(a, "Night Chase");
        // A search from Favorites still finds Quiet Harbour from Drama.
        search(a, "harbour");
        showsItems(a, "Quiet Harbour");
        search(a, "");
        row(a, R.id.rv_categories_vod, "Action").performClick();
        // With the search cleared, Action still lists both its movies and counts 2 Movies, so
        // neither list overwrote its items.
        showsItems(a, "Fast Road", "Night Chase");
        assertEquals("2 Movies", text(a, R.id.txt_channels_count));

        LiveActivity music = open(4);
        showsItems(music, "Piano Sonata", "String Quartet");
        // The same rule holds in music mode, where Classical is the category shown first.
        row(music, R.id.rv_items_vod, "Piano Sonata").performLongClick();
        row(music, R.id.rv_categories_vod, music.getString(R.string.txt_favorites)).performClick();
        showsItems(music, "Piano Sonata");
        row(music, R.id.rv_categories_vod, "Classical").performClick();
        showsItems(music, "Piano Sonata", "String Quartet");
    }

    /** A search result's details are those of the movie opened, and no list takes another's movie. */
    @Test
    public void detailsOfAMovieOpenedAgainFromASearchStayItsOwn() {
        LiveActivity a = open(2);
        showsItems(a, "Fast Road", "Night Chase");
        row(a, R.id.rv_categories_vod, "Drama").performClick();
        showsItems(a, "Quiet Harbour");
        // Opening from its own category first fixes the overview to expect.
        MovieDetailsActivity d = opened(a, "Quiet Harbour", MovieDetailsActivity.class);
        waitFor(() -> text(d, R.id.txt_overview).equals("A fisherman returns home."));

        row(a, R.id.rv_categories_vod, "Action").performClick();
        showsItems(a, "Fast Road", "Night Chase");
        search(a, "quiet");
        showsItems(a, "Quiet Harbour");
        // Opened again from a search while Action is selected, the details must still be Quiet
        // Harbour's.
        MovieDetailsActivity again = opened(a, "Quiet Harbour", MovieDetailsActivity.class);
        waitFor(() -> text(again, R.id.txt_overview).equals("A fisherman returns home."));
        search(a, "");
        row(a, R.id.rv_categories_vod, a.getString(R.string.txt_all_movies)).performClick();
        // All movies then lists each of the three movies once.
        showsItems(a, "Fast Road", "Night Chase", "Quiet Harbour");
    }

    /** A favourite opened from Favorites, after a new start and in another category, shows all its details and plays. */
    @Test
    public void favouriteOpensItsFullDetailsAndPlays() throws Exception {
        LiveActivity first = open(2);
        showsItems(first, "Fast Road", "Night Chase");
        row(first, R.id.rv_items_vod, "Night Chase").performLongClick();

        // The favourite is stored on one screen, then newContentManager runs before a second
        // screen opens, so the favourite must survive that call.
        newContentManager();
        LiveActivity a = open(2);
        showsItems(a, "Fast Road", "Night Chase");
        row(a, R.id.rv_categories_vod, "Drama").performClick();
        showsItems(a, "Quiet Harbour");
        // Favorites is opened while Drama is selected, so the movie is not in the category shown.
        row(a, R.id.rv_categories_vod, a.getString(R.string.txt_favorites)).performClick();
        showsItems(a, "Night Chase");
        MovieDetailsActivity d = opened(a, "Night Chase", MovieDetailsActivity.class);
        waitFor(() -> text(d, R.id.txt_overview).length() > 0);
        // Joining six detail fields with spaces lets one assertion cover title, year, overview,
        // cast, genres and rating.
        assertEquals("Night Chase 2020 Two detectives chase a thief by night. Cy Moss Action, Crime 6.4",
                String.join(" ", text(d, R.id.txt_title), text(d, R.id.txt_date), text(d, R.id.txt_overview),
                        text(d, R.id.txt_cast), text(d, R.id.txt_genres), text(d, R.id.txt_rating)));

        d.findViewById(R.id.btn_play).performClick();
        Intent play = shadowOf(d).getNextStartedActivity();
        assertEquals(VlcVideoActivity.class.getName(), play.getComponent().getClassName());
        // Night Chase, id 1102, must play from its full movie stream URL on the test server.
        assertEquals("http://127.0.0.1:18080/stream/movie/1102.mp4", play.getStringExtra("MOVIE_URL"));
    }

    /** Search results of series and Netflix open their details, found under the "All" entry (-1). */
    @Test
    public void seriesAndNetflixSearchResultsOpenTheirDetails() {
        LiveActivity series = open(3);
        waitFor(() -> !shown(series, R.id.rv_items_vod).isEmpty());
        // A search in series mode finds Dark Harbour from Thriller, not from the category shown
        // first.
        search(series, "harbour");
        showsItems(series, "Dark Harbour");
        SeriesDetailsActivity s = opened(series, "Dark Harbour", SeriesDetailsActivity.class);
        waitFor(() -> text(s, R.id.txt_plot).equals("Smugglers in a northern port."));

        LiveActivity netflix = open(6);
        waitFor(() -> !shown(netflix, R.id.rv_items_vod).isEmpty());
        search(netflix, "ocean");
        showsItems(netflix, "Ocean Deep");
        MovieDetailsActivity m = opened(netflix, "Ocean Deep", MovieDetailsActivity.class);
        // The details screen must have been started with IS_NETFLIX true.
        assertTrue(m.getIntent().getBooleanExtra("IS_NETFLIX", false));
        waitFor(() -> text(m, R.id.txt_overview).equals("Divers find a lost city."));
    }

    @Test
    public void channelStoredAsFavouriteByThePlayerIsListedUnderFavorites() {
        // A type-1 CachedItem for channel 203, inserted as the player would store it before the
        // screen opens.
        CachedItem fav = new CachedItem();
        fav.id = 203;
        fav.title = "Football TV";
        fav.image = "";
        fav.type = 1;
        ContentManager.getInstance().insertCachedItem(fav);

        LiveActivity a = open(1);
        String favorites = a.getString(R.string.txt_favorites);
        waitFor(() -> shown(a, R.id.rv_categories).contains(favorites));
        row(a, R.id.rv_categories, favorites).performClick();
        waitFor(() -> shown(a, R.id.rv_channels).equals(Collections.singletonList("Football TV")));

        row(a, R.id.rv_channels, "Football TV").performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        // Opened from Favorites, the player gets category -5 rather than Football TV's own
        // package, along with channel 203.
        assertEquals(-5, started.getIntExtra("CATEGORY_ID", 0));
        assertEquals(203, started.getIntExtra("CHANNEL_ID", 0));
    }

    @Test
    public void longPressStoresTheFavouriteTypeOfTheModeListsItAndTogglesOff() {
        // mode, favourite type, id and title of the first item shown
        Object[][] cases = {
                {2, 2, 1101, "Fast Road"},
                {4, 4, 3201, "Piano Sonata"},
                {5, 5, 2301, "Juz 1"},
                {7, 6, 4101, "Happy Bears"},
        };
        // a keeps the last activity for the check after the loop; live is a fresh local each pass
        // so the lambdas can capture it.
        LiveActivity a = null;
        for (Object[] c : cases) {
            LiveActivity live = a = open((Integer) c[0]);
            String title = (String) c[3];
            waitFor(() -> shown(live, R.id.rv_items_vod).contains(title));
            View item = row(live, R.id.rv_items_vod, title);
            // A true result shows the long press was handled.
            assertTrue(item.performLongClick());
            // The stored type follows the mode, except kids mode 7, which stores type 6.
            assertTrue("type " + c[1], ContentManager.getInstance().isCached((Integer) c[1], (Integer) c[2]));
            assertEquals(View.VISIBLE, item.findViewById(R.id.img_fav).getVisibility());

            row(live, R.id.rv_categories_vod, live.getString(R.string.txt_favorites)).performClick();
            // Favorites then holds only this mode's item, since each mode keeps its own type.
            waitFor(() -> shown(live, R.id.rv_items_vod).equals(Collections.singletonList(title)));
        }
        // again on the kids favourite, now in the Favorites list: removed
        View item = row(a, R.id.rv_items_vod, "Happy Bears");
        // A second long press on the kids item in Favorites removes it and hides its img_fav view.
        item.performLongClick();
        assertFalse(ContentManager.getInstance().isCached(6, 4101));
        assertEquals(View.GONE, item.findViewById(R.id.img_fav).getVisibility());
    }

    @Test
    public void lockedPackagesAreLeftOutOfTheLiveCategoryGrid() {
        // Locks package id "1" before the screen opens; commit writes the preference at once.
        AppPrefs.getPrefs(RuntimeEnvironment.getApplication()).edit()
                .putStringSet("SP_VAR_LOCKED_PACKAGES_SET", new HashSet<>(Arrays.asList("1"))).commit();

        LiveActivity a = open(1);
        waitFor(() -> shown(a, R.id.rv_categories).contains("Sports"));
        // Only News is left out, while Favorites and All channels stay first.
        assertEquals(Arrays.asList(a.getString(R.string.txt_favorites), a.getString(R.string.txt_all_channels),
                "Sports", "Documentary"), shown(a, R.id.rv_categories));
    }
}
