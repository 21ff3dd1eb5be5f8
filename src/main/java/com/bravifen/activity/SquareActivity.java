/*
 * Runs the main feed screen: a four-page ViewPager of item lists, a sliding tag list that filters
 * the current page, and a banner gallery whose images are cached to files by a background thread.
 * Selecting a page, picking a tag, logging in or binding the service all lead to
 * getDataFromServer. That method restyles the tab header through setPageChanged and cancels any
 * unfinished fetch. It then reads the page's stored state from the pager adapter to decide whether
 * to start a GetDataTask. The task's onPostExecute writes either the item list or an Integer
 * status code back into the adapter. pageTagsMap, currentPage, reload and talpicGeoInfo are shared
 * between the UI callbacks and the tasks, and tasks read pageTagsMap from their worker thread.
 */
package com.bravifen.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.bravifen.R;
import com.bravifen.adapter.BannerAdapter;
import com.bravifen.adapter.SquareViewPagerAdapter;
import com.bravifen.adapter.TagListViewAdapter;
import com.bravifen.base.FullScreenDialog;
import com.bravifen.base.GpsMenuBaseActivityByBaidu;
import com.bravifen.model.protoBuf.TalpicC2S_Item.TCA_GetTagList;
import com.bravifen.model.protoBuf.TalpicC2S_Item.TCA_GetTagList.ItemTag;
import com.bravifen.model.protoBuf.TalpicC2S_Item.TCA_GetTagList.ItemTag.Builder;
import com.bravifen.model.protoBuf.TalpicC2S_Misc.TCA_GetBanner;
import com.bravifen.model.protoBuf.TalpicModel.TM_Geo_Info;
import com.bravifen.model.protoBuf.TalpicModel.TM_Item_Info;
import com.bravifen.util.CommonUtil;
import com.bravifen.util.FileUtils;
import com.bravifen.util.StringUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pages are addressed by index: 0 hot, 1 newest, 2 following, 3 nearby. The same index keys
 * pageTagsMap, the adapter's page data and the choice of task field.
 */
public class SquareActivity extends GpsMenuBaseActivityByBaidu {
	
	private static final int GET_BANNER_ING = 1;
	private static final int GET_BANNER_NONE = 0;
	private static final int GET_BANNER_OVER = 1;
	
	
	private boolean categroIsShow = false; //判断 排序分类是否显示
	private boolean reload = false;
	/**
	 * The first GetDataTask that finds the server connected starts a network banner refresh only
	 * while this is NONE. A null network result puts it back to NONE, so a later task tries again.
	 */
	private int showBannerWithNetwork = GET_BANNER_NONE;
	private int currentPage;
	/**
	 * Pixel offset of the selection marker relative to its layout position; 0 means not yet
	 * measured. It is filled in lazily in setPageChanged because view positions are only known
	 * after layout.
	 */
	private int start = 0;

	private ProgressDialog gpsDialog;
	private FullScreenDialog guidePublishDialog;

	/**
	 * A page with no entry counts as "all tags", the same as the explicit id -1.
	 */
	private Map<Integer, Integer> pageTagsMap; //页面位置对应选中的标签
	
	private SquareViewPagerAdapter  pagerAdapter;
	
	private TagListViewAdapter tagListViewAdapter;
	private ListView tagListView;
	
	private BannerAdapter bannerAdapter;
	private Gallery banner;
	
	private View selectedSign;
	private ViewPager viewpager;
	private View showTagIcon; //排序文字前面的分类图片，当该位置报了分类，就显示该分类的对应图标，标示该位置位于该分类
	private View bannerLayout; //广告条
	private View tagListLayoutBg; //侧边栏有异形背景，与列表不是一个气图
	private View tagListLayout;
	private View chooseTag; //排序图片，用户选择当前位置是“我的关注、附近”等，点击后显示列表让用户选择
	private View closeBanner; // 关闭广告
	private TextView hotTxt;
	private TextView newTxt;
	private TextView followTxt;
	private TextView nearTxt;
	
	private int COLOR_TALPICORANGE;
	private int COLOR_4D4D4D;
	
	private Animation tagLeftIn;
	private Animation tagLeftOut;
	
	/**
	 * One field per page so getDataFromServer can find and cancel every unfinished fetch before
	 * starting a new one.
	 */
	private AsyncTask<Integer,Integer,List<TM_Item_Info>> newestTask;
	private AsyncTask<Integer,Integer,List<TM_Item_Info>> hotTask;
	private AsyncTask<Integer,Integer,List<TM_Item_Info>> myFollowTask;
	private AsyncTask<Integer,Integer,List<TM_Item_Info>> nearTask;
	
	/**
	 * Set by the GPS callback or the setter; while it is null, the nearby page asks for a location
	 * before fetching.
	 */
	private TM_Geo_Info talpicGeoInfo; //保存定位到的地址信息
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.square);
		super.onCreate(savedInstanceState);
		
		pageTagsMap = new HashMap<Integer, Integer>();
		
		viewpager = (ViewPager) findViewById(R.id.viewpager);
		
		bannerLayout = findViewById(R.id.bannerLayout);
		closeBanner = findViewById(R.id.closeBanner);
		banner = (Gallery) findViewById(R.id.banner);
		
		chooseTag = (View) this.findViewById(R.id.chooseTag);
		showTagIcon = (View) findViewById(R.id.showTagIcon);
		
		hotTxt = (TextView) this.findViewById(R.id.hotTxt);
		newTxt = (TextView) this.findViewById(R.id.newTxt);
		followTxt = (TextView) this.findViewById(R.id.followTxt);
		nearTxt = (TextView) this.findViewById(R.id.nearTxt);
		selectedSign = (View)findViewById(R.id.selectedSign);
		
		tagListLayoutBg = findViewById(R.id.tagListLayoutBg);
		tagListLayout = findViewById(R.id.tagListLayout);
		tagListView = (ListView) this.findViewById(R.id.tagList);
		
		// If the global tag list is null the adapter receives null. Otherwise a synthetic "all"
		// entry is put first, and only tags whose FIsAct is false are copied after it.
		List<ItemTag> gTaglist = global.getTagList();
		List<ItemTag> tagList = null;
		if (gTaglist != null) {
			tagList = new ArrayList<TCA_GetTagList.ItemTag>();
			//第一个设置为全部
			Builder builder=TCA_GetTagList.ItemTag.newBuilder();
			// -1 matches the default of getTagId, and GetDataTask turns it into a null tag filter.
			builder.setFId(-1);
			builder.setFNameCn(getString(R.string.all));
			builder.setFNameEn(getString(R.string.all)); // the tag list shows FNameEn outside zh locales
			tagList.add(builder.build());
			
			for (ItemTag item : gTaglist) {
				if(!item.getFIsAct()){
					tagList.add(item);
				}
			}
		}
		
		tagListViewAdapter = new TagListViewAdapter(this, tagList);
		tagListView.setAdapter(tagListViewAdapter);
		tagListView.setOnItemClickListener(itemClickListener);
		// categroIsShow is still false at this point, so the list always starts hidden.
		if(categroIsShow){
			tagListLayout.setVisibility(View.VISIBLE);
			tagListLayoutBg.setVisibility(View.VISIBLE);
		}else{
			tagListLayout.setVisibility(View.GONE);
			tagListLayoutBg.setVisibility(View.GONE);
		}
		
		tagListLayoutBg.setOnClickListener(this);
		chooseTag.setOnClickListener(this);
		hotTxt.setOnClickListener(this);
		newTxt.setOnClickListener(this);
		followTxt.setOnClickListener(this);
		nearTxt.setOnClickListener(this);
		closeBanner.setOnClickListener(this);

		// With four pages, a limit of 3 on each side keeps every page alive, so swiping does not
		// recreate them.
		viewpager.setOffscreenPageLimit(3);
		viewpager.setOnPageChangeListener(onPageChangelistener);
		// getDataList gives each of the four pages the state 0, which makes the first visit to any
		// page fetch its data.
		pagerAdapter = new SquareViewPagerAdapter(this, getDataList());
		viewpager.setAdapter(pagerAdapter);
		
		tagLeftIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.left_in);
		tagLeftOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.left_out);
		COLOR_TALPICORANGE = getResources().getColor(R.color.talpicOrage);
		COLOR_4D4D4D = getResources().getColor(R.color._4D4D4D);
		
		// The flag is written as soon as the dialog is created, so the shortcut offer appears on
		// one launch only. Dismissing it chains into the publish guide.
		if(global.getSetting("SHORT_CUT_KEY","SHORT_CUT_VALUE_NO")
				.equals("SHORT_CUT_VALUE_NO")){
			Dialog dialog = CommonUtil.confirmCreateShorcut(this);
			dialog.setOnDismissListener(new OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					openGuidePublish();
				}
			});
			global.setSetting("SHORT_CUT_KEY", "SHORT_CUT_VALUE_YES");
		}
		
		// Shows the banners held in global without using the network; the network refresh waits
		// for the first GetDataTask.
		showBanner(false);
		
		readErrorAndReport();
	}
	
	@Override
	protected void onMainMenuInitOver() {
		super.onMainMenuInitOver();
		setMenuEnable_Squres(false);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		pagerAdapter.stopAduio();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		global.popAllActivity();
	}
	
	@Override
	protected void bindServiceSuccess() {
		super.bindServiceSuccess();
		// The service arrives asynchronously and GetDataTask calls it, so the first load of the
		// current page waits until binding succeeds.
		if(pagerAdapter != null){
			pagerAdapter.setTalpicService(service);
		}
		getDataFromServer(currentPage);
	}

	@Override
	protected boolean clickMenuKeyToOpenMainMenu() {
		return true;
	}
	
	@Override
	public void loginOrRegisterSuccess() {
		super.loginOrRegisterSuccess();
		// Only the following page depends on login, so a forced reload replaces its "needs login"
		// state.
		if(currentPage == 2){
			getDataFromServer(2,true);
		}
	}
	
	/**
	 * 程序发生崩溃之后，保存的日志文件，如果用户设定发送崩溃日志，则在这里发送。
	 */
	private final void readErrorAndReport(){
		// The setting is switched back to false after one read, so the log is sent at most once
		// each time the setting is turned on.
		if(global != null && global.getSetting("ERROR_REPORT_KEY","ERROR_REPORT_VALUE_FALSE")
				.equals("ERROR_REPORT_VALUE_TRUE")){
			String errorString = FileUtils.readErrorLog();
			if(StringUtils.isNotEmpty(errorString)){
				MobclickAgent.reportError(this, errorString);
			}
			global.setSetting("ERROR_REPORT_KEY","ERROR_REPORT_VALUE_FALSE");
		}
	}
	
	
	/**
	 * 引导用户去发表界面
	 */
	private final void openGuidePublish(){
		// Shown only until the setting records that the guide was seen; the dialog is built once
		// and reused.
		if(global.getSetting("GUIDE_PUBLISH_KEY","GUIDE_PUBLISH_VALUE_FALSE")
				.equals("GUIDE_PUBLISH_VALUE_FALSE")){
			if(guidePublishDialog == null){
				guidePublishDialog = new FullScreenDialog(this);
				guidePublishDialog.setContentView(R.layout.guide_publish);
				guidePublishDialog.findViewById(R.id.clickPublishMenu).setOnClickListener(this);
			}
			guidePublishDialog.show();
			global.setSetting("GUIDE_PUBLISH_KEY","GUIDE_PUBLISH_VALUE_TRUE");
		}
	}
	
	private List<Object> getDataList(){
		List<Object> list=new ArrayList<Object>();
		list.add(0);
		list.add(0);
		list.add(0);
		list.add(0);
		return list;
	}
	
	/**
	 * Returns the tag chosen for a page, or -1 when none was picked; for example, a page never
	 * filtered gives -1.
	 */
	public int getTagId(int page) {
		Integer result = pageTagsMap.get(page);
		if (result == null) {
			result = -1;
		}
		return result;
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.hotTxt:
			// Changing the pager item fires onPageSelected, which loads that page; the tab labels
			// never fetch directly.
			viewpager.setCurrentItem(0);
			break;
			
		case R.id.newTxt:
			viewpager.setCurrentItem(1);
			break;
			
		case R.id.followTxt:
			viewpager.setCurrentItem(2);
			break;
			
		case R.id.nearTxt:
			viewpager.setCurrentItem(3);
			break;
			
		case R.id.clickPublishMenu:
			guidePublishDialog.cancel();
			onPublicMenuClick();
			break;

		case R.id.chooseTag:
			showCategoryList(!categroIsShow);
			break;
			
		case R.id.closeBanner:
			bannerLayout.setVisibility(View.GONE);
			// Stores the banner version that was closed. showBanner skips display while the stored
			// value equals the current version: closing version 5 stores "5" and hides version 5,
			// but version 6 shows again.
			global.setSetting("NO_SHOW_BANNER_VERSION", String.valueOf(global.getBannerVersion()));
			break;
			
		case R.id.tagListLayoutBg:
			showCategoryList(false);
			break;

		default:
			break;
		}
		
		
	}
	
	/***
	 * 显示/隐藏排序分类
	 * @param show 
	 */
	private void showCategoryList(boolean show) {
		if (show) {
			//show
			tagListLayout.startAnimation(tagLeftIn);
			tagListLayout.setVisibility(View.VISIBLE);
			tagListLayoutBg.setVisibility(View.VISIBLE);
		} else {
			//hide
			tagListLayout.startAnimation(tagLeftOut);
			tagListLayout.setVisibility(View.GONE);
			tagListLayoutBg.setVisibility(View.GONE);
		}
		// Kept in step with the views so the chooseTag button toggles between the two states.
		categroIsShow = show;
	}
	
	private ViewPager.OnPageChangeListener onPageChangelistener = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int position) {
			// Each page change stops audio, shows the bottom menu, cancels its automatic re-show
			// and then loads the new page.
			pagerAdapter.stopAduio();
			showOrHideBottoMenuGroup(true);
			cancleAutoShowBottomMenuGroup();
			getDataFromServer(position);
		}
		
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
		
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	};
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// ListView positions count header views but adapter indices do not, so headers are
			// subtracted.
			int posision = position - tagListView.getHeaderViewsCount();
			ItemTag tag = tagListViewAdapter.getItem(posision);
			Integer currentTag = pageTagsMap.get(currentPage);
			int tagId = tag.getFId();
			// Picking the tag already active for this page does nothing, and the list stays open.
			if(currentTag == null || currentTag != tagId) {
				// reload forces getDataFromServer to fetch even if the page already holds a list.
				reload = true;
				showTagIcon.setBackgroundResource(CommonUtil.getIconByTagId(tagId, false));//改变当前显示的模板的标签的图标
				pageTagsMap.put(currentPage,tag.getFId());//更新标签
				tagListViewAdapter.setSelectionCategoryId(tagId);//改变下拉菜单的显示
				tagListView.invalidateViews();
				getDataFromServer(viewpager.getCurrentItem());//重新获取模板
				showCategoryList(false);
			}
	
		}
	};
	
	/**
	 * 处理Gps信息是否获取到了
	 */
	@Override
	protected void getGpsSuccess(TM_Geo_Info talpicGeoInfo) {
		// Dismissing gpsDialog fires its dismiss listener, which starts nearTask now that
		// talpicGeoInfo is set.
		this.talpicGeoInfo=talpicGeoInfo;
		gpsDialog.dismiss();
	}

	@Override
	protected void getGpsTimeout() {
		// The dismiss listener runs here too, so nearTask starts with talpicGeoInfo still null. It
		// returns null, and onPostExecute stores state 4 for page 3. The toast is posted with
		// runOnUiThread whatever thread calls this.
		gpsDialog.dismiss();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CommonUtil.toast(getApplicationContext(), R.string.get_gps_timeout);
			}
		});
	}
	public void setTalpicGeoInfo(TM_Geo_Info talpicGeoInfo) {
		this.talpicGeoInfo=talpicGeoInfo;
	}
	public TM_Geo_Info getTalpicGeoInfo() {
		return this.talpicGeoInfo;
	}
	
	/**
	 * Sets the flag that the private overload consumes and clears.
	 */
	public void getDataFromServer(int position, boolean reload){
		this.reload = reload;
		getDataFromServer(position);
	}

	/**
	 * Page data is either a List of items or an Integer state. The codes used here and in
	 * onPostExecute are 0 to fetch, 1 needs login, 2 empty, 3 server not connected and 4 null
	 * result.
	 */
	private void getDataFromServer(int position) {
		// Done first so currentPage already equals position when the tag list and header are
		// updated.
		setPageChanged(position);//取消正在进行的异步请求
		// All four tasks are cancelled, not only the one for this page, so only the latest request
		// can deliver; a cancelled AsyncTask does not run onPostExecute.
		if (newestTask != null && newestTask.getStatus()!=Status.FINISHED) {
			newestTask.cancel(true);
		}
		if (hotTask != null && hotTask.getStatus()!=Status.FINISHED) {
			hotTask.cancel(true);
		}
		if (myFollowTask != null && myFollowTask.getStatus()!=Status.FINISHED) {
			myFollowTask.cancel(true);
		}
		if (nearTask != null && nearTask.getStatus()!=Status.FINISHED) {
			nearTask.cancel(true);
		}
		// Without a server connection the page is switched to state 3 and no task is started.
		if(!isServerConnected()){
			//如果连接不上服务器显示没有网络得界面
			pagerAdapter.setPagerData(position, 3);
			pagerAdapter.notifyDataSetChanged();
		}else{
			// Any real state code is greater than Integer.MIN_VALUE, which therefore marks "no
			// fetch".
			int result = Integer.MIN_VALUE; /*默认为不需要刷新*/			
			if(reload){
				// On reload, the nearby page keeps an existing list on screen while it refreshes;
				// only an Integer state is reset to 0.
				if(position != 3){
					pagerAdapter.setPagerData(position, 0); //重置列表数据
					pagerAdapter.notifyDataSetChanged();
				}else {
					Object data = pagerAdapter.getPagerData(position);
					if(data instanceof Integer){
						pagerAdapter.setPagerData(position, 0); //重置列表数据
						pagerAdapter.notifyDataSetChanged();
					}
				}
				
			}else{
				Object data = pagerAdapter.getPagerData(position);
				if(data instanceof Integer){
					result = (Integer) data;
					// Traced per state: 2 gives no fetch; 1 with no user gives no fetch, and with
					// a user it resets to 0 and fetches; 0 fetches as is; 3 or 4 reset to 0 and
					// fetch. A List leaves result at MIN_VALUE, so there is no fetch unless reload
					// is set.
					if (result == 2) {
						//数据为空时不刷新
						result = Integer.MIN_VALUE;
					} else if (result == 1) {
						//未登录时，当用户已经登陆后再刷新
						if (global.getUser_2() == null) {
							result = Integer.MIN_VALUE;
						} else {
							pagerAdapter.setPagerData(position, 0);
							pagerAdapter.notifyDataSetChanged();
						}
					} else if (result == 0) {
						//Nothing need to do here
					} else {
						pagerAdapter.setPagerData(position, 0);
						pagerAdapter.notifyDataSetChanged();
					}
				}
			}
			if (result > Integer.MIN_VALUE || reload) {
				//需要刷新时正常获取数据
				switch (position) {
				case 0:
					//最热
					hotTask = new GetDataTask().execute(position);
					break;
					
				case 1:
					//最新
					newestTask = new GetDataTask().execute(position);
					break;

				case 2:
					//我的关注
					myFollowTask = new GetDataTask().execute(position);
					break;
					
				case 3:
					//附近
					if (talpicGeoInfo == null) {
						// The dialog is created once. Its listener starts nearTask on every later
						// dismissal, including when the user cancels it.
						if (gpsDialog == null) {
							gpsDialog = ProgressDialog.show(this, getString(R.string.gps_dialog_title), getString(R.string.gps_dialog_message));
							gpsDialog.setCancelable(true);
							gpsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface arg0) {
									clearGpsTimeOutTask();
									nearTask = new GetDataTask().execute(position);
								}
							});
						}
						if(talpicGeoInfo == null){
							// The fetch waits until getGpsSuccess or getGpsTimeout dismisses the
							// dialog.
							gpsDialog.show();
							openGetGpsInfo(false);
						}
					}else{
						nearTask = new GetDataTask().execute(position);
					}
					break;

				default:
					break;
				}
			}
			
			// Cleared after one use so later page switches do not refetch pages that already have
			// data.
			if (reload) {
				reload = false;
			}
			
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press counts; held-key repeats fall through to return false.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (mainMenuIsShowing()) {
				changeMainMenuState(false);
				return true;
			} else {
				CommonUtil.goToDesk(this);
			}
		}
		return false;
	}
	
	private void setPageChanged(int position) {
		// Nothing is restyled when the position equals currentPage, for example on the first bind
		// with page 0.
		if (currentPage != position) {
			currentPage = position;
			Integer selectTagId = pageTagsMap.get(currentPage);
			// Passes null when no tag was chosen for that page.
			tagListViewAdapter.setSelectionCategoryId(selectTagId);
			tagListView.invalidateViews();
				
			if (selectTagId != null) {
				showTagIcon.setBackgroundResource(CommonUtil.getIconByTagId(selectTagId, false));
			} else {
				showTagIcon.setBackgroundResource(R.drawable.icon_tag_all);
			}
			
			if (start == 0) {
				start = (int)(hotTxt.getLeft() - selectedSign.getLeft());
			}
			// Example: hot label at left 10, marker at left 0, newest label at left 110. start is
			// 10, selecting page 1 gives end 110, the marker animates from 10 to 110, and start
			// becomes 110.
			int end = 0;
			if (position == 0) {
				hotTxt.setTextColor(COLOR_TALPICORANGE);
				end = (int)(hotTxt.getLeft() - selectedSign.getLeft());
			} else {
				hotTxt.setTextColor(COLOR_4D4D4D);
			}
			if (position == 1) {
				newTxt.setTextColor(COLOR_TALPICORANGE);
				end = (int)(newTxt.getLeft() - selectedSign.getLeft());
			} else {
				newTxt.setTextColor(COLOR_4D4D4D);
			}
			if (position == 2) {
				followTxt.setTextColor(COLOR_TALPICORANGE);
				end = (int)(followTxt.getLeft() - selectedSign.getLeft());
			} else {
				followTxt.setTextColor(COLOR_4D4D4D);
			}
			if (position == 3) {
				nearTxt.setTextColor(COLOR_TALPICORANGE);
				end = (int)(nearTxt.getLeft() - selectedSign.getLeft());
			} else {
				nearTxt.setTextColor(COLOR_4D4D4D);
			}
			if (start != end) {
				TranslateAnimation anim = new TranslateAnimation(start, end, 0, 0);  
				start = end;
				anim.setDuration(200);    
		        // The view itself never moves, so fillAfter keeps the marker drawn at the end
		        // offset.
		        anim.setFillAfter(true);
		        selectedSign.clearAnimation();
		        selectedSign.startAnimation(anim);
			}
		}
	}
	
	@Override
	protected boolean isNeedCheckNewVersion() {
		return true;
	}
	
	private class GetDataTask extends AsyncTask<Integer,Integer,List<TM_Item_Info>>{
		
		/**
		 * Stored as fields so onPostExecute knows which page the result belongs to.
		 */
		private int position;
		private Integer tagId;
		@Override
		protected List<TM_Item_Info> doInBackground(Integer... params) {
			List<TM_Item_Info> tempList = null;
			// A null return becomes state 4 in onPostExecute.
			if(!isServerConnected()){
				return tempList;
			}
			if (showBannerWithNetwork == GET_BANNER_NONE) {
				showBannerWithNetwork = GET_BANNER_ING;
				showBanner(true);
			}
			position = params[0];
			
			// The tag is read when the task runs, not when it was launched.
			Integer result = pageTagsMap.get(position);
			if(result == null || result == -1){
				//如果没有特定分类，传递为null，表示所有类型
				tagId=null;
			}else{
				tagId=result;
			}
			// Pages 0 to 2 differ only in the first getItems argument (1, 2, 3); page 3 searches
			// around the stored location.
			switch (position) {
			case 0:
				//最热
				tempList = service.getItems(1, null, tagId, null, null, null, null);
				break;
			case 1:
				//最新
				tempList = service.getItems(2, null, tagId, null, null, null, null);
				break;
			case 2:
				//我的关注
				if(!isAnonymous()){
					tempList = service.getItems(3, null, tagId, null, null, null, null);
				}
				break;
			case 3:
				//附近
				if(talpicGeoInfo != null) {
					tempList = service.searchItems(null, tagId, talpicGeoInfo, null, null);
				}
				break;
			default: 
			}
			return tempList;
		}
		
		@Override
		protected void onPostExecute(List<TM_Item_Info> result) {
			Object finalResult = result;
			if (finalResult == null) {
				// Maps the outcome to a state: null becomes 1 for an anonymous user on page 2 and
				// 4 otherwise, and an empty list becomes 2.
				if (position == 2 && isAnonymous()) {
					//如果当前用户未登录，点击“我的关注”时，提示用户需要登陆。
					finalResult = 1;
				}else {
					finalResult = 4;
				}
			}else if (result.isEmpty()) {
					//当页面没有数据时
					finalResult = 2;
			}
			if(finalResult instanceof List){
				pagerAdapter.setPagerData(position, finalResult);
				pagerAdapter.notifyDataSetChanged();
			}else if(pagerAdapter.getPagerData(position) instanceof Integer){
					pagerAdapter.setPagerData(position, finalResult);
					pagerAdapter.notifyDataSetChanged();
			}else{
				CommonUtil.toast(SquareActivity.this,R.string.refresh_failed);
			}
		}
		
	};
	
	/**
	 * Runs on a new thread. Every view change is wrapped in one runnable posted to the UI thread.
	 * If useNetwork is set but the server is not connected, bannerList stays null and the banner
	 * state is unchanged.
	 */
	private void showBanner(final boolean useNetwork) {
		new Thread() {
			public void run() {
				Runnable runnable = null;
				try {
					List<TCA_GetBanner.Banner> bannerList = null;
					if (useNetwork) {
						if(isServerConnected()){
							bannerList = service.getBannerList();
							if (bannerList != null) {
								showBannerWithNetwork = GET_BANNER_OVER;
							} else {
								showBannerWithNetwork = GET_BANNER_NONE;
							}
						}
					} else {
						bannerList = global.getBannerList();
					}
					// Hides the layout only when no banners are already displayed.
					if (bannerList == null || bannerList.isEmpty()) {
						runnable = new Runnable() {
							@Override
							public void run() {
								if (bannerAdapter == null || bannerAdapter.getList().isEmpty()) {
									bannerLayout.setVisibility(View.GONE);
								}
							}
						};
					} else {
						if (bannerList != null && !bannerList.isEmpty()) {
							// Returning here leaves runnable null, so the layout is left as it is.
							String noshow = global.getSetting("NO_SHOW_BANNER_VERSION", "");
							if (noshow.equals(String.valueOf(global.getBannerVersion()))) {
								//不显示广告了
								return;
							}
						}
						
						int bannerCount = 0;
						if (bannerList != null && !bannerList.isEmpty()) {
							for (TCA_GetBanner.Banner banner : bannerList) {
								String bannerUrl = banner.getFUrl();
								// Each image is cached under the hash code of its URL.
								String saveName = String.valueOf(bannerUrl.hashCode());
								if(!FileUtils.hasFile(saveName, 10)){
									String folderPath = FileUtils.FOLDER_IMAGE_BANNER;
									File folderDir = new File(folderPath);
									if(!folderDir.isDirectory()){
										folderDir.mkdirs();
									}
									File saveFile = new File(folderDir, saveName);
									String requestUrl = bannerUrl;
									InputStream is = null;
									FileOutputStream fos = null;
									try {
										//如果不是"http"开头的url，补上"http://"
										if(!requestUrl.startsWith("http")){
											requestUrl = "http://"+requestUrl;
										}
										// The image is copied in 1024-byte chunks into the cache
										// file, overwriting any existing file.
										URL url = new URL(requestUrl);
										HttpURLConnection conn = (HttpURLConnection)url.openConnection();
										conn.connect();
										is = conn.getInputStream();
										fos = new FileOutputStream(saveFile, false);
										byte[] byte_array = new byte[1024];
										int numread = 0;
										while ((numread = is.read(byte_array)) != -1) {
											fos.write(byte_array, 0, numread);
											fos.flush();
										}
										// Counted only after a full download or when already
										// cached; failed images are not counted.
										bannerCount = bannerCount + 1;
									} catch (Exception e) {
										e.printStackTrace();
										// A partial file would be taken as cached on the next load.
										saveFile.delete();
									}finally{
										if(is != null){
											try {
												is.close();
											} catch (IOException e) {
												e.printStackTrace();
											}
										}
										
										if(fos != null){
											try {
												fos.close();
											} catch (IOException e) {
												e.printStackTrace();
											}
										}
									}
								} else {
									bannerCount = bannerCount + 1;
								}
							}
						}
						// Once at least one image is available, the whole list goes to the
						// adapter, including entries whose download failed.
						if (bannerCount > 0) {
							List<TCA_GetBanner.Banner> finalBannerList = bannerList;
							runnable = new Runnable() {
								@Override
								public void run() {
									bannerLayout.setVisibility(View.VISIBLE);
									if (bannerAdapter == null) {
										bannerAdapter = new BannerAdapter(SquareActivity.this, banner, finalBannerList);
										banner.setAdapter(bannerAdapter);
										// Selection starts at size × 10000; for 3 banners that is
										// item 30000, a multiple of the list size.
										banner.setSelection(finalBannerList.size() * 10000);
									} else {
										bannerAdapter.setList(finalBannerList);
										bannerAdapter.notifyDataSetChanged();
									}
								}
							};
						} else {
							runnable = new Runnable() {
								@Override
								public void run() {
									bannerLayout.setVisibility(View.GONE);
								}
							};
						}
					}
				} finally {
					// Posting from finally sends whichever runnable was set before the thread
					// ended.
					if(runnable != null){
						runOnUiThread(runnable);
					}
				}
			};
		}.start();
	}
	
}
