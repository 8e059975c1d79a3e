/*
 * Abstract base for the app's screens. onCreate lets the subclass set its layout first, then, if
 * the subclass enables a toolbar and the layout has R.id.toolbar, installs it as the support
 * action bar and shows the up arrow when isParentReachable says so. onStart later reads the
 * toolbar's background colour and the text colour of the toolbar theme and passes both to
 * onToolbarSwatchReady. Subclasses supply the analytics texts, parent class names and flags
 * through the abstract hooks, and NavigationHelper uses the parent names to decide reachability.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

// Base of the app's screens: it sets the content and the toolbar up and offers the hooks
// that a screen fills in.
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Stays null when the toolbar is disabled or the layout lacks R.id.toolbar, and onStart then
     * skips the colour callback.
     */
    private Toolbar toolbar;

    // Sets the screen's layout.
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    // Class names (relative to the package) of the screens this one is reached from.
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    // Called once the toolbar is set up, with its colour and its title colour (-1: none).
    protected abstract void onToolbarSwatchReady(int swatch, int selectedTextColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById, because the toolbar only exists once the subclass's layout
        // is set.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // After the screen's own onCreate, so the views it inflated take the colours, and before
        // the screen's onStart binds its services, so that their updates come last.
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            // Only a plain colour background gives a swatch; a gradient, an image or a missing
            // background gives -1.
            int swatch = (background instanceof ColorDrawable) ? ((ColorDrawable) background).getColor() : -1;
            onToolbarSwatchReady(swatch, ThemeUtils.getTextColor(ThemeUtils.obtainStyles(this,
                    ThemeUtils.getResourceId(this, R.attr.toolbar_theme))));
        }
    }

    /**
     * Falls back to the activity title when no support action bar was installed, as when the
     * toolbar is disabled.
     */
    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /**
     * Ignores the inflater and the default-items flag and defers to the framework's menu creation.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    // Loads ads once the screen is shown; the ad service is a stand-in here.
    public void onDelayedAdLoad() {
    }

    public static class NavigationHelper {
        public NavigationHelper() {
        }

        // Whether a parent screen other than this one is listed for the activity.
        public boolean isReachable(Activity activity, String navigationStyle) {
            // Activities outside this hierarchy have no parent list, so they count as unreachable.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            // Parent names are relative, so each one is prefixed with the package name and a dot
            // before it is compared; in package p, the parent "Main" is compared as "p.Main".
            String own = activity.getClass().getName();
            String prefix = activity.getPackageName() + ".";
            // The first listed parent that differs from the activity itself is enough, so an empty
            // array, or one naming only the activity, gives false.
            for (String parent : ((AndromoActivity) activity).getParentClassNamesArray()) {
                if (!own.equals(prefix + parent)) {
                    return true;
                }
            }
            return false;
        }
    }
}
