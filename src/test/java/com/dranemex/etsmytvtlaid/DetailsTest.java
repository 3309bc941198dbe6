/*
 * Reaches movie details, series details and the video player the way a user does: LiveActivity is
 * started in a mode, a category and an item are clicked, and the intent it sent is replayed into
 * the next activity with AppTestBase.start. The rows are laid out again before each lookup or
 * click, because RecyclerView creates view holders only during layout. Player behaviour is checked
 * through counts of log lines under the player's log tag, and trailer opening through resolve
 * entries added to Robolectric's package manager. Favourites are read back through a separate
 * FavoritesStore over the same storage.
 */
package com.dranemex.etsmytvtlaid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.dranemex.etsmytvtlaid.data.FavoritesStore;
import com.dranemex.etsmytvtlaid.ui.activity.LiveActivity;
import com.dranemex.etsmytvtlaid.ui.activity.MovieDetailsActivity;
import com.dranemex.etsmytvtlaid.ui.activity.SeriesDetailsActivity;
import com.dranemex.etsmytvtlaid.ui.activity.VlcVideoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Movie details, series details and the video player, reached as LiveActivity reaches them. */
public class DetailsTest extends AppTestBase {
    @Test
    public void movieDetailsShowInfoOpenTrailerAndPlay() {
        MovieDetailsActivity d = movieDetails("Fast Road");
        // shown concatenates each view's texts, with a trailing space after every TextView.
        assertEquals("Fast Road 2019 A courier races across the country. Ann Lee, Bo Park Action 7.1 ",
                shown(d, R.id.txt_title, R.id.txt_date, R.id.txt_overview, R.id.txt_cast, R.id.txt_genres, R.id.txt_rating));

        // Registers an app for this exact youtube URI, so the trailer button can open it.
        installApp("vnd.youtube:fastroad01");
        d.findViewById(R.id.btn_trailer).performClick();
        // The trailer opens as a VIEW of the vnd.youtube URI built from the movie's trailer field.
        assertEquals(Uri.parse("vnd.youtube:fastroad01"), shadowOf(d).getNextStartedActivity().getData());

        d.findViewById(R.id.btn_play).performClick();
        Intent play = shadowOf(d).getNextStartedActivity();
        assertEquals(VlcVideoActivity.class.getName(), play.getComponent().getClassName());
        // Play passes the stream URL and the title to VlcVideoActivity as extras.
        assertEquals("http://127.0.0.1:18080/stream/movie/1101.mp4", play.getStringExtra("MOVIE_URL"));
        assertEquals("Fast Road", play.getStringExtra("VIDEO_TITLE"));
    }

    @Test
    public void trailerFallsBackToBrowserThenToastAndIsHiddenWithoutTrailer() {
        MovieDetailsActivity d = movieDetails("Fast Road");
        // With activity checking on and no app registered, an intent no app can handle is not
        // started.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        d.findViewById(R.id.btn_trailer).performClick();
        // Neither the app URI nor the web URL resolves, so nothing starts and a toast is shown.
        assertNull(shadowOf(d).getNextStartedActivity());
        assertEquals("Can't open the trailer", ShadowToast.getTextOfLatestToast());

        // Only the web URL resolves now, so the button falls back to it.
        installApp("http://www.youtube.com/watch?v=fastroad01");
        d.findViewById(R.id.btn_trailer).performClick();
        assertEquals(Uri.parse("http://www.youtube.com/watch?v=fastroad01"), shadowOf(d).getNextStartedActivity().getData());

        assertEquals(View.VISIBLE, d.findViewById(R.id.btn_trailer).getVisibility());
        // Night Chase shows no trailer button at all.
        assertEquals(View.GONE, movieDetails("Night Chase").findViewById(R.id.btn_trailer).getVisibility());
    }

    @Test
    public void movieFavouriteIsStoredAsType2AndSurvivesRestart() {
        // Mode 2 with category -1 clicks the item without picking a category first.
        Intent sent = openFromLive(2, -1, "Fast Road");
        MovieDetailsActivity d = details(sent);
        d.findViewById(R.id.btn_favorite).performClick();
        // A separate FavoritesStore reads the same storage, so the click's write is checked from
        // outside the activity.
        FavoritesStore store = new FavoritesStore(RuntimeEnvironment.getApplication());
        assertTrue(store.isCached(2, 1101));
        // Stored as type 2 only; type 1 with the same id stays unset.
        assertFalse(store.isCached(1, 1101));

        // A fresh activity from the same intent stands for a restart; its button label reflects
        // the stored state.
        d = details(sent);
        assertEquals(d.getString(R.string.txt_remove_from_favorites), text(d, R.id.btn_favorite));
        d.findViewById(R.id.btn_favorite).performClick();
        assertFalse(store.isCached(2, 1101));
        assertEquals(d.getString(R.string.txt_add_favorite), text(details(sent), R.id.btn_favorite));
    }

    @Test
    public void seriesDetailsShowSeasonsAndPlayAnEpisode() {
        // Mode 3 with category position 1 clicks that category before looking for the series.
        Intent sent = openFromLive(3, 1, "Office Days");
        SeriesDetailsActivity d = start(SeriesDetailsActivity.class, sent);
        waitFor(() -> text(d, R.id.txt_title).length() > 0);
        assertEquals("Office Days 2016-03-01 8.2 Ivy Kim, Jo Dee Life in a small office. ",
                shown(d, R.id.txt_title, R.id.txt_release_date, R.id.txt_rating, R.id.txt_cast, R.id.txt_plot));
        RecyclerView seasons = (RecyclerView) d.findViewById(R.id.rv_seasons);
        RecyclerView episodes = (RecyclerView) d.findViewById(R.id.rv_episodes);
        // Rows exist only after layout; texts would return nothing before it.
        layout(d.getWindow().getDecorView());
        assertEquals("Season 1 Season 2 ", texts(seasons));
        assertEquals("1. Pilot 2. The Printer ", texts(episodes));

        // Picking season position 1 swaps the episode list to that season's episodes.
        click(d.getWindow().getDecorView(), seasons, 1);
        assertEquals("1. New Boss ", texts(episodes));
        click(d.getWindow().getDecorView(), episodes, 0);
        Intent play = shadowOf(d).getNextStartedActivity();
        assertEquals(VlcVideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/stream/series/601/2/1.mp4", play.getStringExtra("MOVIE_URL"));
        assertEquals("New Boss", play.getStringExtra("VIDEO_TITLE"));
    }

    @Test
    public void videoPlaysUrlPausesResumesAndSwitchesAudioTrack() {
        // In mode 4, clicking an item opens VlcVideoActivity straight away, with no details
        // screen.
        Intent sent = openFromLive(4, -1, "Piano Sonata");
        assertEquals(VlcVideoActivity.class.getName(), sent.getComponent().getClassName());
        ActivityController<VlcVideoActivity> c = Robolectric.buildActivity(VlcVideoActivity.class, sent).setup();
        VlcVideoActivity v = c.get();
        String url = sent.getStringExtra("MOVIE_URL");
        assertEquals("Piano Sonata", text(v, R.id.txt_video_title));
        // Trace: setup logs the first "play"; frame click pauses (still 1); frame click resumes
        // (2); play/pause key pauses (2); key again resumes (3). Each resume logs another "play".
        assertEquals(1, vlcLogs("play " + url));

        View frame = v.findViewById(R.id.video_surface_frame);
        frame.performClick();
        assertEquals(1, vlcLogs("play " + url));
        frame.performClick();
        assertEquals(2, vlcLogs("play " + url));
        pressPlayPause(v);
        assertEquals(2, vlcLogs("play " + url));
        pressPlayPause(v);
        assertEquals(3, vlcLogs("play " + url));

        v.findViewById(R.id.btn_audio_tracks).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is a DialogFragment under tag "tracks"; idle first lets the fragment
        // transaction run.
        Dialog dialog = ((DialogFragment) v.getSupportFragmentManager().findFragmentByTag("tracks")).getDialog();
        layout(dialog.getWindow().getDecorView());
        RecyclerView tracks = (RecyclerView) dialog.findViewById(R.id.rv_tracks);
        assertEquals("Track 1 Track 2 ", texts(tracks));
        // Only the current track, position 0 here, shows a check icon.
        assertNotNull(checkIcon(tracks, 0).getDrawable());
        assertNull(checkIcon(tracks, 1).getDrawable());

        // Picking position 1 logs "audio track 2" and closes the dialog.
        click(dialog.getWindow().getDecorView(), tracks, 1);
        assertEquals(1, vlcLogs("audio track 2"));
        assertFalse(dialog.isShowing());

        // The dialog open while the system recreates the screen comes back, with no tracks to pick.
        v.findViewById(R.id.btn_audio_tracks).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate destroys and rebuilds the activity; the fragment manager restores the dialog
        // under the same tag.
        c.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog restored = ((DialogFragment) c.get().getSupportFragmentManager().findFragmentByTag("tracks")).getDialog();
        layout(restored.getWindow().getDecorView());
        assertEquals(0, ((RecyclerView) restored.findViewById(R.id.rv_tracks)).getAdapter().getItemCount());
    }

    @Test
    public void detailsWithServerStoppedShowErrorAndPlayNothing() {
        // Both intents are collected while the server is up, since the lists in LiveActivity need
        // it.
        Intent movie = openFromLive(2, -1, "Fast Road");
        Intent series = openFromLive(3, 1, "Office Days");
        server.close();

        MovieDetailsActivity m = start(MovieDetailsActivity.class, movie);
        // settle is used because no view changes to wait for; the title stays empty.
        settle();
        assertEquals("", text(m, R.id.txt_title));
        m.findViewById(R.id.btn_play).performClick();
        m.findViewById(R.id.btn_favorite).performClick();
        // Play and favourite both do nothing without loaded details: no activity starts and
        // nothing is stored.
        assertNull(shadowOf(m).getNextStartedActivity());
        assertFalse(new FavoritesStore(m).isCached(2, 1101));

        SeriesDetailsActivity s = start(SeriesDetailsActivity.class, series);
        // The series screen shows an error dialog, whose text starts with txt_error.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertTrue(texts(error.getWindow().getDecorView()).startsWith(s.getString(R.string.txt_error)));
        assertEquals("", text(s, R.id.txt_title));
    }

    /** Starts LiveActivity in a mode as the main menu does, picks a category (if given), clicks the named item and returns the intent it sent. */
    private Intent openFromLive(int mode, int category, String name) {
        // The ACTIVITY_MODE extra selects which list LiveActivity shows.
        Intent menu = new Intent(RuntimeEnvironment.getApplication(), LiveActivity.class).putExtra("ACTIVITY_MODE", mode);
        LiveActivity live = start(LiveActivity.class, menu);
        View root = live.getWindow().getDecorView();
        RecyclerView items = (RecyclerView) live.findViewById(R.id.rv_items_vod);
        // Waits until the item list has an adapter with at least one item before any click.
        waitFor(() -> items.getAdapter() != null && items.getAdapter().getItemCount() > 0);
        // A negative category skips the click and keeps the default category.
        if (category >= 0) click(root, (RecyclerView) live.findViewById(R.id.rv_categories_vod), category);
        // position lays out on every poll, so rows loaded after the category click become visible
        // to the search.
        waitFor(() -> position(root, items, name) >= 0);
        click(root, items, position(root, items, name));
        // Null if the click started nothing.
        return shadowOf(live).getNextStartedActivity();
    }

    /**
     * Returns the adapter position, not the child index, and searches only rows currently laid
     * out; -1 if the name is not among them.
     */
    private static int position(View root, RecyclerView rv, String name) {
        layout(root);
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (texts(rv.getChildAt(i)).contains(name)) return rv.getChildAdapterPosition(rv.getChildAt(i));
        }
        return -1;
    }

    private MovieDetailsActivity movieDetails(String name) {
        return details(openFromLive(2, -1, name));
    }

    private MovieDetailsActivity details(Intent sent) {
        MovieDetailsActivity d = start(MovieDetailsActivity.class, sent);
        // Details load asynchronously, so a non-empty title marks the end of the load.
        waitFor(() -> text(d, R.id.txt_title).length() > 0);
        return d;
    }

    /** Makes an app on this device answer a VIEW of the uri (and only that), as the YouTube app or a browser would. */
    private static void installApp(String uri) {
        // With checking on, only this exact VIEW intent resolves; any other URI still fails to
        // start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "viewer.app";
        info.activityInfo.name = "viewer.app.View";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    private static void pressPlayPause(Activity a) {
        // A down then an up event make one full key press.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
    }

    private static long vlcLogs(String msg) {
        return ShadowLog.getLogsForTag("LibVLC stand-in").stream().filter(l -> l.msg.equals(msg)).count();
    }

    private static ImageView checkIcon(RecyclerView rv, int position) {
        // findViewHolderForAdapterPosition returns null for a position not laid out, so callers
        // lay out first.
        return (ImageView) rv.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.img_checked);
    }

    private static String shown(Activity a, int... ids) {
        StringBuilder sb = new StringBuilder();
        for (int id : ids) sb.append(texts(a.findViewById(id)));
        return sb.toString();
    }

    private static void click(View root, RecyclerView rv, int position) {
        // Layout first so the view holder exists; idle runs what the click posted; a second layout
        // creates rows the click changed.
        layout(root);
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        layout(root);
    }
}
