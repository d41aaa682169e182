/*
 * Shows a banner ad in a given parent view and can swap it with an offline view when loading
 * fails. The first resumeAd() call finds the status at DESTROY, so setStatus() runs createAd().
 * createAd() adds the AdView and starts a Timer that moves the status to START and reloads the ad
 * periodically. pauseAd() and resumeAd() switch between STOP and START, and destroyAd() stops the
 * timer and removes the view. Load results reach resultAdListener, which slides the banner and
 * offline view in or out. The timer thread and the caller's thread both read and write status.
 */
package com.android.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Timer;
import java.util.TimerTask;

public class AdMobLoader {

    /**
     * Period in milliseconds between timer ticks; each tick in START reloads the ad, so 30000
     * means one reload every 30 s.
     */
    private static final long AD_TIMEOUT = 30000;
    private static final String LOG_TAG = AdMobLoader.class.getSimpleName();
    private static final AdSize ADMOB_SIZE = AdSize.SMART_BANNER;

    private Activity mActivity;
    private ViewGroup mParentView;
    private View mOfflineAd;
    /**
     * Starting at DESTROY makes the first resumeAd() build the ad through setStatus().
     */
    private Status status = Status.DESTROY;
    private AdView adMobView;
    private AdRequest adRequest = null;
    /**
     * Tracks whether the offline view is currently shown, so visibleOfflineAd() can ignore calls
     * that would not change anything.
     */
    private boolean isVisibleOfflineAd;
    private Timer myTimer;

    public AdMobLoader(Activity parent, ViewGroup adMobParent,
                       View offlineAdParent) {
        mActivity = parent;
        mParentView = adMobParent;
        mOfflineAd = offlineAdParent;
    }

    private static void log(String logMessage) {
    }

    public Status getStatus() {
        return status;

    }

    public void setOfflineAd(View offlineAdParent) {
        mOfflineAd = offlineAdParent;
    }

    /**
     * Returns without touching status when the activity or parent is missing, so status stays
     * DESTROY and the next resumeAd() tries again.
     */
    private void createAd() {
        if (mActivity == null || mParentView == null) {
            return;
        }

        setStatus(Status.CREATED);
        try {

            // Seeds the flag from the real visibility so the first load result is compared against
            // what is on screen.
            if (mOfflineAd != null) {
                isVisibleOfflineAd = mOfflineAd.getVisibility() == View.VISIBLE;
            }

            AdRequest.Builder builder = new AdRequest.Builder();

            adRequest = builder.build();
            adMobView = new AdView(mActivity);
            adMobView.setAdSize(ADMOB_SIZE);
            adMobView.setAdUnitId(mActivity.getString(R.string.admob_id));
            adMobView.setAdListener(adListener);
            adMobView.setVisibility(View.VISIBLE);
            adMobView.invalidate();
            mParentView.addView(adMobView, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            // The first tick comes after 2000 ms and moves CREATED to START, then every tick in
            // START reloads; ticks during STOP do nothing. The timer runs on its own thread.
            myTimer = new Timer();
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (status == Status.CREATED) {
                        setStatus(Status.START);
                        Thread.currentThread().setName("AdMobLoader - Timer");
                    }

                    if (status == Status.START) {
                        refreshAd();
                    }
                }

            }, 2000, AD_TIMEOUT);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public AdView getAdMobView() {
        return adMobView;
    }

    /**
     * Called from the timer thread, so loadAd() is posted to the UI thread where views must be
     * touched; failures are swallowed and the result is always true.
     */
    public boolean refreshAd() {
        try {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        adMobView.loadAd(adRequest);
                    } catch (Exception ignored) {

                    }
                }
            });


        } catch (Exception e) {

        }
        return true;
    }

    /**
     * From DESTROY, setStatus() builds the ad and returns false, so resume() is skipped on a view
     * that was just created; from START this is a no-op.
     */
    public void resumeAd() {
        try {

            if (!setStatus(Status.START)) {
                return;
            }

            adMobView.resume();

            if (isVisibleOfflineAd && mOfflineAd != null) {
                mOfflineAd.invalidate();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Ignored while CREATED, before the first tick, and from DESTROY, because setStatus() rejects
     * DESTROY to STOP.
     */
    public void pauseAd() {
        try {

            if (status == Status.CREATED || !setStatus(Status.STOP)) {
                return;
            }

            adMobView.pause();

        } catch (Exception ignored) {
        }
    }

    /**
     * A second call finds DESTROY already set and does nothing. The timer is cancelled first so no
     * tick reloads a destroyed view, and a later resumeAd() builds a fresh view and timer.
     */
    public void destroyAd() {
        try {

            if (!setStatus(Status.DESTROY)) {
                return;
            }

            if (myTimer != null) {
                myTimer.cancel();
                myTimer.purge();
            }

            adMobView.pause();
            adMobView.removeAllViews();
            adMobView.destroy();
            mParentView.removeView(adMobView);

        } catch (Exception ignored) {
        }
    }

    /**
     * Rejects a repeat status and DESTROY to STOP. DESTROY to START runs createAd() instead, which
     * sets CREATED itself, and returns false. Any other change is stored and returns true.
     */
    private boolean setStatus(Status status) {

        if (this.status == status
                || (this.status == Status.DESTROY && status == Status.STOP)) {
            return false;
        }

        if (this.status == Status.DESTROY && status == Status.START) {
            // creating the ad moves the status on by itself
            createAd();
            return false;
        } else {
            this.status = status;
        }

        return true;
    }

    /**
     * true hides the banner and shows the offline view, false does the reverse. Calls are ignored
     * when nothing changes or while destroyed or stopped.
     */
    private void visibleOfflineAd(boolean visible) {
        if (isVisibleOfflineAd == visible || status == Status.DESTROY
                || status == Status.STOP) {
            return;
        }

        isVisibleOfflineAd = visible;

        try {

            startAnimation(adMobView, !visible);
            // The banner is GONE while hidden, but the offline view is only INVISIBLE, so it keeps
            // its layout space.
            adMobView.setVisibility(visible ? View.GONE : View.VISIBLE);
            startAnimation(mOfflineAd, visible);
            mOfflineAd.setVisibility(!visible ? View.INVISIBLE : View.VISIBLE);

        } catch (Exception ignored) {
        }
    }

    /**
     * Slides the view vertically by its own height over 500 ms. With visible true it moves up from
     * one height below into place (1 to 0); with false it moves from place to one height above (0
     * to -1). fillAfter keeps the end position.
     */
    public static void startAnimation(View view, boolean visible) {

        float fromYDelta = visible ? 1 : 0;
        float toYDelta = visible ? 0 : -1;

        try {
            TranslateAnimation animation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, fromYDelta,
                    Animation.RELATIVE_TO_SELF, toYDelta);
            animation.setDuration(500);
            animation.setFillAfter(true);

            view.startAnimation(animation);
        } catch (Exception ignored) {
        }
    }

    public enum Status {
        CREATED, START, STOP, DESTROY
    }

    // -------------------------
    // --- Listeners -----------
    // -------------------------

    private AdListener adListener = new AdListener() {

        // Load success and failure are passed to resultAdListener, which swaps the views; a close
        // is only logged.
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            resultAdListener.onLoadAd();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            resultAdListener.onErrorAd();
        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();
            log("onAdClosed()");
        }

    };

    ResultAdListener resultAdListener = new ResultAdListener() {

        // On failure the offline view takes the banner's place until an ad loads; the timer
        // loads again.
        public void onErrorAd() {
            visibleOfflineAd(true);
        }

        // Once an ad loads, the banner slides back in and the offline view slides out.
        public void onLoadAd() {
            visibleOfflineAd(false);
        }
    };

}
