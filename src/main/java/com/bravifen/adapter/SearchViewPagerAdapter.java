/*
 * Builds the pages of a search ViewPager: page 0 shows matching works in a two-column
 * pull-to-refresh grid, and page 1 shows matching users in a pull-to-refresh list. Each dataList
 * slot holds either an Integer tip code or a List of results. instantiateItem turns a tip code
 * into a loading, no-data or failure view, and a List into a list page. Tapping an item opens a
 * detail or user screen. Pulling to refresh runs the search again on a background thread and posts
 * the outcome through handler, which swaps in new data or a tip code.
 */
package com.bravifen.adapter;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravifen.R;
import com.bravifen.activity.SearchActivity;
import com.bravifen.activity.UserActivity;
import com.bravifen.activity.ViewItemDetailActivity;
import com.bravifen.base.TalpicPagerAdapter;
import com.bravifen.model.protoBuf.TalpicModel;
import com.bravifen.util.Constant;
import com.bravifen.util.StringUtils;
import com.bravifen.widget.pulltorefresh.PullToRefreshAdapterViewBase;
import com.bravifen.widget.pulltorefresh.PullToRefreshBase;
import com.bravifen.widget.pulltorefresh.PullToRefreshGridView;
import com.bravifen.widget.pulltorefresh.PullToRefreshListView;

import java.util.List;

public class SearchViewPagerAdapter extends TalpicPagerAdapter<List<Object>> {

	/**
	 * Created with the adapter, so it posts to the Looper of the thread that built it; refresh
	 * threads use it to reach views and list adapters back on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * 用户列表的适配器
	 */
	private SearchUserListViewAdapter usersListViewAdapter;

	/**
	 * 作品列表的适配器
	 */
	private SquareGridViewColumn2Adapter worksGridViewAdapter;

	/**
	 * Kept typed as SearchActivity for getKeyword, isServerConnected, isAnonymous and
	 * getDataFromServer.
	 */
	private SearchActivity context;

	public SearchViewPagerAdapter(SearchActivity context, List<Object> dataList) {
		super(context, dataList);
		this.context = context;
	}

	@Override
	public void setPagerData(int position, Object item) {
		// A slot can be replaced by a result list or by an Integer tip code; refresh callers then
		// call notifyDataSetChanged.
		dataList.set(position, item);
	}

	@Override
	public Object getPagerData(int position) {
		return dataList.get(position);
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		// 提示窗口, 列表窗口
		View v = null;

		Object data = dataList.get(position);

		if (data != null) {
			// An Integer marks a tip page; any other non-null value is cast to the result list for
			// this page index.
			if (data instanceof Integer) {
				v = tipInfoView(position, (Integer) data);
			} else {
				v = showList(position, (List<?>) data);
			}
		}

		// Index 0 puts the page first among the container's children; the view itself is returned
		// as the page key.
		container.addView(v, 0);

		return v;
	}

	/**
	 * 显示提示
	 * 
	 * @param position
	 *            页面位置
	 * @param tipType
	 *            提示类型
	 * @return 提示视图
	 */
	private View tipInfoView(int position, int tipType) {
		View v = null;

		// Codes 3 and 4 reuse the no-data layout and only change its message and retry label, so
		// codes 2 to 4 share the retry wiring below.
		switch (tipType) {
		// 加载中
		case 0: {
			v = mInflater.inflate(R.layout.viewpager_loading, null);
		}
			break;
		// 无数据
		case 2: {
			v = mInflater.inflate(R.layout.viewpager_nodata, null);
		}
			break;
		// 连接服务器失败
		case 3: {
			v = mInflater.inflate(R.layout.viewpager_nodata, null);
			((TextView) v.findViewById(R.id.showTxt))
					.setText(R.string.tip_server_connect_failed);
			((TextView) v.findViewById(R.id.retry)).setText(R.string.retry);
		}
			break;
		// 获取数据失败
		case 4: {
			v = mInflater.inflate(R.layout.viewpager_nodata, null);
			((TextView) v.findViewById(R.id.showTxt))
					.setText(R.string.get_data_failed);
			((TextView) v.findViewById(R.id.retry)).setText(R.string.retry);
		}
			break;
		// Code 5 yields a bare View with no layout, then falls into default, which only breaks;
		// the listener switch attaches nothing to it.
		case 5: {
			v = new View(mActivity);

		}

		default:
			break;
		}

		// 监听事件
		if (v != null) {
			// Listeners are attached after inflation, and the null checks skip any button a layout
			// lacks.
			switch (tipType) {
			// 未登录
			case 1: {
				ClickListener l = new ClickListener(position);

				View registerView = v.findViewById(R.id.register);
				if (registerView != null)
					registerView.setOnClickListener(l);

				View loginView = v.findViewById(R.id.login);
				if (loginView != null)
					loginView.setOnClickListener(l);
			}
				break;
			// 未得到数据
			case 2:
			case 3:
			case 4: {
				View retryView = v.findViewById(R.id.retry);
				if (retryView != null) {
					ClickListener l = new ClickListener(position);
					retryView.setOnClickListener(l);
				}
			}
				break;
			}
		}
		return v;
	}

	/**
	 * 显示列表
	 * 
	 * @param position
	 *            页面位置
	 * @param list
	 *            列表数据
	 * @return 列表视图
	 */
	private View showList(int position, List<?> list) {

		View v = null;

		// One listener per page, keeping the page index so a tap knows whether it hit works or
		// users.
		MyItemClickListener l = new MyItemClickListener(position);

		// The page index, not the list contents, picks the layout: 0 is the works grid, 1 the user
		// list, and any other index returns null.
		switch (position) {
		// 作品
		case 0: {

			v = mInflater.inflate(R.layout.pull_grid_view, null);

			PullToRefreshGridView mPullRefreshGridView = (PullToRefreshGridView) v
					.findViewById(R.id.pullGridView);
			GridView worksGridView = mPullRefreshGridView.getRefreshableView();
			// Kept in a field so a later refresh can hand it new results; building this page again
			// replaces it.
			worksGridViewAdapter = new SquareGridViewColumn2Adapter(
					(SearchActivity) context, (List) list);
			worksGridViewAdapter
					.setItemType(Constant.LoadMoreType.ITEM_TYPE_SEARCH);
			worksGridViewAdapter.setTalpicService(mTalpicService);
			worksGridViewAdapter
					.setKeyword(((SearchActivity) context).getKeyword());
			worksGridViewAdapter.setAbsListView(worksGridView);
			worksGridView.setNumColumns(2);
			worksGridView.setAdapter(worksGridViewAdapter);
			worksGridView.setOnItemClickListener(l);

			// The listener keeps the page index and this pull view, so it can run the matching
			// search and then end the refresh state.
			mPullRefreshGridView.setOnRefreshListener(new MyOnRefreshListener(
					position, mPullRefreshGridView));

		}
			break;
		// 用户
		case 1: {
			v = mInflater.inflate(R.layout.pull_list_view, null);

			PullToRefreshListView mPullRefreshListView = (PullToRefreshListView) v
					.findViewById(R.id.pullListView);
			ListView userListView = mPullRefreshListView.getRefreshableView();
			usersListViewAdapter = new SearchUserListViewAdapter(
					(SearchActivity) context, (List) list);
			usersListViewAdapter
					.setLoadType(Constant.LoadMoreType.USER_TYPE_SEARCH);
			usersListViewAdapter.setTalpicService(mTalpicService);
			usersListViewAdapter
					.setKeyword(((SearchActivity) context).getKeyword());
			usersListViewAdapter.setAbsListView(userListView);
			userListView.setAdapter(usersListViewAdapter);
			userListView.setOnItemClickListener(l);

			/**
			 * 增加下拉刷新
			 */
			mPullRefreshListView.setOnRefreshListener(new MyOnRefreshListener(
					position, mPullRefreshListView));
		}
			break;
		}

		return v;
	}

	private class MyItemClickListener implements AdapterView.OnItemClickListener {
		/**
		 * Index of the page, not of the tapped row.
		 */
		private int pagePosition;

		public MyItemClickListener(int pagePosition) {
			this.pagePosition = pagePosition;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			if (parent instanceof ListView) {
				// 减去ListView头部视图的数量
				ListView lstView = ((ListView) parent);
				// ListView positions count header rows; with one header, a tap on row 3 becomes
				// index 2. GridView positions are used unchanged.
				position -= lstView.getHeaderViewsCount();
			}

			Intent intent = new Intent();

			if (pagePosition == 0) {
				// Reads the whole page-0 slot; if it holds an Integer tip code instead of a list,
				// the tap is ignored.
				Object obj = dataList.get(pagePosition);
				// 条目数据不存在,返回
				if (!(obj instanceof List)) {
					return;
				}
				List<TalpicModel.TM_Item_Info> itemInfoList = (List<TalpicModel.TM_Item_Info>) obj;
				if (itemInfoList == null || itemInfoList.isEmpty()) {
					return;
				}
				intent.setClass(mActivity, ViewItemDetailActivity.class);
				intent.putExtra(
						"INIT_INTENT_ITEM_INFO",
						itemInfoList.get(position));
			} else {

				// The type checks make a tip code or a non-user element end the tap without
				// launching anything.
				Object listObj = getPagerData(pagePosition);

				TalpicModel.TM_User userInfo = null;
				if (listObj instanceof List<?>) {
					Object obj = ((List<?>) listObj).get(position);
					if (obj instanceof TalpicModel.TM_User) {
						userInfo = (TalpicModel.TM_User) obj;
					}

				}

				// 用户数据不存在,返回
				if (userInfo == null) {
					return;
				}

				intent.setClass(mActivity, UserActivity.class);
				intent.putExtra("INTENT_USER_INFO", userInfo);
				// With CLEAR_TOP, any activities above an existing UserActivity in the task are
				// closed rather than another copy being stacked on them.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}

			mActivity.startActivity(intent);
			// Must follow startActivity to apply the right_in and left_out animations to that
			// launch.
			mActivity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
		}
	}

	private class MyOnRefreshListener implements PullToRefreshBase.OnRefreshListener {
		private int position;
		private PullToRefreshAdapterViewBase<?> pullToRefreshView;

		/**
		 * 
		 * @param position
		 *            主条目位置
		 * @param pullToRefreshView
		 *            下拉刷新视图
		 */
		private MyOnRefreshListener(int position,
				PullToRefreshAdapterViewBase<?> pullToRefreshView) {
			this.position = position;
			this.pullToRefreshView = pullToRefreshView;
		}

		@Override
		public void onRefresh() {

			// The search calls run off the main thread; each return path posts onRefreshComplete
			// through handler, so view work happens on the handler's thread.
			new Thread() {
				public void run() {

					String keyword = ((SearchActivity) context)
							.getKeyword();
					// 判断服务器是否连通及关键字是否为空
					if (!((SearchActivity) context).isServerConnected()
							|| StringUtils.isEmpty(keyword)) {
						handler.post(new Runnable() {
							@Override
							public void run() {

								pullToRefreshView.onRefreshComplete();
							}
						});
						return;
					}

					final List<?> listResult;

					switch (position) {
					case 0:
						// Only the keyword is supplied; the other search arguments are left null.
						listResult = mTalpicService.searchItems(keyword, null,
								null, null, null);
						break;
					case 1:
						listResult = mTalpicService.searchUser(keyword,
								null, null, null);
						break;
					default:
						listResult = null;
						break;
					}

					handler.post(new Runnable() {
						@Override
						public void run() {
							// A null result leaves the slot unchanged unless this is page 2 and
							// the user is anonymous, which sets tip code 1. An empty list sets tip
							// code 2, so the page shows the no-data view.
							if (listResult == null || listResult.isEmpty()) {

								// 失败或未登录
								Integer result = null;

								if (listResult == null) {
									switch (position) {
									// 个人
									case 2:
										if (((SearchActivity) context)
												.isAnonymous()) {
											// 未登录
											result = 1;
										}
										break;
									}
								} else {
									// 无数据
									result = 2;
								}

								if (result != null) {
									// Replacing the list with an Integer makes instantiateItem
									// build a tip view the next time this page is created.
									setPagerData(position, result);
									SearchViewPagerAdapter.this
											.notifyDataSetChanged();
								}

								MyOnRefreshListener.this.pullToRefreshView
										.onRefreshComplete();
								return;
							}

							// 保存最新的数据
							setPagerData(position, listResult);

							// Both the stored slot and the live adapter are updated: the slot
							// serves item clicks and page rebuilds, and the adapter redraws the
							// visible list.
							switch (position) {
							case 0:
								// 更新数据
								worksGridViewAdapter.setList(listResult);
								worksGridViewAdapter.notifyDataSetChanged();
								break;
							case 1:
								// 更新数据
								usersListViewAdapter.setList(listResult);
								usersListViewAdapter.notifyDataSetChanged();
								break;

							default:
								break;
							}

							MyOnRefreshListener.this.pullToRefreshView
									.onRefreshComplete();
						}
					});

				}
			}.start();

		}

	}

	/**
	 * 提示部分的点击事件
	 * 
	 */
	private class ClickListener implements View.OnClickListener {
		private int position;

		public ClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {

			// On retry, SearchActivity fetches this page's data again, with true passed as the
			// second argument.
			switch (v.getId()) {
			// 再次尝试
			case R.id.retry: {
				((SearchActivity) context).getDataFromServer(
						position, true);
			}
				break;

			}
		}

	}
}
