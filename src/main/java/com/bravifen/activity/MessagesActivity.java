package com.bravifen.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import android.widget.Toast;

import com.bravifen.R;
import com.bravifen.adapter.MessagesViewPagerAdapter;
import com.bravifen.base.MenuBaseActivity;
import com.bravifen.data.database.impl.TalpicMessageDAOImpl;
import com.bravifen.model.TalpicMessage;
import com.bravifen.model.protoBuf.TalpicModel;
import com.bravifen.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 私信、通知界面
 *
 */
public class MessagesActivity extends MenuBaseActivity {

	/**
	 * Intent extra with the page to open first: 0 for private messages, 1 for notices.
	 */
	public static final String INIT_OPEN_PAGE_NUMBER = "INIT_OPEN_PAGE_NUMBER";
	
	private ViewPager viewpager;
	private MessagesViewPagerAdapter viewpagerAdapter;
	
	/**
	 * Starts at 0, so the first setPageChanged(0) restyles nothing and the layout's initial tab
	 * look must already match page 0.
	 */
	private int currentPage;
	
	private View selectedSign;
	private Animation leftIn;
	private Animation leftOut;
	private View privateMessage;
	private View privateMessageIcon;
	private TextView privateMessageTxt;
	private TextView privateMessageNotifyCount;
	private View notice;
	private View noticeIcon;
	private TextView noticeTxt;
	private TextView noticeNotifyCount;
	
	private int COLOR_TALPICPURPLE;
	private int COLOR_4D4D4D;
	
	/**
	 * One-shot flag: set by getDataFromServer(int, boolean) and cleared at the end of
	 * getDataFromServer(int).
	 */
	private boolean reload;
	
	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener(){

		@Override
		public void onPageSelected(int position) {
			// Every page switch triggers a load check for the new page. The public menu belongs to
			// page 0 only.
			showOrHideBottoMenuGroup(true);
			cancleAutoShowBottomMenuGroup();
			getDataFromServer(position);
			
			if(position == 0) {
				publicMenu.startAnimation(leftIn);
				publicMenu.setVisibility(View.VISIBLE);
			}else {
				publicMenu.startAnimation(leftOut);
				publicMenu.setVisibility(View.GONE);
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.messages);
		super.onCreate(savedInstanceState);
		
		// Page 0 is the default when the extra is missing.
		final int pageNumber = getIntent().getIntExtra(INIT_OPEN_PAGE_NUMBER, 0);
		viewpager = (ViewPager) findViewById(R.id.viewpager);
		viewpagerAdapter = new MessagesViewPagerAdapter(this, getDataList());
		viewpager.setAdapter(viewpagerAdapter);
		viewpager.setOnPageChangeListener(onPageChangeListener);
		
		privateMessage = findViewById(R.id.privateMessage);
		privateMessageIcon = findViewById(R.id.privateMessageIcon);
		privateMessageTxt = (TextView) findViewById(R.id.privateMessageTxt);
		notice = findViewById(R.id.notice);
		noticeIcon = findViewById(R.id.noticeIcon);
		noticeTxt = (TextView) findViewById(R.id.noticeTxt);
		
		selectedSign = findViewById(R.id.selectedSign);
		
		privateMessageNotifyCount = (TextView) findViewById(R.id.privateMessageNotifyCount);
		noticeNotifyCount = (TextView) findViewById(R.id.noticeNotifyCount);
		
		privateMessage.setOnClickListener(this);
		notice.setOnClickListener(this);
		
		COLOR_TALPICPURPLE = getResources().getColor(R.color.talpicPurple);
		COLOR_4D4D4D = getResources().getColor(R.color._4D4D4D);
		
		if (pageNumber != 0) {
			// Posted so the page switch runs after onCreate returns. By then leftIn and leftOut
			// below are loaded, and onPageSelected can animate publicMenu.
			viewpager.post(new Runnable() {
				@Override
				public void run() {
					viewpager.setCurrentItem(pageNumber);
				}
			});
			publicMenu.setVisibility(View.GONE);
		}else {
			publicMenu.setVisibility(View.VISIBLE);
		}
		
		leftIn = AnimationUtils.loadAnimation(this, R.anim.left_in);
		leftOut = AnimationUtils.loadAnimation(this, R.anim.left_out);
	}

	/**
	 * Each page's data is either an Integer status or a List of TalpicMessage. Both start as 0, so
	 * the first visit to either page queries the database.
	 */
	private List<Object> getDataList(){
		List<Object> list = new ArrayList<Object>();
		list.add(0);
		list.add(0);
		return list;
	}
	
	@Override
	protected boolean mustLogin() {
		return true;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		if(isAnonymous()){
			finish();
		}else{
			// The current page is reloaded on every start, not only the first.
			getDataFromServer(currentPage, true);
		}
		
		global.clearNotificationBar();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// 8 is the request code used in onPublicMenuClick.
		if(resultCode == RESULT_OK && requestCode == 8 && data != null) {
			TalpicModel.TM_User friend = (TalpicModel.TM_User) data.getSerializableExtra("CHOOSE_USER_INFO");
			
			if(friend != null) {
				if(isAnonymous()) {
					showLoginRegisterDialog();
					CommonUtil.toast(this, R.string.no_login, Toast.LENGTH_LONG);
					return ;
				}
				
				// Picking yourself does not open a chat.
				if(global.getUser_2().getFUid() == friend.getFUid()) {
					return ;
				}
				
				Intent intent = new Intent(this, ChatActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("INTENT_USER_INFO", friend);
				startActivity(intent);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void bindServiceSuccess() {
		super.bindServiceSuccess();
		
		if(viewpagerAdapter != null) {
			viewpagerAdapter.setTalpicService(service);
		}
	}
	
	@Override
	protected void onMainMenuInitOver() {
		setViewBackgroud(publicMenuIcon, R.drawable.icon_message_orange);
		publicMenuTxt.setText(R.string.send_private_message);
		publicMenu.setVisibility(View.VISIBLE);
		
		setMenuEnable_Messages(false);
	}
	
	@Override
	protected void onPublicMenuClick() {
		Intent intent = new Intent(this, ChooseFriendActivity.class);
		startActivityForResult(intent, 8);
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}
	
	@Override
	public void onClick(View v){
		super.onClick(v);
		
		switch (v.getId()) {
			case R.id.privateMessage:
				viewpager.setCurrentItem(0);
				break;
			case R.id.notice:
				viewpager.setCurrentItem(1);
				break;
		}
	}
	
	public void getDataFromServer(int position, boolean reload){
		this.reload = reload;
		getDataFromServer(position);
	}
	
	// 聊天异步数据加载任务
	private AsyncTask<Integer, Integer, List<TalpicMessage>> chatTask;
	// 通知异步数据加载任务
	private AsyncTask<Integer, Integer, List<TalpicMessage>> notifyTask;
	
	/**
	 * A page holding a List is not queried again unless reload is set. A page holding an Integer
	 * (0, or 2 after an empty result) is reset to 0 and queried.
	 */
	private void getDataFromServer(int position){
		setPageChanged(position);
		
		// Both running tasks are cancelled first. A cancelled AsyncTask skips onPostExecute, so an
		// older result cannot overwrite the page.
		if(chatTask != null && chatTask.getStatus() != AsyncTask.Status.FINISHED){
			chatTask.cancel(true);
		}
		
		if(notifyTask != null && notifyTask.getStatus() != AsyncTask.Status.FINISHED){
			notifyTask.cancel(true);
		}
		
		// MIN_VALUE means no Integer was found, so the page already holds a list and no task
		// starts.
		int flag = Integer.MIN_VALUE;
		if(reload){
			viewpagerAdapter.setPagerData(position, 0);
			viewpagerAdapter.notifyDataSetChanged();
		}else{
			Object object = viewpagerAdapter.getPagerData(position);
			
			if(object instanceof Integer){
				flag = (Integer) object;
				if(flag != 0){
					viewpagerAdapter.setPagerData(position, 0);
					viewpagerAdapter.notifyDataSetChanged();
				}
			}
		}
		
		if(flag > Integer.MIN_VALUE || reload){
			switch(position){
			case 0 :
				chatTask = new GetDataTask().execute(position);
				break;
			case 1 :
				notifyTask = new GetDataTask().execute(position);
				break;
			}
		}
		
		if(reload){
			reload = false;
		}
	}
	
	private void setPageChanged(int position){
		if(currentPage == position) return ;
		currentPage = position;
		
		int end = 0;
		// getLeft() is 0 until layout, so the tab offset is computed lazily on the first change.
		if(start == 0){
			start = privateMessage.getLeft() - selectedSign.getLeft();
		}
		
		if(position == 0){
			privateMessageTxt.setTextColor(COLOR_TALPICPURPLE);
			privateMessageIcon.setBackgroundResource(R.drawable.private_message_select);
			end = privateMessage.getLeft() - selectedSign.getLeft();
		}else{
			privateMessageTxt.setTextColor(COLOR_4D4D4D);
			privateMessageIcon.setBackgroundResource(R.drawable.private_message_default);
		}
		
		if(position == 1){
			noticeTxt.setTextColor(COLOR_TALPICPURPLE);
			noticeIcon.setBackgroundResource(R.drawable.notice_select);
			end = notice.getLeft() - selectedSign.getLeft();
		}else{
			noticeTxt.setTextColor(COLOR_4D4D4D);
			noticeIcon.setBackgroundResource(R.drawable.notice_default);
		}
		
		// Offsets are relative to selectedSign's own position. If privateMessage is at 0, notice
		// at 240 and selectedSign at 0, switching to page 1 animates from 0 to 240, and start
		// becomes 240.
		if(start != end){
			TranslateAnimation animation = new TranslateAnimation(start, end, 0, 0);
			start = end;
			animation.setDuration(200);
			// The view's layout position never moves, so fill-after keeps the sign drawn at the
			// end offset.
			animation.setFillAfter(true);
			
			selectedSign.clearAnimation();
			selectedSign.startAnimation(animation);
		}
	}
	private int start = 0;
	private class GetDataTask extends AsyncTask<Integer, Integer, List<TalpicMessage>> {

		/**
		 * Kept so onPostExecute writes to the page that was queried, whatever page is showing by
		 * then.
		 */
		private int position;
		
		@Override
		protected List<TalpicMessage> doInBackground(Integer... params) {
			List<TalpicMessage> tempList = null;
			position = params[0];
			
			switch(position){
			// 聊天
			case 0 :
				tempList = TalpicMessageDAOImpl.getInstance(MessagesActivity.this).getLastChat(String.valueOf(global.getUser_2().getFUid()), null, null);
				break;
			// 通知
			case 1 :
				// 12 is the same message type that onMessageReceived files under notices.
				tempList = TalpicMessageDAOImpl.getInstance(MessagesActivity.this).getMessages(String.valueOf(global.getUser_2().getFUid()), 12, null, null, null);
				break;
			}
			
			return tempList;
		}
		
		@Override
		protected void onPostExecute(List<TalpicMessage> result) {
			// A null or empty result is stored as Integer 2, never as an empty list.
			Object o = (result == null || result.isEmpty()) ? Integer.valueOf(2) : result;
			viewpagerAdapter.setPagerData(position, o);
			viewpagerAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void goBack() {
		super.goBack();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}
	
	@Override
	protected boolean registerPushMessageToNotifyBar() {
		return false;
	}
	
	@Override
	protected void tipMessageNumber() {
		super.tipMessageNumber();
		int unreadPrivateMessage = global.getPrivateMessageCount();
		int unreadNotice = global.getNoticeCount();
		
		if(unreadPrivateMessage > 0){
			privateMessageNotifyCount.setVisibility(View.VISIBLE);
			// Counts of 100 or more are shown as "99+".
			if(unreadPrivateMessage < 100){
				privateMessageNotifyCount.setText(String.valueOf(unreadPrivateMessage));
			}else{
				privateMessageNotifyCount.setText("99+");
			}
		}else{
			privateMessageNotifyCount.setVisibility(View.GONE);
		}
		
		if(unreadNotice > 0){
			noticeNotifyCount.setVisibility(View.VISIBLE);
			if(unreadNotice < 100){
				noticeNotifyCount.setText(String.valueOf(unreadNotice));
			}else{
				noticeNotifyCount.setText("99+");
			}
		}else{
			noticeNotifyCount.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onMessageReceived(final List<TalpicModel.TM_Message> messageList) {
		super.onMessageReceived(messageList);
		
		// Runs off the UI thread. Only notifyDataSetChanged is posted back to it.
		new Thread(){
			@Override
			public void run() {
				long currentUserId = global.getUser_2().getFUid();
				Object lastChatObj = viewpagerAdapter.getPagerData(0);
				Object notifyObj = viewpagerAdapter.getPagerData(1);
				
				List<TalpicMessage> lastChatList;
				if(lastChatObj instanceof List){
					lastChatList = (List<TalpicMessage>) lastChatObj;
				}else{
					lastChatList = new ArrayList<TalpicMessage>(0);
				}
				
				List<TalpicMessage> notifyList;
				if(notifyObj instanceof List){
					notifyList = (List<TalpicMessage>) notifyObj;
				}else{
					notifyList = new ArrayList<TalpicMessage>(0);
				}
				
				boolean needNotify = false;
				for(TalpicModel.TM_Message tmsg : messageList){
					needNotify = true;
					TalpicMessage msg = TalpicMessage.cloneFrom(tmsg);
					
					// An incoming type 10 chat becomes a type 11 conversation entry keyed
					// "userId,senderId". For user 7 and sender 42 the key is "7,42".
					if(msg.getMsgType() == 10){ 
						String keyId = currentUserId + "," + msg.getFrom();
						boolean needAdd = true;
						// A matching conversation is replaced in place and its state count goes up
						// by one, so state 3 becomes 4. A new conversation is inserted at the top
						// with state 1.
						for (int i = 0, size = lastChatList.size(); i < size; i++) {
							TalpicMessage lastMsg = lastChatList.get(i);
							if(keyId.equals(lastMsg.getKeyId())) {
								msg.setKeyId(keyId);
								msg.setMsgType(11);
								msg.setState(lastMsg.getState() + 1);
								lastChatList.set(i, msg);
								needAdd = false;
							}
						}
						
						if (needAdd) {
							msg.setKeyId(keyId);
							msg.setMsgType(11);
							msg.setState(1);
							lastChatList.add(0, msg);
						}
					}else if(msg.getMsgType() == 12){
						msg.setKeyId(String.valueOf(currentUserId));
						msg.setMsgType(12);
						msg.setState(1);
						// The row saved by super.onMessageReceived, so a tap or delete reaches it.
						TalpicMessage saved = (TalpicMessage) TalpicMessageDAOImpl.getInstance(MessagesActivity.this).getData(null, "_key = ? and _mid = ?", new String[]{msg.getKeyId(), msg.getMid()}, null, null, null);
						if(saved != null) msg.setLocalId(saved.getLocalId());
						notifyList.add(0, msg);
					}
				}
				
				if(needNotify){
					// Empty lists are not stored, so an Integer status on a page stays as it is.
					if(!lastChatList.isEmpty()) viewpagerAdapter.setPagerData(0, lastChatList);
					if(!notifyList.isEmpty()) viewpagerAdapter.setPagerData(1, notifyList);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							viewpagerAdapter.notifyDataSetChanged();
						}
					});
				}
			}
		}.start();
	}
}
