/*
 * Runs the search screen. A toolbar input field's text decides whether the panel shows
 * NoKeywordFragment (empty text) or KeywordFragment (any other text), and each later change is
 * forwarded to that fragment. The keyword comes from the field if it is already set, else from the
 * launch intent, and later from edits or new intents. Submitting with the keyboard's search action
 * or the menu item trims the text. Non-empty text is saved to history, this screen closes and
 * SearchResultActivity opens, while empty text only shows a toast.
 */
package com.jalrera.jiejie.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrera.jiejie.JieJieActivity;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.db.SearchHistoryControl;
import com.jalrera.library.SaveState;
import com.jalrera.library.ViewById;
import com.jalrera.library.util.IntentUtil;
import com.jalrera.library.widget.TextWatcherImpl;

import java.util.Collections;

public class SearchActivity extends JieJieActivity {
    /**
     * Extra key written by show and read in onCreate and onNewIntent.
     */
    public static final String KEYWORD = "Keyword";
    @ViewById(R.id.toolbar)
    private Toolbar mToolbar;
    @ViewById(R.id.input_app_name)
    private EditText mInputView;
    @ViewById(R.id.clear)
    private View mClearView;
    @ViewById(R.id.pannel)
    private ViewGroup mPannel;
    @SaveState
    private String mKeyword;

    public static void show(Context context) {
        show(context, null);
    }

    public static void show(Context context, String keyword) {
        Bundle bundle = new Bundle();
        // Null or empty keywords add no extra, so the screen opens on the empty-search panel.
        if (!TextUtils.isEmpty(keyword)) {
            bundle.putString(KEYWORD, keyword);
        }
        IntentUtil.startActivity(context, SearchActivity.class, bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        setSupportActionBar(mToolbar);

        // An already set keyword wins, and the intent is read only when the field is empty.
        if (TextUtils.isEmpty(mKeyword)) {
            mKeyword = getIntent().getStringExtra(KEYWORD);
        }
        if (!TextUtils.isEmpty(mKeyword)) {
            // This runs before the text watcher is attached, so filling the field does not switch
            // fragments; the explicit updateKeyword call at the end of onCreate does the first
            // switch.
            mInputView.getText().clear();
            mInputView.getText().append(mKeyword);
        }

        mInputView.addTextChangedListener(new TextWatcherImpl() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Passes the untrimmed text, so typing a single space counts as a keyword and
                // shows KeywordFragment.
                updateKeyword(s.toString());
            }
        });
        mInputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean consume = false;
                // Other editor actions return false and get default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String keyword = mInputView.getText().toString().trim();
                    search(keyword);
                    consume = true;
                }
                return consume;
            }
        });
        mClearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing fires the text watcher with "", which switches the panel to
                // NoKeywordFragment.
                mInputView.getText().clear();
            }
        });

        // Chooses the first panel once the listeners are in place.
        updateKeyword(mKeyword);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes later getIntent calls return this intent.
        setIntent(intent);
        String appName = intent.getStringExtra(KEYWORD);
        if (!TextUtils.isEmpty(appName)) {
            mInputView.getText().clear();
            mInputView.getText().append(appName);
        }
        // Runs even when the extra is absent, so such an intent sets mKeyword to null and shows
        // the empty-search panel.
        updateKeyword(appName);
    }

    public void search(String keyword) {
        if (TextUtils.isEmpty(keyword)) {
            Toast.makeText(this, R.string.pls_input_app_name, Toast.LENGTH_SHORT).show();
        } else {
            // Only non-empty keywords reach storage, and history gets one entry per search.
            SearchHistoryControl.writeSearchHistory(Collections.singletonList(keyword), true, true);
            // The search screen closes before the result screen is started.
            finish();
            SearchResultActivity.show(this, keyword);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consume;
        int itemId = item.getItemId();
        switch (itemId) {
            // Trims like the keyboard action, so "  abc " searches "abc" and blank text shows the
            // toast.
            case R.id.search:
                String keyword = mInputView.getText().toString();
                keyword = keyword.trim();
                search(keyword);
                consume = true;
                break;
            default:
                consume = super.onOptionsItemSelected(item);
                break;
        }
        return consume;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passing 0 for both animations removes the transition when this screen pauses.
        overridePendingTransition(0, 0);
    }

    /**
     * Called both from the text watcher and directly; for example "" selects NoKeywordFragment and
     * "ab" selects KeywordFragment.
     */
    public void updateKeyword(String keyword) {
        mKeyword = keyword;
        Class<? extends SearchFragment> fragmentClass;
        if (TextUtils.isEmpty(mKeyword)) {
            fragmentClass = NoKeywordFragment.class;
        } else {
            fragmentClass = KeywordFragment.class;
        }
        switchFragment(fragmentClass);
    }

    /**
     * Uses the class name as the tag. If the panel already holds that fragment it is only told the
     * new keyword. Otherwise a new one replaces whatever the panel held. For example, typing "a"
     * then "ab" creates KeywordFragment once and then calls onKeywordChanged("ab"). Clearing the
     * text replaces it with a fresh NoKeywordFragment, and typing again creates a new
     * KeywordFragment.
     */
    private void switchFragment(Class<? extends SearchFragment> fragmentClass) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        String tag = fragmentClass.getName();
        SearchFragment fragment = (SearchFragment) fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            fragment.onKeywordChanged(mKeyword);
        } else {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Bundle args = new Bundle();
            // A null keyword leaves the arguments empty, so the fragment's "keyword" lookup yields
            // null.
            if (mKeyword != null) {
                args.putString("keyword", mKeyword);
            }
            fragment = (SearchFragment) Fragment.instantiate(this, tag, args);
            fragmentTransaction.replace(R.id.pannel, fragment, tag);
            // Done at once, so the next call finds the panel that this one chose.
            fragmentTransaction.commitNow();
        }
    }
}
