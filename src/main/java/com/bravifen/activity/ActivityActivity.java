/*
 * Shows items for one tag, or for all tags when none is passed, in a two-page ViewPager: page 0
 * holds the hot list and page 1 the newest list. Each page's slot in SquareViewPagerAdapter holds
 * either an Integer state code or the fetched item list. getDataFromServer reads that slot to
 * decide whether to start a GetDataTask, and the task's onPostExecute writes the result or a new
 * code back. Loading starts when bindServiceSuccess hands the service to the adapter, and again on
 * each page selection, while setPageChanged keeps the tab colours and the sliding selectedSign
 * marker in step with currentPage.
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
import com.bravifen.adapter.SquareViewPagerAdapter;
import com.bravifen.base.MenuBaseActivity;
import com.bravifen.model.protoBuf.TalpicC2S_Item;
import com.bravifen.model.protoBuf.TalpicModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ActivityActivity extends MenuBaseActivity{
	
	/**启动ActivityActivity的意图的额外数据的key，类型为ItemTag */
	public static final String INTENT_ACTIVITY_INFO="INTENT_ACTIVITY_INFO";
	/**
	 * Both colours are read from resources in onCreate; setPageChanged gives the selected tab
	 * COLOR_TALPICORANGE and the other tab COLOR_4D4D4D.
	 */
	private int COLOR_TALPICORANGE;
	private int COLOR_4D4D4D;
	
	private ViewPager viewpager;
	private TextView showActivityTxt;
	private TextView hotTxt;
	private TextView newTxt;
	private View selectedSign;
	
	private SquareViewPagerAdapter pagerAdapter;
	/**
	 * Both running tasks are kept so getDataFromServer can cancel an unfinished request before
	 * starting a new one.
	 */
	private AsyncTask<Integer, Integer, List<TalpicModel.TM_Item_Info>> hotTask;
	private AsyncTask<Integer, Integer, List<TalpicModel.TM_Item_Info>> newestTask;
	
	/**
	 * Read from the launching intent; when it is null, getTagId returns -1 and requests go out
	 * with no tag id.
	 */
	private TalpicC2S_Item.TCA_GetTagList.ItemTag itemTag;
	/**
	 * Set by the public getDataFromServer overload to force a request even when the page already
	 * holds data; cleared again once a connected load has been handled.
	 */
	private boolean reload=false;


	/**当前页的索引*/
	private int currentPage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity);
		super.onCreate(savedInstanceState);
		viewpager=(ViewPager)findViewById(R.id.viewpager);
		showActivityTxt=(TextView)findViewById(R.id.showActivityTxt);
		hotTxt=(TextView)findViewById(R.id.hotTxt);
		newTxt=(TextView)findViewById(R.id.newTxt);
		selectedSign=findViewById(R.id.selectedSign);

		hotTxt.setOnClickListener(this);
		newTxt.setOnClickListener(this);
		
		// A limit of 3 pages on each side is more than two pages need, so both pages stay built
		// while switching.
		viewpager.setOffscreenPageLimit(3);
		viewpager.setOnPageChangeListener(onPageChangelistener);
		pagerAdapter=new SquareViewPagerAdapter(this, getDataList());
		viewpager.setAdapter(pagerAdapter);
		
		COLOR_TALPICORANGE=getResources().getColor(R.color.talpicOrage);
		COLOR_4D4D4D=getResources().getColor(R.color._4D4D4D);
		
		itemTag=(TalpicC2S_Item.TCA_GetTagList.ItemTag) getIntent().getSerializableExtra(INTENT_ACTIVITY_INFO);
		
		// 设置顶部显示的活动名称
		if (itemTag != null) {
			String actName = itemTag.getFNameEn();
			// The Chinese name is used when the default locale's language starts with "zh", for
			// example zh-CN; the English name is used otherwise.
			if (Locale.getDefault().getLanguage().startsWith("zh")) {
				actName = itemTag.getFNameCn();
			}
			showActivityTxt.setText(actName);
		} else {
			showActivityTxt.setText(R.string.all);
		}
	}
	
	@Override
	protected void onMainMenuInitOver() {
		super.onMainMenuInitOver();
		// 禁用活动菜单项
		setMenuEnable_Activities(false);
	}
	
	private ViewPager.OnPageChangeListener onPageChangelistener=new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int arg0) {
			// Any audio the adapter is playing stops before the switch, the bottom menu group is
			// shown and its automatic showing cancelled, then the newly selected page is loaded.
			pagerAdapter.stopAduio();
			showOrHideBottoMenuGroup(true);
			cancleAutoShowBottomMenuGroup();
			getDataFromServer(arg0);
		}
		
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}
		
		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}
	};
	
	@Override
	protected void onPublishItem(String photoPath) {
		Intent i=new Intent(ActivityActivity.this, PublishStepActivity.class);
		i.putExtra("PUBLISH_ITEM_PICTURE", photoPath);
		// With a tag, the tag id goes along as a one-element list next to the photo path.
		if (itemTag != null) {
			ArrayList<Integer>  itemTagList=new ArrayList<Integer>(1);
			itemTagList.add(itemTag.getFId());
			i.putExtra("PUBLISH_ITEM_TAG_LIST",itemTagList);
		}
		startActivity(i);
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}

	
	@Override
	protected void onStop() {
		super.onStop();
		
		pagerAdapter.stopAduio();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void bindServiceSuccess() {
		super.bindServiceSuccess();
		// The adapter gets the service before the first load; currentPage is still 0 here, so the
		// hot page loads first.
		if (pagerAdapter!=null) {
			pagerAdapter.setTalpicService(service);
		}
		
		getDataFromServer(currentPage);
	}
	
	/**
	 * 初始加载时执行
	 * @return	两页的初始状态
	 */
	private List<Object> getDataList()
	{
		List<Object> list=new ArrayList<Object>();
		// Both pages start at code 0, the loading state, so the first getDataFromServer call for
		// each page starts a request.
		list.add(0);
		list.add(0);
		return list;
	}

	/**
	 * 取话题Id
	 * @return 话题Id，没有话题时为-1
	 */
	public int getTagId() {
		// -1 marks "no tag"; GetDataTask turns it into a null tag id.
		int ret = -1;
		if (this.itemTag != null) {
			ret = this.itemTag.getFId();
		}
		return ret;
	}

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
		// A cancelled AsyncTask does not run onPostExecute, so only the latest request can write
		// into the adapter.
		if (newestTask != null && newestTask.getStatus() != AsyncTask.Status.FINISHED) {
			newestTask.cancel(true);
		}
		if (hotTask != null && hotTask.getStatus() != AsyncTask.Status.FINISHED) {
			hotTask.cancel(true);
		}
		if (!isServerConnected()) {
			// With no connection the page gets code 3 and no request is made.
			pagerAdapter.setPagerData(position, 3);
			pagerAdapter.notifyDataSetChanged();
		} else {
			int nMaxId = Integer.MIN_VALUE;
			if (reload) {
				pagerAdapter.setPagerData(position, 0);
				pagerAdapter.notifyDataSetChanged();
			} else {
				// Slot decision: a list means no request; 0 requests; 2, written after an empty
				// result, means no request; 1 requests only when getUser_2 is not null; any other
				// code, such as 3 or 4, is reset to 0 and requests. Example: page 1 holds 4 after
				// a failed call; selecting it sets 0, shows loading and starts newestTask.
				Object pagerData = pagerAdapter.getPagerData(position);
				if (pagerData instanceof Integer) {
					nMaxId = ((Integer) pagerData).intValue();
					if (nMaxId == 2) {
						nMaxId = Integer.MIN_VALUE;
					} else if (nMaxId == 1) {
						if (global.getUser_2() == null)
							nMaxId = Integer.MIN_VALUE;
					} else if (nMaxId != 0) {
						// 置为加载中的状态
						pagerAdapter.setPagerData(position, 0);
						pagerAdapter.notifyDataSetChanged();
					}
				}
			}
			// nMaxId rises above Integer.MIN_VALUE only when the slot held a code chosen for a new
			// request; reload forces one regardless.
			if (nMaxId > Integer.MIN_VALUE || reload) {
				switch (position) {
				case 0:
					hotTask = new GetDataTask().execute(position);
					break;
				case 1:
					newestTask = new GetDataTask().execute(position);
					break;

				default:
					break;
				}
			}
			// Clearing here makes a forced reload apply to a single call.
			if (reload)
				this.reload = false;
		}
	}
	
	/**选中标记动画的起始偏移*/
	private int start=0;
	/**
	 * 设置当前选中的是热门还是最新
	 * @param position
	 */
	private void setPageChanged(int position) {
		// Returns early when the page is unchanged; since currentPage starts at 0, loading page 0
		// first leaves the tabs as laid out.
		if(currentPage==position)
			return ;
		currentPage=position;
		
		// The marker's starting offset is taken once, relative to the hot tab, on the first real
		// switch.
		if(start==0){
			start=hotTxt.getLeft()-selectedSign.getLeft();
		}
		int end=0;
		if(position==0){
			hotTxt.setTextColor(COLOR_TALPICORANGE);
			end=hotTxt.getLeft()-selectedSign.getLeft();
		}
		else
		{
			hotTxt.setTextColor(COLOR_4D4D4D);
		}
		if(position==1){
			newTxt.setTextColor(COLOR_TALPICORANGE);
			end=newTxt.getLeft()-selectedSign.getLeft();
		}
		else{
			newTxt.setTextColor(COLOR_4D4D4D);
		}
		
		if(start!=end){
			// Example: hotTxt left 40, newTxt left 200, marker left 40 gives start 0 and end 160,
			// so switching to page 1 slides the marker 0→160 over 200 ms; fillAfter keeps it there
			// and start becomes 160 for the next move.
			TranslateAnimation animation=new TranslateAnimation(start, end, 0,0);
			start=end;
			animation.setDuration(200);
			animation.setFillAfter(true);
			selectedSign.clearAnimation();
			selectedSign.startAnimation(animation);
		}
	}
	
	/**
	 * Runs one page's request off the UI thread; position is remembered so onPostExecute writes
	 * into the right slot.
	 */
	private class GetDataTask extends AsyncTask<Integer, Integer, List<TalpicModel.TM_Item_Info>>
	{
		/**请求的标签id*/
		private Integer tagId;
		private int position;
		@Override
		protected List<TalpicModel.TM_Item_Info> doInBackground(Integer... params) {
			List<TalpicModel.TM_Item_Info> tempList=null;
			if (isServerConnected()) {
				position=params[0];
				Integer tagIdTemp = getTagId();
				// A tag id of -1 becomes null, so the request carries no tag filter.
				if (tagIdTemp != null && tagIdTemp != -1)
					tagId = tagIdTemp.intValue();
				else
					tagId = null;
				switch (position) {
				case 0:// 热门
					// Hot pages pass 1 and newest pages pass 2 as the first argument; the other
					// arguments stay null.
					tempList = service.getItems(1, null, tagId, null, null, null, null);
					break;
				case 1:// 最新
					tempList = service.getItems(2, null, tagId, null, null, null, null);
					break;
				default:
					break;
				}
			}
			return tempList;
		}
		
		@Override
		protected void onPostExecute(List<TalpicModel.TM_Item_Info> result) {
			
			Object data;
			// A null result becomes code 4, or 1 for position 2 with an anonymous user; an empty
			// list becomes 2; otherwise the list itself is stored, and the adapter is refreshed.
			if (result == null) {
				if (position == 2 && isAnonymous())
					data = 1;
				else
					data = 4;
			} else if (result.isEmpty()) {
				data = 2;
			} else {
				data = result;
			}
			pagerAdapter.setPagerData(position, data);
			pagerAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.hotTxt://热门
			// setCurrentItem fires onPageSelected when the page changes, and that call starts the
			// load.
			viewpager.setCurrentItem(0);
			break;
		case R.id.newTxt://最新
			viewpager.setCurrentItem(1);
			break;
		}
	}

	@Override
	protected void goBack() {
		super.goBack();
		// Leaves with left_in/right_out, the reverse of the right_in/left_out slide used when
		// opening the publish screen.
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}
}
