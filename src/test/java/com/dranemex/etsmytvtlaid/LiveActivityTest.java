/*
 * Drives LiveActivity under Robolectric against the test content server, starting it with an
 * ACTIVITY_MODE extra from 1 to 7. Each test checks the category and item lists the screen fills,
 * the screens it starts, and the toasts and dialogs it shows. Small helpers build the activity,
 * wait for a RecyclerView to reach an item count, and lay the window out so row holders exist.
 * They then read the row texts or click a row. Some tests seed FavoritesStore directly to show
 * what the screen lists from stored packages.
 */
package com.dranemex.etsmytvtlaid;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dranemex.etsmytvtlaid.data.FavoritesStore;
import com.dranemex.etsmytvtlaid.data.model.Category;
import com.dranemex.etsmytvtlaid.data.model.Channel;
import com.dranemex.etsmytvtlaid.ui.activity.LiveActivity;
import com.dranemex.etsmytvtlaid.ui.activity.MovieDetailsActivity;
import com.dranemex.etsmytvtlaid.ui.activity.PlayerActivity;
import com.dranemex.etsmytvtlaid.ui.activity.SeriesDetailsActivity;
import com.dranemex.etsmytvtlaid.ui.activity.VlcVideoActivity;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** LiveActivity in its seven modes, opened as MasterActivity's menu buttons open it. */
public class LiveActivityTest extends AppTestBase {

    /**
     * Runs the activity through setup, so it is resumed, with the mode as its only extra.
     */
    private LiveActivity open(int mode) {
        Intent intent = new Intent(Application.getContext(), LiveActivity.class).putExtra("ACTIVITY_MODE", mode);
        return Robolectric.buildActivity(LiveActivity.class, intent).setup().get();
    }

    private static RecyclerView rv(Activity a, int id) {
        return (RecyclerView) a.findViewById(id);
    }

    /** Waits for the list to hold n items, lays it out and returns the titles shown, in order. */
    private static String shown(Activity a, int id, int n) {
        RecyclerView r = rv(a, id);
        // The lists fill after a wait, so the count is checked first; reading earlier would find
        // rows without holders.
        waitFor(() -> r.getAdapter().getItemCount() == n);
        // A layout pass makes the RecyclerView bind holders; without it
        // findViewHolderForAdapterPosition returns null.
        layout(a.getWindow().getDecorView());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(texts(r.findViewHolderForAdapterPosition(i).itemView));
        // Row texts are joined and trimmed into one string, such as "Favorites All channels Sports
        // News Documentary" for five categories.
        return sb.toString().trim();
    }

    private static void click(Activity a, int id, int pos) {
        layout(a.getWindow().getDecorView());
        // The click goes to the row's R.id.holder view rather than the row itself.
        rv(a, id).findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.holder).performClick();
        // Idling the main looper runs the work the click posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent next(Activity a, Class<?> expected) {
        // Takes the next intent the activity started; if nothing was started it is null and the
        // check throws.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void liveCategoryShowsItsChannelsAndAChannelOpensThePlayer() {
        // Mode 1 is live TV: Favorites sits at 0 and All channels at 1, followed by the server's
        // packages, so position 2 is Sports.
        LiveActivity a = open(1);
        assertEquals("Favorites All channels Sports News Documentary", shown(a, R.id.rv_categories, 5));

        click(a, R.id.rv_categories, 2);
        assertEquals("Sport One Sport Two Football TV", shown(a, R.id.rv_channels, 3));
        assertEquals("3 Channels", text(a, R.id.txt_channels_count));
        assertEquals(View.VISIBLE, a.findViewById(R.id.channels_list_holder).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.categories_list_holder).getVisibility());

        // Position 1 of Sports is Sport Two, which the player receives as category 2, channel 202
        // and position 1.
        click(a, R.id.rv_channels, 1);
        Intent player = next(a, PlayerActivity.class);
        assertEquals(2, player.getIntExtra("CATEGORY_ID", 0));
        assertEquals(202, player.getIntExtra("CHANNEL_ID", 0));
        assertEquals(1, player.getIntExtra("CHANNEL_POS", -1));

        // Back from the channel list returns to the category grid instead of finishing the
        // activity.
        a.onBackPressed();
        assertEquals(View.GONE, a.findViewById(R.id.channels_list_holder).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.categories_list_holder).getVisibility());
        assertFalse(a.isFinishing());

        // Position 4 is Documentary, which has no channels: the count drops to 0 and a toast
        // explains it.
        click(a, R.id.rv_categories, 4);
        waitFor(() -> "0 Channels".equals(text(a, R.id.txt_channels_count)));
        assertEquals("This category is empty.", lastToast());
        assertEquals(0, rv(a, R.id.rv_channels).getAdapter().getItemCount());
    }

    @Test
    public void refreshReplacesStoredPackagesWithTheServers() {
        // Seeds two packages and one channel the server lacks, so the first grid shows stored data
        // rather than the server's.
        FavoritesStore store = new FavoritesStore(Application.getContext());
        store.insertCategory(new Category(8, "Old Package", "", 0, 1, 0, null));
        store.insertCategory(new Category(9, "Gone Package", "", 0, 2, 0, null));
        store.insertChannels(Collections.singletonList(new Channel(901, "Old TV", "", 8, "http://old", 1, false)));
        LiveActivity a = open(1);
        assertEquals("Favorites All channels Old Package Gone Package", shown(a, R.id.rv_categories, 4));

        a.findViewById(R.id.btn_refresh).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Refresh packages"));
        // Confirming the dialog starts the refresh; idling runs the work the click posted.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        waitFor(() -> "Packages updated successfully".equals(lastToast()));
        assertEquals("Favorites All channels Sports News Documentary", shown(a, R.id.rv_categories, 5));
        // The store then holds the server's three packages and no channels, so Old TV is gone.
        assertEquals(3, store.getCategories().size());
        assertTrue(store.getChannels().isEmpty());

        click(a, R.id.rv_categories, 1);
        // All channels lists the channels of every fetched package: two news and three sports,
        // five in all.
        assertEquals("World News City News Sport One Sport Two Football TV", shown(a, R.id.rv_channels, 5));
        assertEquals("5 Channels", text(a, R.id.txt_channels_count));
    }

    @Test
    public void oneStoredPackageListsWithThePseudoEntriesAndOpensItsChannels() {
        // With one stored package the grid still leads with the two pseudo entries, giving three
        // rows.
        new FavoritesStore(Application.getContext()).insertCategory(new Category(2, "Sports", "", 0, 1, 0, null));
        LiveActivity a = open(1);
        assertEquals("Favorites All channels Sports", shown(a, R.id.rv_categories, 3));

        click(a, R.id.rv_categories, 2);
        assertEquals("Sport One Sport Two Football TV", shown(a, R.id.rv_channels, 3));
    }

    @Test
    public void moviesLoadTheThirdCategoryFirstAndAMovieOpensItsDetails() {
        // In movie mode Favorites and All movies come first, so Action at index 2 is the category
        // loaded at start.
        LiveActivity a = open(2);
        assertEquals("Favorites All movies Action Drama", shown(a, R.id.rv_categories_vod, 4));
        assertEquals("Fast Road Night Chase", shown(a, R.id.rv_items_vod, 2));
        assertEquals("2 Movies", text(a, R.id.txt_channels_count));

        // Index 3 is Drama, with one movie; the count text keeps the plural form, "1 Movies".
        click(a, R.id.rv_categories_vod, 3);
        assertEquals("Quiet Harbour", shown(a, R.id.rv_items_vod, 1));
        assertEquals("1 Movies", text(a, R.id.txt_channels_count));

        click(a, R.id.rv_items_vod, 0);
        Intent details = next(a, MovieDetailsActivity.class);
        assertEquals(1201, details.getIntExtra("MOVIE_ID", 0));
        assertEquals(12, details.getIntExtra("MOVIE_CATEGORY_ID", 0));
        // The default true makes this fail unless the extra is present and false.
        assertFalse(details.getBooleanExtra("IS_NETFLIX", true));
    }

    @Test
    public void seriesLoadTheSecondCategoryAndASeriesOpensItsDetails() {
        // Series mode has no Favorites entry, so Comedy at index 1 loads first and Thriller sits
        // at index 2.
        LiveActivity a = open(3);
        assertEquals("All series Comedy Thriller", shown(a, R.id.rv_categories_vod, 3));
        assertEquals("Office Days", shown(a, R.id.rv_items_vod, 1));
        assertEquals("1 Series", text(a, R.id.txt_channels_count));

        click(a, R.id.rv_categories_vod, 2);
        assertEquals("Cold Trail Dark Harbour", shown(a, R.id.rv_items_vod, 2));
        click(a, R.id.rv_items_vod, 1);
        Intent details = next(a, SeriesDetailsActivity.class);
        assertEquals(603, details.getIntExtra("SERIES_ID", 0));
        assertEquals(62, details.getIntExtra("SERIES_CATEGORY_ID", 0));
    }

    /** Music, Quran and kids each load their own first category (index 1, 2, 0) and play at once. */
    @Test
    public void musicQuranAndKidsItemsPlayTheirOwnUrl() {
        // Parallel arrays: each mode with the title and URL end its first item must carry.
        int[] modes = {4, 5, 7};
        String[] titles = {"Piano Sonata", "Juz 1", "Happy Bears"};
        String[] urls = {"/stream/music/3201.mp4", "/stream/quran/2301.mp3", "/stream/kids/4101.mp4"};
        for (int i = 0; i < modes.length; i++) {
            LiveActivity a = open(modes[i]);
            // A local per pass lets the wait lambda capture this pass's list.
            RecyclerView items = rv(a, R.id.rv_items_vod);
            waitFor(() -> items.getAdapter().getItemCount() > 0);
            click(a, R.id.rv_items_vod, 0);
            Intent video = next(a, VlcVideoActivity.class);
            assertEquals(titles[i], video.getStringExtra("VIDEO_TITLE"));
            // Only the URL's end is compared; the URL itself is the failure message, so a mismatch
            // shows it.
            assertTrue(video.getStringExtra("MOVIE_URL"), video.getStringExtra("MOVIE_URL").endsWith(urls[i]));
        }
    }

    @Test
    public void netflixItemOpensMovieDetailsAsNetflix() {
        // Netflix mode has no Favorites entry and opens on All movies with all three titles; index
        // 1 is Originals.
        LiveActivity a = open(6);
        assertEquals("All movies Originals Trending", shown(a, R.id.rv_categories_vod, 3));
        assertEquals("The Long Winter Desert Lights Ocean Deep", shown(a, R.id.rv_items_vod, 3));

        click(a, R.id.rv_categories_vod, 1);
        assertEquals("The Long Winter Desert Lights", shown(a, R.id.rv_items_vod, 2));
        click(a, R.id.rv_items_vod, 1);
        Intent details = next(a, MovieDetailsActivity.class);
        assertEquals(5102, details.getIntExtra("MOVIE_ID", 0));
        assertEquals(51, details.getIntExtra("MOVIE_CATEGORY_ID", 0));
        // The default false means this passes only if the extra is set to true.
        assertTrue(details.getBooleanExtra("IS_NETFLIX", false));
    }

    @Test
    public void homeInAVodModeReturnsToLiveTv() {
        LiveActivity a = open(2);
        shown(a, R.id.rv_items_vod, 2);

        // Home in a VOD mode switches the same activity to live TV; the VOD holder becomes
        // INVISIBLE, not GONE.
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertEquals("Favorites All channels Sports News Documentary", shown(a, R.id.rv_categories, 5));
        assertEquals("Live TV", text(a, R.id.txt_mode));
        assertEquals(View.VISIBLE, a.findViewById(R.id.live_holder).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.vod_holder).getVisibility());
        assertFalse(a.isFinishing());
    }

    /** Server down: a movie category's load and the packages' load each show an error dialog. */
    @Test
    public void serverDownShowsTheErrorMessage() {
        LiveActivity movies = open(2);
        shown(movies, R.id.rv_items_vod, 2);
        // Closing the server after the first load makes the next request fail.
        server.close();
        server = null;
        click(movies, R.id.rv_categories_vod, 3);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog first = ShadowDialog.getLatestDialog();
        assertErrorShown(first, "No movies in this category");
        // The failed load leaves the earlier count of 2 Movies in place.
        assertEquals("2 Movies", text(movies, R.id.txt_channels_count));

        LiveActivity live = open(1);
        // Waiting for a dialog other than first keeps the movie error from being read again.
        waitFor(() -> ShadowDialog.getLatestDialog() != first);
        // No message is passed, so only the "Error" text is checked.
        assertErrorShown(ShadowDialog.getLatestDialog(), null);
        // After the failure the loader is hidden and the grid stays empty.
        assertEquals(View.GONE, live.findViewById(R.id.categories_loader).getVisibility());
        assertEquals(0, rv(live, R.id.rv_categories).getAdapter().getItemCount());
    }

    private static void assertErrorShown(Dialog dialog, String message) {
        // The dialog must be showing, and its texts must contain "Error" and, when message is
        // non-null, the message as well; the full text serves as the failure message.
        assertTrue(dialog.isShowing());
        String shown = texts(dialog.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Error"));
        if (message != null) assertTrue(shown, shown.contains(message));
    }
}
