/*
 * Hosts the podcast settings screen: onCreate inflates a layout, places PodcastPreferencesFragment
 * in its content container and sets the toolbar up as an up-enabled action bar. The static
 * getDefaultPlayMode reads the DEFAULT_PLAY_MODE key from default shared preferences, the key the
 * fragment's list preference edits, and maps it to a PlayMode. onStop passes the activity to
 * AdManager.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

//Preference activity for the default PlayMode
public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * A missing key yields STREAM; a stored string that is no PlayMode constant name makes valueOf
     * throw IllegalArgumentException.
     */
    public static PlayMode getDefaultPlayMode(Context context) {
        //falls back to stream when no preferences are available
        PlayMode defaultPlayMode = PlayMode.STREAM;
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        if(sharedPrefs!=null) {
            String playMode = sharedPrefs.getString("DEFAULT_PLAY_MODE", defaultPlayMode.name());
            defaultPlayMode = PlayMode.valueOf(playMode);
        }
        return defaultPlayMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        // replace keeps a single fragment in the container; on recreation a new instance replaces
        // the restored one.
        getSupportFragmentManager().beginTransaction().replace(
                R.id.podcast_pref_content, new PodcastPreferencesFragment()
        ).commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar!=null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if(actionBar !=null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity, and every item still goes to the superclass, whose result is
        // returned.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdManager.onActivityStop(this);
    }
}
