/*
 * Shows the current user's notices as colored text rows and pages in more by offset through a
 * tappable footer row. Each row's text color follows the message state, and its icon and wording
 * follow the message type. A footer click starts a LoadMoreThread with the current list size as
 * the offset. Its callback runs on the UI thread, sets continueLoad and appends the results.
 * continueLoad controls whether getCount adds the footer and what it says, and the public
 * notifyDataSetChanged resets it to waiting.
 */
package com.bravifen.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravifen.R;
import com.bravifen.base.BaseActivity;
import com.bravifen.base.TalpicBaseAdapter;
import com.bravifen.model.TalpicMessage;
import com.bravifen.thread.LoadMoreThread;
import com.bravifen.thread.LoadMoreThread.LoadMoreCallback;
import com.bravifen.util.Constant;
import com.bravifen.util.Constant.LoadMoreType;
import com.bravifen.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class NoticeListViewApdater extends TalpicBaseAdapter {
	
	private List<TalpicMessage> list;
	private LayoutInflater inflater;
	
	private BaseActivity activity;

	public static final int LOAD_STATUS_WAIT = 0;
	public static final int LOAD_STATUS_ING = 1;
	public static final int LOAD_STATUS_OVER = 2;
	/**
	 * Paging state: WAIT lets the footer start a load, ING covers a running load, and OVER hides
	 * the footer.
	 */
	private int continueLoad = LOAD_STATUS_WAIT;
	private Integer limit;
	private Constant.LoadMoreType loadType;
	/**
	 * Read once from the global user in the constructor and sent as the user id of every page
	 * request.
	 */
	private long currentUserId;

	public NoticeListViewApdater(BaseActivity mActivity, List<TalpicMessage> list) {
		super();
		this.mActivity = mActivity;
		this.activity = mActivity;
		if (list == null) {
			list = new ArrayList<TalpicMessage>(0);
		}
		
		this.list = list;

		inflater = LayoutInflater.from(mActivity);
		textColorPurple = mActivity.getResources().getColor(R.color.talpicPurple);
		textColorNormal = mActivity.getResources().getColor(R.color._4D4D4D);
		textColorChecked = mActivity.getResources().getColor(R.color._CCCCCC);
		currentUserId = mActivity.getGlobal().getUser_2().getFUid();
	}

	public int getCount() {
		int count = list.size();
		// one extra row for the load-more footer while more data may follow
		if (count > 0 && continueLoad != LOAD_STATUS_OVER) { 
			count++;
		}
		return count;
	}

	public TalpicMessage getItem(int position) {
		return list.get(position);
	}
	
	/**
	 * The list changes without a refresh, so the rows stay stale until notifyDataSetChanged runs.
	 */
	public void removeItem(int position) {
		list.remove(position);
	}
	
	public long getItemId(int position) {
		return 0;
	}
	
	private int textColorPurple;
	private int textColorNormal;
	private int textColorChecked;

	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Position list.size() is the footer when the list is non-empty; for example, 5 messages
		// with WAIT give 6 rows, with the footer at position 5. The footer is inflated fresh each
		// time and never gets a tag.
		if (position != 0 && position == list.size()) { 
			convertView = inflater.inflate(R.layout.load_more, null);
			TextView tv = (TextView) convertView.findViewById(R.id.loadMoreText);
			if (continueLoad == LOAD_STATUS_WAIT) {
				tv.setText(R.string.click_to_load_more);
			} else if (continueLoad == LOAD_STATUS_ING) {
				tv.setText(R.string.data_loading);
			}
			tv.setOnClickListener(clickToLoadMore);
		} else { 
			// A missing tag marks a recycled footer, so a fresh item layout is inflated.
			if (convertView == null || convertView.getTag() == null) {
				
				convertView = inflater.inflate(R.layout.notice_listview_item, null);
				
				holder = new Holder();
				holder.noticeIcon = convertView.findViewById(R.id.noticeIcon);
				holder.noticeTxt = (TextView) convertView.findViewById(R.id.noticeTxt);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			
			TalpicMessage msg = list.get(position);
			// State 0 uses the checked color; any other state uses the normal color.
			if (msg.getState() == 0) {
				holder.noticeTxt.setTextColor(textColorChecked);
			} else {
				holder.noticeTxt.setTextColor(textColorNormal);
			}
			// Type 1 shows the sender plus the follow text, and type 2 adds the message in purple
			// after the comment text. Type 3 splits the in_item string at its %s so the purple
			// message sits between the two halves, then appends the reply text.
			if (msg.getType() == 1) { 
				holder.noticeIcon.setBackgroundResource(R.drawable.notice_follow);
				holder.noticeTxt.setText(StringUtils.getTitleWithColor(msg.getFromName(), textColorPurple));
				holder.noticeTxt.append(getString(R.string.follow_you));
			} else if (msg.getType() == 2) { 
				holder.noticeIcon.setBackgroundResource(R.drawable.notice_comment);
				holder.noticeTxt.setText(StringUtils.getTitleWithColor(msg.getFromName(), textColorPurple));
				holder.noticeTxt.append(getString(R.string.comment_you_work));
				holder.noticeTxt.append(StringUtils.getTitleWithColor(msg.getMessage(), textColorPurple));
			} else if (msg.getType() == 3) { 
				holder.noticeIcon.setBackgroundResource(R.drawable.notice_comment);
				holder.noticeTxt.setText(StringUtils.getTitleWithColor(msg.getFromName(), textColorPurple));
				String[] strs = getString(R.string.in_item).split("%s");
				holder.noticeTxt.append(strs[0]);
				holder.noticeTxt.append(StringUtils.getTitleWithColor(msg.getMessage(), textColorPurple));
				holder.noticeTxt.append(strs[1]);
				holder.noticeTxt.append(getString(R.string.reply_you));
			}
		}
		
		return convertView;
	}
	
	private Holder holder;
	
	private class Holder {
		View noticeIcon;
		TextView noticeTxt;
	}
	
	/**
	 * Unlike addList, null is accepted and stored as an empty list; no refresh follows.
	 */
	public void setList(List<?> list) {
		if (list == null) {
			list = new ArrayList<TalpicMessage>(0);
		}
		this.list = (List<TalpicMessage>) list;
	}

	public void addList(List<?> list) {
		if (list != null && !list.isEmpty()) {
			this.list.addAll((List<TalpicMessage>) list);			
		}
	}
	
	/**
	 * A tap starts a thread only from WAIT and only when connected. The offset is the number of
	 * messages already held, for example 20 after one full page.
	 */
	public OnClickListener clickToLoadMore = new OnClickListener() {
		public void onClick(View v) {
			if (continueLoad != LOAD_STATUS_WAIT) {
				return;
			}

			if (activity.isServerConnected()){
				continueLoad = LOAD_STATUS_ING;
				((TextView) v).setText(R.string.data_loading);
				LoadMoreThread thread = new LoadMoreThread(mActivity, service, loadType, loadMoreCallBack);
				
				thread.setLimit(limit);
				thread.setUserId(currentUserId);
				thread.setOffset(list.size());
				
				thread.start();
			}
		}
	};

	private LoadMoreCallback loadMoreCallBack = new LoadMoreCallback() {
		
		public void loadMoreDataCallback(final List<?> messageList, LoadMoreType itemType) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {

			// Null and empty results both end paging with OVER. Otherwise a short page ends it,
			// and a full page of limit items, 20 by default, keeps WAIT.
			if (messageList == null || messageList.isEmpty()) {
				continueLoad = LOAD_STATUS_OVER;
			} else {
				int size = messageList.size();
				if (limit == null) {
					limit = 20;
				}
				if (size < limit.intValue()) {
					continueLoad = LOAD_STATUS_OVER;
				} else {
					continueLoad = LOAD_STATUS_WAIT;
				}
				addList((List<?>) messageList);
			}
					notifyDataSetChanged(true);
				}
			});
		}
	};

	public List<TalpicMessage> getList() {
		return list;
	}

	public void setLoadType(Constant.LoadMoreType loadType) {
		this.loadType = loadType;
	}
	
	public LoadMoreType getLoadType() {
		return loadType;
	}
	
	/**
	 * Resets paging to WAIT so the footer returns after any external change.
	 */
	public void notifyDataSetChanged() {
		continueLoad = LOAD_STATUS_WAIT;
		super.notifyDataSetChanged();
	}
	
	/**
	 * The callback passes true so the status it just set survives the refresh; false would reset
	 * it through the public override.
	 */
	private void notifyDataSetChanged(boolean callSuperMethod) {
		if (callSuperMethod) {
			super.notifyDataSetChanged();
		} else {
			notifyDataSetChanged();
		}
	}
}
