/*
 * Lists the downloads reported by the download manager, showing each one's status, speed, size and
 * progress with pause, delete and install actions. When the list is empty it shows an empty view
 * with a link to the main screen's find tab. Between onStart and onStop it polls the manager, and
 * each result replaces the whole list, carrying over a speed worked out from the previous poll.
 * Row actions call the manager directly and patch the local list, so a row updates before the next
 * poll brings fresh data.
 */
package com.jalrera.jiejie.download;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jalrera.jiejie.JieJieActivity;
import com.jalrera.jiejie.JieJieDownloadCallback;
import com.jalrera.jiejie.JieJieDownloadManager;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.common.data.DownloadItem;
import com.jalrera.jiejie.main.MainActivity;
import com.jalrera.library.ViewById;
import com.jalrera.library.util.AppUtil;
import com.jalrera.library.util.FileUtil;
import com.jalrera.library.util.IntentUtil;
import com.jalrera.library.widget.ViewByIdHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载列表
 *
 */
public class DownloadListActivity extends JieJieActivity {

    @ViewById(R.id.recycler_view)
    private RecyclerView mRecyclerView;
    @ViewById(R.id.ll_empty)
    private LinearLayout mLlEmptyView;
    @ViewById(R.id.tv_find_more)
    private TextView mTvFindMore;

    private JieJieDownloadManager mJieJieDownloadManager;
    /**
     * Backing list shared by the adapter and the polling callback. It is replaced wholesale on
     * each poll and edited in place by the pause and delete actions.
     */
    private final List<DownloadItem> mDownloadList = new ArrayList<>();
    private RecyclerView.Adapter<MyHolder> mAdapter = new RecyclerView.Adapter<MyHolder>() {
        @Override
        public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = getLayoutInflater().inflate(R.layout.download_list_item, parent, false);
            return new MyHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final MyHolder holder, int position) {
            final DownloadItem item = mDownloadList.get(position);

            String icon = item.icon;
            // An icon starting with "@" is followed by digits that are parsed as a local drawable
            // resource id. Any other value is loaded as a URL through Glide, with a placeholder.
            if (icon.startsWith("@")) {
                int resId = Integer.parseInt(icon.substring(1));
                holder.iconView.setImageResource(resId);
            } else {
                Glide.with(DownloadListActivity.this).load(item.icon).placeholder(R.drawable.img_default_square).into(holder.iconView);
            }
            holder.titleView.setText(item.title);

            // Pending, paused, failed and successful show a status text. Any other status, such as
            // running, shows the speed with a "/s" suffix.
            switch (item.status) {
                case DownloadManager.STATUS_PENDING:
                    holder.speedView.setText(R.string.pending);
                    break;
                case DownloadManager.STATUS_PAUSED:
                    holder.speedView.setText(R.string.paused);
                    break;
                case DownloadManager.STATUS_FAILED:
                    holder.speedView.setText(R.string.failed);
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    holder.speedView.setText(R.string.successful);
                    break;
                default:
                    holder.speedView.setText(String.format("%s/s", FileUtil.getSizeString(item.speed)));
                    break;
            }
            holder.currentTotalView.setText(String.format("%s/%s", FileUtil.getSizeString(item.current), FileUtil.getSizeString(item.total)));
            // Percentage of current over total, e.g. 25 of 200 gives 12. The polling callback
            // raises total to at least 1, so this never divides by zero.
            holder.progressBarView.setProgress((int) (((float) item.current / (float) item.total) * 100f));

            // Size text, progress bar and pause button are visible only while the item is pending,
            // running or paused. INVISIBLE rather than GONE keeps their space in the row.
            holder.currentTotalView.setVisibility(item.status == DownloadManager.STATUS_PENDING || item.status == DownloadManager.STATUS_RUNNING || item.status == DownloadManager.STATUS_PAUSED ? View.VISIBLE : View.INVISIBLE);
            holder.progressBarView.setVisibility(holder.currentTotalView.getVisibility());
            holder.pauseView.setVisibility(holder.currentTotalView.getVisibility());
            holder.pauseView.setImageResource(item.status == DownloadManager.STATUS_PAUSED ? R.drawable.resume : R.drawable.pause);

            holder.pauseView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.status == DownloadManager.STATUS_PAUSED) {
                        mJieJieDownloadManager.resumeDownload(item.id);
                        // The status is changed locally so the redraw shows the swapped icon at
                        // once. The next poll overwrites it with the manager's value.
                        item.status = DownloadManager.STATUS_RUNNING;
                    } else {
                        mJieJieDownloadManager.pauseDownload(item.id);
                        item.status = DownloadManager.STATUS_PAUSED;
                    }
                    // The position is read at click time, because the one passed to
                    // onBindViewHolder can be out of date after earlier removals.
                    int position = holder.getAdapterPosition();
                    notifyItemChanged(position);
                }
            });

            holder.deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mJieJieDownloadManager.stopDownload(item.id);
                    // The item is dropped locally so the row animates out at once. The next poll's
                    // list still decides what the list finally holds.
                    mDownloadList.remove(item);
                    int position = holder.getAdapterPosition();
                    notifyItemRemoved(position);
                }
            });

            holder.detailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The detail area installs the file only once the download succeeded; in any
                    // other state a tap does nothing.
                    if (item.status == DownloadManager.STATUS_SUCCESSFUL) {
                        AppUtil.installApp(v.getContext(), item.path);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mDownloadList.size();
        }
    };

    public static void show(Context context) {
        IntentUtil.startActivity(context, DownloadListActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_download_list);

        mJieJieDownloadManager = new JieJieDownloadManager(this);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration decoration = new DividerItemDecoration(this, LinearLayoutManager.VERTICAL);
        decoration.setDrawable(getResources().getDrawable(R.drawable.line_horizontal_ddd));
        mRecyclerView.addItemDecoration(decoration);
        mRecyclerView.setAdapter(mAdapter);

        mTvFindMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.show(DownloadListActivity.this, MainActivity.Tab.find);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        startPollingQuery();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopPollingQuery();
    }

    private void startPollingQuery() {
        mJieJieDownloadManager.startPollingQuery(getInnerHandler(), getTaskStarter(), new JieJieDownloadCallback() {
            @Override
            public void handleDownloadList(List<DownloadItem> list) {
                // 有可能下载已删除，舍弃掉指定下载项
                if (list.size() <= 0) {
                    mLlEmptyView.setVisibility(View.VISIBLE);
                    mDownloadList.clear();
                    mAdapter.notifyDataSetChanged();
                } else {
                    mLlEmptyView.setVisibility(View.GONE);

                    // For each new item, finds the old item with the same id and takes speed as
                    // the growth of current since the last poll, e.g. 5000 then 8000 gives 3000. A
                    // zero or negative change keeps the previous speed. Items not seen before keep
                    // the speed they arrived with.
                    for (DownloadItem newItem : list) {
                        for (DownloadItem oldItem : mDownloadList) {
                            if (newItem.id != oldItem.id) {
                                continue;
                            }

                            int speed = newItem.current - oldItem.current;
                            if (speed <= 0) {
                                speed = oldItem.speed;
                            }
                            newItem.speed = speed;
                            break;
                        }

                        // A total of zero or less becomes 1, so the progress division in
                        // onBindViewHolder is safe; with current 0 the row shows 0%.
                        if (newItem.total <= 0) {
                            newItem.total = 1;
                        }
                    }

                    // The whole list is swapped and redrawn, so local pause or delete edits last
                    // only until this point.
                    mDownloadList.clear();
                    mDownloadList.addAll(list);
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void stopPollingQuery() {
        mJieJieDownloadManager.stopPollingQuery(getInnerHandler(), getTaskStarter());
    }

    private static class MyHolder extends ViewByIdHolder {

        @ViewById(R.id.icon)
        ImageView iconView;
        @ViewById(R.id.title)
        TextView titleView;
        @ViewById(R.id.speed)
        TextView speedView;
        @ViewById(R.id.progress_bar)
        ProgressBar progressBarView;
        @ViewById(R.id.current_total)
        TextView currentTotalView;
        @ViewById(R.id.pause)
        ImageView pauseView;
        @ViewById(R.id.delete)
        ImageView deleteView;
        @ViewById(R.id.detail)
        View detailView;

        public MyHolder(View itemView) {
            super(itemView);
        }
    }
}
