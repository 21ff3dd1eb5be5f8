package com.bravifen.base;

import android.app.Activity;
import android.widget.BaseAdapter;

import com.bravifen.service.TalpicService;

import java.util.List;

/**
 * Holds the service and the activity. getString returns null when there is no activity.
 */
public abstract class TalpicBaseAdapter extends BaseAdapter {
	protected TalpicService service;
	protected Activity mActivity;
	
	public abstract void setList(List<?> list);
	
	public abstract void addList(List<?> list);
	
	public abstract Object  getList();
	
	/**
	 * called service for loading or content adding.
	 * @param service
	 */
	public void setTalpicService(TalpicService service){
		this.service = service;
	}
	
	/**
	 * get read resource string.
	 * @param id string.xml
	 * @return
	 */
	protected String getString(int id){
		return mActivity!=null?mActivity.getString(id):null;
	}
}
