package com.cyritix.besthdcarsounds;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.Window;

/**
 * Base of the soundboard screens: it sets the screen's content view and action bar, logs the
 * screen's start, loads the ads a moment after creation and answers Up navigation from the
 * screen's parent class names.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Ads load this long after onCreate, so the first layout is not held up by them.
     */
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    private final Handler handler = new Handler();
    /**
     * One Runnable is both posted and removed. A new lambda at each use would not match, and
     * onDestroy could not cancel it.
     */
    private final Runnable delayedAdLoad = this::onDelayedAdLoad;

    /**
     * Answers whether a screen has a parent screen to go Up to: one of its parent class names
     * that is an activity of this app. The theme name does not change the answer.
     */
    public static class ReachabilityChecker {
        public boolean isReachable(Activity activity, String themeName) {
            // Only an AndromoActivity may be passed; any other activity fails the cast.
            return parentIntent((AndromoActivity) activity) != null;
        }

        static Intent parentIntent(AndromoActivity activity) {
            // The first name that resolves to an activity wins, so the array's order sets
            // priority. An empty array gives null.
            for (String className : activity.getParentClassNamesArray()) {
                Intent intent = new Intent().setClassName(activity, className);
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    return intent;
                }
            }
            return null;
        }
    }

    /** Sets the screen's layout; called from onCreate, so the views exist once it returns. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** True when the status bar takes the theme colour. */
    protected abstract boolean getHandleCustomWindowColor();

    /** True when the screen shows an action bar; false hides its title bar. */
    protected abstract boolean isToolbarEnabled();

    /** Called in onCreate with the action bar's colour and its title colour. */
    protected abstract void onToolbarSwatchReady(int swatchColor, int titleColor);

    /** True when the action bar shows the Up arrow. */
    protected abstract boolean isParentReachable();

    /** True when Up only closes this screen, going back to the list that opened it. */
    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    /** Runs a moment after onCreate; screens load their ads here. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConnectivityChecker.init(this);

        if (!isToolbarEnabled()) {
            // This has to come before setContentView, because window features cannot be requested
            // once content is set.
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView();

        if (isToolbarEnabled()) {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            // The colours are read from the action bar's themed context, so a toolbar theme
            // overlay is taken into account.
            TypedArray colors = actionBar.getThemedContext().obtainStyledAttributes(
                    new int[] {R.attr.colorPrimary, android.R.attr.textColorPrimary});
            // -1 is the fallback when the theme lacks the attribute, which is opaque white as an
            // ARGB int.
            onToolbarSwatchReady(colors.getColor(0, -1), colors.getColor(1, -1));
            // Styled attributes must be recycled once read.
            colors.recycle();
        }
        if (getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(ChannelNames.getThemeColor(this));
        }

        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.logEvent(getActivityTypeForAnalytics(), "Start", getActivityTitleForAnalytics());
    }

    @Override
    protected void onDestroy() {
        // This stops the delayed ad load from running on a destroyed screen.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * The screens inflate their own options menu and pass it here; showMenu is returned, so it
     * decides whether the menu is shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        return showMenu;
    }

    /** The Up arrow opens the parent screen, or for a detail screen goes back. */
    @Override
    public boolean onSupportNavigateUp() {
        if (!isDetailActivity()) {
            // CLEAR_TOP brings back an existing parent instance and closes the screens above it.
            startActivity(ReachabilityChecker.parentIntent(this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        // Runs in both cases, so for a detail screen Up acts like Back.
        finish();
        return true;
    }
}
