/*
 * Adapts a list of users for an Android ListView, with one row per user (avatar, name, signature)
 * plus a trailing "load more" row while more data may exist. The listener that setAbsListView
 * installs pauses avatar fetching during scrolls, fetches missing avatars for the visible rows
 * once scrolling stops, and shows or hides the bottom menu of a MenuBaseActivity. Tapping the
 * footer starts a LoadMoreThread. Its callback appends results on the UI thread and sets
 * continueLoad, which getCount and getView read to decide whether the footer shows and what it
 * says.
 */
package com.bravifen.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravifen.R;
import com.bravifen.base.BaseActivity;
import com.bravifen.base.MenuBaseActivity;
import com.bravifen.base.TalpicBaseAdapter;
import com.bravifen.model.protoBuf.TalpicModel.TM_Geo_Info;
import com.bravifen.model.protoBuf.TalpicModel.TM_Sex;
import com.bravifen.model.protoBuf.TalpicModel.TM_User;
import com.bravifen.service.TalpicService;
import com.bravifen.thread.LoadMoreThread;
import com.bravifen.thread.LoadMoreThread.LoadMoreCallback;
import com.bravifen.util.AsyncPayloadUtil;
import com.bravifen.util.AsyncPayloadUtil.UserHeadCallback;
import com.bravifen.util.Constant.LoadMoreType;
import com.bravifen.util.FileUtils;
import com.bravifen.util.ImageUtil;
import com.bravifen.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class UserListViewAdapter extends TalpicBaseAdapter {
	
	private List<TM_User> list;
	private LayoutInflater inflater;
	private ListView absListView;
	//getView中是否加载头像，列表滚动时置为false，刷新数据时恢复为true
	private boolean getViewToLoadImage = true;
	private AsyncPayloadUtil payloadUtil;
	
	private MenuBaseActivity menuBaseActivity;
	private BaseActivity baseActivity;

	/** 可加载 **/
	public static final int LOAD_STATUS_WAIT = 0;
	/** 加载中 **/
	public static final int LOAD_STATUS_ING = 1;
	/** 已加载完毕 **/
	public static final int LOAD_STATUS_OVER = 2;
	/**
	 * Moves from WAIT to ING on a footer tap, and then to OVER or back to WAIT in the load
	 * callback; the public notifyDataSetChanged resets it to WAIT.
	 */
	private int continueLoad = LOAD_STATUS_WAIT;// 连续加载标志位
	private boolean needLoadMore = true;
	private Long userId;
	private TM_Geo_Info gpsInfo;
	private Integer limit;
	private LoadMoreType loadType;
	
	/**
	 * A null list becomes an empty one, so the other methods can call list.size() without a check;
	 * the two activity fields stay null unless the activity has the matching type.
	 */
	public UserListViewAdapter(Activity baseActivity,List<TM_User> list) {
		this.mActivity = baseActivity;
		this.inflater = LayoutInflater.from(mActivity);
		this.list = list == null ? new ArrayList<TM_User>(0) : list;
		payloadUtil = AsyncPayloadUtil.getInstance();
		if (baseActivity instanceof MenuBaseActivity) {
			menuBaseActivity = (MenuBaseActivity) baseActivity;
		}
		if (baseActivity instanceof BaseActivity) {
			this.baseActivity = (BaseActivity) baseActivity;
		}
	}
	
	@Override
	public int getCount() {
		// Adds one footer slot only when there is data and loading is not over; for example, 20
		// users in the WAIT state give 21 rows, with the footer at index 20.
		int dataCount = this.list.size();
		if (dataCount > 0 && needLoadMore) {
			if (continueLoad != LOAD_STATUS_OVER) {
				dataCount++;
			}
		}
		return dataCount;
	}
	
	public void setNeedLoadMore(boolean needLoadMore) {
		this.needLoadMore = needLoadMore;
	}
	
	@Override
	public TM_User getItem(int position) {
		return this.list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The index equal to list.size() is the footer slot from getCount; position 0 is always a
		// user row, because an empty list yields no rows.
		if (position == 0 || position != this.list.size()) {
			Holder holder;
			// Only views whose tag holds a Holder are reused; footer views carry no tag, so they
			// are inflated afresh as user rows.
			if (convertView != null && convertView.getTag() != null) {
				holder = (Holder) convertView.getTag();
			} else {
				holder = new Holder();
				convertView = inflater.inflate(R.layout.user_list_view_item, null);
				holder.userHeadImage = (ImageView) convertView.findViewById(R.id.userHeadImage);
				holder.userNickName = (TextView) convertView.findViewById(R.id.userNickName);
				holder.userSignature = (TextView) convertView.findViewById(R.id.userSignature);
				convertView.setTag(holder);
			}
			
			//Display user picture
			holder.userHeadImage.setTag(null);
			TM_User user = this.list.get(position);
			String avatarId = user.getFAvatarFid();
			String userName = user.getFName();
			if (StringUtils.isNotEmpty(avatarId)) {	
				long userId = user.getFUid();
				// Reads avatar bytes stored under the user's id; when none exist, the id becomes
				// the view tag and a placeholder based on sex and name is shown until the download
				// callback replaces it.
				byte[] bytes = FileUtils.getBytes(String.valueOf(userId), 8);
				if (bytes != null && bytes.length > 0) {
					holder.userHeadImage.setImageBitmap(ImageUtil.getBitmap(bytes));
				} else {
					holder.userHeadImage.setTag(userId);
					holder.userHeadImage.setImageResource(ImageUtil.randomHeadBySex(user.getFSex(), userName));
					if (getViewToLoadImage) {
						loadUserImageByTask(userId, avatarId);
					}
				}
			} else {
				holder.userHeadImage.setImageResource(ImageUtil.randomHeadBySex(user.getFSex(), userName));
			}
			
			holder.userNickName.setText(userName);
			
			String signStr = user.getFSignature();
			// An empty signature shows a hint chosen by sex, and the text is cleared so a recycled
			// row does not keep the previous user's signature.
			if(StringUtils.isEmpty(signStr)){
				int signInt = R.string.signature_default;
				TM_Sex sex = user.getFSex();
				if (sex == TM_Sex.Male) {
					signInt = R.string.signature_male;
				}else if (sex == TM_Sex.Female) {
					signInt = R.string.signature_female;
				}
				holder.userSignature.setHint(signInt);
				holder.userSignature.setText(null);
			}else {
				holder.userSignature.setHint(null);
				holder.userSignature.setText(signStr);
			}
		} else {
			// The footer text stays as inflated when the state is OVER, though getCount hides the
			// footer in that state.
			convertView = inflater.inflate(R.layout.load_more, null);
			TextView tv = ((TextView) convertView.findViewById(R.id.loadMoreText));
			if (continueLoad == LOAD_STATUS_WAIT) {
				tv.setText(R.string.click_to_load_more);
			} else if (continueLoad == LOAD_STATUS_ING) {
				tv.setText(R.string.data_loading);
			}
			tv.setOnClickListener(clickToLoadMore);
		}
		return convertView;
	}

	@Override
	public void setList(List<?> list) {
		this.list = list == null ? new ArrayList<TM_User>() : (List<TM_User>) list;
	}
	
	@Override
	public void addList(List<?> list) {
		if (list != null && (!list.isEmpty())) {
			// The unchecked cast assumes every element is a TM_User; empty or null input leaves
			// the list unchanged.
			this.list.addAll((List<TM_User>) list);
		}
	}
	
	@Override
	public List<TM_User> getList() {
		return this.list;
	}
	
	@Override
	public void setTalpicService(TalpicService service) {
		super.setTalpicService(service);
		// The avatar loader needs the same service, or background avatar requests could not run.
		payloadUtil.setService(service);
	}
	
	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public TM_Geo_Info getGpsInfo() {
		return gpsInfo;
	}

	public void setGpsInfo(TM_Geo_Info gpsInfo) {
		this.gpsInfo = gpsInfo;
	}

	public Integer getLimit() {
		return limit;
	}

	public void setLimit(Integer limit) {
		this.limit = limit;
	}

	public LoadMoreType getLoadType() {
		return loadType;
	}

	public void setLoadType(LoadMoreType loadType) {
		this.loadType = loadType;
	}

	@Override
	public void notifyDataSetChanged() {
		if (!getViewToLoadImage) {
			getViewToLoadImage = true;
		}
		// Any outside refresh re-enables the footer, even after an earlier load returned fewer
		// than limit items.
		continueLoad = LOAD_STATUS_WAIT;
		super.notifyDataSetChanged();
	}
	
	/**
	 * With true, this skips the public override and keeps the continueLoad value that the load
	 * callback just computed.
	 */
	private void notifyDataSetChanged(boolean callSuperMethod) {
		if (!getViewToLoadImage) {
			getViewToLoadImage = true;
		}
		if (callSuperMethod) {
			super.notifyDataSetChanged();
		}else {
			notifyDataSetChanged();
		}
	}
	
	public void setAbsListView(ListView _listView) {
		this.absListView = _listView;
		if (absListView != null) {
			absListView.setOnScrollListener(new OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Every scroll state change pauses avatar fetching in getView, including the
					// change to idle; the idle branch then fetches the visible rows itself.
					getViewToLoadImage = false;
					switch (scrollState) {
					case OnScrollListener.SCROLL_STATE_IDLE:// 空闲状态
						if (menuBaseActivity != null) {
							menuBaseActivity.autoShowBottomMenuGroup();
						}
						int headerCount = absListView.getHeaderViewsCount();
						// Subtracts the header count so ListView positions map to adapter indexes;
						// a footer index past the list end throws in getItem and the empty catch
						// ignores it.
						int first = absListView.getFirstVisiblePosition() - headerCount;
						if (first < 0) {
							first = 0;
						}
						int last = absListView.getLastVisiblePosition() - headerCount;
						for (int i = first; i <= last; i++) {
							try {
								TM_User user = UserListViewAdapter.this.getItem(i);
								String avatarId = user.getFAvatarFid();
								if (StringUtils.isNotEmpty(avatarId)) {
									long userId = user.getFUid();
									boolean hasFile = FileUtils.hasFile(String.valueOf(userId), 8);
									if (!hasFile) {
										loadUserImageByTask(userId, avatarId);
									}
								}
							} catch (Exception e) {}
						}
						break;
					default:
						if (menuBaseActivity != null) {
							menuBaseActivity.cancleAutoShowBottomMenuGroup();
						}
						break;
					}
				}
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
			});
			if (menuBaseActivity != null) {
				absListView.setOnTouchListener(new OnTouchListener() {
					private float top;
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							// top holds the last Y at which the menu was toggled; 0 stands for
							// unset, so the first move event after a release starts from the
							// current Y.
							top = event.getY();
							break;
						case MotionEvent.ACTION_UP:
							top = 0;
							break;
						case MotionEvent.ACTION_MOVE:
							float bottom = event.getY();
							if (top == 0) {
								top = bottom;
							}
							float point = 5;
							// A finger moving up by more than 5 pixels hides the menu, and moving
							// down shows it; resetting top after each toggle measures the next
							// change from there.
							if (top - bottom > point) {
								menuBaseActivity.showOrHideBottoMenuGroup(false);
								top = bottom;
							} else if (top - bottom < -point) {
								menuBaseActivity.showOrHideBottoMenuGroup(true);
								top = bottom;
							}
							break;
						default:
							break;
						}
						// Returning false lets the ListView still handle the touch and scroll.
						return false;
					}
				});
			}
		}
	}
	
	private void loadUserImageByTask(long userId, String avatarId) {
		payloadUtil.loadHeadIconByUserId(userId, avatarId, null, new UserHeadCallback() {
			@Override
			public void getPayloadSuccess(byte[] bytes, long userId, Object extraData) {
				if (bytes == null || bytes.length == 0) {
					return;
				}
				Bitmap b = ImageUtil.getBitmap(bytes);
				// Finds the row whose tag still equals this user id; if the row was recycled or
				// already filled, nothing matches and the bitmap is dropped.
				ImageView v = (ImageView) absListView.findViewWithTag(userId);
				if (v != null) {
					v.setImageBitmap(b);
					v.setTag(null);
				}
			}
		});
	}
	
	private class Holder {
		ImageView userHeadImage;
		TextView userNickName;
		TextView userSignature;
	}
	
	public OnClickListener clickToLoadMore = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Taps are ignored while a load is running or after loading is over, so only one
			// LoadMoreThread runs at a time.
			if (continueLoad == LOAD_STATUS_WAIT) {
				if(baseActivity.isServerConnected()){
					continueLoad = LOAD_STATUS_ING;
					((TextView) v).setText(R.string.data_loading);
					LoadMoreThread thread = new LoadMoreThread(mActivity, service, loadType, loadMoreCallBack);
					thread.setGpsInfo(gpsInfo);
					thread.setLimit(limit);
					thread.setUserId(userId);
					// Follower and fan lists continue from the last item's date minus one, so that
					// item is not fetched again; other lists page by count, so 40 loaded users
					// give offset 40.
					if (loadType == LoadMoreType.USER_TYPE_FOLLOWER) {
						TM_User user = list.get(list.size() - 1);
						thread.setStartTime(user.getFFollowDate() - 1);
					}else if (loadType == LoadMoreType.USER_TYPE_FANS) {
						TM_User user = list.get(list.size() - 1);
						thread.setStartTime(user.getFFanDate() - 1);
					}else {
						thread.setOffset(list.size());
					}
					thread.start();
				}
			}
		}
	};

	private LoadMoreCallback loadMoreCallBack = new LoadMoreCallback(){
		@Override
		public void loadMoreDataCallback(final List<?> itemInfo, LoadMoreType itemType) {
			// State, list and refresh are all updated on the UI thread.
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
			// A null result means the load failed, so the state returns to WAIT and the user can
			// tap again; an empty result ends paging.
			if (itemInfo != null) {
				if (itemInfo.isEmpty()) {
					continueLoad = LOAD_STATUS_OVER;
				} else {
					int loadSize = itemInfo.size();
					// Uses 20 when no limit was set; for example, 15 results against a limit of 20
					// mark loading as over and remove the footer.
					if (limit == null) {
						limit = 20;
					}
					if (loadSize < limit) {
						continueLoad = LOAD_STATUS_OVER;
					} else {
						continueLoad = LOAD_STATUS_WAIT;
					}
					addList(itemInfo);
				}
			} else {
				continueLoad = LOAD_STATUS_WAIT;
			}
					notifyDataSetChanged(true);
				}
			});
		}

	};

}
