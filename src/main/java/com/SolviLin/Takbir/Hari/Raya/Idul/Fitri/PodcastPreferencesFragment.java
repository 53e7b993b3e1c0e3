package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener{
    private ListPreference playModePreference;
    @Override
    public final void a() {
        // The message names super.onCreate as the step that must come first.
        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen screen = this.a_4.a(d_3, this.b());
        PreferenceManager preferenceManager = this.a_4;
        // replace the current preference screen if it differs
        boolean screenChanged;
        if (screen != preferenceManager.c) {
            if (preferenceManager.c != null) {
                preferenceManager.c.l();
            }
            preferenceManager.c = screen;
            screenChanged = true;
        } else {
            screenChanged = false;
        }
        if (screenChanged && screen != null) {
            this.b = true;
            // Message 1 is posted only when c_3 is set and none is queued, so repeated calls never
            // stack messages.
            if (this.c_3 && !this.e.hasMessages(1)) {
                this.e.obtainMessage(1).sendToTarget();
            }
        }
        // onResume uses this without a null check, so DEFAULT_PLAY_MODE must exist in the screen.
        playModePreference = (ListPreference)  b().b("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if(sharedPrefs!=null) {
            sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on each resume because the listener is unregistered while paused and misses
        // changes made then.
        playModePreference.a((CharSequence)playModePreference.f().toString());
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if(sharedPrefs!=null) {
            // Paired with onPause, so changes are heard only while the fragment is resumed.
            sharedPrefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference pref = a(key);
        // Unknown keys give null and fail instanceof; other preference types are ignored.
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.a(listPref.f());
        }
    }
}
