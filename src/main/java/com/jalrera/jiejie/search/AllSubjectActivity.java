/*
 * Shows a paged list of topics, one row per entry in the server's topic list. The request
 * parameters re-add the comma-joined names of installed packages each time they are refreshed, and
 * MyAdapter requests pages of 10 through the RefreshMoreLayout. Each response is converted into
 * Items, and every row is bound with a cover image, a title and a description. Tapping the cover
 * opens SubjectDetailActivity for that topic, and paging stops once the server's total Count is
 * reached.
 */
package com.jalrera.jiejie.search;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jalrera.jiejie.JieJieActivity;
import com.jalrera.jiejie.JieJieAdapter;
import com.jalrera.jiejie.JieJieApplication;
import com.jalrera.jiejie.JieJieParams;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.search.data.SubjectAllData;
import com.jalrera.library.ViewById;
import com.jalrera.library.more.RefreshMoreLayout;
import com.jalrera.library.task.TaskStarter;
import com.jalrera.library.task.http.HttpParams;
import com.jalrera.library.util.CollectionUtil;
import com.jalrera.library.util.IntentUtil;
import com.jalrera.library.widget.ViewByIdHolder;

import java.util.ArrayList;
import java.util.List;

public class AllSubjectActivity extends JieJieActivity {
    private MyAdapter mAdapter;
    @ViewById(R.id.refresh_more_layout)
    private RefreshMoreLayout mRefreshMoreLayout;

    /**
     * Each constant's layout resource id serves both as the RecyclerView view type and as the
     * layout that gets inflated for it.
     */
    enum ItemType {
        subjectList(R.layout.main_game_subject_item);

        @LayoutRes
        final int layoutRes;

        ItemType(@LayoutRes int layoutRes) {
            this.layoutRes = layoutRes;
        }
    }

    /**
     * Pairs a row type with an untyped value; for subjectList the value is a TopicALLData, which
     * showViewList casts back.
     */
    static class Item {
        ItemType type;
        Object value;

        Item(ItemType type, Object value) {
            this.type = type;
            this.value = value;
        }
    }

    public static void show(Context context) {
        IntentUtil.startActivity(context, AllSubjectActivity.class);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_all_subject);

        // The override runs on every refresh, so PackageName reflects the installed packages at
        // that moment rather than at creation; the value is the names joined by commas, e.g.
        // "a.b,c.d".
        JieJieParams params = new JieJieParams("GameTopic", "getList") {
            @Override
            public void refresh() {
                super.refresh();
                put("PackageName", TextUtils.join(",", JieJieApplication.app().getInstalledPackages()));
            }
        };
        mAdapter = new MyAdapter(getTaskStarter(), "https://api.games-portal.example/", params);
        //设置每页数据个数
        mAdapter.setItemCountPerPage(10);
        mRefreshMoreLayout.setAdapter(mAdapter);
        mRefreshMoreLayout.start();
    }

    private class MyAdapter extends JieJieAdapter<SubjectAllData, Item> {

        public MyAdapter(@NonNull TaskStarter starter, @NonNull String url, @NonNull HttpParams requestParams) {
            super(starter, url, requestParams);
        }

        @Override
        protected int getItemViewTypeSimply(int position) {
            // Returning the layout id lets onCreateViewHolderSimply inflate viewType directly,
            // with no lookup table.
            return getItem(position).type.layoutRes;
        }

        @NonNull
        @Override
        protected ViewByIdHolder onCreateViewHolderSimply(@NonNull ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(viewType, parent, false);
            return new ViewByIdHolder(view);
        }

        @Override
        protected void onBindViewHolderSimply(@NonNull ViewByIdHolder holder, int position,
                                              boolean performance, @Nullable List<Object> payloads) {
            Item item = getItem(position);
            // subjectList is the only case, so an Item of any other type would be left unbound.
            switch (item.type) {
                case subjectList:
                    showViewList(holder, item, position, performance, payloads);
                    break;
            }
        }

        private void showViewList(ViewByIdHolder holder, Item item, int position, boolean performance, List<Object> payload) {
            View itemView = holder.itemView;
            final SubjectAllData.TopicALLData itemData = (SubjectAllData.TopicALLData) item.value;
            final ImageView cover = ((ImageView) itemView.findViewById(R.id.imageView2));
            final TextView title = ((TextView) itemView.findViewById(R.id.subject_item_title1));
            final TextView description = ((TextView) itemView.findViewById(R.id.subject_item_title2));
            // Set on every bind because row views are reused, so a visibility change made
            // elsewhere would otherwise carry over.
            itemView.findViewById(R.id.my_subject_item_view).setVisibility(View.VISIBLE);
            Glide.with(AllSubjectActivity.this).load(itemData.CoverPath).placeholder(R.drawable.img_default_subject).into(cover);
            title.setText(itemData.TopicTitle);
            description.setText(itemData.Description);
            cover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // itemData is final and captured per bind, so each listener opens the topic of
                    // the row it was bound for.
                    SubjectDetailActivity.show(getApplicationContext(), itemData.TopicId);
                }
            });
        }

        @Override
        @NonNull
        protected List<Item> convertRawDataToList(@NonNull SubjectAllData subjectAllData) {
            List<Item> items = new ArrayList<>();
            Log.e("subjectAllData",subjectAllData.toString());
            // An empty topic list skips the loop and yields an empty page.
            if (!CollectionUtil.isEmpty(subjectAllData.List)) {
                for (SubjectAllData.TopicALLData topicData : subjectAllData.List) {
                    items.add(new Item(ItemType.subjectList, topicData));
                }
            }
            return items;
        }

        @Override
        protected boolean hasMore(@NonNull SubjectAllData subjectAllData, @NonNull List<Item> items, int start, int count) {
            // Compares the server total with start plus count, e.g. Count 25, start 10, count 10
            // gives 25 > 20, so more pages remain; with start 20 it gives 25 > 30, so loading
            // stops.
            return subjectAllData.Count > start + count;
        }
    }
}
