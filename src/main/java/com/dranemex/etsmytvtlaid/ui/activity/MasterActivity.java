/*
 * Shows the home menu: a header with the activation code, MAC address and expiry date, a row of
 * menu tiles, and a three-column grid of content categories. onCreate binds the views and attaches
 * an adapter to an empty shared list. onStart fills that list through ContentManager only while it
 * is still empty. The adapter and view holders read the same categories list directly, so every
 * change to it must be followed by a notify call. A tile opens LiveActivity, SettingsActivity or
 * YouTube, and a grid cell opens PlayerActivity for its category id.
 */
package com.dranemex.etsmytvtlaid.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.dranemex.etsmytvtlaid.AppPrefs;
import com.dranemex.etsmytvtlaid.R;
import com.dranemex.etsmytvtlaid.data.ContentManager;
import com.dranemex.etsmytvtlaid.data.model.Category;
import com.dranemex.etsmytvtlaid.data.model.Channel;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MasterActivity extends AppCompatActivity implements View.OnClickListener{
    private LinearLayout iptvButton;
    private LinearLayout netflixButton;
    private LinearLayout holyQuranButton;
    private LinearLayout moviesButton;
    private LinearLayout seriesButton;
    private LinearLayout settingsButton;
    private LinearLayout youtubeButton;
    private LinearLayout musicButton;
    private LinearLayout kidsButton;
    private FrameLayout exitButton;
    private RecyclerView categoriesView;

    private TextView macText;
    private TextView codeText;
    private TextView expireDateText;

    private CategoriesAdapter categoriesAdapter;
    /**
     * Shared by loadCategories, the adapter and each view holder; it is emptied and refilled only
     * inside the package callback.
     */
    private List<Category> categories;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_master);

        macText = findViewById(R.id.txt_mac);
        codeText = findViewById(R.id.txt_code);
        // Missing preferences fall back to empty strings, so the labels then read just "Code: "
        // and "Expires on: ".
        codeText.setText("Code: "+ AppPrefs.getPrefs(this).getString("SP_VAR_ACTIVATION_CODE",""));
        macText.setText("MAC: "+ AppPrefs.getMacAddress(this));

        expireDateText = findViewById(R.id.txt_expire_date);
        expireDateText.setText("Expires on: "+ AppPrefs.getPrefs(this).getString("SP_VAR_SUBSCRIPTION_EXPIRE_DATE",""));

        exitButton = findViewById(R.id.item_exit);

        holyQuranButton = findViewById(R.id.menu_item_holy_quran);
        iptvButton = findViewById(R.id.menu_item_iptv);
        moviesButton = findViewById(R.id.menu_item_movies);
        seriesButton = findViewById(R.id.menu_item_series);
        youtubeButton = findViewById(R.id.menu_item_youtube);
        netflixButton = findViewById(R.id.menu_item_netflix);
        musicButton = findViewById(R.id.menu_item_music);
        kidsButton = findViewById(R.id.menu_item_kids);
        settingsButton = findViewById(R.id.menu_item_settings);

        categoriesView = findViewById(R.id.rv_categories);

        exitButton.setOnClickListener(this);
        holyQuranButton.setOnClickListener(this);
        iptvButton.setOnClickListener(this);
        moviesButton.setOnClickListener(this);
        seriesButton.setOnClickListener(this);
        youtubeButton.setOnClickListener(this);
        netflixButton.setOnClickListener(this);
        musicButton.setOnClickListener(this);
        kidsButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);

        categories = new ArrayList<>();
        categoriesAdapter = new CategoriesAdapter();

        // Three cells per row, so the two fixed entries and the first category take up the top
        // row.
        categoriesView.setLayoutManager(new GridLayoutManager(this, 3));
        categoriesView.setAdapter(categoriesAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reloading happens only when nothing has been loaded yet. A successful load always leaves
        // at least the two fixed entries, so coming back to this screen does not fetch again.
        // After an error the list stays empty and the next onStart tries again.
        if(categories.size() == 0){
            loadCategories();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Intent i;
        // Every branch that reaches the startActivity below assigns i; the other branches return
        // before it.
        switch (id){
            case R.id.item_exit:
                finish();
                return;

            // ACTIVITY_MODE selects the content section shown by LiveActivity
            case R.id.menu_item_iptv:
                i = new Intent(this, LiveActivity.class);
                i.putExtra("ACTIVITY_MODE", 1);
                break;
            case R.id.menu_item_movies:
                i = new Intent(this, LiveActivity.class);
                i.putExtra("ACTIVITY_MODE", 2);
                break;
            case R.id.menu_item_series:
                i = new Intent(this, LiveActivity.class);
                i.putExtra("ACTIVITY_MODE", 3);
                break;
            case R.id.menu_item_music:
                i = new Intent(this, LiveActivity.class);
                i.putExtra("ACTIVITY_MODE", 4);
                break;
            case R.id.menu_item_holy_quran:
                i = new Intent(this, LiveActivity.class);
                i.putExtra("ACTIVITY_MODE", 5);
                break;
            case R.id.menu_item_netflix:
                i = new Intent(this, LiveActivity.class);
                i.putExtra("ACTIVITY_MODE", 6);
                break;
            case R.id.menu_item_kids:
                i = new Intent(this, LiveActivity.class);
                i.putExtra("ACTIVITY_MODE", 7);
                break;

            case R.id.menu_item_youtube:

                // com.google.android.youtube  --> YouTube package name
                PackageManager manager = getPackageManager();
                // The installed YouTube app is launched first. An ActivityNotFoundException falls
                // back to opening the YouTube web page. Any other exception shows the install
                // dialog instead.
                Intent launchIntent = manager.getLaunchIntentForPackage("com.google.android.youtube");
                Intent youtubeLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/"));
                try {
                    startActivity(launchIntent);
                    return;
                } catch (ActivityNotFoundException e)
                {
                    startActivity(youtubeLinkIntent);
                } catch (Exception e){
                    showInstallDialog(getResources().getString(R.string.youtube_not_installed));
                    return;
                }
                return;

            case R.id.menu_item_settings:
                i = new Intent(this, SettingsActivity.class);
                break;

            default:
                return;
        }

        startActivity(i);
    }

    /**
     * Two listeners are passed to the dialog: the first opens the store entry and the second does
     * nothing.
     */
    private void showInstallDialog(String msg) {
        AppPrefs.showDialog(this, getResources().getString(R.string.txt_install), msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                try {
                    // The market: scheme needs a store app; with no handler the https store page
                    // opens in a browser instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.youtube")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.youtube")));
                }
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {

            }
        });
    }

    /**
     * Categories whose id is in the locked set are dropped and two fixed entries are put in front.
     * For example, ids [3, 7, 9] with locked set {"7"} give [-5 Favorites, -1 All channels, 3, 9].
     * Because each fixed entry is inserted at index 0, the one added last (-5) ends up first.
     */
    private void loadCategories(){
        ContentManager.getInstance().getPackages(new ContentManager.PackageListCallback() {
            @Override
            public void onLoaded(List<Category> list) {
                Log.i("CATEGORIES SIZE", list.size()+"");
                // A load started again before this one answered fills the grid only once.
                categories.clear();
                for(Category c: list){
                    if (!isPackageLocked(c.id))
                        categories.add(c);
                }
                categories.add(0, new Category(-1, getResources().getString(R.string.txt_all_channels), "", 0,0,0, null));
                categories.add(0, new Category(-5, getResources().getString(R.string.txt_favorites), "", 0,0,0, null));
                categoriesAdapter.notifyDataSetChanged();

                // The id comes from the unfiltered server list, so it may be a locked package. The
                // size check keeps get(0) from failing on an empty result.
                if(list.size() > 0)
                    loadChannels(list.get(0).id);
            }

            @Override
            public void onError(Exception error) {

            }
        }, false);
    }

    /**
     * The preference set is read again on every call, which means once per category during a load.
     * An absent set counts as empty, so nothing is locked. Ids are compared as decimal strings: id
     * 12 matches the entry "12".
     */
    private boolean isPackageLocked(int catId){
        Set<String> contents = AppPrefs.getPrefs(this).getStringSet("SP_VAR_LOCKED_PACKAGES_SET", new HashSet<String>());

        for(String s: contents){
            if(s.equals(catId+""))
                return true;
        }

        return false;
    }

    private void loadChannels(int catId){
        ContentManager.getInstance().getChannelsByCategory(catId, new ContentManager.ChannelListCallback() {
            @Override
            public void onLoaded(List<Channel> list) {

            }

            @Override
            public void onError(Exception error) {

            }
        });
    }

    /**
     * Item count and contents come straight from the activity's categories list, so positions
     * always index into that list.
     */
    class CategoriesAdapter extends RecyclerView.Adapter<CategoryViewHolder> {

        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = li.inflate(R.layout.nchannels_activity_channels_list_item, parent, false);
            return new CategoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(CategoryViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Odd positions get type 0 and even ones type 1; position 3 gives 0.
            // onCreateViewHolder inflates the same layout for both.
            return position%2 > 0? 0 : 1;
        }
    }

    class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private LinearLayout holder;
        private RoundedImageView posterView;
        private TextView nameView;

        /**
         * The position stored by the latest bind; onClick uses it to look up the category in the
         * current list.
         */
        private int position;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            holder = itemView.findViewById(R.id.holder);
            posterView = itemView.findViewById(R.id.img_item);
            nameView = itemView.findViewById(R.id.txt_item_name);

            holder.setOnClickListener(this);
        }

        public void bind(int position){
            this.position = position;
            Category item = categories.get(position);

            nameView.setText(item.name);

            if (item.icon != null && item.icon.length() > 0) {
                // When a URL is present, Picasso loads it into the recycled view.
                Picasso.get().load(item.icon).into(posterView);
            }
            else {
                // A pending load is cancelled and resource id 0 clears any poster left over from a
                // previous binding of this recycled view.
                Picasso.get().cancelRequest(posterView);
                posterView.setImageResource(0);
            }
        }

        @Override
        public void onClick(View view) {
            // The fixed entries pass their negative ids as CATEGORY_ID; -5 stands for favorites
            // and -1 for all channels.
            Intent i = new Intent(MasterActivity.this, PlayerActivity.class);
            i.putExtra("CATEGORY_ID", categories.get(position).id);
            startActivity(i);
        }
    }
}
