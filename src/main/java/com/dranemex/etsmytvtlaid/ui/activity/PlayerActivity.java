/*
 * Runs a TV player screen that streams channels through LibVLC onto a SurfaceView, next to two
 * RecyclerView lists of categories and channels. Categories come from ContentManager with locked
 * packages dropped, and two built-in entries are inserted at positions 0 and 1: favorites (id -5)
 * and all channels (id -1). Picking a category fills shownChannels through loadChannels, and the
 * first completed load starts the channel named by the launching intent. playChannel starts each
 * new stream and refreshes the titles, and toggleFullscreen switches between a menu layout with a
 * 900 by 507 video and a layout where the video fills the display; both sizes reach the player
 * through resizeVideo and applyAspectRatio. Remote keys in onKeyUp step through channels, page the
 * list, take typed channel numbers and toggle favorites, while player events drive a delayed retry
 * loop that onStop cancels and onStart resumes.
 */
package com.dranemex.etsmytvtlaid.ui.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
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
import com.dranemex.etsmytvtlaid.data.model.ContentItem;
import com.dranemex.etsmytvtlaid.ui.SpeedyLinearLayoutManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * Implements OnNewVideoLayoutListener so that onStart can pass the activity itself to attachViews,
 * and OnClickListener so that taps on the video frame reach onClick.
 */
public class PlayerActivity extends AppCompatActivity implements View.OnClickListener, IVLCVout.OnNewVideoLayoutListener {
    private FrameLayout videoFrame = null;
    private SurfaceView videoSurface = null;
    private SurfaceView subtitlesSurface = null;
    private TextureView videoTexture = null;
    private View videoView = null;
    /**
     * Created with the activity, so it posts to the main thread; it runs the batched resize queued
     * by the layout-change listener.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Created in onStart only while null, and removed and set back to null in onStop, so at most
     * one listener is attached to videoFrame at a time.
     */
    private View.OnLayoutChangeListener layoutChangeListener = null;

    private LibVLC libVlc = null;
    private MediaPlayer mediaPlayer = null;

    /**
     * Static, so every instance of this activity shares the chosen scaling mode; the value 2 makes
     * applyAspectRatio stretch the picture to the surface's own aspect ratio.
     */
    private static int aspectMode = 2;
    /**
     * Last frame geometry reported by onNewVideoLayout; the resize path works from surfaceWidth
     * and surfaceHeight instead.
     */
    private int videoHeight = 0;
    private int videoWidth = 0;
    private int visibleHeight = 0;
    private int visibleWidth = 0;
    private int sarNum = 0;
    private int sarDen = 0;
    /**
     * Target size of the video area in pixels: the whole display after onCreate and while the
     * video fills the screen, 900 by 507 in the menu layout. resizeVideo reads these fields rather
     * than its arguments.
     */
    private int surfaceWidth;
    private int surfaceHeight;

    /**
     * True while the menu and info panels are shown and the video sits in the 900 by 507 box;
     * false while the video fills the display. showChannelInfo, the DPAD channel keys and the info
     * key act only when it is false.
     */
    private boolean fullscreen = false;
    private boolean pendingScroll = false;
    private TextView currentChannelText;
    private TextView channelTitleText;
    private TextView categoryTitleText;
    private RecyclerView channelsView;
    private ChannelAdapter channelAdapter;
    /**
     * shownChannels is the list the channel adapter draws, and the list that typed numbers and
     * channelIndex point into; allChannels holds every channel, fetched once for search.
     */
    private List<Channel> shownChannels;
    private List<Channel> allChannels;

    private RecyclerView categoriesView;
    private LinearLayoutManager channelLayoutManager;
    private LinearLayoutManager categoryLayoutManager;
    private CategoryAdapter categoryAdapter;
    private List<Category> categories;

    /**
     * The category whose id equals startCategoryId; playChannel looks it up and uses its name for
     * the title texts.
     */
    private Category selectedCategory;

    private FrameLayout packagesFrame;
    private List<ContentItem> items;

    /**
     * categoryId and categoryIndex track the category being browsed, and startCategoryId and
     * selectedCategoryIndex track the one whose channel is playing. They differ after a category
     * tap until a channel in it is clicked, and toggleFullscreen copies the playing pair back.
     */
    private int categoryId;
    private int startCategoryId;
    private int categoryIndex;
    private int selectedCategoryIndex;
    /**
     * channelIndex is the playing row in shownChannels; startChannelIndex is the row from the
     * intent, played by the first list load.
     */
    private int channelIndex;
    private int startChannelIndex;

    private LinearLayout infoBar;
    private ImageView channelLogo;
    private TextView channelNameText;
    private TextView categoryNameText;
    private TextView channelNumberText;
    private LinearLayout numberPressHolder;
    private TextView numberPressText;
    private Handler numberHandler;
    private Runnable numberRunnable;
    /**
     * Digits typed on the remote, at most five, which numberRunnable turns into a channel number
     * two seconds after the last press.
     */
    private String digitBuffer = "";
    /**
     * Holder whose channel the red color key adds to or removes from favorites; the key does
     * nothing while this is null.
     */
    private ChannelViewHolder keyHandler;

    private Channel currentChannel;
    private SearchView searchView;

    /**
     * Replays run since the last Playing event; retryPlayback stops replaying once this reaches
     * 10.
     */
    private int retryCount = 0;
    private Handler retryHandler;
    /**
     * Set by a Buffering event and cleared by Playing, EndReached and EncounteredError; while it
     * is set, retryPlayback returns without scheduling anything.
     */
    private boolean buffering = false;


    /**
     * Sets LibVLC's scale and aspect-ratio override for the mode in aspectMode, given the surface
     * size in pixels. A scale of 0 lets the player fit the picture to the window, and a null ratio
     * keeps the source's own ratio. Values outside 0 to 5 leave the player unchanged.
     */
    private void applyAspectRatio(int screenWidth, int screenHeight) {
        switch (aspectMode) {
            case 0: // Best fit
                mediaPlayer.setAspectRatio(null);
                mediaPlayer.setScale(0);
                break;

            case 1: // Scale to cover the surface
            case 2: {
                // Both modes need the decoded track's size, so they return without changes until
                // the player reports a video track.
                Media.VideoTrack track = mediaPlayer.getCurrentVideoTrack();
                Log.i("STEP", "BEFORE");
                if (track == null) return;
                Log.i("STEP", "AFTER");

                // Orientation values 5 and 6 are treated as rotated, so the width and height used
                // below trade places.
                boolean rotated = track.orientation == 5 || track.orientation == 6;

                if (aspectMode == 1) {
                    int videoWidth = track.width;
                    int videoHeight = track.height;

                    Log.i("STEP", videoWidth + " : " + videoHeight);

                    if (rotated) {
                        // Swap for rotated video
                        int temp = videoWidth;
                        videoWidth = videoHeight;
                        videoHeight = temp;
                    }

                    // Apply Video SAR if needed
                    if (track.sarNum != track.sarDen)
                        videoWidth = videoWidth * track.sarNum / track.sarDen;

                    // Once the width has been corrected by the sample aspect ratio (a 720 by 576
                    // track with SAR 16:15 becomes 768 wide), the picture's width-to-height ratio
                    // is compared with the surface's.
                    float videoAR = (float) videoWidth / (float) videoHeight;
                    float screenAR = (float) screenWidth / (float) screenHeight;

                    // Scales by the side that makes the picture cover the surface, with the other
                    // side overflowing. A 1280 by 720 track on the 900 by 507 surface gives
                    // screenAR 1.775 below videoAR 1.778, so scale = 507 / 720 ≈ 0.704 and the
                    // width becomes about 901 pixels.
                    float scale = screenAR < videoAR
                            ? (float) screenHeight / (float) videoHeight
                            : (float) screenWidth / (float) videoWidth;

                    mediaPlayer.setScale(scale);
                    mediaPlayer.setAspectRatio(null);
                } else {
                    // Stretch to the surface's aspect ratio
                    mediaPlayer.setScale(0);
                    // Forces the ratio string to the surface size, such as "900:507" in the menu
                    // layout, so the picture stretches to fill the surface at the automatic scale;
                    // for rotated tracks the two numbers are swapped.
                    mediaPlayer.setAspectRatio(rotated ? "" + screenHeight + ":" + screenWidth : "" + screenWidth + ":" + screenHeight);
                }
                break;
            }

            case 3: // 16:9
                mediaPlayer.setAspectRatio("16:9");
                mediaPlayer.setScale(0);
                break;

            case 4: // 4:3
                mediaPlayer.setAspectRatio("4:3");
                mediaPlayer.setScale(0);
                break;

            case 5: // ORIGINAL
                mediaPlayer.setAspectRatio(null);
                // A scale of 1 shows one source pixel per screen pixel, whatever the surface size.
                mediaPlayer.setScale(1);
                break;
        }
    }

    /**
     * Case-insensitive, trimmed substring match of channel names from allChannels, written into
     * shownChannels; for example "news" matches " World News HD". A blank query reloads the
     * category at position 1, which is the all-channels entry that the package callback inserts
     * there.
     */
    private void filterChannels(String query) {
        if (query.trim().length() == 0) loadChannels(categories.get(1).id);
        else{
            shownChannels.clear();
            for(Channel channel : allChannels) {
                if(channel.name.trim().toLowerCase().contains(query.trim().toLowerCase())) {
                    shownChannels.add(channel);
                }
            }
        }


        channelAdapter.notifyDataSetChanged();
    }
    /**
     * Each press adds a digit, shows the buffer in the overlay and restarts the two-second timer,
     * so numberRunnable fires only after the keys pause: pressing 1 and then 2 within two seconds
     * plays channel number 12. A sixth digit is dropped, which keeps the parsed number within int
     * range.
     */
    private void appendDigit(int digit) {
        if (digitBuffer.length() == 5) return;

        numberPressHolder.setVisibility(View.VISIBLE);

        digitBuffer += digit;
        numberPressText.setText(digitBuffer);

        numberHandler.removeCallbacks(numberRunnable);
        numberHandler.postDelayed(numberRunnable, 2000);
    }

    /**
     * Applies surfaceWidth by surfaceHeight to the LibVLC window, the video view and its frame,
     * then reapplies the aspect mode; the arguments are only logged. A zero width or height
     * returns early, so an empty window size does not reach LibVLC.
     */
    private void resizeVideo(int screenWidth, int screenHeight) {
        Log.i("DIMES", screenWidth + " : " + screenHeight);

        if (surfaceWidth * surfaceHeight == 0) {
            Log.e("JavaActivity", "Invalid surface size");
            return;
        }

        // Gives LibVLC the output window size, so its scale and aspect calculations use the same
        // size the views are about to get.
        mediaPlayer.getVLCVout().setWindowSize(surfaceWidth, surfaceHeight);

        // Ensure videoView matches the surface dimensions
        ViewGroup.LayoutParams lp = videoView.getLayoutParams();
        lp.width = surfaceWidth;
        lp.height = surfaceHeight;
        videoView.setLayoutParams(lp);

        // Ensure videoFrame is sized to match
        LinearLayout.LayoutParams frameParams = (LinearLayout.LayoutParams) videoFrame.getLayoutParams();
        // The cast above requires videoFrame to carry LinearLayout params, which toggleFullscreen
        // also installs; the top and right margins are zeroed so the frame sits flush in its
        // parent.
        frameParams.width = surfaceWidth;
        frameParams.height = surfaceHeight;
        frameParams.topMargin = 0;
        frameParams.rightMargin = 0;
        videoFrame.setLayoutParams(frameParams);

        videoFrame.setPadding(0, 0, 0, 0);

        // Apply scaling mode
        applyAspectRatio(surfaceWidth, surfaceHeight);

        // Redraw the video view
        videoView.invalidate();
    }


    /**
     * Fills the info bar with the channel's logo, its name and its 1-based position in
     * shownChannels, but only while the video fills the screen. A channel that is not in the list
     * shows 0, because indexOf gives -1.
     */
    private void showChannelInfo(Channel channel) {
        if(fullscreen) return;
        infoBar.setVisibility(View.VISIBLE);

        // Cancels any load still bound to the logo view, so an older request cannot replace this
        // channel's image; a blank icon URL clears the image with resource 0.
        Picasso.get().cancelRequest(channelLogo);
        if (channel.icon != null && channel.icon.trim().length() > 0)
            Picasso.get().load(channel.icon).into(channelLogo);
        else
            channelLogo.setImageResource(0);

        channelNameText.setText(channel.name);
        channelNumberText.setText("" + (shownChannels.indexOf(channel) + 1));

        // Hides the bar 10 seconds after this call.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                infoBar.setVisibility(View.GONE);
            }
        }, 10000);
    }

    /**
     * Locked package ids are stored in preferences as decimal strings, so catId is compared in
     * string form: id 42 matches the entry "42". When the set is absent, the empty default means
     * nothing is locked.
     */
    private boolean isPackageLocked(int catId) {
        SharedPreferences pref = AppPrefs.getPrefs(this);
        Set<String> lockedIds = pref.getStringSet("SP_VAR_LOCKED_PACKAGES_SET", new HashSet<>());

        for (String i : lockedIds) {
            if (i.equals("" + catId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Row of the category list; position is reset on every bind, so a click reads the category
     * shown now rather than the one the holder was created for.
     */
    class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public LinearLayout holderLayout;
        public TextView titleText;
        public ImageView iconView;
        public int position;

        public CategoryViewHolder(View view) {
            super(view);

            holderLayout = view.findViewById(R.id.holder);
            iconView = view.findViewById(R.id.image);
            titleText = view.findViewById(R.id.txt_title);

            holderLayout.setOnClickListener(this);
        }

        public void bind(int position) {
            this.position = position;
            Category category = categories.get(position);

            // The two built-in entries use bundled icons; other categories load their icon URL
            // through Picasso, after cancelling any load left over from an earlier binding of this
            // recycled view.
            if (category.id == -5) iconView.setImageResource(R.drawable.ic_favorites_list);
            else if (category.id == -1) iconView.setImageResource(R.drawable.ic_planet);
            else {
                Picasso.get().cancelRequest(iconView);
                if (category.icon != null && category.icon.length() > 0)
                    Picasso.get().load(category.icon).into(iconView);
                else
                    iconView.setImageResource(0);
            }

            if (category.name != null && category.name.length() > 0)
                titleText.setText(category.name);
            else
                titleText.setText("");
        }

        @Override
        public void onClick(View v) {
            // Changes only the browsed category and reloads the list; the playing channel and
            // startCategoryId stay as they are until a channel row is clicked.
            categoryId = categories.get(position).id;
            categoryIndex = position;

            loadChannels(categoryId);
        }
    }

    /**
     * Its size comes from categories, so notifyDataSetChanged must follow any change to that list,
     * as the package callback in onCreate does.
     */
    class CategoryAdapter extends RecyclerView.Adapter<CategoryViewHolder> {

        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createCategoryViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(CategoryViewHolder holder, int position) {
            bindCategoryViewHolder(holder, position);
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }

        /**
         * Inflates with attachToRoot false because RecyclerView adds the row to the parent itself.
         */
        public CategoryViewHolder createCategoryViewHolder(ViewGroup parent, int type) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = inflater.inflate(R.layout.list_item_categories_player_activity, parent, false);

            return new CategoryViewHolder(view);
        }

        public void bindCategoryViewHolder(CategoryViewHolder holder, int position) {
            holder.bind(position);
        }
    }

    /**
     * Clears shownChannels, then refills it from the favorites store for id -5 or from
     * ContentManager for any other id, notifying the adapter in the callback. The first successful
     * load also plays row startChannelIndex, or switches to the menu layout when that row does not
     * exist; after that, firstLoad stays false.
     */
    private void loadChannels(int categoryId) {
        if (categoryId == -5) {
            shownChannels.clear();

            // Favorites of type 1 are stored as CachedItem rows and are rebuilt here into Channel
            // objects from their id, title, image and url.
            ContentManager.getInstance().getItemsFromDb(1, new ContentManager.DataCallback() {
                @Override
                public void onLoaded(List<CachedItem> items) {
                    for (CachedItem i : items) {
                        shownChannels.add(new Channel(i.id, i.title, i.image, -1, i.url, 0, true));
                    }

                    channelAdapter.notifyDataSetChanged();

                    if (firstLoad) {
                        channelIndex = startChannelIndex;
                        if (startChannelIndex < shownChannels.size()) playChannel(shownChannels.get(startChannelIndex)); else toggleFullscreen();

                        firstLoad = false;
                    }
                }

                // A failed favorites read leaves the list empty, shows no message and keeps
                // firstLoad true.
                @Override
                public void onError(Exception e) {

                }
            });
        } else {
            shownChannels.clear();

            ContentManager.getInstance().getChannelsByCategory(categoryId, new ContentManager.ChannelListCallback() {
                @Override
                public void onLoaded(List<Channel> items) {
                    shownChannels.addAll(items);

                    channelAdapter.notifyDataSetChanged();

                    if (firstLoad) {
                        channelIndex = startChannelIndex;
                        if (startChannelIndex < shownChannels.size()) playChannel(shownChannels.get(startChannelIndex)); else toggleFullscreen();

                        firstLoad = false;
                    }
                }

                @Override
                public void onError(Exception e) {
                    // Reports the error message through AppPrefs.showMessage; firstLoad stays
                    // true, so the next successful load still plays the intent's channel.
                    AppPrefs.showMessage(PlayerActivity.this, getResources().getString(R.string.txt_error), "" + e.getMessage());
                }
            });
        }
    }

    /**
     * Schedules one replay of currentChannel five seconds later and counts it in retryCount. From
     * the tenth run on no replay happens, so at most nine replays follow each Playing event, which
     * resets the count. Calls made while buffering is set are ignored.
     */
    private void retryPlayback() {
        if(buffering) return;

        Log.e("Player", "Stopped");
        Toast.makeText(this, "Failed to play the channel, Trying again...", Toast.LENGTH_SHORT).show();

        // Posted on retryHandler, so onStop can drop a pending replay with
        // removeCallbacksAndMessages.
        retryHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                retryCount++;

                if(retryCount < 10) {
                    playChannel(currentChannel);
                }
            }
        }, 5000);
    }

    /**
     * When the flag is false, it shows the menu and info panels, pins the player to the top right
     * with 50dp top and 20dp right padding, and sets the target to 900 by 507. When the flag is
     * true, it hides the panels, lets the player match its parent at the display size, and returns
     * the browsed category to the playing one. In both cases resizeVideo then applies the new
     * target.
     */
    private void toggleFullscreen() {
        LinearLayout menuLayout = findViewById(R.id.menu_holder);
        LinearLayout playerLayout = findViewById(R.id.player_holder);
        LinearLayout topLayout = findViewById(R.id.info_holder);
        // The info bar is hidden in both directions, and in the menu layout showChannelInfo keeps
        // it hidden.
        infoBar.setVisibility(View.GONE);

        if (!fullscreen) {
            Resources r = getResources();

            surfaceWidth = 900;
            surfaceHeight = 507;

            menuLayout.setVisibility(View.VISIBLE);
            topLayout.setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams videoFrameParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            videoFrameParams.gravity = Gravity.TOP | Gravity.RIGHT;

            videoFrame.setLayoutParams(videoFrameParams);

            FrameLayout.LayoutParams playerLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            playerLayoutParams.setMargins(0, 0, 0, 0);
            playerLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
            // applyDimension turns the dp values into pixels for this display; at density 2, 50dp
            // becomes 100 pixels.
            playerLayout.setPadding(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, r.getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, r.getDisplayMetrics()), 0);
            playerLayout.setGravity(Gravity.TOP | Gravity.RIGHT);
            playerLayout.setLayoutParams(playerLayoutParams);

            fullscreen = true;
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            surfaceHeight = metrics.heightPixels;
            surfaceWidth = metrics.widthPixels;

            menuLayout.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);

            FrameLayout.LayoutParams playerLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            playerLayoutParams.setMargins(0, 0, 0, 0);
            playerLayout.setPadding(0, 0, 0, 0);
            playerLayout.setLayoutParams(playerLayoutParams);

            fullscreen = false;
            // Reloading the playing category puts the playing channel back at channelIndex in
            // shownChannels, which the channel keys and typed numbers use.
            categoryId = startCategoryId;
            categoryIndex = selectedCategoryIndex;

            loadChannels(startCategoryId);
        }

        // Runs after the layout params are replaced, so the LibVLC window and the view sizes
        // follow the new target.
        resizeVideo(surfaceWidth, surfaceHeight);

        // On entering the menu layout, the channel list scrolls toward the playing row in a post,
        // so the new layout applies first.
        if (fullscreen) {
            if(pendingScroll) {
                Log.i("POSITIONS", selectedCategoryIndex + " - " + channelIndex);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int firstPosition = categoryLayoutManager.findFirstVisibleItemPosition();
                        int lastPosition = categoryLayoutManager.findLastVisibleItemPosition();

                        int centerIntermediate = selectedCategoryIndex + (lastPosition - firstPosition);

                        categoriesView.smoothScrollToPosition(centerIntermediate);
                    }
                }, 100);
            }

            // Aims at channelIndex plus the number of visible rows. With rows 0 to 7 visible and
            // channelIndex 20, it scrolls to 27, so a downward scroll ends with the playing row
            // near the top of the list rather than at the bottom edge.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    int firstPosition = channelLayoutManager.findFirstVisibleItemPosition();
                    int lastPosition = channelLayoutManager.findLastVisibleItemPosition();

                    int centerIntermediate = channelIndex + (lastPosition - firstPosition);

                    channelsView.smoothScrollToPosition(centerIntermediate);
                }
            }, 10);
        }
    }

    /**
     * Stays true until a channel load succeeds; that first load plays the intent's channel.
     */
    boolean firstLoad = true;
    /**
     * Stops any current stream, starts the channel's stream URL, shows the info bar and refreshes
     * the header and info texts from the category whose id equals startCategoryId. It does not
     * change channelIndex, so callers set that themselves.
     */
    public void playChannel(Channel channel) {
        currentChannel = channel;

        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }

        // The Media wraps the URL for this activity's LibVLC instance, and this activity's
        // reference is released right after it is handed to setMedia.
        Media media = new Media(libVlc, Uri.parse(channel.getStreamUrl()));
        mediaPlayer.setMedia(media);
        media.release();
        mediaPlayer.play();

        showChannelInfo(channel);

        // Looks up the playing category by id; when no category matches, selectedCategory keeps
        // its previous value.
        for (Category c : categories)
            if (c.id == startCategoryId) {
                selectedCategory = c;
                selectedCategoryIndex = categories.indexOf(c);
                break;
        }

        currentChannelText.setText("TV / " + selectedCategory.name + " / " + channel.name);
        categoryNameText.setText("" + selectedCategory.name);
        channelNameText.setText("" + channel.name);

        categoryTitleText.setText("" + selectedCategory.name);
        channelTitleText.setText("" + channel.name);
    }

    /**
     * The same listener is set on packagesFrame in onCreate, but only the video frame's id
     * triggers an action.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.video_surface_frame) {
            toggleFullscreen();
        }
    }

    /**
     * Row of the channel list; position is reset on every bind and is an index into shownChannels.
     */
    class ChannelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public LinearLayout holderLayout;
        public TextView titleText;
        public TextView numberText;
        public ImageView logoView;
        public ImageView favoriteIcon;
        public int position;

        public ChannelViewHolder(View view) {
            super(view);

            holderLayout = view.findViewById(R.id.holder);
            numberText = view.findViewById(R.id.txt_channel_number);
            titleText = view.findViewById(R.id.txt_channel_title);
            logoView = view.findViewById(R.id.img_channel);
            favoriteIcon = view.findViewById(R.id.img_favorite);

            holderLayout.setOnClickListener(this);
            // A long press toggles the favorite, and returning true stops the press from also
            // counting as a click.
            holderLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    toggleFavorite();

                    return true;
                }
            });
        }

        /**
         * Favorites are keyed by id with type 1 for channels. Adding one copies the channel's id,
         * name, icon and stream URL into a CachedItem, the same fields loadChannels reads back for
         * the favorites list. The star icon is updated at once, without a rebind.
         */
        public void toggleFavorite() {
            FavoritesStore store = new FavoritesStore(PlayerActivity.this);
            Channel item = shownChannels.get(position);

            if (!store.isFavorite(item.id, 1)) {
                CachedItem cachedItem = new CachedItem();

                cachedItem.id = item.id;
                cachedItem.title = item.name;
                cachedItem.image = item.icon;
                cachedItem.type = 1;
                cachedItem.url = item.streamUrl;

                store.addFavorite(cachedItem);
                favoriteIcon.setVisibility(View.VISIBLE);
            } else {
                store.removeFavorite(item.id, 1);
                favoriteIcon.setVisibility(View.GONE);
            }
        }
        public void bind(int position) {
            this.position = position;
            Channel channel = shownChannels.get(position);

            // Shows position plus one, the same number that numberRunnable and showChannelInfo
            // use.
            numberText.setText("" + (position + 1));
            titleText.setText("" + channel.name);
            Picasso.get().cancelRequest(logoView);
            // Resets to the launcher icon first, so a recycled row drops the previous channel's
            // logo before the new load starts.
            logoView.setImageResource(R.mipmap.ic_launcher);

            if (channel.icon != null && channel.icon.length() != 0)
                Picasso.get().load(channel.icon).into(logoView);
            else
                logoView.setImageResource(0);

            // Opens a FavoritesStore on each bind and sets the star from the stored favorites.
            if (new FavoritesStore(PlayerActivity.this).isFavorite(channel.id, 1))
                favoriteIcon.setVisibility(View.VISIBLE);
            else
                favoriteIcon.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View v) {
            // A click on the row already playing, in the category already playing, toggles the
            // layout. A click on any other row makes it the playing row and commits the browsed
            // category as the playing category.
            if(channelIndex == position && startCategoryId == categoryId)
                toggleFullscreen();
            else {
                channelIndex = position;
                startCategoryId = categoryId;
                selectedCategoryIndex = categoryIndex;

                playChannel(shownChannels.get(position));
            }
        }
    }

    /**
     * Its size comes from shownChannels, so every change to that list needs notifyDataSetChanged,
     * as loadChannels and filterChannels do.
     */
    class ChannelAdapter extends RecyclerView.Adapter<ChannelViewHolder> {
        @Override
        public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createChannelViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(ChannelViewHolder holder, int position) {
            bindChannelViewHolder(holder, position);
        }

        @Override
        public int getItemCount() {
            return shownChannels.size();
        }

        public ChannelViewHolder createChannelViewHolder(ViewGroup parent, int type) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = inflater.inflate(R.layout.list_item_channels_player_activity, parent, false);

            return new ChannelViewHolder(view);
        }

        public void bindChannelViewHolder(ChannelViewHolder holder, int position) {
            holder.bind(position);
        }
    }


    /**
     * Builds the LibVLC player, inflates the video and subtitle surfaces, connects both lists and
     * the remote-number timer, reads the starting category and row from the intent, then requests
     * the packages and the first channel list. Playback starts from that first channel load, and
     * onStart attaches the views to LibVLC.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        ArrayList<String> args = new ArrayList<>();
        // "-vvv" turns on LibVLC's most verbose logging.
        args.add("-vvv");
        libVlc = new LibVLC(this, args);
        // The same stored string is passed as both the application name and the HTTP user agent;
        // an unset preference gives an empty string.
        libVlc.setUserAgent(AppPrefs.getPrefs(this).getString("SP_USER_AGENT", ""), AppPrefs.getPrefs(this).getString("SP_USER_AGENT", ""));

        mediaPlayer = new MediaPlayer(libVlc);

        videoFrame = findViewById(R.id.video_surface_frame);
        videoFrame.setOnClickListener(this);

        // Each ViewStub is inflated once here and replaced by the SurfaceView it holds.
        videoSurface = (SurfaceView) ((ViewStub) findViewById(R.id.surface_stub)).inflate();
        subtitlesSurface = (SurfaceView) ((ViewStub) findViewById(R.id.subtitles_surface_stub)).inflate();
        // Puts the subtitle surface above the video surface and makes it translucent, so the video
        // shows through around the text.
        subtitlesSurface.setZOrderMediaOverlay(true);
        subtitlesSurface.getHolder().setFormat(PixelFormat.TRANSLUCENT);

        // videoView is the view that resizeVideo sizes; here it is the video surface.
        videoView = videoSurface;

        currentChannelText = findViewById(R.id.txt_current_channel);
        channelTitleText = findViewById(R.id.txt_channel_title);
        categoryTitleText = findViewById(R.id.txt_category_title);
        channelsView = findViewById(R.id.rv_channels);
        categoriesView = findViewById(R.id.rv_categories);
        packagesFrame = findViewById(R.id.item_packages);
        packagesFrame.setOnClickListener(this);

        channelAdapter = new ChannelAdapter();
        categoryAdapter = new CategoryAdapter();

        channelLayoutManager = new SpeedyLinearLayoutManager(this);
        categoryLayoutManager = new LinearLayoutManager(this);

        channelsView.setLayoutManager(channelLayoutManager);
        channelsView.setAdapter(channelAdapter);

        categoriesView.setLayoutManager(categoryLayoutManager);
        categoriesView.setAdapter(categoryAdapter);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Starts with the whole display as the target, which matches the layout where the video
        // fills the screen.
        surfaceHeight = metrics.heightPixels;
        surfaceWidth = metrics.widthPixels;

        searchView = findViewById(R.id.search_view);

        infoBar = findViewById(R.id.info_bar);
        channelLogo = findViewById(R.id.img_channel);
        categoryNameText = findViewById(R.id.txt_category);
        channelNameText = findViewById(R.id.txt_channel);
        channelNumberText = findViewById(R.id.txt_channel_num);

        numberPressHolder = findViewById(R.id.press_holder);
        numberPressText = findViewById(R.id.txt_press_holder);
        numberHandler = new Handler();
        // Fires two seconds after the last digit. A number from 1 to the list size plays that row,
        // so 12 plays index 11, and any other number is dropped; the buffer and overlay are
        // cleared in both cases.
        numberRunnable = new Runnable() {
            @Override
            public void run() {
                try{
                    int number = Integer.parseInt(digitBuffer);
                    if(number > 0 && number <= shownChannels.size()) {
                        playChannel(shownChannels.get(number - 1));
                        channelIndex = number - 1;
                    }

                    digitBuffer = "";
                    numberPressHolder.setVisibility(View.GONE);
                } catch (Exception e){
                    Log.i("Press Exception", e.getMessage());
                }
            }
        };

        // The browsed and the playing category both start at the intent's CATEGORY_ID, and both
        // row indices start at CHANNEL_POS; each is 0 when the extra is missing.
        categoryId = getIntent().getIntExtra("CATEGORY_ID", 0);
        startCategoryId = getIntent().getIntExtra("CATEGORY_ID", 0);
        channelIndex = getIntent().getIntExtra("CHANNEL_POS", 0);
        startChannelIndex = getIntent().getIntExtra("CHANNEL_POS", 0);

        Log.e("INFO", "CA: " + categoryId);
        Log.e("INFO", "CH: " + channelIndex);

        // Created before the listeners and requests below, which write into these lists.
        items = new ArrayList<>();
        categories = new ArrayList<>();
        shownChannels = new ArrayList<>();
        allChannels = new ArrayList<>();

        // Submit and text change behave the same way: the first query loads every channel
        // (category -1) into allChannels, and later queries filter that cached list directly.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if(allChannels.size() == 0) {
                    ContentManager.getInstance().getChannelsByCategory(-1, new ContentManager.ChannelListCallback() {
                        @Override
                        public void onLoaded(List<Channel> items) {
                            allChannels.clear();
                            allChannels.addAll(items);

                            filterChannels(query);
                        }

                        @Override
                        public void onError(Exception e) {

                        }
                    });
                } else {
                    filterChannels(query);
                }

                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                if(allChannels.size() == 0) {
                    ContentManager.getInstance().getChannelsByCategory(-1, new ContentManager.ChannelListCallback() {
                        @Override
                        public void onLoaded(List<Channel> items) {
                            allChannels.clear();
                            allChannels.addAll(items);

                            filterChannels(query);
                        }

                        @Override
                        public void onError(Exception e) {

                        }
                    });
                } else {
                    filterChannels(query);
                }
                return true;
            }
        });

        // Drops locked packages, then inserts favorites (-5) at position 0 and all channels (-1)
        // at position 1; filterChannels reads the entry at position 1.
        ContentManager.getInstance().getPackages(new ContentManager.PackageListCallback() {
            @Override
            public void onLoaded(List<Category> items) {
                Log.i("CATEGORIES SIZE", items.size() + "");

                for (Category c : items) {
                    if(!isPackageLocked(c.id))
                        PlayerActivity.this.categories.add(c);
                }

                PlayerActivity.this.categories.add(0, new Category(-5, PlayerActivity.this.getResources().getString(R.string.txt_favorites), "", 0, 0, 0, null));
                PlayerActivity.this.categories.add(1, new Category(-1, PlayerActivity.this.getResources().getString(R.string.txt_all_channels), "", 0, 0, 0, null));

                categoryAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Exception e) {

            }
        }, false);

        // Starts the first channel load, which plays startChannelIndex when it returns.
        loadChannels(categoryId);

        retryHandler = new Handler();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Release the player and the LibVLC instance
        mediaPlayer.release();
        // The LibVLC instance is released last, after the player that was built on it.
        libVlc.release();
    }


    /**
     * Handles remote keys when they are released. The channel keys and the info key act only while
     * the video fills the screen; center switches to the menu layout and back leaves it, and back
     * is consumed only in that case.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // DPAD_UP moves to the next row and DPAD_DOWN to the previous one; at either end of
        // shownChannels the key is passed on unchanged.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
            if(fullscreen) return super.onKeyUp(keyCode, event);
            if(channelIndex >= shownChannels.size() - 1) return super.onKeyUp(keyCode, event);

            channelIndex++;
            playChannel(shownChannels.get(channelIndex));
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
            if(fullscreen) return super.onKeyUp(keyCode, event);
            if(channelIndex == 0) return super.onKeyUp(keyCode, event);

            channelIndex--;
            playChannel(shownChannels.get(channelIndex));
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
                event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY ||
                event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            // All three play and pause keys toggle, so a play key on a playing stream pauses it.
            if(mediaPlayer.isPlaying())
                mediaPlayer.pause();
            else
                mediaPlayer.play();
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
            if(!fullscreen)
                toggleFullscreen();
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if(fullscreen) {
                toggleFullscreen();
                return true;
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_INFO) {
            if(!fullscreen) {
                if(infoBar.getVisibility() == View.GONE)
                    infoBar.setVisibility(View.VISIBLE);
                else
                    infoBar.setVisibility(View.GONE);
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_PAGE_UP) {
            // Pages the channel list toward its end by the number of fully visible rows. With rows
            // 10 to 17 fully visible, row 18 the last partly visible and 50 channels, it scrolls
            // to 25 and half a second later focuses row 24. Near the end of the list it scrolls to
            // the end instead.
            int visibleItems = channelLayoutManager.findLastCompletelyVisibleItemPosition() - channelLayoutManager.findFirstCompletelyVisibleItemPosition();
            int lastVisibleItem = channelLayoutManager.findLastVisibleItemPosition();

            if(shownChannels.size() - lastVisibleItem >= visibleItems) {
                channelsView.scrollToPosition(lastVisibleItem + visibleItems);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The delay gives the list time to lay out the new rows before the holder
                        // for that position is looked up.
                        channelsView.findViewHolderForAdapterPosition(lastVisibleItem + visibleItems - 1).itemView.requestFocus();
                    }
                }, 500);
            } else
                channelsView.scrollToPosition(shownChannels.size());
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_PAGE_DOWN) {
            // Pages back by the same count from the first visible row and stops at the top: with
            // row 30 first and a span of 7, it goes to 23.
            int visibleItems = channelLayoutManager.findLastCompletelyVisibleItemPosition() - channelLayoutManager.findFirstCompletelyVisibleItemPosition();

            int targetIndex = channelLayoutManager.findFirstVisibleItemPosition() - visibleItems;

            if(targetIndex <= 0) channelsView.scrollToPosition(0);
            else channelsView.scrollToPosition(targetIndex);
        } else if ((event.getKeyCode() >= KeyEvent.KEYCODE_0) && (event.getKeyCode() <= KeyEvent.KEYCODE_9)) {
            // Typed digits build a channel number through appendDigit.
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_0:
                    appendDigit(0);
                    break;
                case KeyEvent.KEYCODE_1:
                    appendDigit(1);
                    break;
                case KeyEvent.KEYCODE_2:
                    appendDigit(2);
                    break;
                case KeyEvent.KEYCODE_3:
                    appendDigit(3);
                    break;
                case KeyEvent.KEYCODE_4:
                    appendDigit(4);
                    break;
                case KeyEvent.KEYCODE_5:
                    appendDigit(5);
                    break;
                case KeyEvent.KEYCODE_6:
                    appendDigit(6);
                    break;
                case KeyEvent.KEYCODE_7:
                    appendDigit(7);
                    break;
                case KeyEvent.KEYCODE_8:
                    appendDigit(8);
                    break;
                case KeyEvent.KEYCODE_9:
                    appendDigit(9);
                    break;
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DEL ||
                event.getKeyCode() == 238 ||
                event.getKeyCode() == KeyEvent.KEYCODE_F5 ||
                event.getKeyCode() == 246 ||
                event.getKeyCode() == KeyEvent.KEYCODE_PROG_BLUE ||
                event.getKeyCode() == 5090 ||
                event.getKeyCode() == KeyEvent.KEYCODE_F4 ||
                event.getKeyCode() == 244 ||
                event.getKeyCode() == KeyEvent.KEYCODE_PROG_GREEN ||
                event.getKeyCode() == 5088 ||
                event.getKeyCode() == KeyEvent.KEYCODE_F2
        ) {
            // Other remote color keys are ignored
        } else if (event.getKeyCode() == 243 ||
                event.getKeyCode() == KeyEvent.KEYCODE_PROG_RED ||
                event.getKeyCode() == 5087 ||
                event.getKeyCode() == KeyEvent.KEYCODE_F1
        ) { // Red color key
            // The red key, matched by its named and numeric codes, toggles the favorite of the
            // holder in keyHandler.
            if(keyHandler != null) keyHandler.toggleFavorite();
        }

        // Every key except back in the menu layout still reaches the superclass, here or in an
        // earlier return.
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Called because the activity was passed to attachViews. It stores the new frame geometry, and
     * the resize that follows uses the current target surface size, so the aspect mode runs again
     * now that a video track exists.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        videoWidth = width;
        videoHeight = height;
        this.visibleWidth = visibleWidth;
        this.visibleHeight = visibleHeight;
        this.sarNum = sarNum;
        this.sarDen = sarDen;

        // Set surface size and aspect ratio
        resizeVideo(videoWidth, videoHeight);
    }

    /**
     * Attaches the video surface (or the texture view when there is no surface) and the subtitle
     * surface to LibVLC, registers a layout listener that batches resizes, and sets the player
     * event listener before resuming currentChannel. onStop undoes the attach, the listener and
     * the playback.
     */
    @Override
    protected void onStart() {
        super.onStart();
        IVLCVout vout = mediaPlayer.getVLCVout();

        if (videoSurface != null) {
            vout.setVideoView(videoSurface);
            if(subtitlesSurface != null) vout.setSubtitlesView(subtitlesSurface);
        } else {
            vout.setVideoView(videoTexture);
        }

        vout.attachViews(this);

        if (layoutChangeListener == null) {
            layoutChangeListener = new View.OnLayoutChangeListener() {
                // Using one Runnable instance lets removeCallbacks drop a resize still in the
                // queue, so a burst of layout changes leads to a single resize.
                private final Runnable resizeRunnable = new Runnable() {
                    @Override
                    public void run() {
                        PlayerActivity.this.resizeVideo(surfaceWidth, surfaceHeight);
                    }
                };

                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Only a move or size change queues a resize, so a layout pass that leaves the
                    // frame's bounds unchanged, such as one caused by resizeVideo's own params,
                    // queues nothing.
                    if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                        uiHandler.removeCallbacks(resizeRunnable);
                        uiHandler.post(resizeRunnable);
                    }
                }
            };
            videoFrame.addOnLayoutChangeListener(layoutChangeListener);
        }

        // Sizes the views for the current target before any layout callback arrives; the zeros are
        // only logged.
        resizeVideo(0, 0);

        // Playing clears buffering and the retry count. Stopped, EndReached and EncounteredError
        // ask retryPlayback for a replay, which is skipped while buffering is set.
        mediaPlayer.setEventListener(new MediaPlayer.EventListener() {
            @Override
            public void onEvent(MediaPlayer.Event event) {
                switch (event.type) {
                    case MediaPlayer.Event.Playing:
                        buffering = false;
                        Log.e("Player", "Playing");
                        retryCount = 0;
                        break;
                    case MediaPlayer.Event.EndReached:
                        buffering = false;
                        Log.e("Player", "End Reached");
                        // falls through to retry
                    case MediaPlayer.Event.Stopped:
                        retryPlayback();
                        break;
                    case MediaPlayer.Event.Buffering:
                        buffering = true;
                        Log.e("Player", "Buffering");
                        break;
                    case MediaPlayer.Event.EncounteredError:
                        buffering = false;
                        retryPlayback();
                        Log.e("Player", "Error");
                        break;
                }
            }
        });

        // Back on screen, the channel that onStop stopped plays again.
        if (currentChannel != null) playChannel(currentChannel);

    }

    /**
     * Removes the layout listener, stops playback, drops queued replays and detaches the views,
     * and keeps currentChannel so the next onStart can play it again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Clearing the field lets the next onStart register a new listener.
        if(layoutChangeListener != null) {
            videoFrame.removeOnLayoutChangeListener(layoutChangeListener);
            layoutChangeListener = null;
        }

        mediaPlayer.stop();
        // The stop above reports Stopped, whose retry must not play while the screen is away.
        retryHandler.removeCallbacksAndMessages(null);
        mediaPlayer.getVLCVout().detachViews();
    }
}
