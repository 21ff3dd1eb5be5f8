/*
 * Shows three user lists in a ViewPager, one per tab: page 0 is filled from getUserFollowers, page
 * 1 from getUserFans, and page 2 from searchUser with the stored location. Service binding, tab
 * clicks and page swipes all end in the private getDataFromServer. That method moves the tab
 * highlight, cancels any running tasks and decides from the adapter slot whether to start a
 * GetDataTask. Each adapter slot holds either an Integer state marker or the downloaded List, and
 * onPostExecute replaces it. Page 2 first needs talpicGeoInfo; if that is missing, a GPS progress
 * dialog is shown, and dismissing it starts the task.
 */
package com.bravifen.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.bravifen.R;
import com.bravifen.adapter.FriendsViewPagerAdapter;
import com.bravifen.base.GpsMenuBaseActivityByBaidu;
import com.bravifen.model.protoBuf.TalpicModel.TM_Geo_Info;
import com.bravifen.model.protoBuf.TalpicModel.TM_User;
import com.bravifen.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

public class FriendsActivity extends GpsMenuBaseActivityByBaidu {
	
	private View followUsers;
	private View followIcon;
	private TextView followTxt;
	private View fansUsers;
	private View fansIcon;
	private TextView fansTxt;
	private View nearUsers;
	private View nearIcon;
	private TextView nearTxt;
	private View selectedSign;
	private ViewPager viewpager;
	private FriendsViewPagerAdapter viewPagerAdapter;
	
	private int currentPage = 0;
	private AsyncTask<Integer, Integer, List<TM_User>> followTask;
	private AsyncTask<Integer, Integer, List<TM_User>> fansTask;
	private AsyncTask<Integer, Integer, List<TM_User>> nearTask;
	private int COLOR_TALPICGREEN;
	private int COLOR_4D4D4D;

	private boolean reload;
	private ProgressDialog gpsDialog;
	private TM_Geo_Info talpicGeoInfo;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.friends);
		COLOR_TALPICGREEN = this.getResources().getColor(R.color.talpicGreen);
		COLOR_4D4D4D = this.getResources().getColor(R.color._4D4D4D);
		super.onCreate(savedInstanceState);
		
		if(global.getUser_2() == null) {
			finish();
		}
		viewpager = (ViewPager) findViewById(R.id.viewpager);
		// The adapter starts with one marker slot per page, so every page shows its loading state
		// until a task stores a result.
		viewPagerAdapter = new FriendsViewPagerAdapter(this, getDataList());
		viewpager.setAdapter(viewPagerAdapter);
		viewpager.setOnPageChangeListener(onPageChangeListener);

		followUsers = findViewById(R.id.followUsers);
		followIcon = findViewById(R.id.followIcon);
		followTxt = (TextView) findViewById(R.id.followTxt);
		fansUsers = findViewById(R.id.fansUsers);
		fansIcon = findViewById(R.id.fansIcon);
		fansTxt = (TextView) findViewById(R.id.fansTxt);
		nearUsers = findViewById(R.id.nearUsers);
		nearIcon = findViewById(R.id.nearIcon);
		nearTxt = (TextView) findViewById(R.id.nearTxt);
		selectedSign = findViewById(R.id.selectedSign);
		
		followUsers.setOnClickListener(this);
		fansUsers.setOnClickListener(this);
		nearUsers.setOnClickListener(this);
		
	}
	
	@Override
	protected boolean mustLogin() {
		return true;
	}
	
	/**
	 * Three slots, indexed by page number 0 to 2, each starting at marker 0.
	 */
	private List<Object> getDataList() {
		List<Object> list = new ArrayList<Object>();
		
		list.add(0); // 0: loading data
		list.add(0);
		list.add(0);	 
		return list;
	}
	
	@Override
	protected void bindServiceSuccess() {
		super.bindServiceSuccess();
		if(viewPagerAdapter != null) {
			viewPagerAdapter.setTalpicService(this.service);
		}
		getDataFromServer(this.currentPage);
	}
	
	@Override
	protected void onMainMenuInitOver() {
		setMenuEnable_Friends(false);
	}
	
	/**
	 * The reload flag makes the private overload download even if the slot already holds a list;
	 * it is cleared after one connected call.
	 */
	public void getDataFromServer(int curr, boolean reload) {
		this.reload = reload;
		getDataFromServer(curr);
	}
	
	public void setTalpicGeoInfo(TM_Geo_Info talpicGeoInfo) {
		this.talpicGeoInfo = talpicGeoInfo;
	}
	public TM_Geo_Info getTalpicGeoInfo() {
		return this.talpicGeoInfo;
	}
	
	@Override
	protected void getGpsSuccess(final TM_Geo_Info talpicGeoInfo) {
		this.talpicGeoInfo = talpicGeoInfo;
		gpsDialog.dismiss();
	}
	
	@Override
	protected void getGpsTimeout() {
		gpsDialog.dismiss();
		runOnUiThread(new Runnable() {
			public void run() {
				CommonUtil.toast(getApplicationContext(), R.string.get_gps_timeout);
			}
		});
	}

	
	private void getDataFromServer(final int curr) {
		
		setPageChanged(curr);
		
		// At most one list downloads at a time: any unfinished task for any page is cancelled with
		// interruption before a new one may start.
		if(followTask != null && followTask.getStatus() != Status.FINISHED) {
			followTask.cancel(true);
		}
		if(fansTask != null && fansTask.getStatus() != Status.FINISHED) {
			fansTask.cancel(true);
		}
		if(nearTask != null && nearTask.getStatus() != Status.FINISHED) {
			nearTask.cancel(true);
		}
		
		if(!isServerConnected()) {
			// Without a server connection, no task starts and the slot is set to marker 3.
			viewPagerAdapter.setPagerData(curr, 3);
			viewPagerAdapter.notifyDataSetChanged();
		}else {
			// Integer.MIN_VALUE means no download; any other value, or reload, starts a task
			// below.
			int toDownloadFlag = Integer.MIN_VALUE;
			Object obj;
			if(reload) {
				// On reload, page 2 is reset to loading only while it still holds a marker, so an
				// existing nearby list stays visible during the refresh.
				if(curr == 2) {
					obj = viewPagerAdapter.getPagerData(curr);
					if(obj instanceof Integer) {
						viewPagerAdapter.setPagerData(curr, 0);
						viewPagerAdapter.notifyDataSetChanged();
					}
				}else {
					viewPagerAdapter.setPagerData(curr, 0);
					viewPagerAdapter.notifyDataSetChanged();
				}
			}else {
				// Not a reload: a slot holding a List leaves the flag at MIN_VALUE, so cached
				// lists are not fetched again, and marker 2 also skips the download. For example,
				// slot 4 after a failed fetch gives flag 4, the slot is reset to 0 and a task
				// starts.
				obj = viewPagerAdapter.getPagerData(curr);
				if(obj instanceof Integer) {
					toDownloadFlag = ((Integer) obj).intValue();
					if(toDownloadFlag != 2) { // not download complete
						if(toDownloadFlag != 0) { // not loading data
							viewPagerAdapter.setPagerData(curr, 0);
							viewPagerAdapter.notifyDataSetChanged();
						}
					}else {
						toDownloadFlag = Integer.MIN_VALUE;
					}
				}
			}
			
			if(toDownloadFlag > Integer.MIN_VALUE || reload) {
				switch (curr) {
				case 0:
					followTask = new GetDataTask().execute(curr);
					break;
				case 1:
					fansTask = new GetDataTask().execute(curr);
					break;
				case 2:
					if(this.talpicGeoInfo == null) {
						// The dialog and its listener are created once and reused; the listener
						// captures curr, which is always 2 here.
						if(gpsDialog == null) {
							gpsDialog = ProgressDialog.show(
									FriendsActivity.this, 
									getString(R.string.gps_dialog_title), 
									getString(R.string.gps_dialog_message));
							gpsDialog.setCancelable(true);
							gpsDialog.setOnDismissListener(new OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									// 首先清除掉倒计时任务
									clearGpsTimeOutTask();
									// 执行后续任务
									nearTask = new GetDataTask().execute(curr);
									
								}
							});
						}
						// openGetGpsInfo reports back through getGpsSuccess or getGpsTimeout, and
						// both dismiss this dialog.
						if(this.talpicGeoInfo == null) {
							gpsDialog.show();
							// 获取GPS坐标
							openGetGpsInfo(false);
						}
					}else {
						nearTask = new GetDataTask().execute(curr);	
					}
					break;
				default:
					break;
				}
			}
			
			if(reload) {
				reload = false;
			}
		}
	}
	
	/**
	 * Last x offset of selectedSign, relative to its layout position, from the previous animation.
	 * 0 means not yet measured, and the follow tab's offset is then used, matching currentPage's
	 * initial 0.
	 */
	private int start = 0;
	/**
	 * Does nothing when the page is unchanged. Otherwise it greens the selected tab, greys the
	 * other two and slides selectedSign from start to that tab's offset.
	 */
	private void setPageChanged(int whichSelected) {
		if(currentPage != whichSelected) {
			currentPage = whichSelected;
			int end = 0;
			if(start == 0) {
				start = followUsers.getLeft() - selectedSign.getLeft();
			}
			if(whichSelected == 0) {
				followTxt.setTextColor(COLOR_TALPICGREEN);
				followIcon.setBackgroundResource(R.drawable.icon_social_follow_green);
				end = followUsers.getLeft() - selectedSign.getLeft();
			}else {
				followTxt.setTextColor(COLOR_4D4D4D);
				followIcon.setBackgroundResource(R.drawable.icon_social_follow);
			}
			
			if(whichSelected == 1) {
				fansTxt.setTextColor(COLOR_TALPICGREEN);
				fansIcon.setBackgroundResource(R.drawable.icon_social_fans_green);
				end = fansUsers.getLeft() - selectedSign.getLeft();
			}else {
				fansTxt.setTextColor(COLOR_4D4D4D);
				fansIcon.setBackgroundResource(R.drawable.icon_social_fans);
			}
			
			if(whichSelected == 2) {
				nearTxt.setTextColor(COLOR_TALPICGREEN);
				nearIcon.setBackgroundResource(R.drawable.icon_social_near_green);
				end = nearUsers.getLeft() - selectedSign.getLeft();
			}else {
				nearTxt.setTextColor(COLOR_4D4D4D);
				nearIcon.setBackgroundResource(R.drawable.icon_social_near);
			}
			
			if(start != end) {
				// Because of fill-after, the sign stays at end, and start is set to end so the
				// next slide begins there. For example, going from fans to near animates from
				// fansUsers.getLeft() minus selectedSign.getLeft() to nearUsers.getLeft() minus
				// selectedSign.getLeft().
				TranslateAnimation tAnim = new TranslateAnimation(start, end, 0, 0);
				start = end;
				tAnim.setDuration(200);
				tAnim.setFillAfter(true);
				selectedSign.clearAnimation();
				selectedSign.startAnimation(tAnim);
			}
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		// Tab clicks only move the pager; loading happens in onPageSelected.
		case R.id.followUsers:
			viewpager.setCurrentItem(0);
			break;
		case R.id.fansUsers:
			viewpager.setCurrentItem(1);
			break;
		case R.id.nearUsers:
			viewpager.setCurrentItem(2);
			break;
		}
	}
	
	private OnPageChangeListener onPageChangeListener = new OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int which) {
			
			// Shows the bottom menu and cancels its pending automatic show before loading the
			// selected page.
			showOrHideBottoMenuGroup(true);
			cancleAutoShowBottomMenuGroup();
			
			getDataFromServer(which);
			
		}
		
	};
	
	@Override
	protected void goBack() {
		super.goBack();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}
	
	private class GetDataTask extends AsyncTask<Integer, Integer, List<TM_User>> {

		/**
		 * Set in doInBackground and read in onPostExecute, to find which adapter slot receives the
		 * result.
		 */
		private int position;
		
		@Override
		protected List<TM_User> doInBackground(Integer... curr) {
			// Stays null when the server is disconnected or the position is outside 0 to 2.
			List<TM_User> tempList = null;
			if(isServerConnected()) {
				position = curr[0];
				switch (position) {
				case 0:
					tempList = service.getUserFollowers(global.getUser_2().getFUid(), null, null);
					break;
				case 1:
					tempList = service.getUserFans(global.getUser_2().getFUid(), null, null);
					break;
				case 2:
					if(talpicGeoInfo != null) {
						tempList = service.searchUser(null, talpicGeoInfo, null, null);
					}else {
						tempList = new ArrayList<TM_User>();
					}
					break;
				default:
					break;
				}
			}
			return tempList;
		}

		@Override
		protected void onPostExecute(List<TM_User> result) {
			// A null result becomes marker 4, an empty list becomes marker 2, and a non-empty list
			// is stored directly.
			Object o = result;
			if(o == null) {
				o = 4;
			}else if(result.isEmpty()) {
				o = 2;
			}
			if(o instanceof List) {
				viewPagerAdapter.setPagerData(position, o);
				viewPagerAdapter.notifyDataSetChanged();
			}else {
				// A marker only replaces another marker. If the slot already holds a list, that
				// list is kept and a refresh-failed toast is shown instead, even for an empty
				// result.
				Object obj = viewPagerAdapter.getPagerData(position);
				if(obj instanceof Integer) { // 列表没有数据的情况
					viewPagerAdapter.setPagerData(position, o);
					viewPagerAdapter.notifyDataSetChanged();
				}else { // 列表中有数据的情况
					CommonUtil.toast(FriendsActivity.this, R.string.refresh_failed);
				}
			}
		}
	}
}
