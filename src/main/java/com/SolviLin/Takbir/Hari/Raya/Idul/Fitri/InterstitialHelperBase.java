/*
 * Base for interstitial ad helpers: subclasses report state, loading and display, while show()
 * stores a pending action and runs it when the ad is skipped, fails or finishes, telling
 * AdManager.onInterstitialDone each time. runPendingAction clears the action after running it, so
 * a later call for the same show() does nothing. Static fields shared by all helpers follow audio
 * playback: a broadcast receiver, registered at most once, watches for a Paused state and, while
 * resumeAfterPause is set, stores the current audio item in lastAudioItem.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    static Context appContext;
    static AudioItem lastAudioItem;
    static boolean resumeAfterPause;
    private static AudioServiceReceiver stateReceiver;
    private Runnable pendingAction;
    static boolean isAudioActive;
    boolean isEnabled = true;

    //static functions
    static void registerStateReceiver(Context context)
    {
        // The null guard means repeated calls register only one receiver; the filter matches the
        // state-change action with the default category.
        if (stateReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.STATE_CHANGED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();

            // Registers the receiver for audio state changes
            context.registerReceiver(stateReceiver, intentFilter);
        }
    }

    static void unregisterStateReceiver(Context context)
    {
        // The receiver is cleared even when the platform rejects the unregister with
        // IllegalArgumentException, so a later register call creates a fresh one.
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            stateReceiver = null;
        }
    }

    //private functions
    private void runPendingAction()
    {
        // Clearing after running means later finish calls for the same show() find nothing to run.
        if (pendingAction != null)
        {
            pendingAction.run();
            pendingAction = null;
        }
    }

    //protected functions
    protected abstract int getState();

    /**
     * A disabled state runs the action right away, yet tryShow is still attempted afterwards.
     * State is read again after tryShow because showing can change it; a failed show or
     * ADS_STATE_NONE runs the action now, otherwise it stays stored until finishFailed or
     * finishDisplayed runs it.
     */
    final public boolean show(Activity currentActivity, Runnable runnable)
    {
        pendingAction = runnable;
        int aState = getState();
        if(aState == AdStates.ADS_STATE_DISABLED) {
            runPendingAction();
            AdManager.onInterstitialDone();
        }

        boolean successfulShow = tryShow(currentActivity);

        //run the pending action now if the ad was not shown
        aState = getState();
        if (!successfulShow || aState == AdStates.ADS_STATE_NONE) {
            runPendingAction();
            AdManager.onInterstitialDone();
        }
        return successfulShow;
    }

    protected abstract boolean isLoaded();
    protected abstract boolean tryShow(Activity currentActivity);

    protected abstract void load();
    protected abstract boolean isReady(Activity currentActivity);

    /**
     * Runs the action only in ADS_STATE_FAILED, but reports done to AdManager in every state.
     */
    final protected void finishFailed()
    {
        if(getState() == AdStates.ADS_STATE_FAILED) {
            runPendingAction();
        }
        AdManager.onInterstitialDone();
    }

    protected void onClosed() {
    }

    final protected void finishDisplayed()
    {
        // Displayed or failed states run the action; in other states it stays stored, and
        // AdManager is told the interstitial is done either way.
        if(getState() == AdStates.ADS_STATE_DISPLAYED || getState() == AdStates.ADS_STATE_FAILED)
        {
            runPendingAction();
        }
        AdManager.onInterstitialDone();
    }

    public static class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver() { }


        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent == null) {
                return;
            }
            if("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                // Remember the current item when playback was paused for an interstitial
                String stateName = intent.getStringExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.STATE");
                // valueOf throws if the extra is missing or names no PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch(state) {
                    case Paused:
                        // Only the first Paused broadcast after resumeAfterPause is set captures
                        // the item, because the flag is reset here.
                        if (resumeAfterPause) {
                            lastAudioItem = intent.getParcelableExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.CURRENT_ITEM");
                            resumeAfterPause = false;
                        }
                        break;
                }
            }
        }
    }


}
