package com.dranemex.etsmytvtlaid;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import com.dranemex.etsmytvtlaid.data.FavoritesStore;
import com.dranemex.etsmytvtlaid.data.model.Channel;
import com.dranemex.etsmytvtlaid.ui.activity.LiveActivity;
import com.dranemex.etsmytvtlaid.ui.activity.MasterActivity;
import com.dranemex.etsmytvtlaid.ui.activity.PlayerActivity;

import contentserver.ContentServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MasterActivityTest extends AppTestBase {
    private ActivityController<MasterActivity> controller;

    private MasterActivity start() {
        // The controller is kept so that later tests can drive the lifecycle.
        controller = Robolectric.buildActivity(MasterActivity.class).setup();
        return controller.get();
    }

    private static RecyclerView grid(MasterActivity a) {
        return (RecyclerView) a.findViewById(R.id.rv_categories);
    }

    /** Runs a layout pass of the screen at 960x540 (fresh: as any later pass would, when asked). */
    private static void layout(MasterActivity a, boolean fresh) {
        // Forcing a new layout makes the grid bind its rows again. Without it, a grid already laid
        // out has to show new data unaided.
        if (fresh) grid(a).requestLayout();
        layout(a.getWindow().getDecorView());
        settle();
    }

    /** Waits for the grid to hold n categories, lays the screen out and returns the names shown. */
    private static List<String> shownCategories(MasterActivity a, int n, boolean fresh) {
        waitFor(() -> grid(a).getAdapter().getItemCount() == n);
        layout(a, fresh);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            RecyclerView.ViewHolder holder = grid(a).findViewHolderForAdapterPosition(i);
            // A placeholder instead of a null holder, so a failed comparison shows which rows were
            // not laid out.
            names.add(holder == null ? "(not shown)" : texts(holder.itemView).trim());
        }
        return names;
    }

    // The header texts, the grid (Favorites, All channels, packages by view_order) and the
    // first package's channels stored.
    @Test
    public void mainMenuShowsAccountAndCategoriesAndStoresFirstPackagesChannels() {
        // Committed before start so the header reads these values when the screen is created.
        AppPrefs.getPrefs(Application.getContext()).edit().putString("SP_VAR_ACTIVATION_CODE", "778899")
                .putString("SP_VAR_SUBSCRIPTION_EXPIRE_DATE", "2030-01-31").commit();
        MasterActivity a = start();
        assertEquals("MAC: " + AppPrefs.getMacAddress(a), text(a, R.id.txt_mac));
        assertEquals("Code: 778899", text(a, R.id.txt_code));
        assertEquals("Expires on: 2030-01-31", text(a, R.id.txt_expire_date));
        assertEquals(Arrays.asList("Favorites", "All channels", "Sports", "News", "Documentary"), shownCategories(a, 5, true));

        FavoritesStore store = new FavoritesStore(a);
        // The first package's channels are stored after the grid loads, so wait for them. 2 is the
        // Sports id.
        waitFor(() -> store.getChannelsByCategory(2).size() == 3);
        List<String> sports = new ArrayList<>();
        for (Channel c : store.getChannelsByCategory(2)) sports.add(c.name);
        // The order in which channels are stored is not checked.
        assertTrue(sports.containsAll(Arrays.asList("Sport One", "Sport Two", "Football TV")));
    }

    // The seven section buttons open LiveActivity in modes 1-7; Exit closes the screen.
    @Test
    public void menuButtonsOpenLiveActivityModesAndExitFinishes() {
        MasterActivity a = start();
        int[] buttons = {R.id.menu_item_iptv, R.id.menu_item_movies, R.id.menu_item_series, R.id.menu_item_music,
                R.id.menu_item_holy_quran, R.id.menu_item_netflix, R.id.menu_item_kids};
        for (int i = 0; i < buttons.length; i++) {
            a.findViewById(buttons[i]).performClick();
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(LiveActivity.class.getName(), next.getComponent().getClassName());
            // Buttons in this order start modes 1 to 7.
            assertEquals(i + 1, next.getIntExtra("ACTIVITY_MODE", 0));
        }
        assertFalse(a.isFinishing());
        a.findViewById(R.id.item_exit).performClick();
        assertTrue(a.isFinishing());
    }

    // YouTube opens the YouTube app's launcher activity when it is installed.
    @Test
    public void youtubeButtonLaunchesInstalledYoutubeApp() {
        ComponentName youtube = new ComponentName("com.google.android.youtube", "com.google.android.youtube.HomeActivity");
        // The activity and its launcher filter are both registered, so the package manager
        // resolves YouTube's launch intent.
        shadowOf(Application.getContext().getPackageManager()).addActivityIfNotPresent(youtube);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(Application.getContext().getPackageManager()).addIntentFilterForActivity(youtube, launcher);
        MasterActivity a = start();
        a.findViewById(R.id.menu_item_youtube).performClick();
        assertEquals(youtube, shadowOf(a).getNextStartedActivity().getComponent());
        assertNull(ShadowDialog.getLatestDialog());
    }

    // YouTube without the app: the install dialog, whose Install button opens the store listing.
    @Test
    public void youtubeButtonWithoutYoutubeShowsInstallDialog() {
        MasterActivity a = start();
        a.findViewById(R.id.menu_item_youtube).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String shown = texts(dialog.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Install") && shown.contains("YouTube is not installed"));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Install opens the store listing by market URI.
        assertEquals("market://details?id=com.google.android.youtube",
                shadowOf(a).getNextStartedActivity().getDataString());
    }

    // A grid category opens the player on that category.
    @Test
    public void gridCategoryOpensPlayerWithCategoryId() {
        MasterActivity a = start();
        assertEquals("Sports", shownCategories(a, 5, true).get(2));
        grid(a).findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("CATEGORY_ID", 0));
    }

    // Rule: locked packages are left out, matched by their whole id ("23" hides neither 2 nor 3).
    @Test
    public void lockedPackagesAreLeftOutOfMainMenu() {
        // "1" hides News. "23" matches no package, since ids are compared whole.
        AppPrefs.getPrefs(Application.getContext()).edit()
                .putStringSet("SP_VAR_LOCKED_PACKAGES_SET", new HashSet<>(Arrays.asList("1", "23"))).commit();
        MasterActivity a = start();
        assertEquals(Arrays.asList("Favorites", "All channels", "Sports", "Documentary"), shownCategories(a, 4, true));
    }

    // Error path: with the server stopped the menu stays empty without a message; coming back to
    // the screen loads it again and shows it on the grid already laid out, and once loaded a
    // further return adds nothing.
    @Test
    public void failedLoadLeavesMenuEmptyAndReturningLoadsItOnce() throws Exception {
        // Closed before the screen starts, so its first load fails.
        server.close();
        MasterActivity a = start();
        layout(a, true);
        assertEquals(0, grid(a).getAdapter().getItemCount());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getLatestToast());
        assertFalse(a.isFinishing());

        server = ContentServer.start(ContentServer.DEFAULT_PORT);
        // Leaving and coming back to the screen triggers the reload.
        controller.pause().stop().restart().resume();
        // Not fresh: the rows must show up on the grid already laid out.
        assertEquals(Arrays.asList("Favorites", "All channels", "Sports", "News", "Documentary"), shownCategories(a, 5, false));
        controller.pause().stop().restart().resume();
        settle();
        // Still 5 rather than 10: returning after a successful load adds nothing.
        assertEquals(5, grid(a).getAdapter().getItemCount());
    }
}
