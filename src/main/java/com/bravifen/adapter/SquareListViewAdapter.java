package com.bravifen.adapter;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bravifen.R;
import com.bravifen.activity.UserActivity;
import com.bravifen.base.BaseActivity;
import com.bravifen.base.Global;
import com.bravifen.base.MenuBaseActivity;
import com.bravifen.base.TalpicBaseAdapter;
import com.bravifen.data.database.impl.TalpicDataDAOImpl;
import com.bravifen.model.TalpicData;
import com.bravifen.model.protoBuf.TalpicModel;
import com.bravifen.model.protoBuf.TalpicModel.TM_Item_Info;
import com.bravifen.model.protoBuf.TalpicModel.TM_Payload;
import com.bravifen.model.protoBuf.TalpicModel.TM_Result_Code;
import com.bravifen.model.protoBuf.TalpicModel.TM_User;
import com.bravifen.service.TalpicService;
import com.bravifen.thread.LoadMoreThread;
import com.bravifen.thread.LoadMoreThread.LoadMoreCallback;
import com.bravifen.util.AsyncPayloadUtil;
import com.bravifen.util.AsyncPayloadUtil.PayloadCallback;
import com.bravifen.util.AsyncPayloadUtil.UserHeadCallback;
import com.bravifen.util.AudioTool;
import com.bravifen.util.CameraTool;
import com.bravifen.util.CommonUtil;
import com.bravifen.util.Constant.LoadMoreType;
import com.bravifen.util.FileUtils;
import com.bravifen.util.ImageUtil;
import com.bravifen.util.StringUtils;
import com.bravifen.util.TimeUtil;
import com.bravifen.widget.RoundProgressBar;
import com.bravifen.widget.RoundProgressBar.OnStatusChangeListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SquareListViewAdapter extends TalpicBaseAdapter {
	
	public static final String TAG_LOADING_ITEM_PICTURE = "TAG_LOADING_ITEM_PICTURE";
	
	private MenuBaseActivity context;
	private SquareViewPagerAdapter fatherAdapter;
	private List<TM_Item_Info> list;
	private LayoutInflater inflater;
	private AsyncPayloadUtil payloadUtil;

	private ListView absListView;
	private Holder holder;
	private boolean getViewToLoadImage=true;
	private Global global;
	//load more
	private int continueLoad=0;
    private Long userId;
    private Integer tag;
    private Integer limit;
    private LoadMoreType itemType;
    public static final int LOAD_STATUS_WAIT = 0;
    public static final int LOAD_STATUS_ING = 1;
    public static final int LOAD_STATUS_OVER = 2;
	
	public SquareListViewAdapter(MenuBaseActivity activity,SquareViewPagerAdapter fatherAdapter,List<TM_Item_Info> list) {
		this.context=activity;
		this.mActivity=activity;
		this.fatherAdapter=fatherAdapter;
		this.inflater=LayoutInflater.from(mActivity);
		// A null list becomes an empty list, so getCount and getView never meet null. setList does
		// not apply this replacement.
		this.list=list==null?new ArrayList<TM_Item_Info>(0):list;
		this.global=activity.getGlobal();
		this.payloadUtil=AsyncPayloadUtil.getInstance();
	}
	
	@Override
	public int getCount() {
		int count=list.size();
		//当有数据并且"加载完成"状态不为2时,listview的个数需要增加1(最下面的加载更多按钮)
		if(count>0&&continueLoad!=LOAD_STATUS_OVER){
			count++;
		}
		return count;
	}

	@Override
	public TM_Item_Info getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}
	
	public AudioTool getAudioTool(){
		AudioTool t=null;
		// Returns null when the parent adapter has no audioProgressUtil.
		if(fatherAdapter.audioProgressUtil!=null){
			t=fatherAdapter.audioProgressUtil.getAudioTool();
		}
		return t;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		//the view for load more button
		if(position!=0&&position==list.size()){
			convertView=inflater.inflate(R.layout.load_more, null);
			TextView tv=(TextView)convertView.findViewById(R.id.loadMoreText);
			if(continueLoad==LOAD_STATUS_WAIT){
				tv.setText(R.string.click_to_load_more);
			}else if(continueLoad==LOAD_STATUS_ING){
				tv.setText(R.string.data_loading);
			}
			tv.setOnClickListener(clickToLoadMore);
			return convertView;
		}
		//end load more view
		if(convertView==null||convertView.getTag()==null){
			convertView=inflater.inflate(R.layout.square_listview_item,null);
			holder=new Holder();
			holder.userHeadIcon=(ImageView)convertView.findViewById(R.id.userHeadIcon);
			holder.userNickName=(TextView)convertView.findViewById(R.id.userNickName);
			holder.itemTitle=(TextView)convertView.findViewById(R.id.itemTitle);
			holder.itemTag=(TextView)convertView.findViewById(R.id.itemTag);
			holder.itemMain=convertView.findViewById(R.id.itemMain);
			holder.itemAudioArea=convertView.findViewById(R.id.itemAudioArea);
			holder.itemAudioIcon=convertView.findViewById(R.id.itemAudioIcon);
			holder.itemAudioProcess=(ProgressBar)convertView.findViewById(R.id.itemAudioProcess);
			holder.audioLength=(TextView)convertView.findViewById(R.id.audioLength);
			holder.itemPublishTime=(TextView)convertView.findViewById(R.id.itemPublishTime);
			holder.itemPictureArea=convertView.findViewById(R.id.itemPictureArea);
			holder.itemPicture=(ImageView)convertView.findViewById(R.id.itemPicture);
			holder.loadingItemPictureProgress=(ProgressBar)convertView.findViewById(R.id.loadingItemPictureProgress);
			holder.itemPictureAudio=convertView.findViewById(R.id.itemPictureAudio);
			holder.itemPictureAudioRoundBar=(RoundProgressBar)convertView.findViewById(R.id.itemPictureAudioRoundBar);
			holder.itemPictureAudioLength=(TextView)convertView.findViewById(R.id.itemPictureAudioLength);
			holder.upCount=(TextView)convertView.findViewById(R.id.upCount);
			holder.commentCount=(TextView)convertView.findViewById(R.id.commentCount);
			holder.itemComment=convertView.findViewById(R.id.itemComment);
			holder.itemGood=convertView.findViewById(R.id.itemGood);
			convertView.setTag(holder);
		}else{
			holder=(Holder)convertView.getTag();
		}
		TM_Item_Info itemInfo=list.get(position);
		final String itemId=itemInfo.getFItemId();
		ItemOperationListener listener=new ItemOperationListener(position);
		holder.itemComment.setOnClickListener(listener);
		// Items already liked, and items written by the signed-in user, show the pressed icon and
		// take no clicks.
		if(global.isOperationed(itemId)||(global.getUser_2()!=null&&global.getUser_2().getFUid()==itemInfo.getFAuthorId())){
			holder.itemGood.setBackgroundResource(R.drawable.icon_good_press);
			holder.itemGood.setOnClickListener(null);
		}else{
			holder.itemGood.setBackgroundResource(R.drawable.icon_good);
			holder.itemGood.setOnClickListener(listener);
		}
		holder.itemAudioIcon.setOnClickListener(listener);
		holder.itemMain.setOnClickListener(listener);
		
        /*set item user info start*/
		holder.userHeadIcon.setTag(null);
		holder.userHeadIcon.setOnClickListener(listener);
		String avatarId=itemInfo.getFAuthorAvatar();
		String authorName=itemInfo.getFAuthorName();
		if(StringUtils.isNotEmpty(avatarId)){
			long userId=itemInfo.getFAuthorId();
			byte[] bytes=FileUtils.getBytes(String.valueOf(userId),8);
			if(bytes!=null&&bytes.length>0){
				holder.userHeadIcon.setBackgroundDrawable(ImageUtil.getDrawable(bytes));
				holder.userHeadIcon.setImageDrawable(null);
			}else{
				// This tag must equal the extraData key passed in loadUserImageByTask (itemId +
				// userId), so the callback can find this view with findViewWithTag.
				holder.userHeadIcon.setTag(itemId+userId);
				holder.userHeadIcon.setImageResource(ImageUtil.randomHeadBySex(null, authorName));
				if(getViewToLoadImage){
					loadUserImageByTask(userId,avatarId,itemId);
				}
			}
		}else{
			holder.userHeadIcon.setImageResource(ImageUtil.randomHeadBySex(null, authorName));
		}
		holder.userNickName.setText(authorName);
		/*set item user info end*/
		
		holder.itemTitle.setText(itemInfo.getFTitle());
		int size=itemInfo.getFTagsList().size();
		StringBuffer tag=new StringBuffer();
		// Joins tag names with commas in list order. For example, ids [3, 7] give "name3,name7".
		for(int i=0;i<size;i++){
			int tagId=itemInfo.getFTagsList().get(i);
			String  tagStr=global.getTagNameById(tagId);
			if(i!=0){
				tag.append(",");
			}
			tag.append(tagStr);
		}
		holder.itemTag.setText(tag);
		holder.itemPublishTime.setText(TimeUtil.getDisplayString(itemInfo.getFCdate()));
		holder.upCount.setText(String.valueOf(itemInfo.getFPosCount()));
		holder.commentCount.setText(String.valueOf(itemInfo.getFCommCount()));
		TM_Payload picturePayload=null;
		TM_Payload audioPayload=null;
		// type number 2 is audio, 1 is picture
		for (TM_Payload p : itemInfo.getFFilesList()) {
			if(p.getFType().getNumber()==2){
				audioPayload=p;
			}else if(p.getFType().getNumber()==1){
				picturePayload=p;
			}
		}
		//common area for item show
		holder.loadingItemPictureProgress.setTag(null);
		holder.loadingItemPictureProgress.setVisibility(View.GONE);
		if(picturePayload!=null){//show payload picture
			holder.itemAudioArea.setVisibility(View.GONE);
			holder.itemPictureArea.setVisibility(View.VISIBLE);
			byte[] bytes=FileUtils.getBytes(picturePayload.getFFid(), 5);
			if(bytes!=null&&bytes.length>0){
				// A picture bound from the local file clears the payload tag, so no pending
				// download callback can overwrite it.
				holder.itemPicture.setTag(null);
				holder.itemPicture.setImageBitmap(ImageUtil.getBitmap(bytes));
				holder.itemPicture.getLayoutParams().height=LayoutParams.WRAP_CONTENT;
				holder.itemPicture.setScaleType(ScaleType.CENTER_CROP);
			}else{
				// The payload id is the tag that loadImageByTask's callback searches for. The
				// spinner gets the same id with the TAG_LOADING_ITEM_PICTURE prefix.
				holder.itemPicture.setTag(picturePayload.getFFid());
				holder.itemPicture.setImageBitmap(null);
				holder.itemPicture.setScaleType(ScaleType.CENTER_INSIDE);
				int imageHeight=300;
				LayoutParams lp=holder.itemPicture.getLayoutParams();
				if(lp==null){
					lp=new LayoutParams(LayoutParams.WRAP_CONTENT, imageHeight);
					holder.itemPicture.setLayoutParams(lp);
				}
				lp.height=imageHeight;
				//show progress bar to show the picture is loading
				holder.loadingItemPictureProgress.setVisibility(View.VISIBLE);
				MarginLayoutParams loadinglp=(MarginLayoutParams)holder.loadingItemPictureProgress.getLayoutParams();
				int dip30=CommonUtil.dip2px(mActivity, 30);
				// Centers the spinner in the 300 px placeholder. If dip2px returns 60 for 30 dp,
				// the top margin is 300/2 - 60/2 = 120.
				int marginTop=imageHeight/2-(dip30>>1);
				if(loadinglp==null){
					loadinglp=new MarginLayoutParams(dip30,dip30);
					holder.loadingItemPictureProgress.setLayoutParams(loadinglp);
				}
				loadinglp.topMargin=marginTop;
				holder.loadingItemPictureProgress.setTag(TAG_LOADING_ITEM_PICTURE+picturePayload.getFFid());
				if(getViewToLoadImage){
					loadImageByTask(picturePayload.getFFid());
				}
			}
			if(audioPayload!=null){
				holder.itemPictureAudio.setVisibility(View.VISIBLE);
				int audioSize=audioPayload.getFDimension();
				holder.itemPictureAudioLength.setText(StringUtils.formatTime(audioSize));
				holder.itemPictureAudioRoundBar.setOnClickListener(listener);
				// When this row's audio is the one playing, progress moves from the old bar to
				// this recycled bar, and this bar becomes fatherAdapter.audioPlayer. That keeps
				// the playback display on screen after scrolling.
				if(audioPayload.getFFid().equals(fatherAdapter.playingAudioId)){
					if(fatherAdapter.audioPlaying){
						fatherAdapter.audioPlayer.cloneProcessTo(holder.itemPictureAudioRoundBar);
						fatherAdapter.audioPlayer.cancel();
						fatherAdapter.audioPlayer=holder.itemPictureAudioRoundBar;
						holder.itemPictureAudioRoundBar.setDrawProcessEnable(true);
						holder.itemPictureAudioRoundBar.reStart();
						holder.itemPictureAudioRoundBar.setBackgroundResource(R.drawable.icon_pause);
					}else{
						// Status 3 on the old bar is carried over as paused. Any other status just
						// resets this bar.
						if(fatherAdapter.audioPlayer!=null&&fatherAdapter.audioPlayer.getStatus()==3){
							fatherAdapter.audioPlayer.cloneProcessTo(holder.itemPictureAudioRoundBar);
							fatherAdapter.audioPlayer.cancel();
							fatherAdapter.audioPlayer=holder.itemPictureAudioRoundBar;
							holder.itemPictureAudioRoundBar.setDrawProcessEnable(true);
							fatherAdapter.audioPlayer.pause();
						}else{
							holder.itemPictureAudioRoundBar.resetStatus();
						}
						holder.itemPictureAudioRoundBar.setBackgroundResource(R.drawable.icon_play);
					}
				}else{
					holder.itemPictureAudioRoundBar.setBackgroundResource(R.drawable.icon_play);
					holder.itemPictureAudioRoundBar.resetStatus();
				}
				// One listener per bar. It uses the roundProgressBar argument rather than the
				// holder, so it stays correct after the view is rebound to another item. Statuses
				// 2 and 4 show pause; 3 and 5 show play.
				if(!holder.itemPictureAudioRoundBar.hasOnStatusChangeListener()){
					holder.itemPictureAudioRoundBar.setOnStatusChangeListener(new OnStatusChangeListener() {
						@Override
						public void onStatusChange(RoundProgressBar roundProgressBar,int status) {
							if(status==2||status==4){
								roundProgressBar.setBackgroundResource(R.drawable.icon_pause);
							}else if(status==5||status==3){
								roundProgressBar.setBackgroundResource(R.drawable.icon_play);
							}
						}
					});
				}
			}else{
				holder.itemPictureAudio.setVisibility(View.GONE);
			}
			// Rows with a picture end here. Their audio uses the round bar over the picture, and
			// the separate audio area stays hidden.
			return convertView;
		}else{
			holder.itemPicture.setTag(null);
			holder.itemPictureArea.setVisibility(View.GONE);
		}
		//show audio
		if(audioPayload!=null){
			String audioPayloadId=audioPayload.getFFid();
			holder.itemAudioArea.setVisibility(View.VISIBLE);
			int audioSize=audioPayload.getFDimension();
			holder.audioLength.setText(StringUtils.formatTime(audioSize));
			holder.itemAudioIcon.setTag("AUDIO_ICON"+audioPayloadId);
			holder.itemAudioProcess.setTag("AUDIO_PROCESS"+audioPayloadId);
			holder.itemAudioProcess.setMax(audioSize);
			holder.itemAudioIcon.setOnClickListener(listener);
			holder.itemAudioProcess.setProgress(0);
			holder.itemAudioIcon.setBackgroundResource(R.drawable.button_play);
			// Reattaches the shared progress bar and icon to this recycled row when its audio is
			// the current one, so progress keeps updating; a row reused for another audio is let
			// go of, so that audio's progress no longer shows on it.
			if(audioPayloadId.equals(fatherAdapter.audioProgressUtil.getCurrentPlayId())){
				fatherAdapter.audioProgressUtil.setCurrentProcessBar(holder.itemAudioProcess);
				fatherAdapter.audioProgressUtil.setItemAudioIcon(holder.itemAudioIcon);
				holder.itemAudioProcess.setProgress(fatherAdapter.audioProgressUtil.getProgress());
				if(fatherAdapter.audioProgressUtil.isPlaying()){
					holder.itemAudioIcon.setBackgroundResource(R.drawable.button_pause);
				}
			}else if(fatherAdapter.audioProgressUtil.getCurrentProcessBar()==holder.itemAudioProcess){
				fatherAdapter.audioProgressUtil.setCurrentProcessBar(null);
				fatherAdapter.audioProgressUtil.setItemAudioIcon(null);
			}
		}else{
			holder.itemAudioArea.setVisibility(View.GONE);
		}
		return convertView;
	}

	@Override
	public void setList(List<?> list) {
		this.list=(List<TalpicModel.TM_Item_Info>)list;
	}

	@Override
	public void addList(List<?> list) {
		if(list!=null&&!list.isEmpty()){
			this.list.addAll((List<TalpicModel.TM_Item_Info>)list);
		}
	}

	@Override
	public List<TM_Item_Info> getList() {
		return list;
	}

	@Override
	public void notifyDataSetChanged() {
		this.continueLoad=0;
		if(!getViewToLoadImage){
			getViewToLoadImage=true;
		}
		super.notifyDataSetChanged();
	}
	
	/**
	 * Keeps the current continueLoad when callSuperMethod is true, so the state set by the
	 * load-more callback (for example OVER) survives the refresh. With false it falls through to
	 * the public override, which resets the state to WAIT.
	 */
	private void notifyDataSetChanged(boolean callSuperMethod){
		if(!getViewToLoadImage){
			getViewToLoadImage=true;
		}
		if(callSuperMethod){
			super.notifyDataSetChanged();
		}else{
			notifyDataSetChanged();
		}
	}

	@Override
	public void setTalpicService(TalpicService service) {
		super.setTalpicService(service);
		this.payloadUtil.setService(service);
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
	public LoadMoreType getItemType() {
		return itemType;
	}
	public void setItemType(LoadMoreType itemType) {
		this.itemType = itemType;
	}
	public void setAbsListView(ListView _absListView){
		this.absListView=_absListView;
		if(absListView!=null){
			absListView.setOnScrollListener(new OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Any scroll state change stops getView from starting downloads, so a fling
					// does not queue a request for every row it passes. Loading resumes for the
					// visible rows when the list goes idle, or after the next
					// notifyDataSetChanged.
					if(getViewToLoadImage){
						getViewToLoadImage=false;
					}
					switch (scrollState) {
					case OnScrollListener.SCROLL_STATE_IDLE://listview不滚动时加载缓存
						if(context!=null){
							context.autoShowBottomMenuGroup();
						}
						// Adapter positions exclude header views, so visible list positions are
						// shifted back by the header count. first is clamped to 0 when a header is
						// visible.
						int headerCount=absListView.getHeaderViewsCount();
						int first=absListView.getFirstVisiblePosition()-headerCount;
						if(first<0){
							first=0;
						}
						int last=absListView.getLastVisiblePosition()-headerCount;
						String avatarId=null;
						long userId;
						for (int i = first; i <= last; i++) {
							// The last visible position can be the footer row, where getItem
							// throws. The empty catch skips that row and any other failing row.
							try {
								TM_Item_Info itemInfo=getItem(i);
								TM_Payload picturePayload=null;
								List<TM_Payload> files=itemInfo.getFFilesList();
								for (TM_Payload p : files) {
									if(p.getFType().getNumber()==1){
										picturePayload=p;
										break;
									}
								}
								if(picturePayload!=null){
									// Only missing files are requested. Cached ones were already
									// drawn by getView.
									boolean hasFile=FileUtils.hasFile(picturePayload.getFFid(), 5);
									if(!hasFile){
										loadImageByTask(picturePayload.getFFid());
									}
								}
								avatarId=itemInfo.getFAuthorAvatar();
								if(StringUtils.isNotEmpty(avatarId)){
									userId=itemInfo.getFAuthorId();
									boolean hasFile=FileUtils.hasFile(String.valueOf(userId),8);
									if(!hasFile){
										loadUserImageByTask(userId,avatarId,itemInfo.getFItemId());
									}
								}
							} catch (Exception e) {
							}
						}
						break;
					default:
						if(context!=null){
							context.cancleAutoShowBottomMenuGroup();
						}
						break;
					}
				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				}
			});
			absListView.setOnTouchListener(new View.OnTouchListener() {
				private float top;
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						top=event.getY();
						break;
					case MotionEvent.ACTION_MOVE:
						float topTemp=event.getY();
						if(top==0){
							top=topTemp;
						}
						// A 5 px move either way toggles the bottom menu, and the reference point
						// then moves along with the finger. top == 0 is treated as "not set"
						// because ACTION_UP resets it to 0. Returning false lets the list still
						// handle the touch and scroll.
						if(top-topTemp>5){//上划隐藏底部菜单
							context.showOrHideBottoMenuGroup(false);
							top=topTemp;
						}else if(top-topTemp<-5){//下划显示底部菜单
							context.showOrHideBottoMenuGroup(true);
							top=topTemp;
						}
						break;
					case MotionEvent.ACTION_UP:
						top=0;
						break;
					default:
						break;
					}
					return false;
				}
			});
		}
	}
		
	/**
	 * 异步获取图片,如果本地已经下载过,会优先读取.
	 * @param payloadId
	 */
	private void loadImageByTask(String payloadId){
		payloadUtil.loadPayloadBytes(payloadId,payloadId, 6,null,new PayloadCallback() {
			@Override
			public void getPayloadSuccess(byte[] bytes, String payloadId,int talpicDataType , Object extraData) {
				View loadingItemPictureProgress=absListView.findViewWithTag(TAG_LOADING_ITEM_PICTURE+payloadId);
				if(loadingItemPictureProgress!=null){
					loadingItemPictureProgress.setVisibility(View.GONE);
				}
				// Finds the view by the payload-id tag. If the row was recycled to another item,
				// the tag no longer matches and the result is dropped. Empty bytes show the
				// load_failed image and keep the tag.
				ImageView v=(ImageView)absListView.findViewWithTag(payloadId);
				if(v!=null){
					if(bytes!=null&&bytes.length>0){
						v.setScaleType(ScaleType.CENTER);
						v.setImageBitmap(ImageUtil.getBitmap(bytes));
						v.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
						v.setTag(null);
					}else{
						v.setScaleType(ScaleType.CENTER_INSIDE);
						v.setImageResource(R.drawable.load_failed);
					}
				}
			}
		});
	}
	
	private void loadUserImageByTask(long userId,String payloadId,String itemId){
		payloadUtil.loadHeadIconByUserId(userId,payloadId,itemId+userId,new UserHeadCallback() {
			@Override
			public void getPayloadSuccess(byte[] bytes,long userId,Object extraData) {
				if(bytes!=null&&bytes.length!=0){
					Drawable drawable=ImageUtil.getDrawable(bytes);
					ImageView v=(ImageView)absListView.findViewWithTag(extraData);
					if(v!=null){
						v.setImageDrawable(null);
						v.setBackgroundDrawable(drawable);
						v.setTag(null);
					}
				}
			}
		});
	}
	
	/**
	 * 当第一次点击播放图片按钮,将会加载相应音频并播放;再次点击将会暂停,重启,播放;
	 * 当播放过程中切换音频会停止当前正在播放的音频,并重新设置和播放音频
	 */
	private void playOrPauseAudio(String audioPayloadId){
		// Statuses 0 and 5 start a load and play. 2 and 4 pause. 3 resumes from the saved
		// audioPath. Nothing starts while the server is not connected.
		if(fatherAdapter.audioPlayer.getStatus()==0||fatherAdapter.audioPlayer.getStatus()==5){//这个条件的 true,是因为第一次点下播放的时候.
			if(context.isServerConnected()){
				fatherAdapter.audioPlaying =true;
				fatherAdapter.audioPlayer.waitLoad();
				GetAudioSuccessCallBack callBack=new GetAudioSuccessCallBack() {
					@Override
					public void getAudioSuccess(final String audioPath, final String audioId) {
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
						// A download that finishes after the user picked another audio is ignored,
						// because playingAudioId no longer matches. A duration of 0 or less, or a
						// cleared audioPlaying flag, stops playback instead.
						if(audioId.equals(fatherAdapter.playingAudioId)){
							fatherAdapter.audioPath = audioPath;
							if(fatherAdapter.audioPlaying){
								int times=CameraTool.timeOfVoice(fatherAdapter.audioPath);
								if(times>0){
									fatherAdapter.audioPlayer.play(times);
									fatherAdapter.audioTool.playMedia(fatherAdapter.audioPath);
								}else{
									fatherAdapter.audioPlaying =false;
									fatherAdapter.audioTool.stopMedia();
									fatherAdapter.audioPlayer.stop();
								}
							}else{
								fatherAdapter.audioPlaying =false;
								fatherAdapter.audioTool.stopMedia();
								fatherAdapter.audioPlayer.stop();
							}
						}
							}
						});
					}
				};
				new GetSaveAndPlayAudio(audioPayloadId, callBack).start();
			}
		}else if(fatherAdapter.audioPlayer.getStatus()==2||fatherAdapter.audioPlayer.getStatus()==4){
			fatherAdapter.audioTool.pauseMedia();
			fatherAdapter.audioPlaying =false;
			fatherAdapter.audioPlayer.pause();
		}else if(fatherAdapter.audioPlayer.getStatus()==3){
			fatherAdapter.audioPlaying = true;
			fatherAdapter.audioTool.playMedia(fatherAdapter.audioPath);
			fatherAdapter.audioPlayer.reStart();
		}
	}
		
	/**
	 * 先常接着读取/下载音频,并执行回调,ui上的指定操作
	 *
	 */
	private class GetSaveAndPlayAudio extends Thread{
		private String audioPayloadID;
		private GetAudioSuccessCallBack callBack;
		
		public GetSaveAndPlayAudio(String audioPayloadID,GetAudioSuccessCallBack callBack) {
			this.audioPayloadID = audioPayloadID;
			this.callBack = callBack;
		}

		/**
		 * Runs off the UI thread, so callbacks must post any UI work themselves. Lookup order:
		 * file cache (type 1), then the DAO record (type 10), then the service. Only bytes fetched
		 * from the service are stored in the DAO, and any bytes found are written to the file
		 * cache. The callback fires only when a non-empty path results.
		 */
		public void run() {
			if(!StringUtils.isEmpty(audioPayloadID)){
				BaseActivity baseActivity = (BaseActivity)mActivity;
				String audioPath = null;
				if(FileUtils.hasFile(audioPayloadID, 1)){
					audioPath = FileUtils.getFilePath(audioPayloadID, 1);
				}else{
					byte[] bytes = null;
					baseActivity.tip(1);
					TalpicData tData =  TalpicDataDAOImpl.getInstance(baseActivity).getData(audioPayloadID, 10);
					if(tData != null){
						bytes = tData.getData();
					}else{
						bytes = service.getFile(1, audioPayloadID);
						if(bytes != null&&bytes.length>0){
							TalpicDataDAOImpl.getInstance(mActivity).updateData(audioPayloadID, 10, bytes, System.currentTimeMillis());
						}
					}
					if(bytes != null&&bytes.length!=0){
						try {
							audioPath = FileUtils.saveFile(bytes, audioPayloadID, 1);
						} catch (IOException e) {
							baseActivity.tip(3);
						}
					}else{
						baseActivity.tip(2);
					}
				}
				if(StringUtils.isNotEmpty(audioPath)){
					if(callBack!=null){
						callBack.getAudioSuccess(audioPath,audioPayloadID);
					}
				}else if(audioPayloadID.equals(fatherAdapter.audioProgressUtil.getCurrentPlayId())){
					// A failed download ends the loading state; else every later tap on a voice is ignored.
					fatherAdapter.audioProgressUtil.setCurrentPlayId(null);
					fatherAdapter.audioProgressUtil.setPlayState(0);
				}else if(audioPayloadID.equals(fatherAdapter.playingAudioId)){
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(audioPayloadID.equals(fatherAdapter.playingAudioId)&&fatherAdapter.audioPlayer!=null){
								fatherAdapter.audioPlaying =false;
								fatherAdapter.audioPlayer.stop();
							}
						}
					});
				}
			}
		};
	}
	
	/**
	 * 执行回调,实现ui上的指定操作
	 *
	 */
	private interface GetAudioSuccessCallBack{
		public void getAudioSuccess(String audioPath,String audioId);
	}
	
	/** 
	 * 更多按钮的点击事件
	 */
	public OnClickListener clickToLoadMore=new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only a click in WAIT starts a load, and it switches to ING at once so repeated taps
			// do nothing. The next page starts at the last item's FCdate with direction 0.
			if(continueLoad==LOAD_STATUS_WAIT&&context.isServerConnected()){
				continueLoad=LOAD_STATUS_ING;
				TextView tv=(TextView)v;
				tv.setText(R.string.data_loading);
				TM_Item_Info tempItemInfo=list.get(list.size()-1);
				LoadMoreThread thread=new LoadMoreThread(mActivity, service, itemType, loadMoreCallBack);
				thread.setUserId(userId);
				thread.setTag(tag);
				thread.setLimit(limit);
				thread.setStartTime(tempItemInfo.getFCdate());
				thread.setDirection(0);
				thread.start();
			}
		}
	};
	
	private LoadMoreCallback loadMoreCallBack=new LoadMoreCallback() {
		@SuppressWarnings("unchecked")
		@Override
		public void loadMoreDataCallback(final List<?> itemInfoList,LoadMoreType itemType) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
			// null means the load failed, so the footer returns to WAIT for a retry. An empty page
			// means everything is loaded (OVER). Otherwise a short page also means OVER. For
			// example, with limit 20 and 15 rows returned, the footer disappears.
			if(itemInfoList==null){
				continueLoad=LOAD_STATUS_WAIT;
			}else{
				if(itemInfoList.isEmpty()){
					continueLoad=LOAD_STATUS_OVER;
				}else{
					int size=itemInfoList.size();
					// limit falls back to 20 when it was never set.
					if(limit==null){
						limit=20;
					}
					if(size<limit){//当前一次加载行数小于limit行,说明已经没有可以加载的行数
						continueLoad=LOAD_STATUS_OVER;//标记所有数据已被加载,以后不再加载更多
					}else{
						continueLoad=LOAD_STATUS_WAIT;
					}
					addList((List<TM_Item_Info>)itemInfoList);
				}
			}
			// The page is applied and notifyDataSetChanged runs on the UI thread, since this
			// callback can arrive from the loader thread.
			notifyDataSetChanged(true);
				}
			});
		}
	};
	
	/**
	 * Captures the position at bind time. Each click reads the item at that index from the list as
	 * it is when clicked.
	 */
	private class ItemOperationListener implements OnClickListener{
		private int position;
		public ItemOperationListener(int position){
			this.position=position;
		}
		@Override
		public void onClick(View v) {
			TM_Item_Info itemInfo=list.get(position);
			final String itemId=itemInfo.getFItemId();
			switch (v.getId()) {
			case R.id.itemGood:
				if(context.isAnonymous()){
					context.showLoginRegisterDialog();
					CommonUtil.toast(mActivity, R.string.no_login, Toast.LENGTH_LONG);
				}else{
					// The like is applied at once: the item is marked, its count goes up by one,
					// and the changed item replaces the old one in the list. A result other than
					// SUCCESS, or no connection, takes the count back down and removes the mark. A
					// null result only removes the mark. On SUCCESS the rows are redrawn; the mark
					// keeps the item from being liked twice.
					if(!global.isOperationed(itemId)){//当用户未被操作时
						//记录这条item已经被赞
						global.operation(itemId);
						v.setBackgroundResource(R.drawable.icon_good_press);
						//改变内存中这条数据的赞数
						final TM_Item_Info.Builder builder=TM_Item_Info.newBuilder(itemInfo);
						builder.setFPosCount(builder.getFPosCount()+1);
						list.set(position, builder.build());
						absListView.invalidateViews();
						new Thread() {
							public void run() {
								boolean connected=((BaseActivity)mActivity).isServerConnected();
									//如果添加失败,直接进行异常处理
									TM_Result_Code resultCode=connected?service.likeItem(itemId):null;
									if(connected&&resultCode==null){
										global.removeOperation(itemId);
									}else{
										if(resultCode!=TM_Result_Code.SUCCESS){
											mActivity.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													global.removeOperation(itemId);
													TM_Item_Info.Builder b=TM_Item_Info.newBuilder(builder.build());
													b.setFPosCount(b.getFPosCount()-1);
													list.set(position, b.build());
													absListView.invalidateViews();
												}
											});
										}else{
											mActivity.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													absListView.invalidateViews();
												}
											});
										}
									}
							};
						}.start();
					}
				}
				break;
			case R.id.userHeadIcon:
				TM_User.Builder b=TM_User.newBuilder();
				b.setFUid(itemInfo.getFAuthorId());
				b.setFAvatarFid(itemInfo.getFAuthorAvatar());
				b.setFName(itemInfo.getFAuthorName());
				Intent intent=new Intent(mActivity,UserActivity.class);
				intent.putExtra("INTENT_USER_INFO", b.build());
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mActivity.startActivity(intent);
				mActivity.overridePendingTransition(R.anim.right_in,R.anim.left_out);
				break;
			case R.id.itemMain:
				CommonUtil.gotoItemDetail(mActivity,itemInfo);
				break;
			case R.id.itemAudioIcon:
				TM_Payload audio=null;
				List<TM_Payload> attachs=itemInfo.getFFilesList();
				if(attachs!=null){
					for (TM_Payload attach : attachs) {
						if(attach.getFType()==TM_Payload.Type.Audio){
							audio=attach;
							break;
						}
					}
				}
				if(audio!=null){
					if(fatherAdapter.audioPlaying){
						fatherAdapter.audioPlayer.stop();
					}
					String audioPayloadId=audio.getFFid();
					if(!audioPayloadId.equals(fatherAdapter.audioProgressUtil.getCurrentPlayId())){
						// Play state 1 means a load is in progress. A tap on another audio during
						// that time is ignored. State and id are set before the thread starts, and
						// the callback plays only if both still match when the file arrives.
						if(fatherAdapter.audioProgressUtil.getPlayState()!=1){
							fatherAdapter.audioProgressUtil.setPlayState(1);
							fatherAdapter.audioProgressUtil.setCurrentPlayId(audioPayloadId);
							GetAudioSuccessCallBack callBack=new GetAudioSuccessCallBack() {
								@Override
								public void getAudioSuccess(String audioPath, final String audioId) {
									Runnable run=null;
									final String finalAudioPath=audioPath;
									if(fatherAdapter.audioProgressUtil.getPlayState()==1&&audioId.equals(fatherAdapter.audioProgressUtil.getCurrentPlayId())){
										int times=CameraTool.timeOfVoice(audioPath);
										if(times>0){
											run=new Runnable() {
												@Override
												public void run() {
													fatherAdapter.audioProgressUtil.palyAudio(audioId,null,finalAudioPath);
												}
											};
										}else{
											run=new Runnable() {
												@Override
												public void run() {
														fatherAdapter.audioProgressUtil.clearPlayState();
												}
											};
										}
										mActivity.runOnUiThread(run);
									}
								}
							};
							new GetSaveAndPlayAudio(audio.getFFid(), callBack).start();
						}
					}else{
						// Tapping the current audio toggles pause and replay, except while it is
						// still loading.
						if(fatherAdapter.audioProgressUtil.getPlayState()!=1){
							if(fatherAdapter.audioProgressUtil.isPlaying()){
								fatherAdapter.audioProgressUtil.pauseAudio(itemId,v);
							}else{
								fatherAdapter.audioProgressUtil.replayAudio(itemId,v);
							}
						}
					}
				}
				break;
			case R.id.itemPictureAudioRoundBar:
				audio=null;
				attachs=itemInfo.getFFilesList();
				if(attachs!=null){
					for (TM_Payload attach : attachs) {
						if(attach.getFType()==TM_Payload.Type.Audio){
							audio=attach;
							break;
						}
					}
				}
				if(audio!=null){
					// Stops audio started from the plain audio area (state 2) before a
					// picture-overlay audio plays, so only one plays at a time.
					if(fatherAdapter.audioProgressUtil.getPlayState()==2){
						fatherAdapter.audioProgressUtil.playOver();
					}
					fatherAdapter.playingAudioId=audio.getFFid();
					// Switching to another bar stops the old one and clears audioPlaying, so
					// playOrPauseAudio treats the tap as a fresh start.
					if(fatherAdapter.audioPlayer!=v){
						if(fatherAdapter.audioPlayer!=null){
							fatherAdapter.audioPlayer.stop();
							fatherAdapter.audioTool.stopMedia();
						}
						fatherAdapter.audioPlaying =false;
						fatherAdapter.audioPlayer=(RoundProgressBar)v;
					}
					playOrPauseAudio(audio.getFFid());
				}
				
				break;
			case R.id.itemComment:
				CommonUtil.gotoItemDetail(mActivity,itemInfo);
				break;
			default:
				break;
			}
		}
	}
	
	private class Holder{
		ImageView userHeadIcon;
		TextView userNickName;
		TextView itemTitle;
		TextView itemTag;
		View itemMain;
		View itemAudioArea;
		View itemAudioIcon;
		ProgressBar itemAudioProcess;
		TextView audioLength;
		TextView itemPublishTime;
		View itemPictureArea;
		ImageView itemPicture;
		ProgressBar loadingItemPictureProgress;
		View itemPictureAudio;
		RoundProgressBar itemPictureAudioRoundBar;
		TextView itemPictureAudioLength;
		TextView  upCount;
		TextView commentCount;
		View itemComment;
		View itemGood;
	}

}
