/*
 * Shows one series. The intent's SERIES_ID and SERIES_CATEGORY_ID go to
 * ContentManager.getSeriesDetails, and its callback fills the text views, the poster and the
 * seasons list. The activity owns two lists, seasons and episodes, which the two adapters read
 * directly. showSeason copies the chosen season's episodes into episodes, records selectedSeason
 * and refreshes both adapters. Tapping a season row calls showSeason, and tapping an episode row
 * opens VlcVideoActivity with that episode's URL and name.
 */
package com.dranemex.etsmytvtlaid.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranemex.etsmytvtlaid.AppPrefs;
import com.dranemex.etsmytvtlaid.R;
import com.dranemex.etsmytvtlaid.data.ContentManager;
import com.dranemex.etsmytvtlaid.data.model.Episode;
import com.dranemex.etsmytvtlaid.data.model.Season;
import com.dranemex.etsmytvtlaid.data.model.Series;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class SeriesDetailsActivity extends AppCompatActivity {
    private ImageView posterView;
    private TextView titleView, plotView, castView, dateView, ratingView;
    private RecyclerView seasonsView, episodesView;

    private SeasonAdapter seasonAdapter;
    private EpisodeAdapter episodeAdapter;
    private List<Season> seasons;
    private List<Episode> episodes;
    /**
     * Index into seasons of the highlighted row; season rows compare their own position with it
     * when bound.
     */
    private int selectedSeason = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_series_details);

        posterView = findViewById(R.id.img_poster);
        titleView = findViewById(R.id.txt_title);
        plotView = findViewById(R.id.txt_plot);
        castView = findViewById(R.id.txt_cast);
        dateView = findViewById(R.id.txt_release_date);
        ratingView = findViewById(R.id.txt_rating);
        seasonsView = findViewById(R.id.rv_seasons);
        episodesView = findViewById(R.id.rv_episodes);

        seasons = new ArrayList<>();
        episodes = new ArrayList<>();
        seasonAdapter = new SeasonAdapter();
        episodeAdapter = new EpisodeAdapter();

        seasonsView.setLayoutManager(new LinearLayoutManager(this));
        seasonsView.setAdapter(seasonAdapter);
        episodesView.setLayoutManager(new LinearLayoutManager(this));
        episodesView.setAdapter(episodeAdapter);

        // Missing extras default to -1 and are passed to getSeriesDetails as they are.
        int seriesId = getIntent().getIntExtra("SERIES_ID", -1);
        int categoryId = getIntent().getIntExtra("SERIES_CATEGORY_ID", -1);

        ContentManager.getInstance().getSeriesDetails(categoryId, seriesId, new ContentManager.SeriesCallback() {
            @Override
            public void onLoaded(Series info) {
                titleView.setText(info.title);
                plotView.setText(info.plot);
                castView.setText(info.cast);
                dateView.setText(info.releaseDate);
                // Concatenation turns the double into text, e.g. 7.5 shows as 7.5 and 8 as 8.0.
                ratingView.setText(info.rating + "");

                // A null or empty icon leaves the poster view as laid out, with no Picasso
                // request.
                if (info.icon != null && info.icon.length() > 0)
                    Picasso.get().load(info.icon).into(posterView);

                seasons.clear();
                seasons.addAll(info.seasons);
                // The first season opens by default; with no seasons only the season list is
                // refreshed, and episodes keeps what it held before.
                if (seasons.size() > 0) showSeason(0);
                else seasonAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Exception exception) {
                // The empty-string prefix turns a null message into the text "null" rather than
                // passing null.
                AppPrefs.showMessage(SeriesDetailsActivity.this, getResources().getString(R.string.txt_error), "" + exception.getMessage());
            }
        });
    }

    private void showSeason(int position) {
        selectedSeason = position;

        // Clearing first replaces the previous season's episodes instead of appending to them.
        episodes.clear();
        episodes.addAll(seasons.get(position).episodes);

        // The season list is refreshed too, so the old and the new row redraw their selected
        // state; the episode list shows the new content.
        seasonAdapter.notifyDataSetChanged();
        episodeAdapter.notifyDataSetChanged();
    }

    private void playEpisode(Episode episode) {
        Intent i = new Intent(this, VlcVideoActivity.class);
        // Only the URL and title are sent, so VlcVideoActivity gets MOVIE_ID -1 and no poster.
        i.putExtra("MOVIE_URL", episode.url);
        i.putExtra("VIDEO_TITLE", episode.name);
        startActivity(i);
    }

    class SeasonAdapter extends RecyclerView.Adapter<SeasonViewHolder> {

        @Override
        public SeasonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.list_item_seasons, parent, false);

            return new SeasonViewHolder(view);
        }

        @Override
        public void onBindViewHolder(SeasonViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            return seasons.size();
        }
    }

    class SeasonViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private LinearLayout holder;
        private TextView nameText;

        /**
         * Set in bind, so a click acts on the season this recycled row currently shows.
         */
        private int position;

        public SeasonViewHolder(View itemView) {
            super(itemView);
            holder = itemView.findViewById(R.id.holder);
            nameText = itemView.findViewById(R.id.txt_season_name);

            holder.setOnClickListener(this);
        }

        public void bind(int position) {
            this.position = position;

            // The format string gets the season's own number, not its index in the list.
            nameText.setText(getResources().getString(R.string.txt_season_number, seasons.get(position).number));
            // Marks as selected only the row whose position equals selectedSeason.
            holder.setSelected(position == selectedSeason);
        }

        @Override
        public void onClick(View view) {
            showSeason(position);
        }
    }

    class EpisodeAdapter extends RecyclerView.Adapter<EpisodeViewHolder> {

        @Override
        public EpisodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.list_item_episodes, parent, false);

            return new EpisodeViewHolder(view);
        }

        @Override
        public void onBindViewHolder(EpisodeViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            return episodes.size();
        }
    }

    class EpisodeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private LinearLayout holder;
        private TextView nameText;

        private int position;

        public EpisodeViewHolder(View itemView) {
            super(itemView);
            holder = itemView.findViewById(R.id.holder);
            nameText = itemView.findViewById(R.id.txt_episode_name);

            holder.setOnClickListener(this);
        }

        public void bind(int position) {
            this.position = position;
            Episode episode = episodes.get(position);

            // Rows read like "3. Pilot": the episode number, a period and the name.
            nameText.setText(episode.number + ". " + episode.name);
        }

        @Override
        public void onClick(View view) {
            // Looks the episode up by the stored position at click time, in the episodes list as
            // it is then.
            playEpisode(episodes.get(position));
        }
    }
}
