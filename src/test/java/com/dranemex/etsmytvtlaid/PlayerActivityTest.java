/*
 * Drives the live-TV player under Robolectric. Each test opens PlayerActivity from the intent that
 * LiveActivity or MasterActivity starts, then works it with clicks, long clicks, key events,
 * search queries and lifecycle calls. What played is read back from the log entries under the tag
 * that played() reads, and what shows is read from the player's views. Posted UI work runs only
 * when the main looper is idled, and idleFor moves the looper's clock forward to reach timed steps
 * such as number entry and retries. The player field must be set, by open() or directly, before
 * menu(), key(), list() or view() are used.
 */
package com.dranemex.etsmytvtlaid;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.dranemex.etsmytvtlaid.data.FavoritesStore;
import com.dranemex.etsmytvtlaid.data.model.CachedItem;
import com.dranemex.etsmytvtlaid.ui.activity.LiveActivity;
import com.dranemex.etsmytvtlaid.ui.activity.MasterActivity;
import com.dranemex.etsmytvtlaid.ui.activity.PlayerActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The live player (PlayerActivity), opened as LiveActivity and MasterActivity open it. */
public class PlayerActivityTest extends AppTestBase {
    /**
     * Prefix of every media URI the player is expected to play: a channel plays as URL plus its id
     * plus ".ts", so Sport Two is expected as .../202.ts.
     */
    private static final String URL = "http://127.0.0.1:18080/stream/live/";
    private PlayerActivity player;
    /**
     * Kept only for the lifecycle steps in keysZapPickANumberAndGoBack, which pause, stop, restart
     * and resume the same player.
     */
    private ActivityController<PlayerActivity> controller;

    /** LiveActivity (mode 1): its category at catPos, then the channel at chPos, opens the player. */
    private void open(int catPos, int chPos) {
        // The ACTIVITY_MODE extra of 1 matches how the player is reached from live TV; setup()
        // runs create, start and resume, so the category list starts loading.
        LiveActivity live = Robolectric.buildActivity(LiveActivity.class, new Intent().putExtra("ACTIVITY_MODE", 1)).setup().get();
        RecyclerView cats = (RecyclerView) live.findViewById(R.id.rv_categories);
        // A count above 2 makes positions 0 to 2 exist, which covers the catPos of 2 that the
        // tests pass.
        waitFor(() -> cats.getAdapter().getItemCount() > 2);
        click(live, cats, catPos);
        RecyclerView channels = (RecyclerView) live.findViewById(R.id.rv_channels);
        // The count must exceed chPos for that adapter position to exist; for chPos 1 this waits
        // for at least two channels.
        waitFor(() -> channels.getAdapter().getItemCount() > chPos);
        click(live, channels, chPos);
        // Building the player from the intent the channel click started gives it the same extras
        // it gets in the app.
        controller = Robolectric.buildActivity(PlayerActivity.class, shadowOf(live).getNextStartedActivity()).setup();
        player = controller.get();
    }

    private static void click(Activity a, RecyclerView rv, int pos) {
        // RecyclerView only creates view holders for children it has laid out, so without this
        // findViewHolderForAdapterPosition gives null and the click throws.
        layout(a.getWindow().getDecorView());
        rv.findViewHolderForAdapterPosition(pos).itemView.performClick();
        // Runs the work the click posted, such as starting the next activity or reloading a list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        return player.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private RecyclerView list(int id) {
        // Laid out on each call, so the holders match the adapter's latest contents after a
        // category switch or a search.
        layout(player.getWindow().getDecorView());
        return (RecyclerView) view(id);
    }

    /** Opens the player's menu (category and channel lists) with a click on the video. */
    private void menu() {
        view(R.id.video_surface_frame).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, view(R.id.menu_holder).getVisibility());
    }

    private void key(int code) {
        // Hands an up event flagged FLAG_TRACKING straight to onKeyUp, with no down event
        // dispatched first.
        player.onKeyUp(code, KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_UP, code), KeyEvent.FLAG_TRACKING));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the LibVLC stand-in logged last (it logs "play URI" for each media it plays). */
    private static String played() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("LibVLC stand-in");
        // Gives "" when nothing was logged, which lets aCategoryWithoutChannelsShowsTheEmptyList
        // assert that nothing played.
        return logs.isEmpty() ? "" : logs.get(logs.size() - 1).msg;
    }

    @Test
    public void playsTheChannelChosenInLiveTv() {
        // Category 2 is Sports here, and its channel 1 is Sport Two, number 2, id 202.
        open(2, 1);
        assertEquals("play " + URL + "202.ts", played());
        assertEquals("TV / Sports / Sport Two", text(R.id.txt_current_channel));
        assertEquals(View.VISIBLE, view(R.id.info_bar).getVisibility());
        assertEquals("2", text(R.id.txt_channel_num));
        assertEquals("Sport Two", text(R.id.txt_channel));
    }

    @Test
    public void menuPlaysAnotherChannelTogglesTheSameOneAndLoadsACategory() {
        open(2, 0);
        menu();
        // Position 2 in the Sports list is Football TV, id 203.
        click(player, list(R.id.rv_channels), 2);
        assertEquals("play " + URL + "203.ts", played());
        assertEquals("TV / Sports / Football TV", text(R.id.txt_current_channel));

        // Clicking the channel that is already playing closes the menu, and the last play entry
        // still names 203.
        click(player, list(R.id.rv_channels), 2);
        assertEquals(View.GONE, view(R.id.menu_holder).getVisibility());
        assertEquals("play " + URL + "203.ts", played());

        menu();
        // Category 3 has two channels; the list is re-read after the click because the adapter's
        // contents change.
        click(player, list(R.id.rv_categories), 3);
        RecyclerView channels = list(R.id.rv_channels);
        assertEquals(2, channels.getAdapter().getItemCount());
        assertTrue(texts(channels), texts(channels).contains("World News") && texts(channels).contains("City News"));
    }

    @Test
    public void keysZapPickANumberAndGoBack() {
        open(2, 0);
        // Starting at channel 201, UP moves to the next channel (202) and DOWN moves back to 201.
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("play " + URL + "202.ts", played());
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("play " + URL + "201.ts", played());
        // Counting the entries, rather than reading the last one, shows that DOWN at the first
        // channel logs no play at all.
        int plays = ShadowLog.getLogsForTag("LibVLC stand-in").size();
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("down at the first channel", plays, ShadowLog.getLogsForTag("LibVLC stand-in").size());

        // A digit is collected in the press holder, and nothing plays yet. After 1900 ms channel
        // 201 is still the last played; after 100 ms more, 2000 ms in all, channel number 2 (id
        // 202) plays and the holder hides.
        key(KeyEvent.KEYCODE_2);
        assertEquals("2", text(R.id.txt_press_holder));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals("play " + URL + "201.ts", played());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("play " + URL + "202.ts", played());
        assertEquals(View.GONE, view(R.id.press_holder).getVisibility());

        // Away from the screen nothing plays; back on it, the channel plays again.
        plays = ShadowLog.getLogsForTag("LibVLC stand-in").size();
        // While stopped, six seconds of looper time add no entries; restart and resume add exactly
        // one, the current channel 202.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(plays, ShadowLog.getLogsForTag("LibVLC stand-in").size());
        controller.restart().resume();
        assertEquals(plays + 1, ShadowLog.getLogsForTag("LibVLC stand-in").size());
        assertEquals("play " + URL + "202.ts", played());

        // CENTER opens the menu. The first BACK only closes it, and the second BACK finishes the
        // activity.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.VISIBLE, view(R.id.menu_holder).getVisibility());
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, view(R.id.menu_holder).getVisibility());
        assertFalse(player.isFinishing());
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(player.isFinishing());
    }

    @Test
    public void longPressStoresAFavouriteListedUnderFavorites() {
        open(2, 0);
        menu();
        // A long click on the second channel, Sport Two (id 202), marks it as a favourite and
        // shows its heart icon.
        list(R.id.rv_channels).findViewHolderForAdapterPosition(1).itemView.performLongClick();
        // A new FavoritesStore on the player's context reads the same stored favourites the
        // activity wrote.
        FavoritesStore store = new FavoritesStore(player);
        assertTrue(store.isFavorite(202, 1));
        assertEquals(View.VISIBLE, list(R.id.rv_channels).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.img_favorite).getVisibility());

        // Category 0 lists the favourites and holds only the one just added; playing it shows
        // Favorites in the channel path.
        click(player, list(R.id.rv_categories), 0);
        RecyclerView favorites = list(R.id.rv_channels);
        assertEquals(1, favorites.getAdapter().getItemCount());
        click(player, favorites, 0);
        assertEquals("play " + URL + "202.ts", played());
        assertEquals("TV / Favorites / Sport Two", text(R.id.txt_current_channel));

        // A long click on a listed favourite removes it again.
        favorites.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        assertFalse(store.isFavorite(202, 1));
    }

    @Test
    public void searchIgnoresCaseAndSpacesAndABlankQueryRestores() {
        open(2, 0);
        menu();
        SearchView search = (SearchView) view(R.id.search_view);
        // setQuery with submit false only changes the text, so the filter runs on text change.
        // Leading and trailing spaces and mixed case still match both "Sport" channels.
        search.setQuery("  sPORT ", false);
        RecyclerView channels = list(R.id.rv_channels);
        assertEquals(2, channels.getAdapter().getItemCount());
        assertTrue(texts(channels), texts(channels).contains("Sport One") && texts(channels).contains("Sport Two"));

        search.setQuery("   ", false);
        // A query of spaces alone brings back all five Sports channels.
        assertEquals(5, list(R.id.rv_channels).getAdapter().getItemCount());
    }

    @Test
    public void lockedPackagesAreLeftOutOfTheCategories() {
        // Written with commit before the player opens, so the categories it loads already see
        // package "1" as locked; with it, four categories remain and News is absent.
        AppPrefs.getPrefs(Application.getContext()).edit()
                .putStringSet("SP_VAR_LOCKED_PACKAGES_SET", new HashSet<>(Arrays.asList("1"))).commit();
        open(2, 0);
        menu();
        String shown = texts(list(R.id.rv_categories));
        assertEquals(4, list(R.id.rv_categories).getAdapter().getItemCount());
        assertTrue(shown, shown.contains("Sports") && shown.contains("Documentary"));
        assertFalse(shown, shown.contains("News"));
    }

    @Test
    public void aCategoryWithoutChannelsShowsTheEmptyList() {
        MasterActivity master = Robolectric.buildActivity(MasterActivity.class).setup().get();
        RecyclerView grid = (RecyclerView) master.findViewById(R.id.rv_categories);
        // The count must exceed 4 for grid position 4, a category with no channels, to exist.
        waitFor(() -> grid.getAdapter().getItemCount() > 4);
        click(master, grid, 4);
        player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(master).getNextStartedActivity()).setup().get();
        // With no channels the menu opens by itself; the empty list and the "" from played() show
        // that nothing was played.
        waitFor(() -> view(R.id.menu_holder).getVisibility() == View.VISIBLE);
        assertEquals(0, list(R.id.rv_channels).getAdapter().getItemCount());
        assertEquals("", played());
    }

    @Test
    public void aFailingChannelIsRetriedAtMostTenTimes() {
        open(2, 0);
        // The player is then made to play a favourite, "Gone TV" with id 999, and each attempt
        // logs "no media to play".
        new FavoritesStore(player).addFavorite(new CachedItem(0, 999, "Gone TV", "", "", 1));
        menu();
        click(player, list(R.id.rv_categories), 0);
        click(player, list(R.id.rv_channels), 0);
        // Browsing another category meanwhile: the retries are still of the failing channel.
        click(player, list(R.id.rv_categories), 2);
        // Two minutes of looper time leave room for every retry; exactly ten failures are counted,
        // and the toast stays the last one shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        long failures = ShadowLog.getLogsForTag("LibVLC stand-in").stream().filter(l -> l.msg.equals("no media to play")).count();
        assertEquals(10, failures);
        assertEquals("Failed to play the channel, Trying again...", ShadowToast.getTextOfLatestToast());
    }
}
