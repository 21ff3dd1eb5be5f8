/*
 * Backs a ViewPager whose pages each hold either an Integer tip code, shown as a loading, login
 * prompt, no-data or error page, or a list of items, shown as a pull-to-refresh grid or list.
 * instantiateItem chooses the view for each page. showSquareList builds a child adapter for each
 * item page and keeps it in a field, so setTalpicService and pull-to-refresh can reach it later. A
 * refresh fetches items on a worker thread, then posts back through handler to either update the
 * child adapter or swap the page to a tip code. The activity's audio listener stops the current
 * progress bar when playback stops or ends.
 */
package com.bravifen.adapter;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravifen.R;
import com.bravifen.activity.ActivityActivity;
import com.bravifen.activity.SquareActivity;
import com.bravifen.base.MenuBaseActivity;
import com.bravifen.base.TalpicPagerAdapter;
import com.bravifen.listener.media.OnStateChangedListener;
import com.bravifen.model.protoBuf.TalpicModel.TM_Item_Info;
import com.bravifen.service.TalpicService;
import com.bravifen.util.AudioProgressUtil;
import com.bravifen.util.AudioTool;
import com.bravifen.util.CommonUtil;
import com.bravifen.util.Constant.LoadMoreType;
import com.bravifen.widget.RoundProgressBar;
import com.bravifen.widget.pulltorefresh.PullToRefreshAdapterViewBase;
import com.bravifen.widget.pulltorefresh.PullToRefreshBase.OnRefreshListener;
import com.bravifen.widget.pulltorefresh.PullToRefreshGridView;
import com.bravifen.widget.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class SquareViewPagerAdapter extends TalpicPagerAdapter<List<Object>> {
	public AudioTool audioTool;
	public AudioProgressUtil audioProgressUtil;

	/**
	 * Progress bar of the voice now playing; the audio-state listener stops it and clears
	 * audioPlaying when playback stops or ends.
	 */
	public RoundProgressBar audioPlayer;
	public String audioPath;
	public String playingAudioId;
	public boolean audioPlaying = false;

	private MenuBaseActivity context;
	private SquareGridViewColumn2Adapter nearGridViewAdapter;
	private SquareGridViewColumn3Adapter newGridViewAdapter;
	private SquareGridViewColumn2Adapter hotGridViewAdapter;
	private SquareListViewAdapter followListViewAdapter;
	/**
	 * Bound to the Looper of the thread that builds this adapter; refresh worker threads post
	 * their results through it, so views are only touched on that thread.
	 */
	private final Handler handler = new Handler();

	public SquareViewPagerAdapter(MenuBaseActivity context, List<Object> list) {
		super(context, list);
		// With a null list, dataList becomes an empty list, so getCount returns 0 instead of
		// failing.
		if (list == null) {
			dataList = new ArrayList<Object>(0);
		}
		this.context = context;
		audioProgressUtil = new AudioProgressUtil(context, null);

		// The AudioTool is the activity's own. On PLAY_STOP or PLAY_OVER the assigned progress bar
		// is stopped and audioPlaying cleared; with no bar assigned, nothing changes.
		audioTool = context.getAudioTool();
		audioTool.setOnStateChangedListener(new OnStateChangedListener() {
			@Override
			public void onStateChanged(int state) {
				if (state == PLAY_STOP || state == PLAY_OVER) {
					if(null != audioPlayer){
						audioPlaying = false;
						audioPlayer.stop();
					}
				}
			}

			@Override
			public void onError(int state) {
			}
		});
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	/**
	 * 设置页面数据
	 *
	 * @param position
	 * @param object
	 */
	@Override
	public void setPagerData(int position, Object object) {
		// Replaces the page's entry in place without notifying, so callers must call
		// notifyDataSetChanged themselves, as the refresh does for tip codes; position must
		// already exist or List.set throws.
		dataList.set(position, object);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object getPagerData(int position) {
		// An entry is either an Integer tip code or a List of TM_Item_Info.
		return dataList.get(position);// 这里要特别注意，广场的content是一list对象并非单一对象
	}

	/**
	 * 加载viewpager数据
	 * 
	 * @param container
	 * @param position
	 * @return
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// An Integer entry becomes a tip page; any other non-null entry is cast to an item list. A
		// null entry, a tip code with no layout (-1 or above 4), or an item page position above 3
		// yields an empty placeholder View, so the pager always gets a view.
		View v = null;
		Object data = dataList.get(position);
		if (data != null) {
			if (data instanceof Integer) {
				v = tipInfoView(position, (Integer) data);
			} else {
				v = showSquareList(position, (List<TM_Item_Info>) data);
			}
		}
		if (v == null) {
			v = new View(context);
		}
		container.addView(v, 0);
		return v;
	}

	@Override
	public void setTalpicService(TalpicService talpicService) {
		// Passes the service down to the child adapters built so far; adapters created later get
		// mTalpicService in showSquareList.
		super.setTalpicService(talpicService);
		if (hotGridViewAdapter != null) {
			hotGridViewAdapter.setTalpicService(talpicService);
		}
		if (newGridViewAdapter != null) {
			newGridViewAdapter.setTalpicService(talpicService);
		}
		if (followListViewAdapter != null) {
			followListViewAdapter.setTalpicService(talpicService);
		}
		if (nearGridViewAdapter != null) {
			nearGridViewAdapter.setTalpicService(talpicService);
		}
	}

	/**
	 * 显示提示信息的页面视图
	 * 
	 * @param position
	 * @param tipType
	 * @return
	 */
	private View tipInfoView(int position, int tipType) {
		// Tip codes: 0 loading, 1 login or register prompt, 2 no data, 3 server connection
		// failure, 4 data fetch failure. Codes 3 and 4 reuse the no-data layout with their own
		// texts. -1 and unknown codes return null.
		View v = null;
		switch (tipType) {
		case -1:
			break;
		case 0:
			// loading
			v = mInflater.inflate(R.layout.viewpager_loading, null);
			break;
		case 1:
			// 注册提醒
			v = mInflater.inflate(R.layout.tip_login_or_register, null);
			break;
		case 2:
			// 没数据
			v = mInflater.inflate(R.layout.viewpager_nodata, null);
			break;
		case 3:
			// 服务器异常
			v = mInflater.inflate(R.layout.viewpager_nodata, null);
			((TextView) v.findViewById(R.id.showTxt)).setText(R.string.tip_server_connect_failed);
			((TextView) v.findViewById(R.id.retry)).setText(R.string.retry);
			break;
		case 4:
			// 获取数据异常
			v = mInflater.inflate(R.layout.viewpager_nodata, null);
			((TextView) v.findViewById(R.id.showTxt)).setText(R.string.get_data_failed);
			((TextView) v.findViewById(R.id.retry)).setText(R.string.retry);
			break;
		}
		if (v != null) {
			// One listener per page, holding the page position. Only the login, register and retry
			// buttons are wired; the loading page gets no click handling.
			ClickListener l = new ClickListener(position);
			switch (tipType) {
			case 1:
				View register = v.findViewById(R.id.register);
				if (register != null) {
					register.setOnClickListener(l);
				}
				View login = v.findViewById(R.id.login);
				if (login != null) {
					login.setOnClickListener(l);
				}
				break;
			case 2:
			case 3:
			case 4:
				View retry = v.findViewById(R.id.retry);
				if (retry != null) {
					retry.setOnClickListener(l);
				}
				break;
			}
		}
		return v;
	}

	/**
	 * Dispatches by view id. Register and login open the activity's dialog with 1 and 0. Retry
	 * asks the owning activity to refetch this page.
	 */
	private class ClickListener implements View.OnClickListener {

		private int position;

		public ClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.register:
				context.showLoginRegisterDialog(1);
				break;
			case R.id.login:
				context.showLoginRegisterDialog(0);
				break;
			case R.id.retry:
				if (context instanceof SquareActivity) {
					SquareActivity sActivity = ((SquareActivity) context);
					// For page 3 the stored geo info is cleared before the refetch.
					if (position == 3) {
						sActivity.setTalpicGeoInfo(null);
					}
					sActivity.getDataFromServer(position, true);
				} else if (context instanceof ActivityActivity) {
					((ActivityActivity) context).getDataFromServer(position, true);
				}
				break;
			}
		}

	}

	/**
	 * 广场列表
	 * 
	 * @param position
	 * @return
	 */
	private View showSquareList(int position, List<TM_Item_Info> list) {
		// The page position fixes the layout: 0 a two-column grid of ITEM_TYPE_HOT, 1 a
		// three-column grid of ITEM_TYPE_TIME, 2 a list of ITEM_TYPE_FOLLOW, 3 a two-column grid
		// of ITEM_TYPE_SEARCH with the SquareActivity geo info. Each call makes a fresh adapter
		// and overwrites its field, so the field always points at the last-built page.
		View v = null;
		MyItemClickListener l = new MyItemClickListener(position);

		int tagIdTemp = -1;
		if (context instanceof SquareActivity) {
			tagIdTemp = ((SquareActivity) context).getTagId(position);
		} else if (context instanceof ActivityActivity) {
			tagIdTemp = ((ActivityActivity) context).getTagId();
		}
		Integer tagId = null;
		// -1 means no tag and becomes null; for example getTagId returning -1 gives null, while 5
		// gives 5.
		if (tagIdTemp != -1) {
			tagId = tagIdTemp;
		}
		switch (position) {
		case 0:
		case 1:
			v = mInflater.inflate(R.layout.pull_grid_view, null);
			PullToRefreshGridView pullGridView = (PullToRefreshGridView) v.findViewById(R.id.pullGridView);
			GridView gridView = pullGridView.getRefreshableView();
			if (position == 0) {
				hotGridViewAdapter = new SquareGridViewColumn2Adapter(mActivity, list);
				hotGridViewAdapter.setItemType(LoadMoreType.ITEM_TYPE_HOT);
				hotGridViewAdapter.setTag(tagId);
				hotGridViewAdapter.setTalpicService(mTalpicService);
				hotGridViewAdapter.setAbsListView(gridView);
				gridView.setNumColumns(2);
				gridView.setAdapter(hotGridViewAdapter);
			} else {
				newGridViewAdapter = new SquareGridViewColumn3Adapter(mActivity, list);
				newGridViewAdapter.setItemType(LoadMoreType.ITEM_TYPE_TIME);
				newGridViewAdapter.setTag(tagId);
				newGridViewAdapter.setTalpicService(mTalpicService);
				newGridViewAdapter.setAbsListView(gridView);
				gridView.setNumColumns(3);
				gridView.setAdapter(newGridViewAdapter);
			}
			gridView.setOnItemClickListener(l);
			pullGridView.setOnRefreshListener(new MyOnRefreshListener(position, pullGridView));
			break;
		case 2:
			v = mInflater.inflate(R.layout.pull_list_view, null);
			PullToRefreshListView pullListView = (PullToRefreshListView) v.findViewById(R.id.pullListView);
			ListView listView = pullListView.getRefreshableView();
			// The follow list gets no dividers and a transparent selector. audioProgressUtil is
			// bound to this ListView, and the list adapter also receives this pager adapter.
			listView.setDividerHeight(0);
			listView.setSelector(android.R.color.transparent);
			audioProgressUtil.setContainerView(listView);
			followListViewAdapter = new SquareListViewAdapter(context, this, list);
			followListViewAdapter.setItemType(LoadMoreType.ITEM_TYPE_FOLLOW);
			followListViewAdapter.setTag(tagId);
			followListViewAdapter.setAbsListView(listView);
			followListViewAdapter.setTalpicService(mTalpicService);
			listView.setAdapter(followListViewAdapter);
			listView.setOnItemClickListener(l);
			pullListView.setOnRefreshListener(new MyOnRefreshListener(position, pullListView));
			break;
		case 3:
			v = mInflater.inflate(R.layout.pull_grid_view, null);
			pullGridView = (PullToRefreshGridView) v.findViewById(R.id.pullGridView);
			gridView = pullGridView.getRefreshableView();
			nearGridViewAdapter = new SquareGridViewColumn2Adapter(mActivity, list);
			nearGridViewAdapter.setItemType(LoadMoreType.ITEM_TYPE_SEARCH);
			nearGridViewAdapter.setTag(tagId);
			nearGridViewAdapter.setTalpicService(mTalpicService);
			nearGridViewAdapter.setAbsListView(gridView);
			if (context instanceof SquareActivity) {
				nearGridViewAdapter.setGpsInfo(((SquareActivity) context).getTalpicGeoInfo());
			}
			gridView.setNumColumns(2);
			gridView.setAdapter(nearGridViewAdapter);
			gridView.setOnItemClickListener(l);
			pullGridView.setOnRefreshListener(new MyOnRefreshListener(position, pullGridView));
			break;
		}
		return v;
	}

	/**
	 * Stops a picture's voice, and the follow page's once that page has been built.
	 */
	public void stopAduio() {
		// Stops the shared tool first, then the follow adapter's own tool once that page has been
		// built.
		audioTool.stopMedia();
		if (followListViewAdapter != null) {
			AudioTool t = followListViewAdapter.getAudioTool();
			if (t != null) {
				t.stopMedia();
			}
		}
	}

	private class MyItemClickListener implements OnItemClickListener {

		private int pagePosition;

		public MyItemClickListener(int pagePosition) {
			this.pagePosition = pagePosition;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Header rows count in ListView positions, so they are subtracted; with one header, a
			// click at 3 selects item 2.
			if (parent instanceof ListView) {
				ListView lstView = (ListView) parent;
				position -= lstView.getHeaderViewsCount();
			}
			// Items are read from dataList at click time. If the page now holds a tip code, the
			// click does nothing.
			Object obj = dataList.get(pagePosition);
			if (obj instanceof List<?>) {
				@SuppressWarnings("unchecked")
				List<TM_Item_Info> items = (List<TM_Item_Info>) obj;
				if (items != null && !items.isEmpty()) {
					CommonUtil.gotoItemDetail(mActivity, items.get(position));
				}
			}
		}

	}

	/**
	 * Ends the pull-to-refresh spinner of one page after reloading that page's items.
	 */
	private class MyOnRefreshListener implements OnRefreshListener {

		private int position;
		private PullToRefreshAdapterViewBase<?> pullToRefreshView;

		private MyOnRefreshListener(int position, PullToRefreshAdapterViewBase<?> pullToRefreshView) {
			this.position = position;
			this.pullToRefreshView = pullToRefreshView;
		}

		@Override
		public void onRefresh() {
			// Page 3 reloads through SquareActivity after clearing geo info, then closes the
			// spinner right away; with any other activity it only closes the spinner.
			if (position == 3) {
				if (context instanceof SquareActivity) {
					SquareActivity sActivity = ((SquareActivity) context);
					sActivity.setTalpicGeoInfo(null);
					sActivity.getDataFromServer(3, true);
				}
				pullToRefreshView.onRefreshComplete();
				return;
			}
			// The fetch runs off the calling thread; every view update and the spinner close are
			// posted back through handler.
			new Thread() {
				public void run() {
					if (!context.isServerConnected()) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								pullToRefreshView.onRefreshComplete();
							}
						});
						return;
					}
					int tagIdTemp = -1;
					if (context instanceof SquareActivity) {
						tagIdTemp = ((SquareActivity) context).getTagId(position);
					} else if (context instanceof ActivityActivity) {
						tagIdTemp = ((ActivityActivity) context).getTagId();
					}
					final Integer tagId = (tagIdTemp != -1) ? tagIdTemp : null;

					final List<TM_Item_Info> list;
					switch (position) {
					case 0:
						list = mTalpicService.getItems(1, null, tagId, null, null, null, null);
						break;
					case 1:
						list = mTalpicService.getItems(2, null, tagId, null, null, null, null);
						break;
					case 2:
						// For an anonymous user the follow page skips the request, and the null
						// list later selects the login prompt.
						if (context.isAnonymous()) {
							list = null;
						} else {
							list = mTalpicService.getItems(3, null, tagId, null, null, null, null);
						}
						break;
					default:
						list = null;
						break;
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							// A non-empty result is stored as the page data and handed to that
							// page's child adapter.
							if (list != null && !list.isEmpty()) {
								setPagerData(position, list);
								switch (position) {
								case 0:
									hotGridViewAdapter.setList(list);
									hotGridViewAdapter.notifyDataSetChanged();
									break;
								case 1:
									newGridViewAdapter.setList(list);
									newGridViewAdapter.notifyDataSetChanged();
									break;
								case 2:
									followListViewAdapter.setList(list);
									followListViewAdapter.notifyDataSetChanged();
									break;
								}
							} else {
								// A null list from an anonymous user on page 2 becomes code 1
								// (login prompt); an empty list becomes 2 (no data). A null list
								// for any other reason leaves the page unchanged.
								Integer result = null;
								if (list == null) {
									if (position == 2 && context.isAnonymous()) {
										result = 1;
									}
								} else {
									if (list.isEmpty()) {
										// 数据为空
										result = 2;
									}
								}
								if (result != null) {
									setPagerData(position, result);
									notifyDataSetChanged();
								}
							}
							// Reached on every branch, so the spinner always stops.
							pullToRefreshView.onRefreshComplete();
						}
					});
				};
			}.start();
		}

	}

}
