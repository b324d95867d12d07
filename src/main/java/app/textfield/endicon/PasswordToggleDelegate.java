package app.textfield.endicon;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import app.compat.res.CompatResources;

import com.google.android.material.R;
import com.google.android.material.textfield.TextInputLayout;

/**
 * 支持显示或隐藏密码图标
 */
public class PasswordToggleDelegate extends EndIconDelegate {
    public final TextWatcher textWatcher =
            new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Re-syncs the checked state before every edit, so it follows whatever
                    // transformation method is current at that moment.
                    endIconView.setChecked(!isPasswordHidden(PasswordToggleDelegate.this));
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {}
            };

    public final TextInputLayout.OnEditTextAttachedListener editTextAttachedListener =
            new TextInputLayout.OnEditTextAttachedListener() {
                @Override
                public void onEditTextAttached(TextInputLayout textInputLayout) {
                    EditText editText = textInputLayout.getEditText();
                    textInputLayout.setEndIconVisible(true);
                    textInputLayout.setEndIconCheckable(true);
                    endIconView.setChecked(!isPasswordHidden(PasswordToggleDelegate.this));
                    // Removing first keeps the watcher registered at most once when the same
                    // EditText is attached again.
                    editText.removeTextChangedListener(textWatcher);
                    editText.addTextChangedListener(textWatcher);
                }
            };

    public final TextInputLayout.OnEndIconChangedListener endIconChangedListener =
            new TextInputLayout.OnEndIconChangedListener() {
                @Override
                public void onEndIconChanged(TextInputLayout textInputLayout, int previousIcon) {
                    final EditText editText = textInputLayout.getEditText();
                    // Checks to see if we are removing the password toggle functionality.
                    if (editText != null && previousIcon == TextInputLayout.END_ICON_PASSWORD_TOGGLE) {
                        // Hides the password again
                        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        // Removes the text change listener used to
                        // mirror the transformed state to the toggle's checked state.
                        editText.removeTextChangedListener(textWatcher);
                    }
                }
            };

    public PasswordToggleDelegate(TextInputLayout textInputLayout) {
        super(textInputLayout);
    }

    @Override
    public void setUpEndIcon() {
        // Set up the toggle icon and content description
        textInputLayout.setEndIconDrawable(CompatResources.getDrawable(context, R.drawable.design_password_eye));
        textInputLayout.setEndIconContentDescription(
                textInputLayout.getResources().getText(R.string.password_toggle_content_description));

        // Set on click listener to toggle the visibility of the Edit Text's password
        textInputLayout.setEndIconOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EditText editText = textInputLayout.getEditText();
                        if (editText == null) {
                            return;
                        }
                        // Save the current cursor position
                        int selectionEnd = editText.getSelectionEnd();
                        // If the password is currently hidden, show it, and vice versa
                        editText.setTransformationMethod(isPasswordHidden(PasswordToggleDelegate.this) ? null : PasswordTransformationMethod.getInstance());
                        // Set the cursor position again
                        if (selectionEnd >= 0) {
                            editText.setSelection(selectionEnd);
                        }
                    }
                });

        textInputLayout.addOnEditTextAttachedListener(editTextAttachedListener);
        // Registered together with the attach listener so that switching to another end icon
        // re-masks the text and drops the watcher.
        textInputLayout.addOnEndIconChangedListener(endIconChangedListener);

        // If the Edit Text starts with a "PASSWORD" input type, hide the password by default
        EditText editText = textInputLayout.getEditText();
        if (editText != null
                && (editText.getInputType() == InputType.TYPE_NUMBER_VARIATION_PASSWORD
                || editText.getInputType() == InputType.TYPE_TEXT_VARIATION_PASSWORD
                || editText.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                || editText.getInputType() == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)) {
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    // Returns true if the password is currently hidden, and false if it's visible
    public static boolean isPasswordHidden(PasswordToggleDelegate delegate) {
        // With no EditText this reports not hidden, so the icon shows as checked in that case.
        final EditText editText = delegate.textInputLayout.getEditText();
        return editText != null && editText.getTransformationMethod() instanceof PasswordTransformationMethod;
    }
}
