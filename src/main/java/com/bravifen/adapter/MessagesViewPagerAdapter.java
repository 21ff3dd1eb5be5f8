/*
 * Drives the pages of the messages screen, where each slot in the data list holds either an
 * Integer tip code or a list of messages. instantiateItem inflates a tip layout for a code, or a
 * pull-to-refresh list otherwise: page 0 shows private chats and any other page shows notices.
 * Pulling to refresh reloads the page from the local message DAO on a worker thread and posts the
 * result back through the handler. Depending on that result, it replaces the page's slot with the
 * new list or with code 2. The list adapters are kept in fields when their page is built, and the
 * refresh, click and long-click handlers all act through those fields.
 */
package com.bravifen.adapter;

import android.content.Intent;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bravifen.R;
import com.bravifen.activity.ChatActivity;
import com.bravifen.activity.MessagesActivity;
import com.bravifen.activity.UserActivity;
import com.bravifen.base.Global;
import com.bravifen.base.TalpicPagerAdapter;
import com.bravifen.data.database.impl.TalpicMessageDAOImpl;
import com.bravifen.model.TalpicMessage;
import com.bravifen.model.protoBuf.TalpicModel;
import com.bravifen.util.CommonUtil;
import com.bravifen.util.Constant;
import com.bravifen.util.StringUtils;
import com.bravifen.util.TalpicAlertUtil;
import com.bravifen.widget.pulltorefresh.PullToRefreshAdapterViewBase;
import com.bravifen.widget.pulltorefresh.PullToRefreshBase;
import com.bravifen.widget.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class MessagesViewPagerAdapter extends TalpicPagerAdapter<List<Object>> {
	/**
	 * Bound to the looper of the thread that constructs the adapter; refresh threads post through
	 * it so slot and adapter updates run there rather than on the worker thread.
	 */
	private final Handler handler = new Handler();
	private MessagesActivity context;
	private PrivateMessageListViewAdapter privateMessageListViewAdapter;
	private NoticeListViewApdater noticeListViewApdater;
	private Global global;
	/**
	 * Stays 0 when no user is present at construction; used to tell which side of a chat message
	 * is the other party.
	 */
	private long currentUserId;
	public MessagesViewPagerAdapter(MessagesActivity activity, List<Object> list) {
		super(activity, list);
		// A null list becomes an empty one, so getCount returns 0 instead of throwing.
		if(list == null){
			dataList = new ArrayList<Object>(0);
		}
		this.context = activity;
		global = context.getGlobal();
		if(global != null && global.getUser_2() != null){
			currentUserId = global.getUser_2().getFUid();
		}
	}
	
	/**
	 * May swap a list for an Integer code or back; the caller must still notify the pager.
	 */
	@Override
	public void setPagerData(int position, Object data) {
		((List<Object>)dataList).set(position, data);
	}

	@Override
	public Object getPagerData(int position) {
		return ((List<Object>)dataList).get(position);
	}

	public int getCount() {
		return dataList.size();
	}

	
	/**
	 * An Integer slot becomes a tip view and any other non-null slot a message list; for example,
	 * slot 2 holding the Integer 2 gives the no-data layout with its retry button wired to page 2.
	 */
	@Override
	public Object instantiateItem(ViewGroup collection, int position) {
		View v = null;
		Object obj = ((List<Object>)dataList).get(position);
		if(obj != null){
			if(obj instanceof Integer){
				v = tipInfoView(position, (Integer) obj);
			}else{
				v = showMessageList(position, obj);
			}
		}
		collection.addView(v, 0);
		return v;
	}

	/**
	 * Codes 0, 1, 2 and 3 map to the loading, login and (for both 2 and 3) no-data layouts; other
	 * codes inflate nothing and return null.
	 */
	private View tipInfoView(int position, int tipType){
		View v = null;
		switch (tipType) {
		case 0:
			v = mInflater.inflate(R.layout.viewpager_loading, null);
			break;
		case 1:
			v = mInflater.inflate(R.layout.viewpager_login, null);
			break;
		case 2:
			v = mInflater.inflate(R.layout.viewpager_nodata, null);
			break;
		case 3:
			v = mInflater.inflate(R.layout.viewpager_nodata, null);
			break;
		}
		if(v != null){
			// The listener carries the page position so a retry refetches only this page.
			ClickListener l = new ClickListener(position);
			switch (tipType) {
			case 1:
				View register = v.findViewById(R.id.register);
				if(register != null){
					register.setOnClickListener(l);
				}
				View login = v.findViewById(R.id.login);
				if(login != null){
					login.setOnClickListener(l);
				}
				break;
			 case 3:
			 case 2:
			 case 4:
				 View btnRetry = v.findViewById(R.id.retry);
				 if(btnRetry != null){
						btnRetry.setOnClickListener(l);
					}
				 break;
			}
		}
		return v;
	}
	
	/**
	 * Each call replaces the stored adapter for its page, so later clicks and refreshes act on the
	 * most recently built list; only the private adapter is given its ListView.
	 */
	private View showMessageList(int position, Object list){
		final View v = mInflater.inflate(R.layout.pull_list_view, null);
		PullToRefreshListView pullListView = (PullToRefreshListView) v.findViewById(R.id.pullListView);
		ListView listview = pullListView.getRefreshableView();
		if(position == 0){
			privateMessageListViewAdapter = new PrivateMessageListViewAdapter(context, (List<TalpicMessage>) list);
			privateMessageListViewAdapter.setLoadType(Constant.LoadMoreType.MESSAGE_PRIVATE);
			privateMessageListViewAdapter.setAbsListView(listview);
			listview.setAdapter(privateMessageListViewAdapter);
		}else{
			noticeListViewApdater = new NoticeListViewApdater(context, (List<TalpicMessage>) list);
			noticeListViewApdater.setLoadType(Constant.LoadMoreType.MESSAGE_NOTIFY);
			listview.setAdapter(noticeListViewApdater);
		}
		// One listener handles both click and long click, keyed by page rather than row.
		MessageItemClickListener l = new MessageItemClickListener(position);
		listview.setOnItemClickListener(l);
		listview.setOnItemLongClickListener(l);
		pullListView.setOnRefreshListener(new MyOnRefreshListener(position, pullListView));
		setListViewTouchListener(listview);
		return v;
	}
	
	/**
	 * Scrolling cancels the activity's pending automatic reveal of the bottom menu, and reaching
	 * idle schedules it again.
	 */
	private void setListViewTouchListener(AbsListView absListView){
		absListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					if(context != null){
						context.autoShowBottomMenuGroup();
					}
					break;
				default:
					if(context != null){
						context.cancleAutoShowBottomMenuGroup();
					}
					break;
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount){
				
			}
		});
		
		absListView.setOnTouchListener(new View.OnTouchListener() {
			// Y of the last point where drag direction was judged; 0 means no baseline yet.
			private float top;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					top = event.getY();
					break;
				case MotionEvent.ACTION_UP:
					top = 0;
					break;
				case MotionEvent.ACTION_MOVE:
					float topTemp = event.getY();
					// A zero baseline, after ACTION_UP or before any ACTION_DOWN, is replaced by
					// the current point so the first move never toggles the menu.
					if(top == 0)top = topTemp;
					// A drag of more than 5 px upward hides the menu and downward shows it, then
					// the baseline moves; for example, down at 300 and move to 294 gives 6 > 5, so
					// hide, with the new baseline at 294. Returning false leaves the list free to
					// scroll.
					if(top - topTemp > 5){
						context.showOrHideBottoMenuGroup(false);
						top = topTemp;
					}else if(top - topTemp < -5){
						context.showOrHideBottoMenuGroup(true);
						top = topTemp;
					}
					break;
				default:
					break;
				}
				return false;
			}
		});
	}
	
	public class MyOnRefreshListener implements PullToRefreshBase.OnRefreshListener{
		private int position;
		private PullToRefreshAdapterViewBase<?> pullToRefreshView;
		private MyOnRefreshListener(int position, PullToRefreshAdapterViewBase<?> pullToRefreshView) {
			this.position = position;
			this.pullToRefreshView = pullToRefreshView;
		}
		@Override
		public void onRefresh() {
			
			new Thread(){
				@Override
				public void run() {
					
					// Without a server connection the pull only ends its spinner, posted to the
					// handler's thread.
					if(!context.isServerConnected()){
						handler.post(new Runnable() {
							@Override
							public void run() {
								pullToRefreshView.onRefreshComplete();
							}
						});
					}else{
						final List<TalpicMessage> listResult ;
						TalpicMessageDAOImpl talpicMessageDao = (TalpicMessageDAOImpl) TalpicMessageDAOImpl.getInstance(mActivity) ;
						List<TalpicMessage> tempList = null;
						// Page 0 loads the user's last chats and page 1 its messages through
						// getMessages; any other position leaves the result null.
						switch (position) {
						case 0:
							tempList = talpicMessageDao.getLastChat(String.valueOf(global.getUser_2().getFUid()), null, null);
							break;
							
						case 1:
							tempList = talpicMessageDao.getMessages(String.valueOf(global.getUser_2().getFUid()), 12, null, null, null);
							break;
						}
						listResult = tempList;
						// A non-empty list replaces the slot and is pushed into the existing
						// adapter in place. An empty list switches the slot to code 2 and notifies
						// the pager. Null changes nothing. The spinner is stopped in every case.
						handler.post(new Runnable() {
							@Override
							public void run() {

								if(listResult != null && !listResult.isEmpty()){
									setPagerData(position, listResult);
									switch (position) {
									case 0:
										privateMessageListViewAdapter.setList(listResult);
										privateMessageListViewAdapter.notifyDataSetChanged();
										break;
									case 1:
										noticeListViewApdater.setList(listResult);
										noticeListViewApdater.notifyDataSetChanged();
										break;
									}
									
								}else{
									Integer result = null;
									if(listResult != null && listResult.isEmpty()){
										result = 2;
									}
									if(result != null){
										setPagerData(position, result);
										notifyDataSetChanged();
									}
								}
								pullToRefreshView.onRefreshComplete();
							}
						});
					}
				}
			}.start();
		}
		
	}
	
	/**
	 * Retry asks the activity to refetch this page with a true flag; login and register open the
	 * same dialog with 0 or 1.
	 */
	private class ClickListener implements View.OnClickListener{
		 private int position;
		 public ClickListener(int position){
			 this.position = position;
		 }
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.retry:
				context.getDataFromServer(position, true);
				break;
			case R.id.login:
				context.showLoginRegisterDialog(0);
				break;
			case R.id.register:
				context.showLoginRegisterDialog(1);
				break;
				
			}
		}
	}
	
	
	private class MessageItemClickListener implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{
		private int pagePosition;
		 public MessageItemClickListener(int pagePosition){
			 this.pagePosition = pagePosition;
		 }
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Header rows shift ListView positions, so the header count is subtracted to get the
			// adapter index; with one header, tapping row 3 reads item 2.
			if(parent instanceof ListView){
				ListView lst = (ListView) parent;
				position -= lst.getHeaderViewsCount();
				
			}
			if(pagePosition == 0){
				TalpicMessage msg = (TalpicMessage) privateMessageListViewAdapter.getItem(position);
				
				TalpicModel.TM_User.Builder userBuilder = TalpicModel.TM_User.newBuilder();
				// The other party is the recipient when the current user sent the message,
				// otherwise the sender; a name is set only when non-empty.
				if(msg.getFrom() == currentUserId){
					userBuilder.setFUid(msg.getTo());
					if(StringUtils.isNotEmpty(msg.getToName())){
						userBuilder.setFName(msg.getToName());
					}
				}else{
					userBuilder.setFUid(msg.getFrom());
					if(StringUtils.isNotEmpty(msg.getFromName())){
						userBuilder.setFName(msg.getFromName());
					}
				}
				
				Intent intent = new Intent(mActivity, ChatActivity.class);
				intent.putExtra("INTENT_USER_INFO", userBuilder.build());
				mActivity.startActivity(intent);
				mActivity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
				
			}else if(pagePosition == 1){
				final TalpicMessage msg =  (TalpicMessage) noticeListViewApdater.getItem(position);
				// The notice is marked read in memory before navigating; the stored state is
				// cleared afterwards on a background thread.
				msg.setState(0); //READ
				// Type 1 notices open the sender's user page with CLEAR_TOP; other types open item
				// detail only when item info is present.
				if(msg.getType() == 1){
					TalpicModel.TM_User.Builder userBuilder = TalpicModel.TM_User.newBuilder();
					userBuilder.setFUid(msg.getFrom());
					if(StringUtils.isNotEmpty(msg.getFromName())){
						userBuilder.setFName(msg.getFromName());
					}
					
					Intent intent = new Intent(mActivity, UserActivity.class);
					intent.putExtra("INTENT_USER_INFO", userBuilder.build());
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mActivity.startActivity(intent);
					mActivity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
				}else{
					TalpicModel.TM_Item_Info itemInfo = msg.getTM_Item_Info();
					if(itemInfo != null){
						CommonUtil.gotoItemDetail(mActivity, itemInfo);
					}
				}
				
				new Thread(){
					@Override
					public void run() {
						TalpicMessageDAOImpl talpicMessageDao = (TalpicMessageDAOImpl) TalpicMessageDAOImpl.getInstance(mActivity) ;
						talpicMessageDao.clearMessageState(msg.getLocalId());
						if(global != null){
							global.freshTipCount(2);
						}
					}
				}.start();
			}
		}
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			if(parent instanceof ListView){
				ListView lst = (ListView) parent;
				position -= lst.getHeaderViewsCount();
			}
			// The confirmation dialog is titled with the other party's name, or null when that is
			// empty, and offers a single delete option at index 0.
			if(pagePosition == 0){
				final TalpicMessage msg = (TalpicMessage) privateMessageListViewAdapter.getItem(position);
				String friendName = null;
				if(msg.getFrom() == currentUserId){
					if(StringUtils.isNotEmpty(msg.getToName())){
						friendName = msg.getToName();
					}
				}else{
					if(StringUtils.isNotEmpty(msg.getFromName())){
						friendName = msg.getFromName();
					}
				}
				
				// Copied into a final local so the dialog callback can remove the same row later.
				final int removePosition = position;
				TalpicAlertUtil.showAlert(mActivity, friendName, 
						new String[]{
							getString(R.string.delete),	
						}, 
						null, new TalpicAlertUtil.OnAlertItemClick() {
					@Override
					public void onClick(int whichButton) {
						 switch (whichButton) {
						case 0:
							new Thread(){
								@Override
								public void run() {
									// Removes every stored row of this conversation key for both
									// message type values 10 and 11, then on the UI thread drops
									// the row and refreshes tip count 1.
									TalpicMessageDAOImpl.getInstance(mActivity).delete("_key = ? and _msg_type = ?", new String[]{msg.getKeyId(), String.valueOf(10)});
									TalpicMessageDAOImpl.getInstance(mActivity).delete("_key = ? and _msg_type = ?", new String[]{msg.getKeyId(), String.valueOf(11)});
									
									mActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											privateMessageListViewAdapter.removeItem(removePosition);
											privateMessageListViewAdapter.notifyDataSetChanged();
											if(global != null){
												global.freshTipCount(1);
											}
										}
									});
								}
							}.start();
							break;
						}
					}
				});
			}else if(pagePosition == 1){
				// Notices are titled with the sender name as stored, and deletion removes the
				// single message by its local id.
				final TalpicMessage msg = (TalpicMessage) noticeListViewApdater.getItem(position);
				String friendName = msg.getFromName();
				final int removePosition = position;
				TalpicAlertUtil.showAlert(mActivity, friendName, 
						new String[]{
							getString(R.string.delete),	
						}, 
						null, new TalpicAlertUtil.OnAlertItemClick() {
					@Override
					public void onClick(int whichButton) {
						 switch (whichButton) {
						case 0:
							new Thread(){
								@Override
								public void run() {
									TalpicMessageDAOImpl.getInstance(mActivity).deleteMessageByLocalId(msg.getLocalId());
									
									mActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											noticeListViewApdater.removeItem(removePosition);
											noticeListViewApdater.notifyDataSetChanged();
											if(global != null){
												global.freshTipCount(2);
											}
										}
									});
								}
							}.start();
							break;
							
						default:
							break;
						}
					}
				});
			}
			// Returning true consumes the long press so the item click does not also fire.
			return true;
		}
	}
}
