/*
 * Configures an activity's toolbar, the view with id toolbar in its current layout, through static
 * helpers. The setupHome and setupWithBack overloads all delegate to setup, passing whether a back
 * arrow is wanted and an optional menu listener. Each helper looks the view up again, so they must
 * run after the layout containing it is set.
 */
package com.tormetec.smartHome.Util;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.tormetec.smartHome.R;

public class ToolbarFactory {

    /**
     * Replaces only the menu listener, leaving title and navigation as they are; does nothing when
     * the layout has no toolbar.
     */
    public static void setOnMenuItemClickListener(final AppCompatActivity context, Toolbar.OnMenuItemClickListener onMenuItemClickListener) {
        Toolbar toolbar = context.findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setOnMenuItemClickListener(onMenuItemClickListener);
        }

    }

    public static void setupHome(final AppCompatActivity context, String title, Toolbar.OnMenuItemClickListener onMenuItemClickListener) {
        setup(context, title, false, onMenuItemClickListener);
    }

    public static void setupWithBack(final AppCompatActivity context, String title, Toolbar.OnMenuItemClickListener onMenuItemClickListener) {
        setup(context, title, true, onMenuItemClickListener);
    }

    public static void setupHome(final AppCompatActivity context, String title) {
        setup(context, title, false, null);
    }

    public static void setupWithBack(final AppCompatActivity context, String title) {
        setup(context, title, true, null);
    }

    public static void setup(final AppCompatActivity context, String title, Boolean hasBack
            , Toolbar.OnMenuItemClickListener onMenuItemClickListener) {
        Toolbar toolbar = context.findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
        // Installing the toolbar as the support action bar is what lets getSupportActionBar below,
        // and setTitle later, act on it.
        context.setSupportActionBar(toolbar);

        if (hasBack) {
            if (context.getSupportActionBar() != null) {
                context.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                // Navigation clicks finish the activity, so the up arrow closes this screen rather
                // than navigating to a declared parent.
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        context.finish();
                    }
                });
            }
        }

        // A null listener leaves any listener already on the toolbar in place.
        if (onMenuItemClickListener != null && toolbar != null) {
            toolbar.setOnMenuItemClickListener(onMenuItemClickListener);
        }
    }

    /**
     * Overrides the finish-on-click navigation listener that setup installs when hasBack is true.
     */
    public static void setOnBackListener(final AppCompatActivity context, View.OnClickListener onClickListener) {

        Toolbar toolbar = context.findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(onClickListener);
        }
    }

    /**
     * Goes through the support action bar, so it reaches the toolbar only once setup has installed
     * it.
     */
    public static void setTitle(AppCompatActivity context, String title) {
        ActionBar actionBar = context.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }
}
