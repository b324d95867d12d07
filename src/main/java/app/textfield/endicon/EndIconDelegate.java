/*
 * Base for end-icon setups: the constructor captures the layout, its context and its end icon
 * button once, and each subclass configures that button in setUpEndIcon. The test builds the
 * delegate after adding the EditText to the layout.
 */
package app.textfield.endicon;

import android.content.Context;

import com.google.android.material.R;
import com.google.android.material.internal.CheckableImageButton;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Sets up one kind of end icon on a TextInputLayout.
 */
public abstract class EndIconDelegate {
    public final TextInputLayout textInputLayout;
    public final Context context;
    public final CheckableImageButton endIconView;

    public EndIconDelegate(TextInputLayout textInputLayout) {
        this.textInputLayout = textInputLayout;
        this.context = textInputLayout.getContext();
        this.endIconView = textInputLayout.findViewById(R.id.text_input_end_icon);
    }

    public abstract void setUpEndIcon();
}
