/*
 * Exercises PasswordToggleDelegate on a real TextInputLayout. The layout's own password toggle is
 * stripped of its listeners, an unmasked password EditText holding "secret" is attached, and the
 * delegate is set up on top. The tests then click the end icon and edit the text to check masking,
 * cursor position and the icon's checked state, and what happens once the mode changes or no
 * EditText exists.
 */
package app.textfield.endicon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.ContextThemeWrapper;
import android.widget.EditText;

import com.google.android.material.R;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PasswordToggleDelegateTest {
    private ContextThemeWrapper context;
    private TextInputLayout layout;
    private EditText editText;
    private PasswordToggleDelegate delegate;

    /** A layout whose built-in password toggle is replaced by the delegate. */
    private TextInputLayout newLayout() {
        TextInputLayout textInputLayout = new TextInputLayout(context);
        textInputLayout.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
        // Clearing both listener lists removes the layout's own toggle handling, so any masking
        // change in the tests can come only from the delegate.
        textInputLayout.clearOnEndIconChangedListeners();
        textInputLayout.clearOnEditTextAttachedListeners();
        return textInputLayout;
    }

    @Before
    public void setUp() {
        // TextInputLayout needs a Material Components theme to inflate its end icon and resolve
        // its attributes.
        context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_MaterialComponents_Light);
        layout = newLayout();
        editText = new EditText(context);
        editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Cleared so the text starts unmasked; any masking seen afterwards was applied by
        // setUpEndIcon.
        editText.setTransformationMethod(null);
        editText.setText("secret");
        // Added before the delegate is built and set up, so the layout already has its EditText
        // when setUpEndIcon runs.
        layout.addView(editText);
        delegate = new PasswordToggleDelegate(layout);
        delegate.setUpEndIcon();
    }

    /**
     * Masked means the EditText shows dots through a PasswordTransformationMethod.
     */
    private boolean masked() {
        return editText.getTransformationMethod() instanceof PasswordTransformationMethod;
    }

    @Test
    public void passwordStartsMaskedAndTheIconTogglesIt() {
        assertNotNull(layout.getEndIconDrawable());
        assertEquals(context.getText(R.string.password_toggle_content_description), layout.getEndIconContentDescription());
        // setUpEndIcon masked the text even though setUp left it unmasked.
        assertTrue(masked());
        // An edit refreshes the icon's checked state; while the text is masked it must read
        // unchecked.
        editText.append("!");
        assertFalse(delegate.endIconView.isChecked());

        // The cursor sits at 3 in "secret!" and must still be at 3 after unmasking.
        editText.setSelection(3);
        delegate.endIconView.performClick();
        assertFalse(masked());
        assertEquals(3, editText.getSelectionEnd());
        // Once the text is unmasked, the next edit must set the icon checked.
        editText.append("?");
        assertTrue(delegate.endIconView.isChecked());

        // A second click puts the mask back.
        delegate.endIconView.performClick();
        assertTrue(masked());
    }

    @Test
    public void leavingThePasswordToggleMasksAndStopsFollowingEdits() {
        delegate.endIconView.performClick();
        // Leaving password-toggle mode must mask the text again, even though it was shown.
        layout.setEndIconMode(TextInputLayout.END_ICON_NONE);
        assertTrue(masked());

        // The text is unmasked and the icon unchecked by hand; an edit that still refreshed the
        // icon would check it, so staying unchecked shows the delegate no longer follows the text.
        editText.setTransformationMethod(null);
        delegate.endIconView.setChecked(false);
        editText.append("x");
        assertFalse(delegate.endIconView.isChecked());
    }

    @Test
    public void withoutAnEditTextTheClickDoesNothing() {
        // A layout with no EditText attached: clicking must not throw, and the layout still has no
        // EditText afterwards.
        PasswordToggleDelegate empty = new PasswordToggleDelegate(newLayout());
        empty.setUpEndIcon();
        empty.endIconView.performClick();
        assertNull(empty.textInputLayout.getEditText());
    }
}
