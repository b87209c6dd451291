/*
 * Shows a screen asking the user to rate the app and remembers in SettingsHelper's was_rated flag
 * whether the store page was ever opened. onCreate reads the flag to choose the headings, and the
 * rate button writes it after opening the app's store listing. That listing is opened through the
 * store app's market scheme, with the web page as a fallback when no app can handle that scheme.
 */
package com.evnera.control;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class RateActivity extends AppCompatActivity {

    /**
     * Shared settings store, read once in onCreate and written on each rate click.
     */
    private SettingsHelper settingsHelper;

    private ImageView imageView;
    private TextView textViewTitle;
    private TextView textViewTitle2;
    private TextView textViewRate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        settingsHelper = SettingsHelper.getInstance(this);

        imageView = findViewById(R.id.image);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            imageView.setVisibility(View.GONE);
        else
            imageView.setVisibility(View.VISIBLE);
        textViewTitle = findViewById(R.id.title);
        textViewTitle2 = findViewById(R.id.title2);
        textViewRate = findViewById(R.id.rate_button);

        // The headings are replaced only when the flag is true; otherwise the layout's own texts
        // stay.
        if (settingsHelper.getBoolean("was_rated")) {
            textViewTitle.setText(R.string.rate_title_rated);
            textViewTitle2.setText(R.string.rate_title_rated_2);
        }
        textViewRate.setOnClickListener(v -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.evnera.control")));
            } catch (ActivityNotFoundException e) {
                // This branch runs only when no installed app handles the market scheme, and opens
                // the same listing in a browser instead.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.evnera.control")));
            }
            // The flag is set once the store view is started, whether or not a rating was left.
            settingsHelper.setBoolean("was_rated", true);
        });
        // The toolbar's back arrow closes the screen with finish().
        toolbar.setNavigationOnClickListener(v -> { finish(); });
    }
}
