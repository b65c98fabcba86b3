package com.jalrera.jiejie;

import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;

/**
 * A JieJieDialogFragment shown as a bottom sheet, as the design library's BottomSheetDialogFragment does.
 */
public abstract class JieJieBottomSheetDialogFragment extends JieJieDialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new BottomSheetDialog(getContext(), getTheme());
    }
}
