/*
 * Launches MasterActivity under Robolectric with native graphics at a fixed 960x540 landscape
 * size, then reports the loaded screen as text and as a PNG. The ContentServer opens in
 * try-with-resources, so it closes even if a step throws. Picasso's provider is registered before
 * the activity is built, so image loads started during setup can find it. The main looper is then
 * polled until the category grid fills, the window is laid out with AppTestBase.layout, and row
 * texts are read with AppTestBase.texts.
 */
package com.dranemex.etsmytvtlaid;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dranemex.etsmytvtlaid.ui.activity.MasterActivity;
import com.squareup.picasso.PicassoProvider;

import contentserver.ContentServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start here: Robolectric is its host. Brings up the content-server stand-in, creates the
 * launcher activity, lets it load, prints what the screen shows and saves main-menu.png in the build directory (target/).
 * Run by the README's start command; the ordinary test run skips it (its name is no test's).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class AppLauncher {
    @Test
    public void start() throws Exception {
        try (ContentServer server = ContentServer.start(ContentServer.DEFAULT_PORT)) {
            Robolectric.setupContentProvider(PicassoProvider.class, "com.dranemex.etsmytvtlaid.com.squareup.picasso");
            ActivityController<MasterActivity> controller = Robolectric.buildActivity(MasterActivity.class).setup();
            MasterActivity activity = controller.get();
            RecyclerView grid = (RecyclerView) activity.findViewById(R.id.rv_categories);
            // Runs at least 10 rounds (about 500 ms) and keeps going while the adapter holds 2
            // items or fewer, up to 100 rounds (about 5 s). If items arrive by round 3, the loop
            // still runs to round 10. Hitting the cap does not fail; the screen is reported as it
            // stands.
            for (int i = 0; i < 100 && (grid.getAdapter().getItemCount() <= 2 || i < 10); i++) {
                Thread.sleep(50);
                // idle runs tasks queued on the main thread, such as answers posted back from
                // network threads; without it no callback would land.
                shadowOf(Looper.getMainLooper()).idle();
            }
            View root = activity.getWindow().getDecorView();
            // Without this layout pass the RecyclerView creates no rows, and the category loop
            // below would print nothing.
            AppTestBase.layout(root);
            System.out.println(((TextView) activity.findViewById(R.id.txt_mac)).getText());
            System.out.println(((TextView) activity.findViewById(R.id.txt_code)).getText());
            System.out.println(((TextView) activity.findViewById(R.id.txt_expire_date)).getText());
            System.out.println("Categories:");
            // getChildCount counts only rows laid out on screen, not every adapter item.
            for (int i = 0; i < grid.getChildCount(); i++) {
                System.out.println("  " + AppTestBase.texts(grid.getChildAt(i)).trim());
            }
            // The bitmap matches the 960x540 layout, so the whole decor view fits.
            Bitmap bitmap = Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Taken from the buildDir system property, or "target" relative to the working
            // directory when it is unset.
            File png = new File(System.getProperty("buildDir", "target"), "main-menu.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument has no effect here.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        }
    }
}
