package com.bradator.bharatanenenunewsongs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * The base of the audio screens. onCreate sets the screen's layout through the setContentView()
 * hook and makes its toolbar the action bar; once the screen is built, onToolbarSwatchReady gets
 * the toolbar's colour. With a reachable parent screen, the toolbar offers up navigation to it.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen can reach its parent. */
    static class NavigationHelper {
        /** True when the activity's theme is of the family, such as "material", by its name. */
        boolean isReachable(Activity activity, String themeFamily) {
            try {
                int theme = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
                return theme != 0 && activity.getResources().getResourceEntryName(theme).toLowerCase(Locale.US)
                        .contains(themeFamily.toLowerCase(Locale.US));
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    /** Sets the screen's layout, which holds a Toolbar with the id toolbar. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /** The class names of the parent screens; the first is the one up navigation goes to. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** The toolbar's colour, or -1 for none, and the colour for the screen's own controls, or -1. */
    protected abstract void onToolbarSwatchReady(int toolbarSwatch, int themeSwatch);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && parentClassName() != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's onCreate has built its views by now. Without a toolbar there is no swatch.
        int toolbarColor = isToolbarEnabled() && findViewById(R.id.toolbar) != null
                ? ThemeAttributes.getColor(this, R.attr.colorPrimary) : -1;
        onToolbarSwatchReady(toolbarColor, -1);
    }

    private String parentClassName() {
        String[] parents = getParentClassNamesArray();
        return isParentReachable() && parents != null && parents.length > 0 ? parents[0] : null;
    }

    void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        } else {
            setTitle(titleRes);
        }
    }

    /**
     * Ends a screen's onCreateOptionsMenu, after it has inflated its own menu. The base adds no
     * items of its own, which the screens ask for with false.
     */
    boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String parent = parentClassName();
        if (item.getItemId() == android.R.id.home && parent != null) {
            Intent intent = new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
