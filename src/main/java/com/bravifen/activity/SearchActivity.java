/*
 * Drives a two-page search screen, with page 0 for item results and page 1 for user results,
 * behind a shared keyword box. A search from the keyboard action or the search button stores the
 * keyword and calls getDataFromServer with research set. That marks the visible page as loading
 * and resets the other page, then starts a GetDataTask for the visible page only. Swiping or
 * tapping a tab later runs getDataFromServer for the new page, which fetches only if that page's
 * stored state asks for it. Each page's state sits in the adapter as either an Integer code or a
 * result list, and onPostExecute writes the result back there.
 */
package com.bravifen.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.bravifen.R;
import com.bravifen.adapter.SearchViewPagerAdapter;
import com.bravifen.base.BaseActivity;
import com.bravifen.util.CommonUtil;
import com.bravifen.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseActivity implements OnClickListener {

	private TextView worksTxt;
	private TextView usersTxt;
	private View selectedSign;
	private View search;

	private int COLOR_TALPICORANGE;
	private int COLOR_4D4D4D;
	private int currentPage = 0;

	private ViewPager viewpager;
	private View goBack;
	private EditText searchInput;
	private SearchViewPagerAdapter pagerAdapter;

	private String keyword;

	/**
	 * Starts true, and is cleared only after a fetch pass runs with a non-empty keyword while
	 * connected, so the first real search is always treated as a fresh one.
	 */
	private boolean research = true;

	/**
	 * Kept so that a newer request can cancel an unfinished one, which stops a stale result from
	 * overwriting the page through onPostExecute.
	 */
	private AsyncTask<Integer, Integer, List<?>> getItemsTask;
	private AsyncTask<Integer, Integer, List<?>> getUsersTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);

		searchInput = (EditText) findViewById(R.id.searchInput);
		goBack = findViewById(R.id.goBack);
		search = findViewById(R.id.search);
		worksTxt = (TextView) findViewById(R.id.worksTxt);
		usersTxt = (TextView) findViewById(R.id.usersTxt);
		selectedSign = findViewById(R.id.selectedSign);
		viewpager = (ViewPager) findViewById(R.id.viewpager);
		pagerAdapter = new SearchViewPagerAdapter(this, getDataList());
		viewpager.setAdapter(pagerAdapter);
		viewpager.setOnPageChangeListener(pageChangeListener);
		searchInput.setOnEditorActionListener(onEditorActionListener);
		goBack.setOnClickListener(this);
		search.setOnClickListener(this);
		worksTxt.setOnClickListener(this);
		usersTxt.setOnClickListener(this);
		COLOR_TALPICORANGE = getResources().getColor(R.color.talpicOrage);
		COLOR_4D4D4D = getResources().getColor(R.color._4D4D4D);
		// Posted so the keyboard opens only after the input view has been attached and laid out.
		searchInput.post(new Runnable() {
			@Override
			public void run() {
				CommonUtil.openKeyboard(SearchActivity.this, searchInput);
			}
		});
	}

	// initial state for each of the two pages
	private List<Object> getDataList() {
		List<Object> list = new ArrayList<Object>();
		list.add(5);
		list.add(5);
		return list;
	}

	@Override
	protected void bindServiceSuccess() {
		super.bindServiceSuccess();
		// The null check skips the handoff if the adapter has not been created yet.
		if (pagerAdapter != null) {
			pagerAdapter.setTalpicService(service);
		}
	}

	public String getKeyword() {
		return keyword;
	}

	private OnPageChangeListener pageChangeListener = new OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			getDataFromServer(position);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	};

	OnEditorActionListener onEditorActionListener = new OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handle = false;

			// Any search action is consumed, even with an empty box, in which case only a toast is
			// shown.
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				String keyword = searchInput.getText().toString().trim();

				// Hides the keyboard before searching; search() reads and trims the text again
				// itself.
				if (StringUtils.isNotEmpty(keyword)) {
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm.isActive()) {
						imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
					}
					search();
				} else {
					CommonUtil.toast(SearchActivity.this, R.string.no_keyword);
				}

				handle = true;
			}

			return handle;
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.goBack:
				goBack();
				break;
			case R.id.worksTxt:
				viewpager.setCurrentItem(0);
				break;
			case R.id.usersTxt:
				viewpager.setCurrentItem(1);
				break;
			case R.id.search:
				search();
				break;
		}
	}

	private void search() {
		String keywordTemp = searchInput.getText().toString().trim();
		// Clearing keyword here also stops later page switches from fetching, because
		// getDataFromServer does nothing while keyword is empty.
		if (StringUtils.isEmpty(keywordTemp)) {
			CommonUtil.toast(SearchActivity.this, R.string.no_keyword);
			keyword = null;
		} else {
			keyword = keywordTemp;
			getDataFromServer(currentPage, true);
		}
	}

	/**
	 * Stores the flag in the field so the one-argument overload, which page changes also call, can
	 * read it.
	 */
	public void getDataFromServer(int position, boolean research) {
		this.research = research;
		getDataFromServer(position);
	}

	private int start = 0;

	private void getDataFromServer(int position) {

		setPageChanged(position);

		// Cancels both tasks, not only the one for this page, so only the newest request can write
		// results.
		if (getItemsTask != null && getItemsTask.getStatus() != AsyncTask.Status.FINISHED) {
			getItemsTask.cancel(true);
		}
		if (getUsersTask != null && getUsersTask.getStatus() != AsyncTask.Status.FINISHED) {
			getUsersTask.cancel(true);
		}

		if (!StringUtils.isEmpty(keyword)) {
			if (!isServerConnected()) {
				// When offline the page gets code 3, no task starts, and research stays set for
				// the next attempt.
				pagerAdapter.setPagerData(position, 3);
				pagerAdapter.notifyDataSetChanged();
			} else {

				int intVal = Integer.MIN_VALUE;

				if (research) {
					// On a fresh search the visible page is set to 0 and the other page to 5. Only
					// the visible page is fetched now, and the other is fetched when the user
					// switches to it.
					pagerAdapter.setPagerData(position, 0);
					pagerAdapter.setPagerData(1 - position, 5);
					pagerAdapter.notifyDataSetChanged();
				} else {
					// Without research a fetch happens only when the page holds an Integer other
					// than 2. A stored list leaves intVal at MIN_VALUE, so results are kept. For
					// example, a page left at 5 by an earlier search is set to 0 and then fetched.
					Object obj = pagerAdapter.getPagerData(position);
					if (obj instanceof Integer) {
						intVal = (Integer) obj;
						if (intVal == 2) {
							intVal = Integer.MIN_VALUE;
						} else if (intVal != 0) {
							pagerAdapter.setPagerData(position, 0);
							pagerAdapter.notifyDataSetChanged();
						}
					}
				}

				if ((intVal > Integer.MIN_VALUE || research)) {
					switch (position) {
						case 0:
							getItemsTask = new GetDataTask().execute(position);
							break;
						case 1:
							getUsersTask = new GetDataTask().execute(position);
							break;
					}
				}

				if (research) {
					research = false;
				}
			}
		}
	}

	/**
	 * Moves the tab highlight only when the page really changes. start holds the indicator's
	 * current offset and is worked out lazily from the tab layout. For example, if worksTxt and
	 * selectedSign both sit at left 0 and usersTxt at left 240, the move to page 1 translates from
	 * 0 to 240.
	 */
	private void setPageChanged(int position) {
		if (currentPage != position) {
			currentPage = position;

			if (start == 0) {
				start = worksTxt.getLeft() - selectedSign.getLeft();
			}
			int end = 0;

			if (position == 0) {
				worksTxt.setTextColor(COLOR_TALPICORANGE);
				end = worksTxt.getLeft() - selectedSign.getLeft();
			} else {
				worksTxt.setTextColor(COLOR_4D4D4D);
			}

			if (position == 1) {
				usersTxt.setTextColor(COLOR_TALPICORANGE);
				end = usersTxt.getLeft() - selectedSign.getLeft();
			} else {
				usersTxt.setTextColor(COLOR_4D4D4D);
			}

			if (start != end) {
				TranslateAnimation animation = new TranslateAnimation(start, end, 0, 0);
				start = end;
				animation.setDuration(200);
				// setFillAfter keeps the indicator at its end offset, and start records that
				// offset for the next move.
				animation.setFillAfter(true);
				selectedSign.clearAnimation();
				selectedSign.startAnimation(animation);
			}
		}
	}

	@Override
	protected void goBack() {
		super.goBack();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	/**
	 * position is saved in doInBackground so that onPostExecute can write the result to the page
	 * that asked for it.
	 */
	private class GetDataTask extends AsyncTask<Integer, Integer, List<?>> {

		private int position;

		@Override
		protected List<?> doInBackground(Integer... params) {
			List<?> tempList = null;
			position = params[0];
			if (isServerConnected()) {

				switch (position) {
					case 0:

						// keyword is read on the worker thread when the task runs, not when it was
						// created.
						tempList = service.searchItems(keyword, null, null, null, null);
						break;
					case 1:

						tempList = service.searchUser(keyword, null, null, null);
						break;
				}
			}
			return tempList;
		}

		@Override
		protected void onPostExecute(List<?> result) {
			// A null result, which comes when offline or for any other position, stores 4; an
			// empty list stores 2; otherwise the list itself is stored.
			Object o = result == null ? 4 : result.isEmpty() ? 2 : result;
			pagerAdapter.setPagerData(position, o);
			pagerAdapter.notifyDataSetChanged();
		}
	}
}
