/*
 * Loads one page of items, users, comments or stored messages on a background thread. The thread
 * is built with a LoadMoreType, and the query fields it needs must be set through the setters
 * before start(), because run reads them only then. run picks a single TalpicService or
 * TalpicMessageDAOImpl query by that type. It passes the result and the type to the
 * LoadMoreCallback. The callback runs on this worker thread, so a receiver that touches views must
 * post to the UI thread itself.
 */
package com.bravifen.thread;

import android.app.Activity;

import com.bravifen.data.database.impl.TalpicMessageDAOImpl;
import com.bravifen.model.protoBuf.TalpicModel;
import com.bravifen.service.TalpicService;
import com.bravifen.util.Constant;
import com.bravifen.util.Constant.LoadMoreType;

import java.util.List;

public class LoadMoreThread extends Thread {
	
	private String			itemId;
	private Constant.LoadMoreType	loadType;
	/**
	 * Query fields are boxed and start as null; run passes whatever was set, null included,
	 * straight to the query.
	 */
	private Long			userId;
	private Integer			tag;
	private Long			startTime;
	private Integer			direction;
	private Integer			offset;
	private Integer			limit;
	private String			keyword;
	private TalpicModel.TM_Geo_Info 		gpsInfo;
	private Activity		mActivity;
	/**
	 * 与 service 交互的接口类
	 */
	private TalpicService	service;
	/**
	 * Called once at the end of each run that finishes without throwing, on the worker thread.
	 */
	private LoadMoreCallback callbak;
	
	public LoadMoreThread(Activity activity, TalpicService service, Constant.LoadMoreType type, LoadMoreCallback callbak) {
		this.mActivity = activity;
		this.service = service;
		this.loadType = type;
		this.callbak = callbak;
	}
	
	public Constant.LoadMoreType getItemType() {
		return loadType;
	}

	public void setService(TalpicService service) {
		this.service = service;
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

	public Long getStartTime() {
		return startTime;
	}

	public void setStartTime(Long startTime) {
		this.startTime = startTime;
	}

	public Integer getDirection() {
		return direction;
	}

	public void setDirection(Integer direction) {
		this.direction = direction;
	}

	public Integer getOffset() {
		return offset;
	}

	public void setOffset(Integer offset) {
		this.offset = offset;
	}

	public Integer getLimit() {
		return limit;
	}

	public void setLimit(Integer limit) {
		this.limit = limit;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public TalpicModel.TM_Geo_Info getGpsInfo() {
		return gpsInfo;
	}

	public void setGpsInfo(TalpicModel.TM_Geo_Info gpsInfo) {
		this.gpsInfo = gpsInfo;
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	@Override
	public void run() {
		// Stays null when loadType matches none of the branches, and the callback then receives
		// null.
		List<?> data = null;
		if(loadType == LoadMoreType.ITEM_TYPE_HOT){
			data = service.getItems(1, userId, tag, startTime, direction, offset, limit);
		}else if(loadType == LoadMoreType.ITEM_TYPE_TIME){
			data = service.getItems(2, userId, tag, startTime, direction, offset, limit);
		}else if(loadType == LoadMoreType.ITEM_TYPE_FOLLOW){
			data = service.getItems(3, userId, tag, startTime, direction, offset, limit);
		}else if(loadType == LoadMoreType.ITEM_TYPE_USER){
			data = service.getItems(2, userId, tag, startTime, direction, offset, limit);
		}else if(loadType == LoadMoreType.ITEM_TYPE_SEARCH){
			// Search queries use keyword, tag and gpsInfo and page by offset and limit, ignoring
			// startTime and direction.
			data = service.searchItems(keyword, tag, gpsInfo, offset, limit);
		}else if(loadType == LoadMoreType.USER_TYPE_FOLLOWER){
			// Follower and fan lists page by startTime and limit only.
			data = service.getUserFollowers(userId, startTime, limit);
		}else if(loadType == LoadMoreType.USER_TYPE_FANS){
			data = service.getUserFans(userId, startTime, limit);
		}else if(loadType == LoadMoreType.USER_TYPE_SEARCH){
			data = service.searchUser(keyword, gpsInfo, offset, limit);
		}else if(loadType == LoadMoreType.MESSAGE_PRIVATE){
			// Message queries go to the local DAO rather than the service; String.valueOf turns an
			// unset userId into the text "null".
			data = TalpicMessageDAOImpl.getInstance(mActivity).getLastChat(String.valueOf(userId), offset, limit);
		}else if(loadType == LoadMoreType.MESSAGE_NOTIFY){
			data = TalpicMessageDAOImpl.getInstance(mActivity).getMessages(String.valueOf(userId), 
					12, null, offset, limit);
		}else if(loadType == LoadMoreType.ITEM_COMMENT){
			data = service.getItemComments(itemId, startTime, direction, offset, limit);
		}
		// If any query throws, run ends before this line and the callback is never called.
		callbak.loadMoreDataCallback(data, loadType);
	}
	
	public interface LoadMoreCallback{
		public void loadMoreDataCallback(List<?> data, LoadMoreType loadType);
	}
}
