package com.dranemex.etsmytvtlaid;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dranemex.etsmytvtlaid.data.ContentManager;
import com.squareup.picasso.PicassoProvider;

import contentserver.ContentServer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up of the app's tests: the content-server stand-in on the port of R.string.server_url,
 * Picasso's provider (Robolectric installs none from the manifest) and a fresh ContentManager
 * singleton, as on a new start of the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public abstract class AppTestBase {
    protected ContentServer server;

    @Before
    public void startApp() throws Exception {
        // The static singleton would otherwise keep an earlier test's data in memory.
        newContentManager();
        // Must be the port that R.string.server_url names, or the app reaches no server.
        server = ContentServer.start(ContentServer.DEFAULT_PORT);
        Robolectric.setupContentProvider(PicassoProvider.class, "com.dranemex.etsmytvtlaid.com.squareup.picasso");
    }

    /** Drops the ContentManager singleton and what it holds in memory, as a new start of the app does. */
    protected static void newContentManager() throws ReflectiveOperationException {
        // The field is looked up by name, so renaming it in ContentManager makes every test fail
        // with NoSuchFieldException.
        Field instance = ContentManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The receiver is null because the field is static.
        instance.set(null, null);
    }

    /** Builds the activity with the intent the app sent, checking the app sent it to that activity. */
    protected static <T extends Activity> T start(Class<T> type, Intent sent) {
        // Fails if the app sent the intent to another activity. An intent with no component throws
        // here instead.
        assertEquals(type.getName(), sent.getComponent().getClassName());
        return Robolectric.buildActivity(type, sent).setup().get();
    }

    @After
    public void stopServer() {
        // Null once a test has closed and cleared the server itself.
        if (server != null) server.close();
    }

    /** Runs the main looper until the condition holds: ApiClient answers from another thread. */
    protected static void waitFor(BooleanSupplier condition) {
        // At most 250 rounds of 20 ms, so 5 s. The condition is checked before each sleep, so the
        // method returns at once if it already holds.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more because the last idle may have made the condition true.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Lets pending network answers arrive when nothing visible is waited for. */
    protected static void settle() {
        // A fixed 10 rounds of 20 ms, so 200 ms. An answer slower than that is not seen.
        for (int i = 0; i < 10; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lays the window out at the configured 960x540 so RecyclerViews create their rows. */
    protected static void layout(View root) {
        // EXACTLY makes the root take this size whatever its own layout params ask for.
        root.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 960, 540);
        // Runs what the layout pass posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** All texts shown in a view, joined. */
    protected static String texts(View v) {
        // A TextView, button included, ends the descent. Each text is followed by a space, so
        // results end in one, as in "Season 1 Season 2 ".
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        // Empty for a view that shows no text.
        return sb.toString();
    }
}
