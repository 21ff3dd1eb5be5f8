/*
 * Shows the signed-in user's own items in a pull-to-refresh list, with a count of works above it.
 * onCreate closes the screen if global has no user; otherwise it only wires the views, adapter and
 * listeners. Loading starts once the base class reports the service bound: bindServiceSuccess puts
 * a loading view in tipLayout and runs GetDataTask. The task fetches statistics and items off the
 * main thread, posts the count to the views, and onPostExecute either fills the adapter or shows a
 * retry or no-data view. A pull gesture and the retry button rerun the same task through
 * startGetData.
 */
package com.bravifen.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bravifen.R;
import com.bravifen.adapter.MyWorkListViewAdapter;
import com.bravifen.base.MenuBaseActivity;
import com.bravifen.model.protoBuf.TalpicC2S_User;
import com.bravifen.model.protoBuf.TalpicModel;
import com.bravifen.util.CommonUtil;
import com.bravifen.util.Constant;
import com.bravifen.widget.pulltorefresh.PullToRefreshBase;
import com.bravifen.widget.pulltorefresh.PullToRefreshListView;

import java.util.List;

public class MyWorksActivity extends MenuBaseActivity{
	
	private TextView userNickName;
	private MyWorkListViewAdapter listViewAdapter;
	private PullToRefreshListView pullListView;
	private View myWorkNumberLayout;
	private View workListLine;
	private TextView myWorkNumber;
	
	/**
	 * Holds whichever status view is showing: loadView while fetching, reTryView after an empty or
	 * failed fetch with nothing listed, and no view once items arrive.
	 */
	private ViewGroup tipLayout;
	private View loadView;
	private View reTryView;
	/**
	 * Set only by a pull gesture, so that onPostExecute knows to end the pull indicator; it is
	 * cleared again there.
	 */
	private boolean pullToRefresh = false;
	
	/**
	 * The most recently started fetch, kept so that startGetData can cancel it before starting
	 * another.
	 */
	private AsyncTask<Object, Integer, List<TalpicModel.TM_Item_Info>> task;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.my_works);
		super.onCreate(savedInstanceState);
		// Without a user there is no uid for the adapter or the fetch, so the screen closes before
		// any view is touched.
		if(global.getUser_2() == null){
			finish();
			return;
		}
		userNickName = (TextView) findViewById(R.id.userNickName);
		pullListView = (PullToRefreshListView) findViewById(R.id.pullListView);
		myWorkNumberLayout = findViewById(R.id.myWorkNumberLayout);
		workListLine = findViewById(R.id.workListLine);
		myWorkNumber = (TextView) findViewById(R.id.myWorkNumber);
		
		tipLayout = (ViewGroup) findViewById(R.id.tipLayout);
		tipLayout.setVisibility(View.VISIBLE);
		loadView = getLayoutInflater().inflate(R.layout.viewpager_loading, null);
		
		// The count row and its divider stay hidden until a statistics request succeeds in
		// GetDataTask.
		myWorkNumberLayout.setVisibility(View.GONE);
		workListLine.setVisibility(View.GONE);
		
		userNickName.setText(global.getUser_2().getFName());
		
		ListView listView = pullListView.getRefreshableView();
		
		// The adapter starts with no list; onPostExecute supplies one after the first successful
		// fetch.
		listViewAdapter = new MyWorkListViewAdapter(this, null);
		listViewAdapter.setItemType(Constant.LoadMoreType.ITEM_TYPE_USER);
		listViewAdapter.setUserId(global.getUser_2().getFUid());
		
		listViewAdapter.setAbsListView(listView);
		listView.setAdapter(listViewAdapter);
		listView.setOnItemClickListener(itemClickListener);
		pullListView.setOnRefreshListener(onRefreshListener);
	}
	
	@Override
	protected boolean mustLogin() {
		return true;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (CommonUtil.touchLeft2Right(ev)) {
			goBack();
			return true;
		} else {
			return super.dispatchTouchEvent(ev);
		}
	}
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if(parent instanceof ListView){
				ListView lstView = (ListView)parent;
				// Click positions include list header views, so they are shifted to adapter
				// indexes. For example, with one header, position 3 maps to item 2.
				position = position - lstView.getHeaderViewsCount();
			}
			TalpicModel.TM_Item_Info itemInfo = listViewAdapter.getItem(position);
			CommonUtil.gotoItemDetail(MyWorksActivity.this, itemInfo);
		}
	};
	
	private PullToRefreshBase.OnRefreshListener onRefreshListener = new PullToRefreshBase.OnRefreshListener(){


		@Override
		public void onRefresh() {
			pullToRefresh = true;
			startGetData();
		}
		
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results for request code 2 are handled. The returned item replaces the adapter
		// entry at the returned index, and a missing index (-1) leaves the list unchanged.
		if(resultCode == RESULT_OK && requestCode == 2){
			TalpicModel.TM_Item_Info itemInfo = (TalpicModel.TM_Item_Info)data.getSerializableExtra("INTENT_ITEM_INFO");
			int index = data.getIntExtra("INTENT_ITEM_INFO_INDEX", -1);
			if(index >= 0){
				listViewAdapter.setItem(index, itemInfo);
				listViewAdapter.notifyDataSetChanged(true);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void bindServiceSuccess() {
		super.bindServiceSuccess();
		// The adapter is given the service before the first fetch. Loading waits for this callback
		// because GetDataTask calls service.
		if(listViewAdapter != null){
			listViewAdapter.setTalpicService(service);
		}
		
		getDataFromServer();
	}
	
	@Override
	protected void onMainMenuInitOver() {
		// Runs once the menu is ready and disables the menu entry named for this screen.
		setMenuEnable_MyWorks(false);
	}
	
	@Override
	protected void goBack() {
		super.goBack();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}
	
	private void startGetData(){
		// An unfinished fetch is cancelled so two tasks cannot both deliver results. A cancelled
		// AsyncTask does not get onPostExecute.
		if(task != null && task.getStatus() != AsyncTask.Status.FINISHED){
			task.cancel(true);
		}
		task = new GetDataTask().execute();
	}
	
	private void getDataFromServer(){
		// Swaps any retry view for the loading view before fetching. onPostExecute clears
		// tipLayout again whatever the outcome.
		tipLayout.removeView(reTryView);
		tipLayout.addView(loadView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		startGetData();
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		// The retry button gets this activity as its listener in onPostExecute.
		case R.id.retry:
			getDataFromServer();
			break;

		default:
			break;
		}
	}
	
	private class GetDataTask extends AsyncTask<Object, Integer, List<TalpicModel.TM_Item_Info>>{
		
		@Override
		protected List<TalpicModel.TM_Item_Info> doInBackground(Object... params) {
			
			// Statistics and items are each requested only while connected, and the connection is
			// checked again before the item request.
			if(isServerConnected()){
				TalpicC2S_User.TCA_GetUserStatistics resp = service.getUserStatistics(global.getUser_2().getFUid());
				// Only the first statistic entry is used, and only when the call succeeds with a
				// non-empty list.
				if(resp != null && resp.getFCode() == TalpicModel.TM_Result_Code.SUCCESS && resp.getFStatisticList().size() > 0){
					final TalpicC2S_User.TCA_GetUserStatistics.UserStatistic userStatistic = resp.getFStatisticList().get(0);
					// View changes are posted to handler because doInBackground runs off the main
					// thread.
					handler.post(new Runnable() {
						@Override
						public void run() {
							myWorkNumber.setText(String.valueOf(userStatistic.getFWorks()));
							myWorkNumberLayout.setVisibility(View.VISIBLE);
							workListLine.setVisibility(View.VISIBLE);
						}
					});
				}
			}
			
			List<TalpicModel.TM_Item_Info> tempList = null;
			if(isServerConnected()){
				tempList = service.getItems(2, global.getUser_2().getFUid(), null, null, null, null, null);
			}
			// Null means not connected or a failed call; onPostExecute treats null as failure and
			// an empty list as no data.
			return tempList;
		}
		
		@Override
		protected void onPostExecute(List<TalpicModel.TM_Item_Info> result) {
			// A failed or empty fetch adds a retry view only if the adapter holds nothing yet. A
			// failed refresh therefore keeps the old list showing.
			if(result == null || result.isEmpty()){
				
				tipLayout.removeAllViews();
				
				List<?> list = listViewAdapter.getList();
				if(reTryView == null){
					reTryView = getLayoutInflater().inflate(R.layout.viewpager_nodata, null);
					reTryView.findViewById(R.id.retry).setOnClickListener(MyWorksActivity.this);
				}
				// The text follows the cause: null shows the failed message with a retry button,
				// and an empty result shows no data with a refresh button.
				if(list == null || list.isEmpty()){
					if(result == null){
						((TextView)reTryView.findViewById(R.id.showTxt)).setText(R.string.get_data_failed);
						((Button) reTryView.findViewById(R.id.retry)).setText(R.string.retry);
					}else if(result.isEmpty()){
						((TextView)reTryView.findViewById(R.id.showTxt)).setText(R.string.no_data);
						((Button) reTryView.findViewById(R.id.retry)).setText(R.string.refresh);
					}
					tipLayout.addView(reTryView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				}
			}else{
				tipLayout.removeAllViews();
				
				listViewAdapter.setList(result);
				listViewAdapter.notifyDataSetChanged();
			}
			
			// This runs on every outcome, so a pull indicator always ends once its fetch
			// completes.
			if(pullToRefresh){
				pullListView.onRefreshComplete();
				pullToRefresh = false;
			}
		}
		
	}

}
