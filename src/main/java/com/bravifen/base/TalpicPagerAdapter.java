/*
 * Base for view pagers whose pages come from one data object of type T held by the adapter;
 * subclasses read and replace per-page data through getPagerData and setPagerData.
 */
package com.bravifen.base;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import com.bravifen.service.TalpicService;

public abstract class TalpicPagerAdapter<T> extends PagerAdapter {
	protected TalpicService mTalpicService;
	protected Activity mActivity;
	protected LayoutInflater mInflater;
	protected T dataList;
	
	/**
	 * The inflater is built once from the activity, for subclasses to inflate their pages.
	 */
	public TalpicPagerAdapter(Activity mActivity, T talpicItems){
		this.mActivity = mActivity;
		this.mInflater = LayoutInflater.from(this.mActivity);
		this.dataList = talpicItems; 
	}
	
	/**
	 * called service for loading or content adding.
	 * @param service
	 */
	public void setTalpicService(TalpicService service){
		this.mTalpicService = service;
	}
	
	public void setDataList(T data){
		this.dataList = data;
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		// Each page is its own key, so instantiateItem must return the page view itself.
		return arg0 == arg1;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
		// Returning POSITION_NONE for every object makes the pager recreate all pages on
		// notifyDataSetChanged, so new data shows even at unchanged positions.
		return POSITION_NONE;
	}

	/**
	 * get read resource string.
	 * @param id string.xml
	 * @return
	 */
	protected String getString(int id){
		// Returns null instead of throwing when no activity is set.
		return mActivity!=null?mActivity.getString(id):null;
	}
	
	public abstract Object  getPagerData(int position);
	
	public abstract void setPagerData(int position, Object data);
}
