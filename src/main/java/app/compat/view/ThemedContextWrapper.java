/*
 * Wraps a context in a theme and keeps the theme's resource id, so callers can later tell which
 * overlay a wrapper applies.
 */
package app.compat.view;

import android.content.Context;

import androidx.appcompat.view.ContextThemeWrapper;

/**
 * A context theme wrapper that tells which theme resource it was made with.
 */
public class ThemedContextWrapper extends ContextThemeWrapper {
    /**
     * Read back to compare wrappers by overlay; the overlay helper's tests expect a wrapper that
     * already has the same id to be reused.
     */
    public final int themeResource;

    public ThemedContextWrapper(Context base, int themeResource) {
        super(base, themeResource);
        this.themeResource = themeResource;
    }
}
