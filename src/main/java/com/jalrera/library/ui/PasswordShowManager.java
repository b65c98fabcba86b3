/*
 * Switches an EditText between masked and plain text when the toggle image is clicked, and sets
 * the image from the state read back from the field's transformation method.
 */
package com.jalrera.library.ui;

import android.support.annotation.DrawableRes;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

/**
 * Lets a toggle view show or hide a password field's text; the toggle shows showIcon while the
 * password is readable and hideIcon while it is masked.
 */
public class PasswordShowManager implements View.OnClickListener {
    private final EditText mEditText;
    private final ImageView mShowView;
    private final int mShowIcon;
    private final int mHideIcon;

    public PasswordShowManager(EditText editText, ImageView showView, @DrawableRes int showIcon, @DrawableRes int hideIcon) {
        mEditText = editText;
        mShowView = showView;
        mShowIcon = showIcon;
        mHideIcon = hideIcon;
        mShowView.setOnClickListener(this);
    }

    private boolean isShown() {
        // Any transformation other than a password one, including none, counts as shown.
        return !(mEditText.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    /**
     * The constructor does not call this, so callers set the initial icon themselves.
     */
    public void updateShowViewState() {
        mShowView.setImageResource(isShown() ? mShowIcon : mHideIcon);
    }

    @Override
    public void onClick(View v) {
        mEditText.setTransformationMethod(isShown() ? PasswordTransformationMethod.getInstance()
                : HideReturnsTransformationMethod.getInstance());
        // Moves the cursor to the end of the text after the transformation changes.
        mEditText.setSelection(mEditText.length());
        updateShowViewState();
    }

    /**
     * After this the toggle no longer switches the field.
     */
    public void destroy() {
        mShowView.setOnClickListener(null);
    }
}
