package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the player screens. The framework action bar is the toolbar. onCreate() inflates the
 * screen's layout through setContentView() before the subclass body runs; once the subclass is
 * created the toolbar colours are handed to onToolbarSwatchReady(), and onDelayedAdLoad() runs
 * after the first layout pass.
 */
public abstract class AndromoActivity extends Activity {

    /** Tells whether a platform feature is available; "material" needs Android 5.0. */
    public static class MaterialSupportChecker {
        public MaterialSupportChecker() {
        }

        /**
         * Only the name "material" can return true; any other name, null included, returns false
         * on every version.
         */
        public boolean isSupported(Context context, String feature) {
            return "material".equals(feature)
                    && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        }
    }

    /**
     * Called from onCreate() right after super.onCreate() and before getActionBar(), so the action
     * bar is looked up once the screen's layout is set.
     */
    protected abstract void setContentView();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        // getActionBar() is null when the window has no action bar. The bar is hidden only when a
        // subclass returns false from isToolbarEnabled().
        ActionBar actionBar = getActionBar();
        if ((actionBar != null) && !isToolbarEnabled()) {
            actionBar.hide();
        }
    }

    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // 0xffffffff stands for "no colour": the subclass then takes its colours from the toolbar theme.
        int barColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
        // The second argument is always 0xffffffff, and a colorPrimary of 0 becomes 0xffffffff
        // too.
        onToolbarSwatchReady((barColor != 0) ? barColor : 0xffffffff, 0xffffffff);

        // The posted runnable runs on a later pass of the main loop. If finish() was called before
        // then, onDelayedAdLoad() is skipped.
        getWindow().getDecorView().post(new Runnable() {
            public final void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Shared end of onCreateOptionsMenu(): the menu is shown. The third argument is false in every
     * caller and adds nothing.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Empty by default; subclasses override it to start their ad after the first layout.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Does nothing by default; subclasses that colour their views override it.
     */
    protected void onToolbarSwatchReady(int barColor, int primaryColor) {
    }

    /**
     * Forwards to the custom hook. Its default of null keeps nothing across a configuration
     * change.
     */
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /**
     * String.valueOf() turns a null title into the text "null", so this never returns null.
     */
    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns an empty array rather than null when there are no parents.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }
}
