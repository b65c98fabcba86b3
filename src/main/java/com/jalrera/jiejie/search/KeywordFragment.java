/*
 * Shows autocomplete suggestions for the current search keyword in a divided vertical list. Each
 * keyword change stops the previously tracked request and starts a new one, and its result
 * replaces the whole list. Tapping a row hands its text to the hosting SearchActivity to run a
 * search, unless the row is the no-result placeholder. The first keyword comes from the fragment
 * arguments, and later ones arrive through onKeywordChanged.
 */
package com.jalrera.jiejie.search;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrera.jiejie.JieJieCallback;
import com.jalrera.jiejie.JieJieParams;
import com.jalrera.jiejie.R;
import com.jalrera.library.SaveState;
import com.jalrera.library.ViewById;
import com.jalrera.library.task.TaskGroupTag;
import com.jalrera.library.task.http.HttpTaskData;
import com.jalrera.library.task.http.HttpUtil;
import com.jalrera.library.util.CollectionUtil;
import com.jalrera.library.widget.PerformanceAdapter;
import com.jalrera.library.widget.ViewByIdHolder;

import java.util.List;

public class KeywordFragment extends SearchFragment {
    @ViewById(R.id.recycler_view)
    private RecyclerView mRecyclerView;
    /**
     * Reads mSuggestList directly, so it must be notified after every replacement of that field.
     */
    private MyAdapter mAdapter;
    @SaveState
    private List<String> mSuggestList;
    @SaveState
    private String mKeyword;
    private TaskGroupTag mTaskTag;

    @Nullable
    @Override
    public View onCreateContentView(LayoutInflater inflater, @Nullable ViewGroup container,
                                       @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_keyword, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        final DividerItemDecoration decoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        decoration.setDrawable(getResources().getDrawable(R.drawable.line_horizontal_ddd));
        mRecyclerView.addItemDecoration(decoration);
        mAdapter = new MyAdapter();
        mRecyclerView.setAdapter(mAdapter);

        // A non-null keyword means this instance already has one, so no new request is started for
        // it here.
        if (mKeyword == null) {
            // Uses the "keyword" argument that SearchActivity.switchFragment sets only for a
            // non-null keyword, so mKeyword can still be null after this.
            mKeyword = getArguments().getString("keyword");
            loadData();
        }
    }

    @Override
    public void onKeywordChanged(String keyword) {
        mKeyword = keyword;
        loadData();
    }

    /**
     * Keeps at most one tracked request by stopping the task behind mTaskTag before starting the
     * next. With the delay below, quick successive keystrokes lead to one request for the latest
     * text.
     */
    private void loadData() {
        if (mTaskTag != null) {
            getTaskStarter().stopTask(mTaskTag);
        }
        JieJieParams params = new JieJieParams("Game", "autoCompleteKeyword");
        params.put("Keyword", mKeyword);
        HttpTaskData taskData = HttpUtil.createHttpTaskData(getContext(), "https://api.gameservice.example/", params,
                new JieJieCallback<List<String>>() {
                    @Override
                    public void success(List<String> resultData, @Nullable String info) {
                        // An empty reply becomes a single placeholder row; for example, a keyword
                        // with no matches shows one row holding the no_result text, which
                        // mSuggestList's click handler then ignores.
                        if (resultData.isEmpty()) {
                            resultData.add(getString(R.string.no_result));
                        }
                        // The list is swapped as a whole, so a full refresh is used rather than
                        // item-level notifications.
                        mSuggestList = resultData;
                        mAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void previewCache(List<String> resultData) {
                    }
                });
        // short delay so that fast typing only sends the last request
        taskData.delay = 200;
        // The tag is stored so the next loadData call can stop this request.
        mTaskTag = getTaskStarter().startTask(taskData);
    }

    /**
     * One listener serves every row and acts on the tapped row's text, not its position.
     */
    private View.OnClickListener mSuggestClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView textView = (TextView) v;
            // Compares text only, so any row whose text equals the placeholder string is ignored
            // as well.
            if (!TextUtils.equals(textView.getText().toString(), getString(R.string.no_result))) {
                Activity activity = getActivity();
                // Outside a SearchActivity the tap does nothing.
                if (activity instanceof SearchActivity) {
                    ((SearchActivity) activity).search(textView.getText().toString());
                }
            }
        }
    };

    private class MyAdapter extends PerformanceAdapter<ViewByIdHolder> {

        @Override
        public ViewByIdHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = getLayoutInflater(null).inflate(R.layout.keyword_item, parent, false);
            return new ViewByIdHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ViewByIdHolder holder, int position, boolean performance, List<Object> payloads) {
            // Casting assumes the root of keyword_item is a TextView. The listener is set again on
            // each bind because rows are reused.
            TextView textView = (TextView) holder.itemView;
            textView.setText(mSuggestList.get(position));
            textView.setOnClickListener(mSuggestClick);
        }

        @Override
        public int getItemCount() {
            // Count follows mSuggestList, which stays null until the first reply arrives.
            return CollectionUtil.size(mSuggestList);
        }
    }
}
