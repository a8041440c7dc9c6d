/*
 * Provides the base screen for the app. onCreate runs the framework's creation, then the
 * subclass's setContentView hook, then sets up the support action bar from the isToolbarEnabled
 * and isParentReachable hooks. Both the cached ParentChecker and Up handling find the parent
 * through findParentClass, which tries the class names a screen returns from
 * getParentClassNamesArray. Subclasses override the remaining hooks; by default a screen has no
 * parent, is not a detail view and does not colour its own window.
 */
package com.privator.five_lights;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of every screen. It lets the screen set its content view as soon as the activity is
 * created, sets up the action bar (hidden when the screen has no toolbar, with an Up arrow when
 * the screen's parent can be reached) and handles Up. The other members are hooks with defaults
 * that the screens override.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent screen exists in this app. The answer for a key is worked
     * out once and then cached.
     */
    public static class ParentChecker {
        /**
         * Keyed by parentKey alone, so the first screen that asks under a key fixes the answer for
         * every later screen that uses the same key, even if their parent class lists differ.
         */
        private final Map<String, Boolean> reachable = new HashMap<>();

        public ParentChecker() {
        }

        /**
         * @param activity the screen, an AndromoActivity that names its parent's classes
         * @param parentKey names the parent screen
         * @return true when some class named by the screen's getParentClassNamesArray() loads as
         *     an Activity
         */
        public boolean isReachable(Activity activity, String parentKey) {
            // A cached false is returned as well, since Boolean.FALSE is non-null, so a key whose
            // lookup failed once is never looked up again.
            Boolean known = reachable.get(parentKey);
            if (known == null) {
                known = Boolean.valueOf(findParentClass(activity) != null);
                reachable.put(parentKey, known);
            }
            return known.booleanValue();
        }
    }

    /**
     * @return the first class named by the screen's getParentClassNamesArray() that loads as an
     *     Activity, or null
     */
    private static Class<?> findParentClass(Activity activity) {
        // Other activities have no getParentClassNamesArray, so they never have a parent.
        if (!(activity instanceof AndromoActivity))
            return null;
        // Names are tried in array order. The default empty array skips the loop and yields null.
        for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
            try {
                // Class.forName also initializes the class it loads. A name that loads but is not
                // an Activity falls through to the next entry.
                Class<?> cls = Class.forName(className);
                if (Activity.class.isAssignableFrom(cls))
                    return cls;
            } catch (ClassNotFoundException e) {
                // Not part of this app: try the next name.
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screens look up their views straight after super.onCreate.
        setContentView();

        // getSupportActionBar returns null when the theme supplies no action bar, and then none of
        // the bar settings below are applied.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Hiding takes precedence: isParentReachable is not consulted when isToolbarEnabled
            // returns false.
            if (!isToolbarEnabled())
                actionBar.hide();
            else if (isParentReachable())
                actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Sets the screen's content view; called from onCreate.
     */
    protected abstract void setContentView();

    /**
     * Shows the given string as the screen's title.
     */
    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        // Without a support action bar, the title is set on the activity itself.
        if (actionBar != null)
            actionBar.setTitle(resId);
        else
            setTitle(resId);
    }

    /**
     * @return true when the screen has a parent to go Up to
     */
    protected boolean isParentReachable() {
        return false;
    }

    /**
     * @return the class names of the parent screen, tried in order
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * Up starts the parent screen (clearing the screens above it), or closes this screen when no
     * parent class loads.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The parent is looked up again on each Up press rather than through ParentChecker, so
            // navigation does not depend on the cache key.
            Class<?> parent = findParentClass(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP finishes the activities above an existing parent instance in the task,
                // so a second parent is not stacked on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                finish();
            }
            // Returning true consumes Up, so the superclass does not act on it as well.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called last by the screens' onCreateOptionsMenu(Menu), after they inflated their items.
     *
     * @param show whether the menu is to be shown
     * @return true when the menu is shown
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // The menu is shown only when both the framework result and the caller's flag are true.
        // The inflater argument is not used here.
        return super.onCreateOptionsMenu(menu) && show;
    }

    /**
     * @return the screen's title
     */
    protected abstract String getActivityTitleForAnalytics();

    /**
     * @return the kind of screen
     */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * Gives the screen the toolbar's colours. -1 (Color.WHITE) means "none" for either colour.
     */
    protected void onToolbarSwatchReady(int background, int foreground) {
    }

    /**
     * @return false to hide the action bar
     */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * @return true for a screen that shows one item's details
     */
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * @return true when the base colours the status bar, navigation bar and toolbar itself
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called when an ad may be loaded later than onCreate; the screens load it again.
     */
    public void onDelayedAdLoad() {
    }
}
