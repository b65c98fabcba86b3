/*
 * Shows a bottom-sheet dialog that lists devices and returns the one the user picks. The public
 * show() puts the list in the static mDeviceList, then creates and shows the dialog in one
 * transaction that first removes any earlier dialog under the same tag. MyAdapter and the confirm
 * handler both read that shared list, so it must be set before the view is built. On confirm, the
 * checked row position is mapped back to a DeviceData, and its id and name are sent in an Intent
 * to the target fragment, or to the host activity's onActivityResult when there is no target.
 */
package com.jalrera.jiejie.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrera.jiejie.JieJieBottomSheetDialogFragment;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.common.data.DeviceData;
import com.jalrera.library.SaveState;
import com.jalrera.library.ViewById;
import com.jalrera.library.util.CollectionUtil;
import com.jalrera.library.util.Utility;
import com.jalrera.library.widget.ListDataAdapter;

import java.util.List;

public class SelectSingleDeviceDialogFragment extends JieJieBottomSheetDialogFragment {

    /**
     * This field is static, so every instance shows the list passed to the most recent show()
     * call.
     */
    @SaveState
    private static List<DeviceData> mDeviceList;

    @ViewById(R.id.list)
    private ListView mListView;

    @ViewById(R.id.button_area)
    private ViewGroup mButtonLayout;
    @ViewById(R.id.btn_confirm)
    private View mConfirmButton;
    @ViewById(R.id.btn_cancel)
    private View mCancelButton;

    private MyAdapter mAdapter;
    /**
     * Set only by the confirm click and kept on the instance; both stay null until a checked row
     * is found.
     */
    private String selectedDeviceId;
    private String selectedDeviceName;

    /**
     * Entry point for callers that hold an activity: no target fragment is passed, so the result
     * goes to the activity with requestCode.
     */
    public static void show(FragmentActivity activity, int requestCode, List<DeviceData> resultData) {
        mDeviceList = resultData;
        show(activity, null, requestCode);
    }


    /**
     * A repeated call replaces the dialog already registered under the class-name tag instead of
     * stacking a second one, because the removal and the new add share one transaction.
     */
    private static void show(FragmentActivity activity, Fragment targetFragment,
            int requestCode) {

        FragmentManager fragmentManager;
        if (targetFragment != null) {
            fragmentManager = targetFragment.getFragmentManager(); // 子fragment
        } else {
            fragmentManager = activity.getSupportFragmentManager();
        }

        FragmentTransaction ft = fragmentManager.beginTransaction();

        String tag = SelectSingleDeviceDialogFragment.class.getName();
        Fragment prev = fragmentManager.findFragmentByTag(tag);
        if (prev != null) {
            ft.remove(prev);
        }

        SelectSingleDeviceDialogFragment f = new SelectSingleDeviceDialogFragment();
        // requestCode is stored even when the target is null, because the confirm handler reads it
        // back with getTargetRequestCode() on the activity path too.
        f.setTargetFragment(targetFragment, requestCode);

        // DialogFragment.show(ft, tag) adds the fragment and commits the transaction that already
        // holds the removal.
        f.show(ft, tag);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called in onCreate so the no-frame style and the app dialog theme apply before the
        // dialog window is created.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_JieJie_Dialog);
    }

    @Nullable
    @Override
    public View onCreateContentView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_single_device_dialog, container, false);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter reads the static list through getList(), so it needs no copy of the data.
        mAdapter = new MyAdapter();
        mListView.setAdapter(mAdapter);

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SparseBooleanArray keeps its keys in ascending order and each true entry
                // overwrites the fields, so the highest checked position wins; with rows 1 and 3
                // checked, device 3 is returned.
                SparseBooleanArray array = mListView.getCheckedItemPositions();
                for (int i = 0; i < array.size(); i++) {
                    if (array.valueAt(i)) {
                        selectedDeviceId = mDeviceList.get(array.keyAt(i)).DeviceId;
                        selectedDeviceName = mDeviceList.get(array.keyAt(i)).DeviceName;
                    }
                }

                // Covers both no checked row (the field is still null) and a device with an empty
                // DeviceId; either way a toast is shown and the dialog stays open.
                if (TextUtils.isEmpty(selectedDeviceId)) {
                    Toast.makeText(v.getContext(), R.string.at_least_one_choice, Toast.LENGTH_SHORT).show();
                } else {
                    Intent result = new Intent();
                    result.putExtra("selectID", selectedDeviceId);
                    result.putExtra("selectName", selectedDeviceName);
                    Fragment target = getTargetFragment();
                    if (target != null) {
                        // The target fragment receives the result directly with the stored request
                        // code and RESULT_OK.
                        target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, result);
                    } else {
                        Activity activity = getActivity();
                        // With no target, the activity's onActivityResult(int, int, Intent) is
                        // looked up by name through Utility.invokeMethod and called with the same
                        // arguments.
                        Utility.invokeMethod(activity, "onActivityResult",
                                new Class[]{int.class, int.class, Intent.class},
                                new Object[]{getTargetRequestCode(), Activity.RESULT_OK, result},
                                null);
                    }
                    // Dismissed only after the result has been delivered; the empty-selection
                    // branch keeps the dialog up.
                    dismiss();
                }
            }
        });

        // With a null list showData is skipped, so the list and buttons keep the visibility set in
        // the layout.
        if (mDeviceList != null) {
            showData();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Refreshes the rows from the shared list; an empty list hides both the list and the button
     * area, so there is nothing to confirm.
     */
    private void showData() {
        mAdapter.notifyDataSetChanged();
        boolean empty = CollectionUtil.isEmpty(mDeviceList);
        mButtonLayout.setVisibility(empty ? View.GONE : View.VISIBLE);
        mListView.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    /**
     * Inner class so getList() can return the outer static list; each row uses the multi-choice
     * item layout, whose root is cast to a TextView.
     */
    private class MyAdapter extends ListDataAdapter<DeviceData> {
        @Override
        public List<DeviceData> getList() {
            return mDeviceList;
        }

        @Override
        protected View createView(LayoutInflater inflater, ViewGroup parent, int viewType) {
            return inflater.inflate(R.layout.bottom_list_multi_choice_item, parent, false);
        }

        @Override
        protected void bindView(View view, int position, DeviceData item) {
            TextView textView = (TextView) view;
            // The current device shows a fixed label instead of its DeviceName.
            if (item.IsCurrent) {
                textView.setText("本机");
            } else {
                textView.setText(item.DeviceName);
            }
        }
    }
}
