/*
 * Shows the given strings as a single-choice list in a bottom sheet, reports the tapped position
 * and closes. show() puts the items and the preselected index into the fragment's arguments. It
 * replaces any copy already shown under the same tag in one transaction. onViewCreated reads the
 * arguments back and wires the list and the cancel button. Cancel closes without reporting
 * anything.
 */
package com.jalrera.jiejie;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalrera.library.ViewById;
import com.jalrera.library.util.Utility;

import java.util.ArrayList;

/**
 * Bottom sheet listing texts to pick one. The picked index goes back as the int extra "select"
 * with RESULT_OK to the target fragment, or to the activity when there is none.
 */
public class BottomItemSelectDialogFragment extends JieJieBottomSheetDialogFragment {
    private static final String ARG_ITEMS = "items";
    private static final String ARG_SELECTED = "selected";

    @ViewById(R.id.list)
    private ListView mListView;
    @ViewById(R.id.btn_cancel)
    private View mCancelButton;

    /**
     * @param selected index checked at first, -1 for none
     */
    public static void show(@Nullable FragmentActivity activity, @Nullable Fragment targetFragment,
                            ArrayList<String> items, int selected, int requestCode) {
        // With a target fragment the dialog lives in that fragment's manager; activity is only
        // read when targetFragment is null.
        FragmentManager manager = targetFragment != null ? targetFragment.getFragmentManager()
                : activity.getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        String tag = BottomItemSelectDialogFragment.class.getName();
        // Removing the previous copy in the same transaction keeps at most one such dialog on
        // screen.
        Fragment prev = manager.findFragmentByTag(tag);
        if (prev != null) {
            ft.remove(prev);
        }
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_ITEMS, items);
        args.putInt(ARG_SELECTED, selected);
        BottomItemSelectDialogFragment f = new BottomItemSelectDialogFragment();
        f.setArguments(args);
        // The request code is stored even with a null target; it is the code the activity then
        // receives.
        f.setTargetFragment(targetFragment, requestCode);
        f.show(ft, tag);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.Theme_JieJie_Dialog);
    }

    @Nullable
    @Override
    public View onCreateContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bottom_item_select, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListView.setAdapter(new ArrayAdapter<>(view.getContext(), android.R.layout.simple_list_item_single_choice,
                getArguments().getStringArrayList(ARG_ITEMS)));
        int selected = getArguments().getInt(ARG_SELECTED);
        // A negative index leaves nothing checked.
        if (selected >= 0) {
            mListView.setItemChecked(selected, true);
        }
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                result.putExtra("select", position);
                Fragment target = getTargetFragment();
                // The result goes straight to the target's onActivityResult, not through the
                // fragment manager; without a target the activity's method gets the same code and
                // intent by reflection.
                if (target != null) {
                    target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, result);
                } else {
                    // Activity.onActivityResult is protected.
                    Utility.invokeMethod(getActivity(), "onActivityResult",
                            new Class[]{int.class, int.class, Intent.class},
                            new Object[]{getTargetRequestCode(), Activity.RESULT_OK, result}, null);
                }
                // Dismissed only after the result was delivered.
                dismiss();
            }
        });
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
