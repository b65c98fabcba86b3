/*
 * Shows a dialog-style screen where the user either picks one suggested time plan loaded from the
 * server or defines a plan from weekday toggles and a start and end time. Two tabs switch between
 * the two layouts through mSelectedTab. The suggestion list is fetched only when the saved list is
 * empty, and the adapter keeps at most one item activated by rebinding with a payload. Confirming
 * sends the selected suggestion's id, and saving sends the chosen weekdays and times. On server
 * success either path sets RESULT_OK and finishes, and the two verify request codes re-run the
 * same actions when their results come back OK.
 */
package com.jalrera.jiejie.time;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.jalrera.jiejie.JieJieActivity;
import com.jalrera.jiejie.JieJieCallback;
import com.jalrera.jiejie.JieJieCallbackNoResult;
import com.jalrera.jiejie.JieJieParams;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.me.data.TimeItem;
import com.jalrera.jiejie.me.data.TimeSettingItem;
import com.jalrera.jiejie.me.data.TimeSettingSuggestData;
import com.jalrera.jiejie.me.data.Weekday;
import com.jalrera.library.HandleActivityResultOK;
import com.jalrera.library.SaveState;
import com.jalrera.library.ViewById;
import com.jalrera.library.json.JsonVoid;
import com.jalrera.library.util.CollectionUtil;
import com.jalrera.library.util.Utility;
import com.jalrera.library.util.ViewUtil;
import com.jalrera.library.widget.PerformanceAdapter;
import com.jalrera.library.widget.ViewByIdHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class TimeSettingDialogActivity extends JieJieActivity
{
    /**
     * Request codes whose RESULT_OK replies are routed by the annotated handlers below, which
     * simply retry confirmPlan or savePlan.
     */
    private static final int REQUEST_CONFIRM_PLAN_VERIFY = 1;
    private static final int REQUEST_SAVE_PLAN_VERIFY = 2;

    // Payload marking a rebind that only updates the activated state
    private static final Object PAYLOAD_ACTIVIATE = new Object();

    @ViewById(R.id.tab_suggest_plans)
    private View mSuggestPlansTabView;
    @ViewById(R.id.tab_define_plans)
    private View mDefinePlansTabView;
    @ViewById(R.id.recycler_view)
    private RecyclerView mRecyclerView;
    @ViewById(R.id.suggest_plans)
    private ViewGroup mSuggestPlansLayout;
    @ViewById(R.id.define_plan)
    private ViewGroup mDefinePlansLayout;
    @ViewById(R.id.weekdays)
    private ViewGroup mWeekdaysLayout;
    @ViewById(R.id.start_time)
    private TextView mStartTimeView;
    @ViewById(R.id.end_time)
    private TextView mEndTimeView;
    @ViewById(R.id.confirm_plan)
    private View mConfirmPlanView;
    @ViewById(R.id.save)
    private View mSaveView;


    /**
     * 0 means the suggestion tab and any other value the define tab, because updateTab only
     * compares with 0; the tab listeners only ever store 0 or 1.
     */
    @SaveState
    private int mSelectedTab;
    /**
     * Held as "HH:mm" text, empty until onCreate fills a default; saved so a recreated screen
     * keeps the user's picked times.
     */
    @SaveState
    private String mStartTime = "";
    @SaveState
    private String mEndTime = "";
    /**
     * One flag per weekday; index i matches the i-th child of mWeekdaysLayout and
     * Weekday.values()[i], and savePlan depends on that shared order.
     */
    @SaveState
    private final boolean[] mWeekdayActivateArray = new boolean[7];
    /**
     * Saved across recreation so onCreate can skip reloading; each item's activate flag is the
     * selection state, and the click handler keeps at most one of them set.
     */
    @SaveState
    private List<TimeSettingSuggestData> mSuggestDataList = new ArrayList<>();

    private PerformanceAdapter<MyHolder> mAdapter = new PerformanceAdapter<MyHolder>()
    {
        @Override
        public MyHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View itemView = getLayoutInflater().inflate(R.layout.time_setting_suggest_item, parent, false);
            return new MyHolder(itemView);
        }

        @Override
        public int getItemCount()
        {
            return mSuggestDataList.size();
        }

        @Override
        public void onBindViewHolder(final MyHolder holder, final int position, boolean performance, List<Object> payloads)
        {
            // A full bind sets texts, rows and the click listener; a bind carrying
            // PAYLOAD_ACTIVIATE only refreshes the activated state, which is set first so both
            // kinds get it.
            TimeSettingSuggestData data = mSuggestDataList.get(position);

            holder.itemView.setActivated(data.activate);
            // The marker object is matched by identity, so only notifications sent by the click
            // handler below take the short path.
            if (!CollectionUtil.contains(payloads, PAYLOAD_ACTIVIATE))
            {
                holder.titleView.setText(data.Title);
                holder.descView.setText(data.Description);

                // The count decides how many time rows the item shows; with zero rows the list is
                // hidden instead of leaving an empty block.
                int count = CollectionUtil.size(data.ConfigContent);
                ViewUtil.resizeChildrenCount(holder.listLayout, count, R.layout.time_setting_suggest_item_time);
                holder.listLayout.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                for (int i = 0; i < count; i++)
                {
                    TextView timeView = (TextView) holder.listLayout.getChildAt(i);
                    timeView.setText(getCombineText(data.ConfigContent.get(i)));
                }
                // The listener reads getAdapterPosition at click time rather than the bound
                // position, so it still finds the right item after the list changes; NO_POSITION
                // clicks are ignored.
                holder.itemView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        int newIndex = holder.getAdapterPosition();
                        if (newIndex != RecyclerView.NO_POSITION)
                        {
                            // Toggling means a second click on the active item clears it, leaving
                            // nothing selected.
                            mSuggestDataList.get(newIndex).activate = !mSuggestDataList.get(newIndex).activate;

                            // Clears the first other activated item. Example: item 2 is active and
                            // item 0 is clicked, so item 0 turns on, the loop finds 2 and clears
                            // it, and both 2 and 0 are rebound with the payload.
                            int oldIndex = -1;
                            for (int i = 0; i < mSuggestDataList.size(); i++)
                            {
                                TimeSettingSuggestData d = mSuggestDataList.get(i);
                                if (d.activate && i != newIndex)
                                {
                                    oldIndex = i;
                                    d.activate = false;
                                    break;
                                }
                            }

                            // -1 means no other item was active, so only the clicked row needs
                            // rebinding.
                            if (oldIndex != -1)
                            {
                                notifyItemChanged(oldIndex, PAYLOAD_ACTIVIATE);
                            }
                            notifyItemChanged(newIndex, PAYLOAD_ACTIVIATE);
                        }
                    }
                });
            }
        }

        // Builds one row's text from the label followed by each time range. For example, label
        // "Weekdays" with ranges 08:00-12:00 and 14:00-18:00 gives "Weekdays\t 08:00-12:00\t
        // 14:00-18:00"; a null List gives only the label.
        private String getCombineText(TimeSettingItem timeSettingItem)
        {
            StringBuilder buf = new StringBuilder();
            buf.append(timeSettingItem.Label);
            if (timeSettingItem.List != null)
            {
                for (TimeItem timeItem : timeSettingItem.List)
                {
                    buf.append("\t ").append(timeItem.StartTime).append('-').append(timeItem.EndTime);
                }
            }
            return buf.toString();
        }
    };


    /**
     * Starts the screen from the Activity behind the given context, so that Activity's
     * onActivityResult receives requestCode.
     */
    public static void show(Context context, int requestCode)
    {
        Activity activity = Utility.getActivity(context);
        Intent intent = new Intent(context, TimeSettingDialogActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Starts from the fragment so the fragment itself receives the result for requestCode.
     */
    public static void show(Fragment fragment, int requestCode)
    {
        Intent intent = new Intent(fragment.getContext(), TimeSettingDialogActivity.class);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_time_setting_dialog);

        // Restores the saved tab and weekday states onto the views before any listener is
        // attached.
        updateTab();
        updateWeekday();

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration decoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        decoration.setDrawable(getResources().getDrawable(R.drawable.line_horizontal_ddd));
        mRecyclerView.addItemDecoration(decoration);
        mRecyclerView.setAdapter(mAdapter);

        // Defaults use the current hour at minute zero, and the end wraps past midnight: at 23:40
        // the start is "23:00" and the end (23+1)%24 gives "00:00". Non-empty restored values are
        // kept.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int minute = 0;
        if (mStartTime.isEmpty())
        {
            mStartTime = toText(hour, minute);
        }
        if (mEndTime.isEmpty())
        {
            mEndTime = toText((hour + 1) % 24, minute);
        }
        mStartTimeView.setText(mStartTime);
        mEndTimeView.setText(mEndTime);

        bindListeners();

        // After recreation the saved list is reused and no request is sent.
        if (CollectionUtil.isEmpty(mSuggestDataList))
        {
            loadData();
        }
    }

    private void loadData()
    {
        JieJieParams params = new JieJieParams("Time", "getSuggestConfig");
        // previewCache forwards to success, so a cached list can show first and is then replaced
        // by the fresh one; success clears before adding, so the two calls never stack items.
        getTaskStarter().startTask("https://api.service.example/", params, new JieJieCallback<List<TimeSettingSuggestData>>()
        {
            @Override
            public void previewCache(List<TimeSettingSuggestData> resultData)
            {
                success(resultData, null);
            }

            @Override
            public void success(List<TimeSettingSuggestData> resultData, @Nullable String info)
            {
                mSuggestDataList.clear();
                mSuggestDataList.addAll(resultData);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    private void updateTab()
    {
        boolean inSuggestTab = mSelectedTab == 0;
        mSuggestPlansTabView.setActivated(inSuggestTab);
        mDefinePlansTabView.setActivated(!inSuggestTab);

        // INVISIBLE rather than GONE keeps both layouts' space reserved, so switching tabs does
        // not resize the dialog.
        mSuggestPlansLayout.setVisibility(inSuggestTab ? View.VISIBLE : View.INVISIBLE);
        mDefinePlansLayout.setVisibility(inSuggestTab ? View.INVISIBLE : View.VISIBLE);
    }

    private void updateWeekday()
    {
        // Requires mWeekdaysLayout to hold at least seven children in the same order as the array.
        for (int i = 0; i < mWeekdayActivateArray.length; i++)
        {
            mWeekdaysLayout.getChildAt(i).setActivated(mWeekdayActivateArray[i]);
        }
    }

    private void bindListeners()
    {
        mSuggestPlansTabView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mSelectedTab != 0)
                {
                    mSelectedTab = 0;
                    updateTab();
                }
            }
        });
        mDefinePlansTabView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mSelectedTab != 1)
                {
                    mSelectedTab = 1;
                    updateTab();
                }
            }
        });

        for (int i = 0; i < mWeekdayActivateArray.length; i++)
        {
            final int index = i;
            View child = mWeekdaysLayout.getChildAt(i);
            child.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The view's new state is copied into the array, so the array stays the source
                    // savePlan and state saving read.
                    v.setActivated(!v.isActivated());
                    mWeekdayActivateArray[index] = v.isActivated();
                }
            });
        }

        // One listener serves both time views and tells them apart by identity, writing the picked
        // time to the matching field and view.
        View.OnClickListener timeOnClick = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final TextView textView = (TextView) v;
                // Presets the picker from the view's current text, which always comes from toText
                // and so has the "HH:mm" form.
                int[] result = toHourMinute(textView.getText().toString());
                TimePickerDialog dialog = new TimePickerDialog(v.getContext(), new TimePickerDialog.OnTimeSetListener()
                {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute)
                    {
                        if (textView == mStartTimeView)
                        {
                            mStartTime = toText(hourOfDay, minute);
                            mStartTimeView.setText(mStartTime);
                        }
                        else
                        {
                            mEndTime = toText(hourOfDay, minute);
                            mEndTimeView.setText(mEndTime);
                        }
                    }
                }, result[0], result[1], true);
                dialog.show();
            }
        };
        mStartTimeView.setOnClickListener(timeOnClick);
        mEndTimeView.setOnClickListener(timeOnClick);

        mConfirmPlanView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The same selection check runs again inside confirmPlan because the verify
                // handler calls it without this click path.
                TimeSettingSuggestData selectedData = null;
                for (TimeSettingSuggestData suggestData : mSuggestDataList)
                {
                    if (suggestData.activate)
                    {
                        selectedData = suggestData;
                        break;
                    }
                }
                if (selectedData == null)
                {
                    Toast.makeText(TimeSettingDialogActivity.this, R.string.no_plan_selected, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    confirmPlan();
                }
            }
        });

        mSaveView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                savePlan();
            }
        });
    }


    /**
     * Called for an OK result on REQUEST_CONFIRM_PLAN_VERIFY; it retries the confirmation, which
     * re-checks the current selection.
     */
    @HandleActivityResultOK(REQUEST_CONFIRM_PLAN_VERIFY)
    public void handleConfirmPlanVerify(Intent result)
    {
        confirmPlan();
    }

    @HandleActivityResultOK(REQUEST_SAVE_PLAN_VERIFY)
    public void handleSavePlanVerify(Intent result)
    {
        savePlan();
    }

    /**
     * Uses the first activated suggestion, which is the only one since the adapter clears any
     * other when an item is clicked.
     */
    private void confirmPlan()
    {
        TimeSettingSuggestData selectedData = null;
        for (TimeSettingSuggestData suggestData : mSuggestDataList)
        {
            if (suggestData.activate)
            {
                selectedData = suggestData;
                break;
            }
        }
        if (selectedData != null)
        {
            JieJieParams params = new JieJieParams("Time", "selectSuggest");
            params.put("RecommendTimeSettingId", selectedData.RecommendTimeSettingId);
            // On success the screen returns RESULT_OK to its caller and closes; on any other
            // outcome it stays open with the selection unchanged.
            getTaskStarter().startTaskWithDialog("https://api.service.example/", params, new JieJieCallbackNoResult()
            {
                @Override
                public void success(JsonVoid resultData, @Nullable String info)
                {
                    super.success(resultData, info);
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }, null);
        }
        else
        {
            Toast.makeText(TimeSettingDialogActivity.this, R.string.no_plan_selected, Toast.LENGTH_SHORT).show();
        }
    }

    private void savePlan()
    {
        // Maps each set flag to the Weekday constant at the same index, so Weekday must declare at
        // least seven constants in the array's order.
        ArrayList<Weekday> selectedWeekdays = new ArrayList<>();
        for (int i = 0; i < mWeekdayActivateArray.length; i++)
        {
            if (mWeekdayActivateArray[i])
            {
                selectedWeekdays.add(Weekday.values()[i]);
            }
        }
        if (!selectedWeekdays.isEmpty())
        {
            JieJieParams params = new JieJieParams("Time", "addConfig");
            // Weekdays are joined with commas using each constant's toString, and the times are
            // sent as the stored "HH:mm" strings.
            params.put("Weekday", TextUtils.join(",", selectedWeekdays));
            params.put("Start", mStartTime);
            params.put("End", mEndTime);

            getTaskStarter().startTaskWithDialog("https://api.service.example/", params, new JieJieCallbackNoResult()
            {
                @Override
                public void success(JsonVoid resultData, @Nullable String info)
                {
                    super.success(resultData, info);
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }, null);
        }
        else
        {
            // An empty weekday set sends no request and only shows a message.
            Toast.makeText(TimeSettingDialogActivity.this, R.string.no_weekday_selected, Toast.LENGTH_SHORT).show();
        }
    }

    private int[] toHourMinute(String text)
    {
        // Splits "09:30" into [9, 30] for the picker; the text needs a colon, which toText always
        // writes.
        String[] array = text.split(":");
        return new int[]{Utility.stringToInt(array[0]), Utility.stringToInt(array[1])};
    }

    private String toText(int hour, int minute)
    {
        // Locale.US keeps ASCII digits for the server, and %02d pads: hour 9 and minute 5 become
        // "09:05".
        return String.format(Locale.US, "%02d:%02d", hour, minute);
    }

    /**
     * Holds one suggestion row's title, description and the container whose children show the time
     * rows.
     */
    private static class MyHolder extends ViewByIdHolder
    {
        @ViewById(R.id.title)
        TextView titleView;
        @ViewById(R.id.desc)
        TextView descView;
        @ViewById(R.id.list)
        ViewGroup listLayout;

        public MyHolder(View itemView)
        {
            super(itemView);
        }
    }
}
