/*
 * Hosts a three-tab home screen: a ViewPager whose pages come from the Tab enum, kept in step with
 * a row of tab views inflated into mTabHost, plus a download-status poller and a one-time
 * push-token binding. onCreate builds a single-thread executor and task starter for download
 * polling, picks the start tab from the intent extra, and binds the push token unless a stored
 * flag says that already succeeded. Polling runs between onStart and onStop, and each download
 * list it reports is passed to every callback registered through registerDownloadCallback.
 * mCurrentItem is the shared selected index that the page listener, tab clicks and new intents all
 * update.
 */
package com.jalrera.jiejie.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.jalrera.jiejie.JieJieActivity;
import com.jalrera.jiejie.JieJieDownloadCallback;
import com.jalrera.jiejie.JieJieDownloadManager;
import com.jalrera.jiejie.JieJieFragment;
import com.jalrera.jiejie.JieJieParams;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.common.data.DownloadItem;
import com.jalrera.jiejie.statistic.Statistic;
import com.jalrera.library.DLog;
import com.jalrera.library.SaveState;
import com.jalrera.library.ViewById;
import com.jalrera.library.json.JsonVoid;
import com.jalrera.library.task.TaskManager;
import com.jalrera.library.task.TaskStarter;
import com.jalrera.library.task.http.HttpCallBack;
import com.jalrera.library.util.IntentUtil;
import com.jalrera.library.util.PfUtil;
import com.jalrera.library.util.PhoneInfoUtil;
import com.jalrera.library.util.ViewUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends JieJieActivity {
	/**
	 * Extra key holding a Tab constant's name; show writes it and onCreate and onNewIntent read it
	 * back through Tab.valueOf, which throws IllegalArgumentException for any name that is not a
	 * constant.
	 */
	private static final String EXTRA_TAB = "tab";
	private static final String XG_SIGN_IN = "xg_sign_in";
	/**
	 * Preference key for whether the push token was bound; only a successful bind request sets it
	 * true, and onCreate reads it to skip registration.
	 */
	private static final String TOKEN_BIND_ED = "token_bind_ed";
	@ViewById(R.id.tab_host)
	private ViewGroup mTabHost;
	@ViewById(R.id.view_pager)
	private ViewPager mViewPager;
	/**
	 * Selected page index, equal to a Tab ordinal; it stays 0 (main) unless a tab extra names
	 * another tab.
	 */
	@SaveState
	private int mCurrentItem;

	private boolean mIsTokenBinded;
	/**
	 * Set by a first back press and cleared 3 seconds later; a second press while it is true
	 * closes the activity.
	 */
	private boolean mCanExit;
	private ExecutorService mDownloadExecutor;
	private TaskStarter mDownloadTaskStarter;

	private JieJieDownloadManager mDownloadManager;
	/**
	 * Download list observers; as a set, registering the same callback twice still delivers each
	 * list to it only once.
	 */
	private final Set<JieJieDownloadCallback> mDownloadCallbackSet = new HashSet<>();

	private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			// Fires on swipes as well as programmatic changes, so the highlighted tab view always
			// follows the visible page.
			mCurrentItem = position;
			for (int i = 0; i < Tab.values().length; i++) {
				mTabHost.getChildAt(i).setActivated(i == mCurrentItem);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	private FragmentPagerAdapter mAdapter = new FragmentPagerAdapter(this.getSupportFragmentManager()) {

		@Override
		public Fragment getItem(int position) {
			// Creates a new fragment from the Tab's class by name; FragmentPagerAdapter calls this
			// only when no fragment is already attached for that position.
			return Fragment.instantiate(MainActivity.this, MainActivity.Tab.values()[position].fragmentClass.getName());
		}

		@Override
		public int getCount() {
			return MainActivity.Tab.values().length;
		}
	};

	public static void show(Context context) {
		MainActivity.show(context, Tab.main);
	}

	/**
	 * The tab travels as its enum name so the receiving side can turn it back into a Tab; an
	 * instance that receives the intent through onNewIntent switches pages there.
	 */
	public static void show(Context context, Tab tab) {
		Bundle bundle = new Bundle();
		bundle.putString(EXTRA_TAB, tab.name());
		IntentUtil.startActivity(context, MainActivity.class, bundle);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mIsTokenBinded = PfUtil.getInstance().getBoolean(TOKEN_BIND_ED, false);
		mDownloadExecutor = Executors.newSingleThreadExecutor();
		TaskManager taskManager = new TaskManager(mDownloadExecutor, false);
		mDownloadTaskStarter = new TaskStarter(null, taskManager, null);
		mDownloadManager = new JieJieDownloadManager(this);

		// Only a fresh launch reads the tab extra; on recreation the earlier intent would still
		// carry its old tab and must not override the saved index.
		if (savedInstanceState == null) {
			String tabName = getIntent().getStringExtra(EXTRA_TAB);
			if (!TextUtils.isEmpty(tabName)) {
				Tab tab = Tab.valueOf(tabName);
				mCurrentItem = tab.ordinal();
			}
		}

		if (!mIsTokenBinded) {
			registerXGPush();
		}

		// The tab host is built before the pager because the page listener and click handler call
		// getChildAt on mTabHost for each tab.
		initTabHost();
		initViewPager();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls see this newest request.
		setIntent(intent);
		String tabName = intent.getStringExtra(EXTRA_TAB);
		if (!TextUtils.isEmpty(tabName)) {
			Tab tab = Tab.valueOf(tabName);
			mCurrentItem = tab.ordinal();
			// Switching without animation; onPageSelected then moves the tab highlight.
			mViewPager.setCurrentItem(mCurrentItem, false);
		}
	}

	public void updateTopBarAlpha(float alpha) {
	}

	private void initViewPager() {
		mViewPager.setAdapter(mAdapter);
		// A limit equal to the tab count keeps every page's fragment alive off screen, so
		// switching tabs never recreates them.
		mViewPager.setOffscreenPageLimit(MainActivity.Tab.values().length);
		mViewPager.addOnPageChangeListener(mOnPageChangeListener);
		mViewPager.setCurrentItem(mCurrentItem, false);
	}

	private void initTabHost() {
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tag set in initTabHost to the child's index, which equals the Tab ordinal.
				int pos = (int) v.getTag(R.id.position);
				// Tapping the tab that is already selected asks its fragment to refresh instead of
				// switching pages.
				if (pos == mCurrentItem) {
					// FragmentPagerAdapter tags its fragments as "android:switcher:<pagerId>:<itemId>"
					FragmentManager fm = getSupportFragmentManager();
					Fragment fragment = fm.findFragmentByTag("android:switcher:" +
							mViewPager.getId() + ":" + mAdapter.getItemId(mCurrentItem));
					if (fragment instanceof OnFragmentRefresh) {
						((OnFragmentRefresh) fragment).onRefresh();
					}
				} else {
					// Highlight is swapped here right away; onPageSelected also sets it once the
					// pager changes.
					mTabHost.getChildAt(mCurrentItem).setActivated(false);
					v.setActivated(true);
					mViewPager.setCurrentItem(pos, false);
				}
			}
		};
		Tab[] tabs = MainActivity.Tab.values();
		// The loop below expects one child in mTabHost for each Tab, at the Tab's ordinal.
		ViewUtil.resizeChildrenCount(mTabHost, tabs.length, R.layout.tab);

		for (int i = 0; i < tabs.length; i++) {
			View tabView = mTabHost.getChildAt(i);
			tabView.setTag(R.id.position, i);
			tabView.setActivated(i == mCurrentItem);
			ImageView iconView = (ImageView) tabView.findViewById(R.id.icon);
			iconView.setImageResource(tabs[i].icon);
			TextView labelView = (TextView) tabView.findViewById(R.id.label);
			labelView.setText(tabs[i].label);
			tabView.setOnClickListener(listener);
		}
	}

	private void registerXGPush() {
		DLog.log("createDeviceId = " + PhoneInfoUtil.getDeviceId(this));

		XGPushManager.registerPush(this, new XGIOperateCallback() {
			@Override
			public void onSuccess(Object data, int flag) {
				DLog.log("onSuccess token = " + data);
				final String token = data.toString();
				JieJieParams params = new JieJieParams("Device", "bindPushToken");
				params.put("DeviceId", PhoneInfoUtil.getDeviceId(MainActivity
						.this));
				params.put("Token", token);
				// The bind request goes through the base activity's task starter, not the download
				// starter built in onCreate.
				getTaskStarter().startTask("https://api.example/", params, new HttpCallBack<JsonVoid>() {
					@Override
					public void previewCache(JsonVoid resultData) {

					}

					@Override
					public void success(JsonVoid resultData, @Nullable String info) {
						DLog.log("bind success");
						// Persisting the flag makes later launches skip registerXGPush; a failed
						// bind leaves it false, so the next onCreate tries again.
						mIsTokenBinded = true;
						PfUtil.getInstance().putBoolean(TOKEN_BIND_ED, mIsTokenBinded);
					}

					@Override
					public void failed(@Nullable JsonVoid resultData, int httpStatus, int code, @Nullable String info, @Nullable Throwable e) {
						DLog.log("bind failed");
						// A failed bind is only logged and counted; nothing retries within this
						// activity instance.
						Statistic.add(MainActivity.this.getClass().getName(), "", "bindPushToken_fail");
					}
				});
			}

			@Override
			public void onFail(Object data, int errCode, String msg) {
				DLog.log("onFail " + data + " s = " + msg);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Polling is tied to the visible lifetime: started here and stopped in onStop.
		startPollingQuery();
	}

	@Override
	protected void onStop() {
		super.onStop();
		stopPollingQuery();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The download executor lives until destruction; polling on it was already stopped in
		// onStop.
		mDownloadExecutor.shutdown();
	}

	private void startPollingQuery() {
		mDownloadManager.startPollingQuery(getInnerHandler(), mDownloadTaskStarter, new JieJieDownloadCallback() {
			@Override
			public void handleDownloadList(List<DownloadItem> downloadList) {
				// Each poll result is passed to every registered observer in turn.
				for (JieJieDownloadCallback callback : mDownloadCallbackSet) {
					callback.handleDownloadList(downloadList);
				}
			}
		});
	}

	private void stopPollingQuery() {
		mDownloadManager.stopPollingQuery(getInnerHandler(), mDownloadTaskStarter);
	}

	@Override
	public void onBackPressed() {
		if (mCanExit) {
			super.onBackPressed();
		} else {
			mCanExit = true;
			Toast.makeText(MainActivity.this, R.string.back_again_exit, Toast.LENGTH_SHORT).show();
			// 3 * 1000 gives a 3000 ms window in which a second back press exits.
			getInnerHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mCanExit = false;
				}
			}, 3 * 1000);
		}
	}

	/**
	 * The set keeps the callback until unregisterDownloadCallback is called with the same object,
	 * so callers should pair the two calls.
	 */
	public void registerDownloadCallback(JieJieDownloadCallback callback) {
		mDownloadCallbackSet.add(callback);
	}

	public void unregisterDownloadCallback(JieJieDownloadCallback callback) {
		mDownloadCallbackSet.remove(callback);
	}

	/**
	 * Constant order fixes page order, tab view order and the ordinals stored in mCurrentItem; a
	 * new constant adds both a page and a tab view.
	 */
	public enum Tab {
		main(MainFragment.class, R.string.tab1, R.drawable.main_selector),
		find(FindGameFragment.class, R.string.tab2, R.drawable.find_selector),
		mine(MineFragment.class, R.string.tab3, R.drawable.mine_selector);

		final Class<? extends JieJieFragment> fragmentClass;
		@StringRes
		final int label;
		@DrawableRes
		final int icon;

		Tab(Class<? extends JieJieFragment> fragmentClass, @StringRes int label, @DrawableRes int icon) {
			this.fragmentClass = fragmentClass;
			this.label = label;
			this.icon = icon;
		}
	}
}
