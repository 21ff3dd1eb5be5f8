/*
 * Lets a logged-in user pick one user from two ViewPager pages: page 0 is filled by
 * getUserFollowers and page 1 by getUserFans, both for the logged-in user's id. Each page slot in
 * ChooseFriendViewPagerAdapter holds an Integer state code or a user list. getDataFromServer reads
 * that slot to decide whether to start a GetDataTask, whose onPostExecute writes the result back.
 * Loading begins when bindServiceSuccess passes the service to the adapter and repeats on each
 * page selection. goBackWithResult hands the chosen user back to the caller with RESULT_OK.
 */
package com.bravifen.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.bravifen.R;
import com.bravifen.adapter.ChooseFriendViewPagerAdapter;
import com.bravifen.base.BaseActivity;
import com.bravifen.model.protoBuf.TalpicModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择一个好友时的显示选择好友的活动
 */
public class ChooseFriendActivity extends BaseActivity implements
		View.OnClickListener {
	
	/**
	 * Extra key under which goBackWithResult stores the chosen TM_User in the result intent.
	 */
	public static final String CHOOSE_USER_INFO="CHOOSE_USER_INFO";
	
	private int COLOR_TALPICGREEN;
	private int COLOR_4D4D4D;

	private View followUsers;
	private View followIcon;
	private TextView followTxt;
	private View fansUsers;
	private View fansIcon;
	private TextView fansTxt;
	private View selectedSign;
	
	private ViewPager viewpager;
	private ChooseFriendViewPagerAdapter viewPagerAdapter;
	
	/**
	 * Kept so getDataFromServer can cancel an unfinished request for either page before starting
	 * another.
	 */
	private AsyncTask<Integer, Integer, List<TalpicModel.TM_User>> followTask;//关注
	private AsyncTask<Integer, Integer, List<TalpicModel.TM_User>> fansTask;//粉丝
	
	private boolean reload=false;
	/**
	 * The launching intent is kept and reused as the result intent in goBackWithResult.
	 */
	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.choose_friend);
		// The colours are resolved before super.onCreate, so they are ready before any tab switch.
		COLOR_TALPICGREEN = getResources().getColor(R.color.talpicGreen);
		COLOR_4D4D4D = getResources().getColor(R.color._4D4D4D);
		super.onCreate(savedInstanceState);
		intent=getIntent();
		// finish only schedules closing, so the rest of onCreate still runs; mustLogin also
		// returns true.
		if (global.getUser_2() == null) {
			finish();// 没登录，不允许看到此界面
		}
		
		viewpager=(ViewPager)findViewById(R.id.viewpager);
		viewPagerAdapter=new ChooseFriendViewPagerAdapter(this, getDataList());
		viewpager.setAdapter(viewPagerAdapter);
		viewpager.setOnPageChangeListener(onPageChangeListener);

		followUsers = findViewById(R.id.followUsers);
		followIcon = findViewById(R.id.followIcon);
		followTxt = (TextView) findViewById(R.id.followTxt);
		fansUsers = findViewById(R.id.fansUsers);
		fansIcon = findViewById(R.id.fansIcon);
		fansTxt = (TextView) findViewById(R.id.fansTxt);
		selectedSign = findViewById(R.id.selectedSign);

		followUsers.setOnClickListener(this);
		fansUsers.setOnClickListener(this);
	}
	
	@Override
	protected boolean mustLogin() {
		/** 必须先登录 */
		return true;
	}


	/**
	 * 初始加载时执行
	 * @return	两页的初始状态
	 */
	private List<Object> getDataList()
	{
		// Both pages start at code 0, the loading state, so the first load of each page sends a
		// request.
		List<Object> list=new ArrayList<Object>();
		list.add(0);
		list.add(0);
		return list;
	}
	
	@Override
	protected void bindServiceSuccess() {
		super.bindServiceSuccess();
		if (viewPagerAdapter!=null) {
			// The adapter gets the service before the first load; currentPage is 0, so the follow
			// page loads first.
			viewPagerAdapter.setTalpicService(service);
		}
		
		getDataFromServer(currentPage);
	}
	
	private ViewPager.OnPageChangeListener onPageChangeListener=new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int arg0) {
			getDataFromServer(arg0);
		}
		
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}
		
		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}
	};
	
	/**当前页*/
	private int currentPage=0;
	/**
	 * 从服务器获取数据
	 * @param position
	 * @param reload 是否强制重新加载
	 */
	public void getDataFromServer(int position, boolean reload) {
		this.reload = reload;
		getDataFromServer(position);
	}

	/**
	 * 默认是非强制加载
	 * 如果需要强制请求服务器，用 getDataFromServer(int, boolean)
	 * @param position
	 */
	private void getDataFromServer(int position) {
		setPageChanged(position);
		if (followTask != null && followTask.getStatus() != AsyncTask.Status.FINISHED) {
			followTask.cancel(true);
		}
		// A cancelled AsyncTask skips onPostExecute, so a stale result never overwrites the page
		// being shown.
		if (fansTask != null && fansTask.getStatus() != AsyncTask.Status.FINISHED) {
			fansTask.cancel(true);
		}
		if (!isServerConnected()) {
			// With no connection the page is set to code 3 and nothing is requested.
			viewPagerAdapter.setPagerData(position, 3);
			viewPagerAdapter.notifyDataSetChanged();
		} else {
			int nMaxId = Integer.MIN_VALUE;
			if (reload) {
				viewPagerAdapter.setPagerData(position, 0);
				viewPagerAdapter.notifyDataSetChanged();
			} else {
				// Slot decision: a list means no request; 0 requests; 2, written after an empty
				// result, means no request; any other code, such as 3 or 4, is reset to 0 and
				// requests. Example: the fans page holds 4 after a failed call; selecting it shows
				// loading again and starts fansTask.
				Object pagerData = viewPagerAdapter.getPagerData(position);
				if (pagerData instanceof Integer) {
					nMaxId = ((Integer) pagerData).intValue();
					if (nMaxId == 2) {
						nMaxId = Integer.MIN_VALUE;
					} else if (nMaxId != 0) {
						// 置为加载中的状态
						viewPagerAdapter.setPagerData(position, 0);
						viewPagerAdapter.notifyDataSetChanged();
					}
				}
			}
			if (nMaxId > Integer.MIN_VALUE || reload) {
				switch (position) {
				case 0://关注
					followTask = new GetDataTask().execute(position);
					break;
				case 1://粉丝
					fansTask = new GetDataTask().execute(position);
					break;
				default:
					break;
				}
			}
			// Clearing here limits a forced reload to one call.
			if (reload)
				this.reload = false;
		}
	}
	
	/**选中标记动画的起始偏移*/
	private int start=0;
	/**
	 * 设置当前选中的是关注还是粉丝
	 * @param position
	 */
	private void setPageChanged(int position) {
		
		// Returns early when unchanged; since currentPage starts at 0, the first load of page 0
		// leaves the tabs as laid out.
		if(currentPage==position)
			return ;
		currentPage=position;
		
		if(start==0){
			start=followUsers.getLeft()-selectedSign.getLeft();
		}
		int end=0;
		// The selected tab gets COLOR_TALPICGREEN and the green icon variant; the other tab gets
		// COLOR_4D4D4D and the plain icon.
		if(position==0){
			followTxt.setTextColor(COLOR_TALPICGREEN);
			followIcon.setBackgroundResource(R.drawable.icon_social_follow_green);
			end=followUsers.getLeft()-selectedSign.getLeft();
		}
		else
		{
			followTxt.setTextColor(COLOR_4D4D4D);
			followIcon.setBackgroundResource(R.drawable.icon_social_follow);
		}
		if(position==1){
			fansTxt.setTextColor(COLOR_TALPICGREEN);
			fansIcon.setBackgroundResource(R.drawable.icon_social_fans_green);
			end=fansUsers.getLeft()-selectedSign.getLeft();
		}
		else{
			fansTxt.setTextColor(COLOR_4D4D4D);
			fansIcon.setBackgroundResource(R.drawable.icon_social_fans);
		}
		
		// Slides the marker from the previous offset to the selected tab's offset over 200 ms;
		// fillAfter keeps it in place and start is updated so the next slide begins there.
		if(start!=end){
			TranslateAnimation animation=new TranslateAnimation(start, end, 0,0);
			start=end;
			animation.setDuration(200);
			animation.setFillAfter(true);
			selectedSign.clearAnimation();
			selectedSign.startAnimation(animation);
		}
	}
	
	private class GetDataTask extends AsyncTask<Integer, Integer, List<TalpicModel.TM_User>>
	{
		
		private int position;
		
		@Override
		protected List<TalpicModel.TM_User> doInBackground(Integer... params) {
			List<TalpicModel.TM_User> tempList = null;
			// Position is read before the login check, so onPostExecute writes to the requested
			// page even when no call is made.
			position = params[0];
			if (global.getUser_2() == null) {
				finish();// 没登录，不允许看到此界面
			} else if (isServerConnected()) {
				switch (position) {
				case 0:
					// Page 0 calls getUserFollowers and page 1 calls getUserFans, both keyed by
					// the logged-in user's FUid.
					tempList = service.getUserFollowers(global.getUser_2().getFUid(), null, null);
					break;
				case 1:
					tempList = service.getUserFans(global.getUser_2().getFUid(), null, null);
					break;
				default:
					break;
				}
			}
			return tempList;
		}

		@Override
		protected void onPostExecute(List<TalpicModel.TM_User> result) {
			Object data;
			// A null result becomes code 4, an empty list becomes 2, and a non-empty list is
			// stored as is.
			if (result == null) {
				data = 4;
			} else if (result.isEmpty()) {
				data = 2;
			} else {
				data = result;
			}
			viewPagerAdapter.setPagerData(position, data);
			viewPagerAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.followUsers:// 关注
			viewpager.setCurrentItem(0);
			break;
		case R.id.fansUsers:// 粉丝
			viewpager.setCurrentItem(1);
			break;
		case R.id.nearUsers:// 附近
			viewpager.setCurrentItem(2);
			break;
		}
	}

	@Override
	protected void goBack() {
		super.goBack();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}
	
	/**
	 * 带着选中的用户返回
	 */
	public void goBackWithResult(TalpicModel.TM_User user) {
		// The chosen user is put into the launching intent and returned with RESULT_OK; goBack
		// then closes with the reverse slide.
		intent.putExtra(CHOOSE_USER_INFO,user);
		setResult(RESULT_OK, intent);
		goBack();
	}
}
