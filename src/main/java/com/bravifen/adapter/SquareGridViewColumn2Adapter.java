/*
 * Drives a two-column picture grid of items that pages in more items and fetches missing pictures
 * in the background. getView fills each cell from the item list and, when the last position is
 * drawn, starts a LoadMoreThread whose callback appends results on the UI thread and sets
 * continueLoad, which guards against overlapping page requests. The scroll listener installed by
 * setAbsListView switches image fetching off in getView while the list moves, then fetches the
 * visible cells once scrolling stops. Fetched bytes reach a cell by matching the ImageView tag
 * against the payload id.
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
import java.util.List;

public class SquareGridViewColumn2Adapter extends TalpicBaseAdapter {
	public static final int LOAD_STATUS_WAIT = 0;
	public static final int LOAD_STATUS_ING = 1;
	public static final int LOAD_STATUS_OVER = 2;
	/**
	 * Cleared by every scroll-state change and restored by notifyDataSetChanged, so getView starts
	 * image fetches only while the list is not being scrolled.
	 */
	private boolean getViewToLoadImage = true;
	/**
	 * One of the three LOAD_STATUS values; only WAIT lets getView start a new page request, and
	 * OVER stays until a public notifyDataSetChanged resets it.
	 */
	private int continueLoad = LOAD_STATUS_WAIT;
	private MenuBaseActivity menuBaseActivity;
	private LayoutInflater inflater;
	private List<TM_Item_Info> list;
	private Holder holder;
	private Long userId;
	private Integer tag;
	private Integer limit;
	private String keyword;
	private Constant.LoadMoreType itemType;
	
	private int pictureWidth;
	private int pictureHeight;
	private Bitmap picPreLoading;

	private int topPadding;
	
	private TM_Geo_Info gpsInfo;
	private AbsListView absListView;
	protected AsyncPayloadUtil payloadUtil;
	
	
	
	public SquareGridViewColumn2Adapter(Activity activity,
			List<TM_Item_Info> list) {
		mActivity = activity;
		if(activity instanceof MenuBaseActivity){
			menuBaseActivity = (MenuBaseActivity) activity;
		}
		inflater = LayoutInflater.from(activity);
		// A null list becomes an empty one, so getCount and getView never need a null check.
		this.list = list == null ? new ArrayList<TM_Item_Info>(0) : list;
		Display dis = activity.getWindowManager().getDefaultDisplay();
		int width = dis.getWidth() - CommonUtil.dip2px(activity, 16*2);
		// The cell width is half of the display width minus 32dp; for example, a 720px display
		// where 32dp is 64px gives 656 >> 1 = 328px wide and 328 * 1.25 = 410px high.
		pictureWidth = width>>1;
		pictureHeight = (int) (pictureWidth*1.25);
		payloadUtil = AsyncPayloadUtil.getInstance();
		// Uses whatever service the base class holds at construction; setTalpicService passes a
		// later service on to payloadUtil.
		payloadUtil.setService(service);
		topPadding = CommonUtil.dip2px(mActivity, 4);
	}
	
	/**
	 * Caches the placeholder bitmap and decodes it again only when it is missing or recycled; it
	 * returns null if nothing is cached and there is no activity.
	 */
	public Bitmap getPreLoadingDrawable(){
		if((picPreLoading == null || picPreLoading.isRecycled()) 
					&& mActivity != null){
			picPreLoading = ImageUtil.getBitmapFromRecource(mActivity, R.drawable.pic_preloading, 2);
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
		if(convertView == null){
			convertView = inflater.inflate(R.layout.square_gridview_column_2_item, null);
			holder = new Holder();
			holder.root = convertView.findViewById(R.id.root);
			holder.itemPicture = (ImageView) convertView.findViewById(R.id.itemPicture);
			holder.itemGood = (ImageView) convertView.findViewById(R.id.itemGood);
			holder.upCount = (TextView) convertView.findViewById(R.id.upCount);
			holder.audioLength = (TextView) convertView.findViewById(R.id.audioLength);
			holder.itemTitle = (TextView) convertView.findViewById(R.id.itemTitle);
			// Inflation-time setup only: in search mode with a GPS fix, the badge is hidden for
			// the life of this recycled view.
			if(itemType == LoadMoreType.ITEM_TYPE_SEARCH && gpsInfo != null){
				holder.itemGood.setVisibility(View.GONE);
			}else{
				holder.itemGood.setImageResource(R.drawable.icon_good_white);
			}
			ViewGroup.LayoutParams l = holder.itemPicture.getLayoutParams();
			l.width = pictureWidth;
			l.height = pictureHeight;
			convertView.setTag(holder);
		}else{
			holder = (Holder) convertView.getTag();
		}

		// Positions 0 and 1 get a top padding of 4dp; every other position resets it to zero
		// because recycled views may carry the padding.
		switch (position) {
		case 0:
		case 1:
			holder.root.setPadding(0, topPadding, 0, 0);
			break;
		default:
			holder.root.setPadding(0, 0, 0, 0);
			break;
		}
		
		TM_Item_Info itemInfo = list.get(position);
		
		holder.itemTitle.setText(itemInfo.getFTitle());
		
		if(itemType == LoadMoreType.ITEM_TYPE_SEARCH && gpsInfo != null){
			double sLati = getGpsInfo().getFLatitude();
			double sLongti = getGpsInfo().getFLongitude();
			double cLati = itemInfo.getFGeo().getFLatitude();
			double cLongti = itemInfo.getFGeo().getFLongitude();
			// A zero latitude or longitude on either side is treated as unknown, and the cell
			// shows the unknown text.
			if(sLati != 0 && 
				sLongti != 0 && 
				cLati != 0 && 
				cLongti != 0){
				int distance = (int) LocationUtil.distanceOfTwoPoint(
						sLati, 
						sLongti, 
						cLati, 
						cLongti);
				String distanceStr;
				// Distances over 1000 metres are shown in kilometres with two decimals, e.g. 1534
				// gives "1.53" plus the kilometre string; 1000 or less stays in metres.
				if(distance>1000){
					distanceStr = String.format("%.2f", distance/1000.0)+getString(R.string.kilometer);
				}else{
					distanceStr = String.valueOf(distance)+getString(R.string.meter);
				}
				holder.upCount.setText(distanceStr);
			}else{
				holder.upCount.setText(R.string.unKnow);
			}
		}else{
			holder.upCount.setText(String.valueOf(itemInfo.getFPosCount()));
		}

		// 处理所有的文件Payload
		TM_Payload picturePayload = null;
		TM_Payload audioPayload = null;
		// Among the files, type number 2 is kept as audio and 1 as picture; if several share a
		// type, the last one wins.
		for (TM_Payload p : itemInfo.getFFilesList()) {
			if (p.getFType().getNumber() == 2) {
				audioPayload = p;
			} else if (p.getFType().getNumber() == 1) {
				picturePayload = p;
			}
		}

		// Clearing the tag first means a recycled view still tagged with an old payload id cannot
		// receive a late download meant for another item.
		holder.itemPicture.setTag(null);
		
		if (picturePayload != null) {
			byte[] bytes = FileUtils.getBytes(picturePayload.getFFid() , 6);
			if(bytes != null && bytes.length>0){
				holder.itemPicture.setImageBitmap(ImageUtil.getBitmap(bytes));
			}else{
				// Only cells still waiting for their bytes carry the payload id as tag, which is
				// how loadImageByTask finds them later.
				holder.itemPicture.setTag(picturePayload.getFFid());
				holder.itemPicture.setImageBitmap(getPreLoadingDrawable());
				if(getViewToLoadImage){
					loadImageByTask(picturePayload.getFFid());
				}
			}
		} else {
			holder.itemPicture.setImageBitmap(getPreLoadingDrawable());
		}

		if(audioPayload != null){
			holder.audioLength.setVisibility(View.VISIBLE);
			holder.audioLength.setText(StringUtils.formatTime2(audioPayload.getFDimension()));
		}else{
			holder.audioLength.setVisibility(View.GONE);
		}
		// Search with a GPS fix returns before the paging block, so no more pages are ever
		// requested in that mode.
		if(itemType == LoadMoreType.ITEM_TYPE_SEARCH && gpsInfo != null){
			return convertView;
		}
		
		// Drawing the last position triggers paging; switching to ING before the thread starts
		// keeps repeated getView calls from launching a second request.
		if (position == list.size() - 1 && service != null) {
			if(continueLoad == LOAD_STATUS_WAIT){
				continueLoad = LOAD_STATUS_ING;
				TM_Item_Info tempItemInfo = list.get(list.size()-1);
				LoadMoreThread thread = new LoadMoreThread(mActivity, service,
						itemType,loadMoreCallBack);
				thread.setUserId(userId);
				thread.setTag(tag);
				thread.setLimit(limit);
				thread.setKeyword(keyword);
				// Time-ordered lists page from the creation date of the last item with direction
				// 0; all other types page by offset, which is the current item count.
				if (itemType == LoadMoreType.ITEM_TYPE_TIME) {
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

	@Override
	public void setList(List<?> list) {
		// Replaces the list reference without copying; a null list becomes empty.
		this.list = list==null?new ArrayList<TM_Item_Info>(0):(List<TM_Item_Info>) list;
	}

	@Override
	public void addList(List<?> list) {
		if (list == null || list.isEmpty()) {
			return;
		}
		this.list.addAll((List<TM_Item_Info>) list);
	}

	@Override
	public List<TM_Item_Info> getList() {
		return list;
	}
	
	@Override
	public void setTalpicService(TalpicService service) {
		super.setTalpicService(service);
		payloadUtil.setService(service);
	}
	
	@Override
	public void notifyDataSetChanged() {
		// Every public refresh allows paging again, including after OVER, and turns image fetching
		// in getView back on.
		continueLoad = LOAD_STATUS_WAIT;
		if(!getViewToLoadImage){
			getViewToLoadImage = true;
		}
		super.notifyDataSetChanged();
	}
	
	/**
	 * With true, this turns image fetching back on but leaves continueLoad alone, so the load-more
	 * callback can store its own status without it being reset to WAIT.
	 */
	private void notifyDataSetChanged(boolean callSuperMethod){
		if(!getViewToLoadImage){
			getViewToLoadImage = true;
		}
		if(callSuperMethod){
			super.notifyDataSetChanged();
		}else{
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
		return gpsInfo;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}
	
	public String getKeyword() {
		return keyword;
	}

	private class Holder{
		View root;
		ImageView itemPicture;
		ImageView itemGood;
		TextView upCount;
		TextView itemTitle;
		TextView audioLength;
	}
	
	public void setAbsListView(AbsListView absListView) {
		this.absListView = absListView;
		if(this.absListView != null){
			absListView.setOnScrollListener(new OnScrollListener() {
				
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Any state change, including reaching idle, turns fetching off in getView;
					// the idle branch below fetches the visible cells itself.
					getViewToLoadImage = false;
					switch (scrollState) {
					case OnScrollListener.SCROLL_STATE_IDLE:
						if(menuBaseActivity != null){
							menuBaseActivity.autoShowBottomMenuGroup();
						}
						int first = SquareGridViewColumn2Adapter.this.absListView.getFirstVisiblePosition();
						if(first<0){
							first = 0;
						}
						int last = SquareGridViewColumn2Adapter.this.absListView.getLastVisiblePosition();
						// Positions that fail (for example, out of range of the list) throw inside
						// the try and are skipped without stopping the loop.
						for(int i = first;i<=last;i++){
							try {
								TM_Item_Info itemInfo = getItem(i);
								TM_Payload picturePayload = null;
								for(TM_Payload p : itemInfo.getFFilesList()){
									if(p.getFType().getNumber() == 1){
										picturePayload = p;
									}
								}
								boolean needLoadImage = false;
								if (picturePayload != null) {
									// Unlike getView, this checks only whether the file exists and
									// does not read its bytes.
									boolean hasFile = FileUtils.hasFile(picturePayload.getFFid() , 6);
									if(!hasFile){
										needLoadImage = true;
									}
								}
								if(needLoadImage){
									loadImageByTask(picturePayload.getFFid());
								}
							} catch (Exception e) {
							}
						}
						break;
					default:
						if(menuBaseActivity != null){
							menuBaseActivity.cancleAutoShowBottomMenuGroup();
						}
						break;
					}

				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {

				}
			});
			
			if(menuBaseActivity != null){
				absListView.setOnTouchListener(new OnTouchListener() {
					// Y of the last point that changed the menu state; 0 means no gesture is being
					// tracked, so the first move event becomes the reference.
					private float top;
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							top = event.getY();
							break;
						case MotionEvent.ACTION_MOVE:
							float topTemp = event.getY();
							if(top == 0){
								top = topTemp;
							}
							// The finger must travel more than 5px up (false) or down (true)
							// before the menu call is made; the reference then moves so the next
							// step is measured from here.
							if(top-topTemp>5){
								menuBaseActivity.showOrHideBottoMenuGroup(false);
								top = topTemp;
							}else if(top-topTemp<-5){
								menuBaseActivity.showOrHideBottoMenuGroup(true);
								top = topTemp;
							}
							break;
						case MotionEvent.ACTION_UP:
							top = 0;
							break;
						}
						// Returning false leaves the event unconsumed, so the list still scrolls.
						return false;
					}
				});
			}
			
		}
	}
	
	private void loadImageByTask(String payloadId){
		payloadUtil.loadPayloadBytes(payloadId, 
				payloadId, 
				7, 
				null, 
				new PayloadCallback() {
			
			@Override
			public void getPayloadSuccess(byte[] bytes, String payloadId, int talpicDataType,
					Object type) {
				if(bytes != null){
					// The payload id serves both as the load key and the tag to search for; if the
					// cell was recycled or already filled, no view matches and the bytes are not
					// shown.
					ImageView v = (ImageView) absListView.findViewWithTag(payloadId);
					if(v != null){
						v.setImageBitmap(ImageUtil.getBitmap(bytes));
						v.setTag(null);
					}
				}
			}
		});
	}
	
	/**
	 * May run off the UI thread: list changes are posted to the UI thread, but the null and empty
	 * cases set continueLoad directly.
	 */
	private LoadMoreCallback loadMoreCallBack = new LoadMoreCallback() {

		@Override
		public void loadMoreDataCallback(final List<?> itemInfoList,
				LoadMoreType itemType) {
			// A null result sets WAIT so the next draw of the last position tries again; an empty
			// result sets OVER and stops paging.
			if(itemInfoList == null){
				continueLoad = LOAD_STATUS_WAIT;
			}else{
				if(itemInfoList.isEmpty()){
					continueLoad = LOAD_STATUS_OVER;
				}else{
					int size = itemInfoList.size();
					// A missing limit is set to 20 on the adapter itself, so later requests send
					// 20 too.
					if(limit == null){
						limit = 20;
					}
					final int status;
					// A short page ends paging; for example, with limit 20, 13 items give OVER
					// while 20 give WAIT.
					if(size < limit){
						status = LOAD_STATUS_OVER;
					}else{
						status = LOAD_STATUS_WAIT;
					}
					mActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							addList(itemInfoList);
							continueLoad = status;
							// Passing true refreshes through the superclass so the status just
							// stored is not overwritten with WAIT.
							notifyDataSetChanged(true);
						}
					});
				}
			}
		}
	};
}
