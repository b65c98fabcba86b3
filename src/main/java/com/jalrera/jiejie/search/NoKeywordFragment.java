/*
 * Fills the empty-search panel with up to five recent keywords, read through a background task,
 * and with suggested game titles fetched from the server. Each list is shown by sizing a container
 * to one child per entry and filling each child as a TextView. Tapping any entry passes its text
 * to SearchActivity.search. The delete control stores an empty history and clears the history list
 * at once. SearchActivity only routes empty keywords here, so keyword changes need no work.
 */
package com.jalrera.jiejie.search;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrera.jiejie.JieJieCallback;
import com.jalrera.jiejie.JieJieParams;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.common.data.GameData;
import com.jalrera.jiejie.db.SearchHistoryControl;
import com.jalrera.library.ViewById;
import com.jalrera.library.task.TaskCallBackImpl;
import com.jalrera.library.task.TaskData;
import com.jalrera.library.task.TaskProgressDeliver;
import com.jalrera.library.task.TaskResult;
import com.jalrera.library.task.TaskWorker;
import com.jalrera.library.util.CollectionUtil;
import com.jalrera.library.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class NoKeywordFragment extends SearchFragment {
    @ViewById(R.id.search_history_layout)
    private ViewGroup mSearchHistoryLayout;
    @ViewById(R.id.suggest_game_layout)
    private ViewGroup mSuggestGameLayout;
    @ViewById(R.id.delete_history)
    private View mDeleteHistoryView;

    @Nullable
    @Override
    public View onCreateContentView(LayoutInflater inflater, @Nullable ViewGroup container,
                                       @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_no_keyword, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mDeleteHistoryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes an empty list as the stored history, then clears the panel straight from
                // that list instead of reading storage again.
                List<String> emptyHistory = new ArrayList<>();
                SearchHistoryControl.writeSearchHistory(emptyHistory, false, false);
                showHistoryData(emptyHistory);
            }
        });

        // The two loads run independently and each fills its own container, so their replies may
        // arrive in either order.
        loadHistoryData();
        loadSuggestData();
    }

    /**
     * SearchActivity calls this only while the keyword is empty, so there is nothing to refresh.
     */
    @Override
    public void onKeywordChanged(String keyword) {

    }

    private void loadHistoryData() {
        TaskData<Void, List<String>> taskData = new TaskData<>();
        taskData.worker = new TaskWorker<Void, List<String>>() {
            @Override
            public TaskResult<List<String>> work(@Nullable TaskProgressDeliver progressDeliver, Void aVoid) {
                // Asks for at most 5 history entries inside the task worker instead of reading
                // them in onViewCreated.
                return new TaskResult<>(SearchHistoryControl.readSearchHistory(5));
            }
        };
        taskData.callBack = new TaskCallBackImpl<List<String>>() {
            @Override
            public void onPostExecute(List<String> result, Object extra, Throwable exception) {
                showHistoryData(result);
            }
        };

        getTaskStarter().startTask(taskData);
    }

    private void showHistoryData(List<String> historyData) {
        // With no history the delete control is hidden and every history row is removed.
        if (CollectionUtil.isEmpty(historyData)) {
            mDeleteHistoryView.setVisibility(View.GONE);
            ViewUtil.resizeChildrenCount(mSearchHistoryLayout, 0, R.layout.history_keyword_item);
        } else {
            mDeleteHistoryView.setVisibility(View.VISIBLE);
            int size = CollectionUtil.size(historyData);
            // The loop below needs the container to hold at least size children afterwards, each a
            // TextView; child i shows history entry i.
            ViewUtil.resizeChildrenCount(mSearchHistoryLayout, size, R.layout.history_keyword_item);
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView textView = (TextView) v;
                    search(textView.getText().toString());
                }
            };
            for (int i = 0; i < size; i++) {
                TextView textView = (TextView) mSearchHistoryLayout.getChildAt(i);
                textView.setText(historyData.get(i));
                textView.setOnClickListener(onClickListener);
            }
        }
    }

    /**
     * Shared by both lists; outside a SearchActivity a tap does nothing.
     */
    private void search(String keyword) {
        Activity activity = getActivity();
        if (activity instanceof SearchActivity) {
            ((SearchActivity) activity).search(keyword);
        }
    }

    private void loadSuggestData() {
        JieJieParams params = new JieJieParams("Game", "gameSuggest");
        params.put("suggestType", "search");
        // Suggestions are requested with suggestType "search".
        getTaskStarter().startTask("https://api.gameservice.example/", params, new JieJieCallback<List<GameData>>() {
            @Override
            protected String getResultListKey() {
                // Makes the callback read the game list from the "SuggestList" key of the reply.
                return "SuggestList";
            }

            @Override
            public void success(List<GameData> resultData, @Nullable String info) {
                showSuggestData(resultData);
            }

            @Override
            public void previewCache(List<GameData> resultData) {
            }
        });
    }

    private void showSuggestData(List<GameData> suggestData) {
        // No suggestions removes all suggestion rows and leaves nothing else shown.
        if (CollectionUtil.isEmpty(suggestData)) {
            ViewUtil.resizeChildrenCount(mSuggestGameLayout, 0, R.layout.game_suggest_item);
        } else {
            int size = CollectionUtil.size(suggestData);
            ViewUtil.resizeChildrenCount(mSuggestGameLayout, size, R.layout.game_suggest_item);
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView textView = (TextView) v;
                    search(textView.getText().toString());
                }
            };
            for (int i = 0; i < size; i++) {
                TextView textView = (TextView) mSuggestGameLayout.getChildAt(i);
                // Shows the game title, and the tap searches that same title text rather than an
                // id.
                textView.setText(suggestData.get(i).GameTitle);
                textView.setOnClickListener(onClickListener);
            }
        }
    }
}
