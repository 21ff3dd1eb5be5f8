/*
 * Backs a three-column grid of items. It sizes each cell's picture from the screen width and shows
 * either a like count or, for location search, the distance to the user. Each cell shows a stored
 * thumbnail or a placeholder while the picture downloads, and binding the last position starts a
 * background page load. Two shared flags link the parts: continueLoad lets only one page load run
 * at a time, and getViewToLoadImage is cleared by the scroll listener and set again on each data
 * refresh. setAbsListView must be called before pictures download, because the download callback
 * finds the cell through that view.
 */
package com.bravifen.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravifen.R;
import com.bravifen.base.MenuBaseActivity;
import com.bravifen.base.TalpicBaseAdapter;
import com.bravifen.model.protoBuf.TalpicModel;
import com.bravifen.model.protoBuf.TalpicModel.TM_Geo_Info;
import com.bravifen.model.protoBuf.TalpicModel.TM_Item_Info;
import com.bravifen.model.protoBuf.TalpicModel.TM_Payload;
import com.bravifen.service.TalpicService;
import com.bravifen.thread.LoadMoreThread;
import com.bravifen.thread.LoadMoreThread.LoadMoreCallback;
import com.bravifen.util.AsyncPayloadUtil;
import com.bravifen.util.AsyncPayloadUtil.PayloadCallback;
import com.bravifen.util.CommonUtil;
import com.bravifen.util.Constant;
import com.bravifen.util.Constant.LoadMoreType;
import com.bravifen.util.FileUtils;
import com.bravifen.util.ImageUtil;
import com.bravifen.util.LocationUtil;
import com.bravifen.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 九宫格3列排列部件适配器
 * */
public class SquareGridViewColumn3Adapter extends TalpicBaseAdapter {
	/**
	 * Items shown in the grid; never null after the constructor or setList, and the load-more
	 * callback appends to it.
	 */
	private List<TM_Item_Info> list;

	private LayoutInflater inflater;// 布局填充器

	private int pictureWidth;// 图片宽
	private int pictureHeight;// 图片高
	/**
	 * Only the holder of the cell bound most recently; each getView call overwrites it.
	 */
	private Holder holder;

	private AbsListView absListView;// 和加载图片相关

	private MenuBaseActivity menuBaseActivity;// 和底部菜单的显示和隐藏有关

	/**
	 * Cleared on any scroll-state change and set again by notifyDataSetChanged; while false,
	 * getView shows the placeholder without starting downloads, and the idle-scroll handler
	 * fetches the visible pictures instead.
	 */
	private boolean getViewToLoadImage = true;// 和加载缩略图有关，是否需要加载缩略图

	public static final int LOAD_STATUS_WAIT = 0;
	public static final int LOAD_STATUS_ING = 1;
	public static final int LOAD_STATUS_OVER = 2;
	private int continueLoad = LOAD_STATUS_WAIT;// 加载更多的状态 0:等待，1：进行中，2：完成

	private int topPadding;// 第一行item 的顶边距

	private Long userId;// 和加载更多有关
	private Integer tag;// 和加载更多有关
	private Integer limit;// 和加载更多有关
	private Constant.LoadMoreType itemType;// 和加载更多有关
	private TM_Geo_Info gpsInfo;// 和加载更多有关,用户当前位置
	private String keyword;// 和加载更多有关

	private Bitmap picPreLoading;

	/**
	 * 加载更多的回调函数
	 * */
	private LoadMoreCallback loadMoreCallBack = new LoadMoreCallback() {
		@Override
		public void loadMoreDataCallback(final List<?> itemInfoList, LoadMoreType itemType) {
			if (itemInfoList == null) {
				continueLoad = LOAD_STATUS_WAIT;
				return;
			}

			if (itemInfoList != null && itemInfoList.isEmpty()) {
				continueLoad = LOAD_STATUS_OVER;
				return;// 已经没有更多数据
			}

			int size = itemInfoList.size();
			if (limit == null) {
				limit = 20;
			}
			final int status;
			if (size < limit) {
				status = LOAD_STATUS_OVER;
			} else {
				status = LOAD_STATUS_WAIT;
			}
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					addList(itemInfoList);
					continueLoad = status;
					// Passing true calls the base method directly, so the public override cannot
					// reset continueLoad to WAIT and undo the status just set.
					notifyDataSetChanged(true);
				}
			});
		}
	};

	protected AsyncPayloadUtil payloadUtil;// 和加载缩略图有关

	public SquareGridViewColumn3Adapter(Activity activity, List<TM_Item_Info> list) {
		this.mActivity = activity;
		if (activity instanceof MenuBaseActivity) {
			menuBaseActivity = (MenuBaseActivity) activity;
		}
		this.inflater = LayoutInflater.from(activity);
		this.list = list == null ? new ArrayList<TM_Item_Info>(0) : list;

		Display dis = activity.getWindowManager().getDefaultDisplay();
		int width = dis.getWidth();

		// For example, a 1080 px wide screen with 16 dp at density 3 (48 px) leaves 1032 px, so
		// each picture is 344 px wide and 430 px high.
		width = width - CommonUtil.dip2px(activity, 16);// 减掉横向padding
		this.pictureWidth = width / 3;
		pictureHeight = (int) (pictureWidth * 1.25);// 高度等于宽度的1.25倍

		payloadUtil = AsyncPayloadUtil.getInstance();
		// This uses whatever service the base class holds now; setTalpicService passes a later one
		// on.
		payloadUtil.setService(service);

		topPadding = CommonUtil.dip2px(mActivity, 4);
	}

	public Bitmap getPreLoadingDrawable() {
		// Rebuilds the placeholder if it was never made or has since been recycled.
		if (picPreLoading == null || picPreLoading.isRecycled()) {
			if (mActivity != null) {
				picPreLoading = ImageUtil.getBitmapFromRecource(mActivity, R.drawable.pic_preloading, 2);
			}
		}
		return picPreLoading;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public TM_Item_Info getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.square_gridview_column_3_item, null);
			holder = new Holder();
			holder.root = convertView.findViewById(R.id.root);
			holder.itemPicture = (ImageView) convertView.findViewById(R.id.itemPicture);
			holder.itemGood = (ImageView) convertView.findViewById(R.id.itemGood);
			holder.upCount = (TextView) convertView.findViewById(R.id.upCount);
			holder.audioLength = (TextView) convertView.findViewById(R.id.audioLength);

			// This choice is made only when the cell is inflated, so a recycled cell keeps the
			// like-icon state from the time it was created.
			if (itemType == Constant.LoadMoreType.ITEM_TYPE_SEARCH && gpsInfo != null) {
				holder.itemGood.setVisibility(View.GONE);
			} else {
				holder.itemGood.setImageResource(R.drawable.icon_good_white);
			}

			ViewGroup.LayoutParams l = holder.itemPicture.getLayoutParams();
			l.width = pictureWidth;
			l.height = pictureHeight;

			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// Positions 0 to 2 form the first row of three, so only they get the top gap.
		switch (position) {// 根据position  设置item的padding
		case 0:
		case 1:
		case 2:
			holder.root.setPadding(0, topPadding, 0, 0);
			break;
		default:
			holder.root.setPadding(0, 0, 0, 0);
			break;
		}

		TM_Item_Info itemInfo = list.get(position);

		if (itemType == Constant.LoadMoreType.ITEM_TYPE_SEARCH && gpsInfo != null) {
			double sLati = getGpsInfo().getFLatitude();
			double sLongti = getGpsInfo().getFLongitude();
			double cLati = itemInfo.getFGeo().getFLatitude();
			double cLongti = itemInfo.getFGeo().getFLongitude();
			// A coordinate of exactly 0.0 on either point is shown as unknown instead of as a
			// distance.
			if (sLati == 0.0 || sLongti == 0.0 || cLati == 0.0 || cLongti == 0.0) {
				holder.upCount.setText(R.string.unKnow);
			} else {
				int distance = (int) LocationUtil.distanceOfTwoPoint(sLati, sLongti, cLati, cLongti);
				String distanceStr;
				// Over 1000 m the value is shown in kilometres with two decimals, so 1534 becomes
				// 1.53; exactly 1000 stays as 1000 metres.
				if (distance > 1000) {
					distanceStr = String.format("%.2f", distance / 1000.0) + getString(R.string.kilometer);
				} else {
					distanceStr = String.valueOf(distance) + getString(R.string.meter);
				}
				holder.upCount.setText(distanceStr);
			}
		} else {
			holder.upCount.setText(String.valueOf(itemInfo.getFPosCount()));
		}

		TalpicModel.TM_Payload picturePayload = null;
		TalpicModel.TM_Payload audioPayload = null;
		// If an item has several payloads of the same type, the last one in the list wins.
		for (TalpicModel.TM_Payload p : itemInfo.getFFilesList()) {
			if (p.getFType().getNumber() == 2) {// 音频
				audioPayload = p;
			} else if (p.getFType().getNumber() == 1) {// 图片
				picturePayload = p;
			}
		}

		// Clearing the tag stops a pending download for this cell's previous item from finding it.
		// The tag is set to the file id again only when a download is pending.
		holder.itemPicture.setTag(null);
		if (picturePayload != null) {
			byte[] bytes = FileUtils.getBytes(picturePayload.getFFid(), 6);
			if (bytes != null && bytes.length > 0) {
				holder.itemPicture.setImageBitmap(ImageUtil.getBitmap(bytes));
			} else {
				holder.itemPicture.setTag(picturePayload.getFFid());
				holder.itemPicture.setImageBitmap(getPreLoadingDrawable());
				// While the list is scrolling, the download is skipped and left to the idle
				// handler.
				if (getViewToLoadImage) {
					loadImageByTask(picturePayload.getFFid());
				}
			}
		} else {
			holder.itemPicture.setImageBitmap(getPreLoadingDrawable());
		}

		if (audioPayload != null) {
			holder.audioLength.setVisibility(View.VISIBLE);
			holder.audioLength.setText(StringUtils.formatTime2(audioPayload.getFDimension()));
		} else {
			holder.audioLength.setVisibility(View.GONE);
		}

		if (itemType != Constant.LoadMoreType.ITEM_TYPE_SEARCH || gpsInfo == null) {// 按位置搜索不需要加载更多
			// Only the bind of the last position while the status is WAIT starts a load, and
			// switching to ING stops further binds from starting a second thread.
			if (position == list.size() - 1 && service != null && continueLoad == LOAD_STATUS_WAIT) {
				continueLoad = LOAD_STATUS_ING;

				TM_Item_Info tempItemInfo = list.get(list.size() - 1);

				LoadMoreThread thread = new LoadMoreThread(mActivity, service, itemType, loadMoreCallBack);
				thread.setUserId(userId);
				thread.setTag(tag);
				thread.setLimit(limit);
				thread.setKeyword(keyword);

				// Time lists page from the creation date of the last item. Others page by offset,
				// which is the current count: with 40 items, the offset is 40.
				if (itemType == Constant.LoadMoreType.ITEM_TYPE_TIME) {
					thread.setStartTime(tempItemInfo.getFCdate());
					thread.setDirection(0);
				} else {
					thread.setOffset(list.size());
				}

				thread.start();
			}
		}

		return convertView;
	}

	private class Holder {
		View root;
		ImageView itemPicture;
		ImageView itemGood;
		TextView upCount;
		TextView audioLength;
	}

	@Override
	public void setList(List<?> list) {
		// Unchecked cast: the caller must pass a list of TM_Item_Info.
		this.list = list == null ? new ArrayList<TM_Item_Info>(0) : (List<TM_Item_Info>) list;
	}

	@Override
	public void addList(List<?> list) {
		if (list != null && !list.isEmpty()) {
			this.list.addAll((Collection<? extends TM_Item_Info>) list);
		}
	}

	@Override
	public List<TM_Item_Info> getList() {
		return this.list;
	}

	@Override
	public void setTalpicService(TalpicService service) {
		super.setTalpicService(service);
		payloadUtil.setService(service);
	}

	@Override
	public void notifyDataSetChanged() {
		// The public refresh resets the status to WAIT, so a list that had reached OVER can page
		// again after outside changes.
		continueLoad = 0;
		if (!getViewToLoadImage) {
			getViewToLoadImage = true;
		}
		super.notifyDataSetChanged();
	}

	private void notifyDataSetChanged(boolean callSuperMethod) {
		if (!getViewToLoadImage) {
			getViewToLoadImage = true;
		}
		if (callSuperMethod) {
			super.notifyDataSetChanged();
		} else {
			// With false, this goes through the public override, which also resets continueLoad.
			notifyDataSetChanged();
		}
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Integer getTag() {
		return tag;
	}

	public void setTag(Integer tag) {
		this.tag = tag;
	}

	public Integer getLimit() {
		return limit;
	}

	public void setLimit(Integer limit) {
		this.limit = limit;
	}

	public Constant.LoadMoreType getItemType() {
		return itemType;
	}

	public void setItemType(Constant.LoadMoreType itemType) {
		this.itemType = itemType;
	}

	public void setGpsInfo(TM_Geo_Info gpsInfo) {
		this.gpsInfo = gpsInfo;
	}

	public TM_Geo_Info getGpsInfo() {
		return this.gpsInfo;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public String getKeyword() {
		return this.keyword;
	}

	/**
	 * 
	 * 设置OnScrollListener和OnTouchListener
	 * 
	 * */
	public void setAbsListView(AbsListView _absListView) {
		this.absListView = _absListView;

		if (absListView != null) {
			absListView.setOnScrollListener(new OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Any state change, idle included, turns off downloads in getView until the
					// next refresh.
					getViewToLoadImage = false;
					switch (scrollState) {
					case OnScrollListener.SCROLL_STATE_IDLE:
						if (menuBaseActivity != null) {
							menuBaseActivity.autoShowBottomMenuGroup();
						}
						// On idle, this starts downloads for every visible item whose picture file
						// is not stored yet. An exception on one position skips only that
						// position.
						int first = absListView.getFirstVisiblePosition();
						if (first < 0) {
							first = 0;
						}
						int last = absListView.getLastVisiblePosition();
						for (int i = first; i <= last; i++) {
							try{
								TM_Item_Info itemInfo = getItem(i);
								TalpicModel.TM_Payload picturePayload = null;
								List<TM_Payload> files = itemInfo.getFFilesList();
								for (TM_Payload p : files) {
									if (p.getFType().getNumber() == 1) {
										picturePayload = p;
										break;
									}
								}
								boolean needLoadImage = false;
								if (picturePayload != null) {
									boolean hasFile = FileUtils.hasFile(picturePayload.getFFid(), 6);
									if (!hasFile) {
										needLoadImage = true;
									}
								}
								if (needLoadImage) {
									loadImageByTask(picturePayload.getFFid());
								}
							}catch(Exception e){
							}
						}
						break;
					default:
						if (menuBaseActivity != null) {
							menuBaseActivity.cancleAutoShowBottomMenuGroup();
						}
						break;
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				}
			});

			if (menuBaseActivity != null) {
				absListView.setOnTouchListener(new OnTouchListener() {
					// A value of 0 means there is no reference point yet; the first move then
					// seeds it.
					private float top = 0;

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							top = event.getY();
							break;
						case MotionEvent.ACTION_UP:
							top = 0;
							break;
						case MotionEvent.ACTION_MOVE:
							float topTemp = event.getY();
							if (top == 0) {
								top = topTemp;
							}
							// A drag of more than 5 px hides or shows the bottom menu, then moves
							// the reference point, so each further 5 px can toggle it again.
							if (top - topTemp > 5) {// 上移
								menuBaseActivity.showOrHideBottoMenuGroup(false);
								top = topTemp;
							} else if (top - topTemp < -5) {// 下移
								menuBaseActivity.showOrHideBottoMenuGroup(true);
								top = topTemp;
							}
							break;
						}
						// Returns false so the list still gets the touch and keeps scrolling.
						return false;
					}
				});
			}
		}
	}

	/**
	 * The callback finds the cell by the id set as its tag in getView. If the cell has since been
	 * rebound, its tag differs and the bytes are dropped; after the bitmap is set, the tag is
	 * cleared.
	 */
	private void loadImageByTask(final String payloadId) {
		payloadUtil.loadPayloadBytes(payloadId, payloadId, 7, null, new PayloadCallback() {
			@Override
			public void getPayloadSuccess(byte[] bytes, String payloadId, int talpicDataType, Object extraData) {
				if (bytes != null) {
					ImageView v = (ImageView) absListView.findViewWithTag(payloadId);
					if (v != null) {
						v.setImageBitmap(ImageUtil.getBitmap(bytes));
						v.setTag(null);
					}
				}
			}
		});
	}
}
