/*
 * Bottom-sheet dialog that lists devices for multiple choice and returns the chosen device ids to
 * the fragment that opened it. show() replaces any open copy, records the caller as target
 * fragment with a request code, and stores the list in a static field that the dialog and its
 * adapter read. On confirm, the checked positions are mapped to DeviceId values and delivered
 * through the target's onActivityResult; an empty choice only shows a toast.
 */
package com.jalrera.jiejie.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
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
import com.jalrera.library.widget.ListDataAdapter;

import java.util.ArrayList;
import java.util.List;

public class SelectDeviceDialogFragment extends JieJieBottomSheetDialogFragment {
    /**
     * Removes an existing dialog with the same tag in the same transaction, so a second call
     * replaces the first instead of stacking on it. The list is assigned after show(), which works
     * because the commit runs later and onViewCreated reads mDeviceList only then.
     */
    public static void show(Fragment targetFragment, int requestCode, List<DeviceData> resultData) {
        FragmentManager manager = targetFragment.getFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        String tag = SelectDeviceDialogFragment.class.getName();
        Fragment prev = manager.findFragmentByTag(tag);
        if (prev != null) {
            ft.remove(prev);
        }
        SelectDeviceDialogFragment f = new SelectDeviceDialogFragment();
        f.setTargetFragment(targetFragment, requestCode);
        f.show(ft, tag);
        mDeviceList = resultData;
    }

    @ViewById(R.id.list)
    private ListView mListView;
    @ViewById(R.id.btn_cancel)
    private View mCancelButton;
    @ViewById(R.id.btn_confirm)
    private View mConfirmButton;
    @ViewById(R.id.button_area)
    private ViewGroup mButtonLayout;

    private MyAdapter mAdapter;

    /**
     * Static, so the list is shared by all instances and outlives each dialog; the adapter's
     * getList and the confirm handler both index into it by list position.
     */
    @SaveState
    private static List<DeviceData> mDeviceList;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_JieJie_Dialog);
    }

    @Nullable
    @Override
    public View onCreateContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_device_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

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
                // Keys of the sparse array are list positions and values tell whether that row is
                // checked, which is why valueAt is tested. For example, checking rows 0 and 2
                // collects the DeviceId of entries 0 and 2, joined as "idA,idB".
                SparseBooleanArray array = mListView.getCheckedItemPositions();
                ArrayList<String> list = new ArrayList<>();
                for (int i = 0; i < array.size(); i++) {
                    if (array.valueAt(i)) {
                        list.add(mDeviceList.get(array.keyAt(i)).DeviceId);
                    }
                }
                // With no choice the dialog stays open and a toast asks for at least one;
                // otherwise the ids go back under the extra "select" with RESULT_OK and the dialog
                // closes.
                if (list.isEmpty()) {
                    Toast.makeText(v.getContext(), R.string.at_least_one_choice, Toast.LENGTH_SHORT).show();
                } else {
                    Intent result = new Intent();
                    result.putExtra("select", TextUtils.join(",", list));
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, result);
                    dismiss();
                }
            }
        });

        // When no list has been set, showData is skipped, and the list and buttons keep the
        // visibility their layout gives them.
        if (mDeviceList != null) {
            showData();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * An empty list hides both the list and the button area, while the rest of the dialog stays
     * shown.
     */
    private void showData() {
        mAdapter.notifyDataSetChanged();
        boolean empty = CollectionUtil.isEmpty(mDeviceList);
        mButtonLayout.setVisibility(empty ? View.GONE : View.VISIBLE);
        mListView.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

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
            // The current device is shown with a fixed label instead of its DeviceName.
            if (item.IsCurrent) {
                textView.setText("本机");
            } else {
                textView.setText(item.DeviceName);
            }
        }
    }
}
