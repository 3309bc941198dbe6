/*
 * Shows the details of one movie chosen by the MOVIE_ID and MOVIE_CATEGORY_ID intent extras. Each
 * onStart sizes the poster, reads the favorite state from the cache under mode 2, and requests the
 * details from ContentManager. The callback stores the movie and trailer key and fills the text
 * views. The three buttons act on that stored state: play starts VlcVideoActivity, the trailer
 * opens YouTube, and favorite toggles the cached entry.
 */
package com.dranemex.etsmytvtlaid.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dranemex.etsmytvtlaid.R;
import com.dranemex.etsmytvtlaid.data.ContentManager;
import com.dranemex.etsmytvtlaid.data.model.CachedItem;
import com.dranemex.etsmytvtlaid.data.model.Movie;
import com.squareup.picasso.Picasso;

public class MovieDetailsActivity extends AppCompatActivity implements View.OnClickListener{
    private Button playButton, trailerButton, favoriteButton;
    private ImageView posterView;
    private TextView titleView, dateView, overviewView, castView, genresView, ratingView;
    private Movie movie;
    /**
     * Missing extras leave both ids at -1, and that value is passed on unchanged to the cache and
     * details lookups.
     */
    private int movieId, categoryId;
    private boolean isFavorite;

    /**
     * Set only when the loaded trailer is not blank; otherwise the trailer button is hidden and
     * the key stays null.
     */
    private String trailerKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie_details);

        playButton = findViewById(R.id.btn_play);
        trailerButton = findViewById(R.id.btn_trailer);
        favoriteButton = findViewById(R.id.btn_favorite);

        posterView = findViewById(R.id.img_poster);
        titleView = findViewById(R.id.txt_title);
        dateView = findViewById(R.id.txt_date);
        overviewView = findViewById(R.id.txt_overview);
        castView = findViewById(R.id.txt_cast);
        genresView = findViewById(R.id.txt_genres);
        ratingView = findViewById(R.id.txt_rating);

        movieId = getIntent().getIntExtra("MOVIE_ID", -1);
        categoryId = getIntent().getIntExtra("MOVIE_CATEGORY_ID", -1);

        playButton.setOnClickListener(this);
        trailerButton.setOnClickListener(this);
        favoriteButton.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_play:
                // Play, the trailer and add-to-favorites need the loaded details, so they do
                // nothing until the details callback has run.
                if(movie == null)
                    return;

                Intent i = new Intent(this, VlcVideoActivity.class);
                i.putExtra("MOVIE_ID", movie.id);
                i.putExtra("VIDEO_TITLE", movie.title);
                i.putExtra("POSTER_URL", movie.icon);
                i.putExtra("MOVIE_URL", movie.streamUrl);
                startActivity(i);

                break;

            case R.id.btn_trailer:
                if(trailerKey == null)
                    return;
                Log.e("TRAILER: ", ""+trailerKey);
                // The vnd.youtube: scheme targets the YouTube app. Without a handler the watch URL
                // opens in a browser, and if that also fails a toast is shown.
                Intent intentApp = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" +
                        trailerKey));
                Intent intentBrowser = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.youtube.com/watch?v=" + trailerKey));
                try {
                    startActivity(intentApp);
                } catch (ActivityNotFoundException ex) {
                    try {
                        startActivity(intentBrowser);
                    } catch (Exception e){
                        Toast.makeText(this, "Can't open the trailer", Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            case R.id.btn_favorite:
                // 2 is the cache mode used for movies
                if (isFavorite){
                    // Removing needs only movieId, so it works even before the details have
                    // arrived. Adding needs the loaded title, icon and stream URL.
                    ContentManager.getInstance().removeCached(movieId, 2);
                    favoriteButton.setText(R.string.txt_add_favorite);
                    isFavorite = false;
                }
                else {
                    if(movie == null)
                        return;
                    ContentManager.getInstance().insertCachedItem(new CachedItem(0, movieId, movie.title, movie.icon, movie.streamUrl, 2 ));
                    favoriteButton.setText(R.string.txt_remove_from_favorites);
                    isFavorite = true;
                }
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The poster gets 28% of the screen width and 1.4 times that as its height. For example, a
        // width of 1080 px gives 302 px wide (from 302.4) and 422 px high (from 422.8).
        posterView.getLayoutParams().width = (int) (metrics.widthPixels*0.28);
        posterView.getLayoutParams().height = (int) (posterView.getLayoutParams().width*1.4);

        // Because this runs on every onStart, the button text also picks up favorite changes made
        // while another screen was open.
        isFavorite = ContentManager.getInstance().isCached(2, movieId);
        favoriteButton.setText(isFavorite? R.string.txt_remove_from_favorites : R.string.txt_add_favorite);

        // IS_NETFLIX defaults to false when absent, and the details are fetched again each time
        // the screen becomes visible.
        ContentManager.getInstance().getMovieDetails(categoryId, movieId, getIntent().getBooleanExtra("IS_NETFLIX", false), new ContentManager.MovieCallback() {
            @Override
            public void onLoaded(Movie movie) {
                MovieDetailsActivity.this.movie = movie;

                titleView.setText(movie.title);
                dateView.setText(movie.duration);
                overviewView.setText(movie.plot);
                castView.setText(movie.cast);
                genresView.setText(movie.genre);
                ratingView.setText(movie.rating+"");

                if(movie.trailer == null || movie.trailer.trim().length() == 0)
                    trailerButton.setVisibility(View.GONE);
                else
                    trailerKey = movie.trailer;

                if (movie.icon != null && movie.icon.length() > 0)
                    Picasso.get().load(movie.icon).into(posterView);
            }

            @Override
            public void onError(Exception error) {
                // String concatenation turns a null message into the text "null", so showError
                // always receives a non-null string.
                showError(""+error.getMessage());
            }
        });
    }

    private void showError(String msg){

    }
}
