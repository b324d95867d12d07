/*
 * Checks how MaterialThemeOverlayHelper.wrap picks a theme overlay from view attributes or a
 * default style, and when it returns a new ThemedContextWrapper instead of the context it was
 * given. Colors are compared by resolving android:colorBackground through the wrapped context's
 * theme.
 */
package app.theme.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import app.compat.view.ThemedContextWrapper;

import com.google.android.material.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MaterialThemeOverlayHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Resolves with references followed, so value.data is the final color int rather than a
     * resource reference.
     */
    private int backgroundOf(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorBackground, value, true);
        return value.data;
    }

    @Test
    public void overlayFromTheAttributesWithTheGivenThemeOnTop() {
        // Both an overlay and an android:theme are given, to see which one decides the colors.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.materialThemeOverlay, "@style/ThemeOverlay.MaterialComponents.Dark")
                .addAttribute(android.R.attr.theme, "@style/ThemeOverlay.MaterialComponents.Light")
                .build();
        Context wrapped = MaterialThemeOverlayHelper.wrap(app, attrs, 0, 0);
        // The wrapper records the overlay named by materialThemeOverlay, not the android:theme
        // value.
        assertEquals(R.style.ThemeOverlay_MaterialComponents_Dark, ((ThemedContextWrapper) wrapped).themeResource);
        // Yet the background is the light default, so the android:theme from the attributes is
        // applied on top of the dark overlay and wins.
        assertEquals(app.getColor(R.color.design_default_color_background), backgroundOf(wrapped));

        attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.materialThemeOverlay, "@style/ThemeOverlay.MaterialComponents.Dark")
                .build();
        // With only the dark overlay given, the dark default background shows through.
        wrapped = MaterialThemeOverlayHelper.wrap(app, attrs, 0, 0);
        assertEquals(app.getColor(R.color.design_dark_default_color_background), backgroundOf(wrapped));
    }

    @Test
    public void overlayFromTheDefaultStyle() {
        // The overlay is found through the default style resource alone; for this TextInputLayout
        // style it is the edit text overlay.
        Context wrapped = MaterialThemeOverlayHelper.wrap(app, null, 0, R.style.Widget_Design_TextInputLayout);
        assertEquals(R.style.ThemeOverlay_Design_TextInputEditText, ((ThemedContextWrapper) wrapped).themeResource);
    }

    @Test
    public void givenContextWithoutOverlayOrWithTheSameOne() {
        // Nothing names an overlay, so the given context comes back as the very same object.
        assertSame(app, MaterialThemeOverlayHelper.wrap(app, null, 0, 0));

        ThemedContextWrapper themed = new ThemedContextWrapper(app, R.style.ThemeOverlay_Design_TextInputEditText);
        // A wrapper that already carries the same overlay is returned unchanged rather than
        // wrapped again.
        assertSame(themed, MaterialThemeOverlayHelper.wrap(themed, null, 0, R.style.Widget_Design_TextInputLayout));
        // A style with a different overlay gets a new context.
        assertTrue(MaterialThemeOverlayHelper.wrap(themed, null, 0, R.style.Widget_MaterialComponents_TextInputLayout_FilledBox) != themed);
    }
}
