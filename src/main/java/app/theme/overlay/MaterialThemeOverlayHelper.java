package app.theme.overlay;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import app.compat.view.ThemedContextWrapper;

import com.google.android.material.R;

/**
 * 检索和应用 Material 主题叠加层。
 */
public class MaterialThemeOverlayHelper {
    /**
     * Order matters: wrap reads index 0 (android:theme) before index 1 and uses the first non-zero
     * one.
     */
    public static final int[] themeAttrs = {android.R.attr.theme, R.attr.theme};
    public static final int[] overlayAttrs = {R.attr.materialThemeOverlay};

    /**
     * 返回应用了 Material 主题叠加层的 Context 包装。 如果没有要应用的叠加层，或者叠加层已经应用，则返回输入的 Context。
     *
     * @param context      要包装的 {@link Context}
     * @param attrs        检查叠加属性和主题属性的 {@link AttributeSet}
     * @param defStyleAttr {@code \u003cstyle\u003e} 元素首先处理的属性
     * @param defStyleRes  {@code \u003cstyle\u003e} 最后处理的元素。
     * @return 设置了主题的 Context，或未修改的输入 Context
     */
    public static Context wrap(
            Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        boolean alreadyInflated = false;

        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, overlayAttrs, defStyleAttr, defStyleRes);
        // 0 means neither the attrs nor the default style set an overlay, and the input context is
        // returned.
        int themeOverlayResourceId = styledAttrs.getResourceId(0, 0);
        styledAttrs.recycle();

        // Check whether the overlay was already applied to this context
        if (context instanceof ThemedContextWrapper) {
            ThemedContextWrapper materialContext = (ThemedContextWrapper) context;
            // Only the immediate context is checked, not the contexts it wraps. A match on the
            // same overlay id returns the input unchanged.
            alreadyInflated = materialContext.themeResource == themeOverlayResourceId;
        }

        // If there's an overlay but it hasn't been inflated yet...
        if (themeOverlayResourceId != 0 && !alreadyInflated) {
            ThemedContextWrapper materialContext =
                    new ThemedContextWrapper(context, themeOverlayResourceId);

            TypedArray themeAttrs = context.obtainStyledAttributes(attrs, MaterialThemeOverlayHelper.themeAttrs);
            // Prefer the android "theme" attribute, then fall back to the app's "theme" attribute
            int attriThemeResourceId = themeAttrs.getResourceId(0, 0);
            int styleThemeResourceId = themeAttrs.getResourceId(1, 0);
            themeAttrs.recycle();

            int themeResourceId = attriThemeResourceId != 0 ? attriThemeResourceId : styleThemeResourceId;
            // Make sure that the theme exists before applying it.
            if (themeResourceId != 0) {
                // force is true, so a theme given in the view's own attrs overrides values from
                // the overlay.
                materialContext.getTheme().applyStyle(themeResourceId, true);
            }

            return materialContext;
        }

        return context;
    }
}
