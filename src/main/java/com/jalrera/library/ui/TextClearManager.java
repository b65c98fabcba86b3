/*
 * Keeps a clear image visible only while an EditText holds text, and empties the field when the
 * image is clicked; the text watcher and click listener added in the constructor are removed by
 * destroy.
 */
package com.jalrera.library.ui;

import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.jalrera.library.widget.TextWatcherImpl;

/**
 * Shows a clear view while an input field holds text; clicking it empties the field.
 */
public class TextClearManager extends TextWatcherImpl implements View.OnClickListener {
    private final EditText mEditText;
    private final ImageView mClearView;

    public TextClearManager(EditText editText, ImageView clearView) {
        mEditText = editText;
        mClearView = clearView;
        mEditText.addTextChangedListener(this);
        mClearView.setOnClickListener(this);
    }

    /**
     * Not called on construction, so the initial visibility is up to the caller.
     */
    public void updateClearViewState() {
        // INVISIBLE keeps the view's layout space, so nothing shifts when the image appears.
        mClearView.setVisibility(mEditText.length() > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void afterTextChanged(Editable s) {
        updateClearViewState();
    }

    @Override
    public void onClick(View v) {
        // Setting empty text fires afterTextChanged, which hides the clear view.
        mEditText.setText("");
        mEditText.requestFocus();
    }

    public void destroy() {
        mEditText.removeTextChangedListener(this);
        mClearView.setOnClickListener(null);
    }
}
